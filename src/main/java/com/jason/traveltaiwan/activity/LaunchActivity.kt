/*
 * Picks the first screen on every resume: if the relaunch flag (false by default) is set it opens
 * MainActivity, otherwise BoardingActivity, then finishes so it leaves the back stack.
 */
package com.jason.traveltaiwan.activity

import android.content.Intent
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import com.jason.traveltaiwan.Constant

class LaunchActivity : AppCompatActivity() {

    override fun onResume() {
        super.onResume()

        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Constant.Preference.RELAUNCH, false))
            startActivity(Intent(this, MainActivity::class.java))
        else
            startActivity(Intent(this, BoardingActivity::class.java))

        finish()
    }
}
