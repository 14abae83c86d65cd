/*
 * Lets the user choose a city and county from a popup and type a street address, then writes the
 * three values into a view model obtained through the parent fragment. Tapping the address button
 * opens a LocationWindow with this fragment as its delegate. The window's selection is stored in
 * locationPair and shown on the button. The finish menu item publishes a Triple only when a
 * location has been chosen and the text field is not blank, then navigates back.
 */
package com.jason.traveltaiwan.fragment

import android.arch.lifecycle.MutableLiveData
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.jason.traveltaiwan.R
import com.jason.traveltaiwan.activity.MainActivity
import com.jason.traveltaiwan.model.City
import com.jason.traveltaiwan.model.County
import com.jason.traveltaiwan.utility.LocationWindow
import com.jason.traveltaiwan.utility.getViewModel
import com.jason.traveltaiwan.utility.requireView

class AddressFragment : Fragment(), View.OnClickListener, LocationWindow.LocationWindowDelegate {

    /**
     * Holds the finished city, county and street text as one Triple; this fragment only ever
     * writes it.
     */
    class ViewModel(var address: MutableLiveData<Triple<City, County, String>> = MutableLiveData()): android.arch.lifecycle.ViewModel()

    /**
     * Stays null until the popup reports a selection, and the finish item refuses to proceed while
     * it is null.
     */
    private var locationPair: Pair<City, County>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu and the finish item would never be invoked for
        // this fragment.
        this.setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
            = inflater.inflate(R.layout.fragment_address, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        this.activity?.getViewModel(MainActivity.ViewModel::class.java)?.title?.value = null
        this.requireView().findViewById<Button>(R.id.buttonAddress).setOnClickListener(this)
    }

    override fun onPause() {
        // Hides the keyboard of whichever view has focus before the fragment pauses, so it does
        // not stay open over the next screen.
        this.activity?.currentFocus?.let {
            val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(it.windowToken, 0)
        }
        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.menu_fragment_name, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean = when {

        item != null && item.itemId == R.id.menu_name_finish -> {

            // Whitespace-only text counts as blank, so an input of only spaces shows the hint
            // toast instead of finishing.
            if (this.locationPair != null && this.requireView().findViewById<EditText>(R.id.editText).text.isBlank().not()) {
                // Gets the view model through the parent fragment rather than this one, then sets
                // the city, county and trimmed-free raw text.
                this.parentFragment?.getViewModel(ViewModel::class.java)?.address?.value = Triple(
                        locationPair!!.first,
                        locationPair!!.second,
                        this.requireView().findViewById<EditText>(R.id.editText).text.toString())
                this.activity?.onBackPressed()
            } else {
                Toast.makeText(this.context, R.string.address_hint, Toast.LENGTH_SHORT).show()
            }
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onClick(v: View?) {
        this.context?.let {
            // The popup is placed at the top of the window that contains the tapped view, with no
            // offset.
            LocationWindow(it, this).showAtLocation(v, Gravity.TOP, 0, 0)
        }
    }

    override fun locationDidSelect(locationPair: Pair<City, County>) {
        this.locationPair = locationPair
        // The button text joins the city and county names with no separator.
        this.requireView().findViewById<Button>(R.id.buttonAddress).text = locationPair.first.name + locationPair.second.name
    }
}
