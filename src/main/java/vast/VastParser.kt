package vast

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * Reads a VAST tag: its media file, its tracking events and the text of any element.
 */
class VastParser(xml: String) {
    private val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(StringReader(xml)))

    private fun elements(tag: String) = document.getElementsByTagName(tag).let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }

    /**
     * The first media file's url, width and height; a size that the tag leaves out is missing
     * from the map, and a tag without a media file gives null.
     */
    fun findMedia(): Map<String, String>? = elements("MediaFile").firstOrNull()?.let {
        mapOf("url" to it.textContent.trim(), "width" to it.getAttribute("width"), "height" to it.getAttribute("height"))
            .filterValues { value -> value.isNotEmpty() }
    }

    fun findTrackingEvents(): HashMap<String, ArrayList<String>> {
        val events = HashMap<String, ArrayList<String>>()
        elements("Tracking").forEach { events.getOrPut(it.getAttribute("event")) { ArrayList() }.add(it.textContent.trim()) }
        return events
    }

    fun findTagValues(tag: String) = elements(tag).map { it.textContent.trim() }
}
