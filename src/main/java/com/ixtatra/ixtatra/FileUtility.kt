/*
 * Helpers for text files in the app's private storage, each named by a bare filename through the
 * Context. Read and write failures are printed and swallowed, so callers get an empty string or a
 * silently skipped write rather than an exception.
 */
package com.ixtatra.ixtatra

import android.content.Context

import java.io.BufferedReader
import java.io.InputStreamReader

object FileUtility {

    fun readFile(context: Context, filename: String): String {
        if (!isFileExists(context, filename)) {
            return ""
        }
        try {
            InputStreamReader(context.openFileInput(filename)).use { inputStreamReader -> BufferedReader(inputStreamReader).use { bufferedReader ->
                val stringBuilder = StringBuilder()
                while (true) {
                    val line = bufferedReader.readLine() ?: break
                    // A separator follows every line, the last one included, so text read back
                    // ends with a line break even if the written text did not.
                    stringBuilder.append(line).append(System.lineSeparator())
                }
                return stringBuilder.toString()
            } }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return ""
    }

    fun writeFile(context: Context, filename: String, writeText: String) {
        try {
            // MODE_PRIVATE replaces any existing content rather than appending to it.
            context.openFileOutput(filename, Context.MODE_PRIVATE).use { it.write(writeText.toByteArray()) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun deleteFile(context: Context, filename: String) {
        if (!isFileExists(context, filename)) {
            return
        }
        context.deleteFile(filename)
    }

    fun isFileExists(context: Context, filename: String): Boolean {
        val file = context.getFileStreamPath(filename)
        return file?.exists() ?: false
    }
}
