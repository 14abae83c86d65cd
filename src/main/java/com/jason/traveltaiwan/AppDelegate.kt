package com.jason.traveltaiwan

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.Settings
import com.google.android.gms.ads.MobileAds
import java.util.Random

class AppDelegate : Application() {

    override fun onCreate() {
        super.onCreate()

        MobileAds.initialize(this, resources.getString(R.string.admob_application_id))
    }

    companion object {

        fun randomAvatar():String{
            var random = Random()
            return "https://api.adorable.io/avatars/${random.nextInt()}"
        }

        fun randomImage():String{
            var random = Random()
            var width = random.nextInt(512)+64
            var length = random.nextInt(512)+64
            val color = String.format("%06x", random.nextInt(0x1000000))
            return "https://via.placeholder.com/${width}x${length}/$color"
        }

        /**
         * Checks if device is connected to a network.
         * */
        fun hasNetworkAccess(context: Context): Boolean {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (connectivityManager != null) {
                return connectivityManager.activeNetworkInfo != null
                        && connectivityManager.activeNetworkInfo.isConnected
            }
            return false
        }

        /**
         * Opens settings from the application.
         * */
        fun openSettings(context: Context) {
            context.startActivity(Intent(Settings.ACTION_SETTINGS))
        }

        /**
         * Opens application's settings panel.
         * */
        fun openAppSettings(context: Context) {
            context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${context.packageName}")))
        }

        /**
         * Tries to handle an intent.
         * Launches an intent if possible, otherwise launches application's page on Google Play Store.
         * Without a given application nothing is launched when no app can handle the intent.
         * */
        fun handleIntent(context: Context, intent: Intent, appPackage: String? = null) {
            intent.setPackage(appPackage)
            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
            } else if (appPackage != null) {
                launchStore(context, appPackage)
            }
        }

        /**
         * Launches application's page on Google Play Store.
         * If 'clearTask' is specified, that means that FLAG_ACTIVITY_NEW_TASK and
         * FLAG_ACTIVITY_CLEAR_TASK flags will be set for the Intent.
         * */
        fun launchStore(context: Context, appPackage: String?, clearTask: Boolean = false) {
            val uri = Uri.parse(Constant.BASE_URI_MARKET+appPackage!!)
            val storeIntent = Intent(Intent.ACTION_VIEW, uri)
            if (clearTask) {
                storeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            if (storeIntent.resolveActivity(context.packageManager) != null) {
                context.startActivity(storeIntent)
            } else {
                // In case there is no suitable app to handle market:// intent
                // Try to launch application's page in web Google Play Store.
                val playStoreUri = Uri.parse(Constant.BASE_URI_PLAY_STORE+appPackage)
                val playStoreIntent = Intent(Intent.ACTION_VIEW, playStoreUri)
                if (clearTask) {
                    playStoreIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                if (playStoreIntent.resolveActivity(context.packageManager) != null) {
                    context.startActivity(playStoreIntent)
                }
            }
        }
    }
}
