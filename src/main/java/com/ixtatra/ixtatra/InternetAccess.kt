package com.ixtatra.ixtatra

import android.content.Context
import android.os.Handler
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetches the URL off the main thread and hands the reply body to onResult on the main thread. A
 * failed request gives no reply, so onResult is not called.
 */
class InternetAccess(context: Context, url: String, onResult: (String) -> Unit) {

    init {
        val handler = Handler(context.mainLooper)
        Thread {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    val reply = connection.inputStream.bufferedReader().use { it.readText() }
                    handler.post { onResult(reply) }
                } finally {
                    connection.disconnect()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }.start()
    }
}
