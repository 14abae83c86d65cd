/*
 * Shows a single text field whose hint depends on which field opened it, and on the finish menu
 * item writes the entered text into a ViewModel obtained from the parent fragment with that same
 * sender string, then goes back. When its view is created it sets the title in MainActivity's
 * ViewModel to null. On pause it hides the soft keyboard.
 */
package com.jason.traveltaiwan.fragment

import android.arch.lifecycle.MutableLiveData
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import com.jason.traveltaiwan.R
import com.jason.traveltaiwan.activity.MainActivity
import com.jason.traveltaiwan.utility.getViewModel
import kotlinx.android.synthetic.main.fragment_text_input.*

class TextInputFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_text_input, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // If there is no activity or no ViewModel is returned, the title is left as it was.
        activity?.let { activity ->
            activity.getViewModel(MainActivity.ViewModel::class.java)?.title?.value = null
        }

        // The sender is the id of the field that opened this input; pick the matching hint
        when (arguments?.getString("com.jason.traveltaiwan.SENDER")) {
            // The argument is compared with the string form of a view id, so the caller must pass
            // something like R.id.linearLayoutTime.toString(); any other value, or no argument,
            // keeps the layout's own hint.
            R.id.linearLayoutTime.toString() -> editText.setHint(R.string.create_time_hint)
            R.id.linearLayoutPhone.toString() -> editText.setHint(R.string.create_phone_hint)
            R.id.linearLayoutDescription.toString() -> editText.setHint(R.string.create_description_hint)
        }
    }

    override fun onPause() {
        // Takes the window token from whichever view has focus; with nothing focused the keyboard
        // is left alone.
        activity?.let { activity ->
            activity.currentFocus?.let { currentFocus ->
                (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                    currentFocus.windowToken,
                    0
                )
            }
        }
        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.menu_fragment_name, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The sender that picked the hint also selects the parent's ViewModel. Without a parent
        // fragment the text is dropped, but the fragment still goes back.
        if (item?.itemId == R.id.menu_name_finish) {
            parentFragment?.let { parentFragment ->
                val sender = arguments?.getString("com.jason.traveltaiwan.SENDER")
                parentFragment.getViewModel(ViewModel::class.java, sender)?.text?.value =
                        editText.text.toString()
            }
            activity?.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    // Holds the result text; until finish is chosen, its value is null.
    class ViewModel(var text: MutableLiveData<String> = MutableLiveData()) : android.arch.lifecycle.ViewModel()
}
