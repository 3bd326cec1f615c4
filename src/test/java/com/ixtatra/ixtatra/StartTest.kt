/*
 * Tests the start screen and crash reporting. It covers the welcome tiles, home remembered as the
 * place the app starts, sending error.log at start to a stubbed report server, the uncaught
 * exception handler that puts new entries ahead of the log, and the cap on old log text. The
 * report server is stopped in finally, so the second half of the crash test runs with no server.
 */
package com.ixtatra.ixtatra

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.ReportServer
import java.io.File

class StartTest : AppTest() {

    @Test
    fun welcomeTilesOpenTheirFormsAndHomeOnceSeenIsWhereTheAppStarts() {
        val welcome = start<FormConnectWelcome>()
        click(welcome, R.id.bluetooth)
        assertEquals("FormConnectConnect", nextForm(welcome))
        click(welcome, R.id.measurements)
        assertEquals("FormMeasurements", nextForm(welcome))
        click(welcome, R.id.ixtatra_logo)
        val home = opened(welcome)
        assertTrue(home is FormConnectHome)

        // Once home has been opened, a new welcome form goes straight on to home.
        assertEquals("FormConnectHome", nextForm(start<FormConnectWelcome>()))
    }

    @Test
    fun crashLogIsSentAtStartAndDeletedOnOk() {
        val reports = File.createTempFile("reports", ".txt")
        val server = ReportServer(reports).useAsProxy()
        try {
            FileUtility.writeFile(app, "error.log", "java.lang.IllegalStateException: boom")
            start<FormConnectWelcome>()
            assertTrue(waitFor { !FileUtility.isFileExists(app, "error.log") })
            // The received report has the log text right after a header line.
            assertTrue(reports.readText().contains("version 1.114K\njava.lang.IllegalStateException: boom"))
        } finally {
            server.stop()
        }
        // With the server gone no "ok" comes, and the log stays for the next start.
        FileUtility.writeFile(app, "error.log", "second")
        start<FormConnectWelcome>()
        // Gives a failed send time to finish before the log is checked.
        Thread.sleep(1000)
        idle()
        assertTrue(FileUtility.isFileExists(app, "error.log"))
    }

    @Test
    fun uncaughtExceptionIsWrittenAheadOfTheOldLog() {
        FileUtility.writeFile(app, "error.log", "older entry")
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        try {
            start<FormConnectWelcome>()
            // Calls the default handler in place after start, as a crash on this thread would.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), RuntimeException("newest"))
        } catch (e: RuntimeException) {
            // The handler that was there before passes the exception on.
        } finally {
            // Puts the earlier handler back so that later tests do not see the one installed by
            // the app.
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        val log = FileUtility.readFile(app, "error.log")
        assertTrue(log.startsWith("newest"))
        // The newest entry comes first, and the older text follows it.
        assertTrue(log.indexOf("older entry") > log.indexOf("newest"))
    }

    @Test
    fun crashLogKeepsTheNewestEntryAndCapsTheOldText() {
        // The 60,000 characters of old text are cut to 50,000 when the new entry is put in front.
        FileUtility.writeFile(app, "error.log", "x".repeat(60_000))
        // Given only a stack trace, the entry starts with Unknown error and then the frame.
        Utility.sendError(app, null, arrayOf(StackTraceElement("A", "b", "A.kt", 1)), null, null, null)
        val log = FileUtility.readFile(app, "error.log")
        assertTrue(log.startsWith("Unknown error" + System.lineSeparator() + "A.b(A.kt:1)"))
        assertEquals(50_000, log.count { it == 'x' })
        assertFalse(log.contains("x".repeat(50_001)))
    }
}
