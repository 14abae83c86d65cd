/*
 * Checks what OkHttpCallback reports for four responses: a JSON object body, a JSON array body, an
 * unknown path and a refused connection. call() captures the single onResponse call of each into a
 * Result. Success must be true only for the first two, and only the matching body may be set.
 */
package com.jason.traveltaiwan

import com.jason.traveltaiwan.utility.OkHttpCallback
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class OkHttpCallbackTest : BackendTest() {

    private class Result(val success: Boolean, val obj: JSONObject?, val array: JSONArray?)

    /**
     * enqueue answers on OkHttp's own threads. waitUntil polls while idling the main looper, so
     * the result is seen whether the callback runs on that thread or is posted to the main looper.
     */
    private fun call(url: String): Result {
        var result: Result? = null
        OkHttpClient().newCall(Request.Builder().url(url).build()).enqueue(object : OkHttpCallback() {
            override fun onResponse(success: Boolean, headers: Headers?, resultObject: JSONObject?, resultArray: JSONArray?) {
                result = Result(success, resultObject, resultArray)
            }
        })
        waitUntil { result != null }
        return result!!
    }

    @Test fun objectArrayHttpErrorAndConnectionFailure() {
        val base = "http://127.0.0.1:${backend.port()}"
        call("$base/v2/user/get_user_by_id?fb_id=1001").run {
            assertEquals(true, success); assertEquals("Mei Chen", obj!!.getString("name")); assertNull(array)
        }
        call("$base/v1/message/highlight_messages").run {
            assertEquals(true, success); assertEquals(3, array!!.length()); assertNull(obj)
        }
        call("$base/v1/no/such/path").run { assertEquals(false, success); assertNull(obj); assertNull(array) }
        // Port 0 takes a free port and use closes the socket at once, so nothing listens there and
        // the call fails to connect.
        val closed = ServerSocket(0).use { it.localPort }
        call("http://127.0.0.1:$closed/v1/message/highlight_messages").run { assertEquals(false, success) }
    }
}
