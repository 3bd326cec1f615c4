/*
 * Builds the error-report URL for a message, passing the message through URLEncoder as UTF-8.
 */
package com.ixtatra.ixtatra

import java.net.URLEncoder

object Login {

    private const val siteURL = "http://app-service.example/admin/api/"

    fun getErrorURL(message: String): String {
        return siteURL + "error.php?&version=1.114K&error=" + encode(message)
    }

    private fun encode(textString: String): String {
        var newS = textString
        // If encoding throws, the raw text is returned unchanged.
        try {
            newS = URLEncoder.encode(textString, "utf-8")
        } catch (e: Exception) {
        }

        return newS
    }

}
