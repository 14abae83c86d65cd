package com.jason.traveltaiwan.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button

/**
 * The Facebook sign-in button of the profile screens. The screens handle the click themselves
 * through LoginManager, so this is a plain Button.
 */
class FacebookLoginButton(context: Context, attrs: AttributeSet?) : Button(context, attrs) {

    // Kotlin does not reach View's static constants through a Kotlin subclass name, and the
    // screens write FacebookLoginButton.VISIBLE / FacebookLoginButton.GONE.
    companion object {
        const val VISIBLE = View.VISIBLE
        const val GONE = View.GONE
    }
}
