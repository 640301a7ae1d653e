/*
 * Unit tests of VastParser on small VAST strings. Each string from vast() holds two Impression
 * elements followed by the given text.
 */
package vast

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class VastParserTest {
    private fun vast(linear: String) = VastParser("<VAST><Impression> http://i/1 </Impression><Impression>http://i/2</Impression>$linear</VAST>")

    @Test
    fun findsMediaTrackersAndTagValues() {
        val parser = vast(
            "<Tracking event=\"start\">http://t/1</Tracking><Tracking event=\"start\">http://t/2</Tracking><Tracking event=\"complete\">http://t/3</Tracking>" +
                "<MediaFile width=\"640\" height=\"360\"> http://m/1 </MediaFile><MediaFile>http://m/2</MediaFile>"
        )
        // Only the first MediaFile is used, and its text is trimmed.
        assertEquals(mapOf("url" to "http://m/1", "width" to "640", "height" to "360"), parser.findMedia())
        // Trackers are grouped by their event attribute and kept in document order.
        assertEquals(mapOf("start" to listOf("http://t/1", "http://t/2"), "complete" to listOf("http://t/3")), parser.findTrackingEvents())
        assertEquals(listOf("http://i/1", "http://i/2"), parser.findTagValues("Impression"))
    }

    @Test
    fun leavesOutWhatTheTagLacks() {
        // A missing height attribute gives an empty string, which findMedia drops from the map.
        assertEquals(mapOf("url" to "http://m/1", "width" to "640"), vast("<MediaFile width=\"640\">http://m/1</MediaFile>").findMedia())
        // With no MediaFile element, the result is null.
        assertNull(vast("").findMedia())
    }
}
