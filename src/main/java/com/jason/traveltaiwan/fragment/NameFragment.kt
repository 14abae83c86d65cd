/*
 * Provides a text-entry screen whose finish menu item hands the typed text to a fragment and then
 * navigates back. The text is written into a NameFragment.ViewModel taken from the parent
 * fragment, keyed by the SENDER string argument, so the fragment sharing that key can read the
 * name LiveData. The activity title is cleared when the view is created, and the soft keyboard is
 * hidden when the fragment pauses.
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
import android.widget.EditText

import com.jason.traveltaiwan.R
import com.jason.traveltaiwan.activity.MainActivity
import com.jason.traveltaiwan.utility.getViewModel
import com.jason.traveltaiwan.utility.requireView

class NameFragment : Fragment() {

    /**
     * Carries the entered name between this screen and the parent fragment through a shared
     * LiveData.
     */
    class ViewModel(var name: MutableLiveData<String> = MutableLiveData()) : android.arch.lifecycle.ViewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        /**
         * Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
         * this fragment.
         */
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(R.layout.fragment_name, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        activity?.getViewModel(MainActivity.ViewModel::class.java)?.apply { title?.value = null }
    }

    override fun onPause() {
        // Hides the keyboard using the focused view's window token. If nothing has focus, nothing
        // happens.
        activity?.currentFocus?.let {
            (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(it.windowToken, 0)
        }

        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.menu_fragment_name, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {

            R.id.menu_name_finish -> {
                // With no parent fragment, nothing is stored, but the screen still goes back. The
                // SENDER argument picks which ViewModel instance receives the name.
                parentFragment?.getViewModel(ViewModel::class.java, arguments?.getString("com.jason.traveltaiwan.SENDER"))?.name?.value = requireView().findViewById<EditText>(R.id.editText).text.toString()

                // Stores the value before leaving so the previous screen can see it when it
                // resumes.
                activity?.onBackPressed()

                return true
            }

        }

        return super.onOptionsItemSelected(item)
    }

}
