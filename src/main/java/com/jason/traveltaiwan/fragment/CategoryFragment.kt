/*
 * Shows a two-column grid of categories read from a raw JSON resource, which a fragment argument
 * chooses, and lets the user toggle up to three of them. When the finish menu item is chosen, it
 * publishes the selected ones to a ViewModel scoped to the parent fragment and goes back. The list
 * of selection flags and categories is built in onCreate, before any view exists. The adapter and
 * the menu handler then both read and replace entries in that list.
 */
package com.jason.traveltaiwan.fragment

import android.arch.lifecycle.MutableLiveData
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jason.traveltaiwan.R
import com.jason.traveltaiwan.activity.MainActivity
import com.jason.traveltaiwan.model.Category
import com.jason.traveltaiwan.utility.getViewModel
import java.io.BufferedReader
import java.io.InputStreamReader

class CategoryFragment : Fragment() {

    /**
     * Each pair holds a selected flag and a category, and its index equals the adapter position.
     */
    private lateinit var categories: MutableList<Pair<Boolean, Category>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // Every category starts unselected each time onCreate runs, because savedInstanceState is
        // never read.
        categories = readCategories().map {
            Pair(false, it)
        }.toMutableList()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_category, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        activity?.getViewModel(MainActivity.ViewModel::class.java)?.apply {
            title.value = null
        }

        getView()!!.findViewById<RecyclerView>(R.id.recyclerView).apply {
            // Two columns, so six categories fill three rows.
            layoutManager = GridLayoutManager(this@CategoryFragment.context, 2)
        }
        getView()!!.findViewById<RecyclerView>(R.id.recyclerView).apply {
            adapter = CategoryListAdapter()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.menu_fragment_name, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.menu_name_finish) {
            // Only flagged entries are sent, in list order rather than tap order. For example,
            // picking positions 4 then 0 sends the categories at 0 and 4. With no parent fragment
            // nothing is published, but the fragment still goes back.
            parentFragment?.getViewModel(ViewModel::class.java)?.apply {
                categories.value = this@CategoryFragment.categories.filter { it.first }.map { it.second }
            }
            // Goes back only after the value is set, so the parent's ViewModel already holds the
            // selection when it returns.
            activity?.onBackPressed()

            return true
        }

        return super.onOptionsItemSelected(item)
    }

    private fun readCategories(): List<Category> {
        // CreateFragment's sender (a Create row id) picks which raw JSON list to load. A missing argument or an
        // unknown id gives an empty list, so the grid shows nothing.
        val res = when (arguments?.getInt("com.jason.traveltaiwan.SENDER")) {
            R.id.linearLayoutSpot -> R.raw.spot_types
            R.id.linearLayoutRestaurant -> R.raw.res_types
            R.id.linearLayoutHotel -> R.raw.hotel_types
            else -> null
        } ?: return emptyList()

        val stream = context?.resources?.openRawResource(res)
        BufferedReader(InputStreamReader(stream)).use {
            // Lines are joined with no separator; JSON does not need the dropped newlines.
            val json = it.lineSequence().joinToString("") { line -> line }
            // The anonymous TypeToken subclass keeps the List<Category> element type, which Gson
            // needs to build Category objects.
            val type = object : TypeToken<List<Category>>() {}.type
            return Gson().fromJson<List<Category>>(json, type)
        }
    }

    private inner class CategoryListAdapter : RecyclerView.Adapter<CategoryListAdapter.ViewHolder>() {
        override fun onCreateViewHolder(group: ViewGroup, viewType: Int): ViewHolder {
            val view = layoutInflater.inflate(R.layout.cell_category_fragment, group, false)
            return ViewHolder(view)
        }

        /**
         * The size never changes after onCreate; clicks replace pairs in place.
         */
        override fun getItemCount() = categories.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val category = categories[position]

            // The left drawable reflects the flag, because cells are reused and must be reset on
            // every bind.
            holder.radioButton.setCompoundDrawablesWithIntrinsicBounds(
                    if (category.first)
                        R.drawable.ic_radio_button_checked_black_24dp
                    else
                        R.drawable.ic_radio_button_unchecked_black_24dp,
                    0, 0, 0
            )
            holder.radioButton.text = category.second.name
        }

        private inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
            val radioButton = itemView.findViewById<TextView>(R.id.radioButton)

            init {
                itemView.setOnClickListener(this)
            }

            override fun onClick(v: View?) {
                // Deselecting skips the limit check, so it always succeeds.
                val after = !categories[adapterPosition].first

                if (after) {
                    // With three already selected, tapping a fourth shows the toast and leaves
                    // both the list and the icon unchanged.
                    val count = categories.filter {
                        it.first
                    }.count()

                    // At most three categories can be selected at once.
                    if (count >= 3) {
                        Toast.makeText(context, R.string.create_category_hint, Toast.LENGTH_SHORT).show()
                        return
                    }
                }

                // Pair is immutable, so the entry is replaced rather than edited.
                categories[adapterPosition] = Pair(after, categories[adapterPosition].second)

                // Updates this cell's icon directly instead of notifying the adapter; a later
                // rebind gives the same icon from the list.
                radioButton.setCompoundDrawablesWithIntrinsicBounds(
                        if (after)
                            R.drawable.ic_radio_button_checked_black_24dp
                        else
                            R.drawable.ic_radio_button_unchecked_black_24dp,
                        0, 0, 0
                )
            }
        }
    }

    /**
     * Holds no value until the finish item sets it.
     */
    class ViewModel(
            var categories : MutableLiveData<List<Category>> = MutableLiveData()
    ) : android.arch.lifecycle.ViewModel()
}
