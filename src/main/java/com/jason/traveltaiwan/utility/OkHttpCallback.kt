/*
 * Turns OkHttp's two callbacks into one four-argument onResponse that subclasses implement and
 * that is posted to the main thread. Failures of canceled calls are dropped, and other failures
 * report false with all nulls. A successful response's body is read as text and parsed both as a
 * JSON object and as a JSON array. Non-2xx codes and a missing body report false with the headers.
 */
package com.jason.traveltaiwan.utility

import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

abstract class OkHttpCallback : Callback {

    /**
     * For body [1,2], success is true with resultArray filled and resultObject null. Text in
     * neither JSON form gives true with both results null.
     */
    abstract fun onResponse(success: Boolean, headers: Headers?, resultObject: JSONObject?, resultArray: JSONArray?)

    override fun onFailure(call: Call, e: IOException) {
        e.printStackTrace()
        if (call.isCanceled) {
            return
        }

        // OkHttp runs these callbacks on a background thread, so results are posted to the main
        // looper.
        val mainHandler = Handler(Looper.getMainLooper())

        mainHandler.post(object: Runnable {
            override fun run() {
                this@OkHttpCallback.onResponse(false, null, null, null)
            }
        })
    }

    override fun onResponse(call: Call, response: Response) {
        val mainHandler = Handler(Looper.getMainLooper())
        if (response.isSuccessful) {
            // string() reads the whole body into memory and can be called only once.
            val string = response.body()?.string()

            string?.apply {
                var dataObj: JSONObject?
                var dataArray: JSONArray?
                try {
                    dataObj = JSONObject(this)
                } catch (e: Exception) {
                    dataObj = null
                    e.printStackTrace()
                }

                try {
                    dataArray = JSONArray(this)
                } catch (e: Exception) {
                    dataArray = null
                    e.printStackTrace()
                }

                mainHandler.post(object: Runnable {
                    override fun run() {
                        this@OkHttpCallback.onResponse(true, response.headers(), dataObj, dataArray)
                    }
                })
            } ?:
                mainHandler.post(object: Runnable {
                    override fun run() {
                        this@OkHttpCallback.onResponse(false, response.headers(), null, null)
                    }
                })

        } else {
            mainHandler.post(object: Runnable {
                override fun run() {
                    this@OkHttpCallback.onResponse(false, response.headers(), null, null)
                }
            })
        }

        response.body()?.close()
    }
}
