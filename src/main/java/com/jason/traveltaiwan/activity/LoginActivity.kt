/*
 * Signs a user in with Facebook and then registers them with the app's own service. A tap starts
 * Facebook login, and the result comes back through onActivityResult into the callback manager.
 * onSuccess then asks the Graph API for name, email and picture, and sends them with the Facebook
 * id to the user endpoint over OkHttp. The reply is parsed into a Profile, returned as the
 * activity result and saved in preferences. While a login is running the progress bar is visible,
 * and that visibility also blocks repeated taps.
 */
package com.jason.traveltaiwan.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.gson.Gson
import com.jason.traveltaiwan.AppDelegate
import com.jason.traveltaiwan.Constant
import com.jason.traveltaiwan.R
import com.jason.traveltaiwan.model.Profile
import com.jason.traveltaiwan.utility.OkHttpCallback
import com.jason.traveltaiwan.utility.presentAlert
import com.jason.traveltaiwan.utility.presentUnreachableAlert

import kotlinx.android.synthetic.main.activity_login.*

import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

class LoginActivity : AppCompatActivity(), View.OnClickListener, FacebookCallback<LoginResult> {

    /**
     * Receives login results only when onActivityResult forwards them.
     */
    private val callbackManager: CallbackManager = CallbackManager.Factory.create()

    /**
     * Each activity has its own client, so onStop can cancel just this screen's calls.
     */
    internal val okHttpClient = OkHttpClient.Builder().build()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        LoginManager.getInstance().registerCallback(callbackManager, this)
        buttonLogin.setOnClickListener(this)
    }

    override fun onStop() {
        okHttpClient.dispatcher().cancelAll()
        super.onStop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The manager returns true when it consumed a Facebook login result, and any other result
        // goes to super.
        if (!callbackManager.onActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onClick(v: View?) {
        // A visible progress bar means a login is already running, so the tap is ignored.
        if (progressBar.visibility == View.VISIBLE) return
        when (v?.id) {
            R.id.buttonLogin -> {
                // This check runs before the progress bar is shown, so an offline tap leaves the
                // bar hidden.
                if (!AppDelegate.hasNetworkAccess(this)) {
                    presentUnreachableAlert()
                    return
                }
                progressBar.visibility = View.VISIBLE
                LoginManager.getInstance().logInWithReadPermissions(this, listOf("email"))
            }
        }
    }

    override fun onSuccess(result: LoginResult?) {
        val graphRequest = GraphRequest.newMeRequest(result?.accessToken, { obj: JSONObject, response: GraphResponse? ->
            if (response?.error != null) {
                // The alert handler logs out of Facebook and hides the bar, so the next tap starts
                // a fresh login.
                presentAlert(getString(R.string.alert_sign_in_error_title),
                        response.error.errorMessage, handler = {
                    LoginManager.getInstance().logOut()
                    progressBar.visibility = View.INVISIBLE
                })
                return@newMeRequest
            }
            // HttpUrl.parse returns null for a malformed URL, and then no request is sent.
            val uriBuilder = HttpUrl.parse(Constant.Service.standard(Constant.Service.PATH_GET_USER_BY_ID, Constant.Service.VERSION_2).toString())?.newBuilder()
            uriBuilder ?: return@newMeRequest
            // The Facebook id is kept apart from the request because it is saved to preferences
            // after the reply.
            val fbId = obj.optString("id")
            val requestBuilder = Request.Builder()
            uriBuilder.addQueryParameter("email", obj.optString("email"))
            uriBuilder.addQueryParameter("name", obj.optString("name"))
            // The picture URL is nested under picture.data.url, and its large size comes from the
            // fields set below.
            uriBuilder.addQueryParameter("photo_url", obj.optJSONObject("picture")?.optJSONObject("data")?.optString("url"))
            uriBuilder.addQueryParameter("fb_id", fbId)
            requestBuilder.url(uriBuilder.build())
            okHttpClient.newCall(requestBuilder.build()).enqueue(object : OkHttpCallback() {
                override fun onResponse(success: Boolean, headers: Headers?, resultObject: JSONObject?, resultArray: JSONArray?) {
                    // A failed call and a reply that is not a JSON object both get the unreachable
                    // alert and the same reset.
                    if (!success || resultObject == null) {
                        this@LoginActivity.presentAlert(R.string.alert_sign_in_error_title, R.string.alert_network_unreachable_content, handler = {
                            LoginManager.getInstance().logOut()
                            progressBar.visibility = View.INVISIBLE
                        })
                        return
                    }
                    val profile = Gson().fromJson(resultObject.toString(), Profile::class.java)
                    profile ?: return
                    setResult(Activity.RESULT_OK, Intent().putExtra("com.jason.traveltaiwan.PROFILE", profile))

                    // The first apply is Kotlin's scope function that fills the editor, and the
                    // trailing apply saves the edits asynchronously.
                    PreferenceManager.getDefaultSharedPreferences(this@LoginActivity).edit().apply {
                        putInt(Constant.Preference.USER_ID, profile.id)
                        putString(Constant.Preference.EMAIL, profile.email)
                        putString(Constant.Preference.FACEBOOK_ID, fbId)
                    }.apply()

                    // Closes the screen, and the caller receives RESULT_OK with the profile.
                    onBackPressed()
                }
            })
        })

        val parameters = Bundle()
        // Without this fields list the Graph request would not return email and picture.
        parameters.putString("fields", "name,email,picture.type(large)")
        graphRequest.setParameters(parameters)
        graphRequest.executeAsync()
    }

    /**
     * Hides the bar so the button accepts taps again.
     */
    override fun onCancel() {
        progressBar.visibility = View.INVISIBLE
    }

    /**
     * Same reset as a cancel, so the user can retry.
     */
    override fun onError(error: FacebookException?) {
        progressBar.visibility = View.INVISIBLE
    }
}
