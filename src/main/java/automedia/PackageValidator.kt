package automedia

import android.content.Context
import android.os.Process
import org.xmlpull.v1.XmlPullParser

/**
 * Decides which callers may browse the media service: the app itself, the system, and the
 * packages named (attribute "package") in the given XML allow-list.
 */
class PackageValidator(private val context: Context, xmlResId: Int) {
    /**
     * The set is filled once in init, and duplicate package names collapse into one entry.
     */
    private val allowedPackages = mutableSetOf<String>()

    init {
        val parser = context.resources.getXml(xmlResId)
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                // Any start tag with a package attribute counts, whatever the element's name.
                parser.getAttributeValue(null, "package")?.let { allowedPackages.add(it) }
            }
            event = parser.next()
        }
        parser.close()
    }

    fun isCallerAllowed(callingPackage: String, callingUid: Int): Boolean {
        // The UID checks run first, so the app's own UID and the system UID pass whatever package
        // name they report.
        if (callingUid == Process.myUid() || callingUid == Process.SYSTEM_UID) return true
        if (callingPackage == context.packageName) return true
        return allowedPackages.contains(callingPackage)
    }
}
