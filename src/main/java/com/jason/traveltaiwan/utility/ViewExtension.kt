/*
 * Loads the transition_up_fade_in animation in the view's context and starts it on this view at
 * once.
 */
package com.jason.traveltaiwan.utility

import android.view.View
import android.view.animation.AnimationUtils
import com.jason.traveltaiwan.R

fun View.animateTransitionUpFadeIn() {
    val animation = AnimationUtils.loadAnimation(this.context, R.anim.transition_up_fade_in)
    this.startAnimation(animation)
}
