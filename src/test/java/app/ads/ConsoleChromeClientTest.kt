/*
 * Checks that ConsoleChromeClient handles a JavaScript alert and a console message from a web ad.
 * Both calls should return true. The alert should confirm its JsResult, and each event should give
 * one line, in order, under the SDK's log tag.
 */
package app.ads

import android.webkit.ConsoleMessage
import android.webkit.JsResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ConsoleChromeClientTest {
    @Test
    fun webAdJavaScriptIsLogged() {
        val client = ConsoleChromeClient()
        var confirmed = false
        // The JsResult here only records that confirm was called, so the test can check that the
        // alert was confirmed.
        assertTrue(client.onJsAlert(null, "http://ad/page", "hello", JsResult { confirmed = true }))
        assertTrue(confirmed)
        // The expected log text includes the message, the line number and the source id.
        assertTrue(client.onConsoleMessage(ConsoleMessage("boom", "http://ad/app.js", 12, ConsoleMessage.MessageLevel.ERROR)))
        assertEquals(
            listOf(
                "Received javascript alert: hello while loading http://ad/page",
                "Received console message: boom at line 12 with sourceId http://ad/app.js"
            ),
            ShadowLog.getLogsForTag("Vallavik").map { it.msg }
        )
    }
}
