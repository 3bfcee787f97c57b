/*
 * Describes a dynamic media screen identified by listId and shown full screen through
 * DynamicMediaFragment. It builds one fragment and caches it until resetFragment clears it. listId
 * is passed to React Native as a prop, written after the parent's fields when parceled, and
 * compared in equals.
 */
package com.lanmetra.thechurchapp.handlers.dynamicMedia

import android.os.Bundle
import android.os.Parcel
import com.google.gson.annotations.Expose
import com.lanmetra.thechurchapp.ReactFullscreenFragmentActivity
import com.lanmetra.thechurchapp.handlers.common.ContentHandler2
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.HandlerType
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle
import com.lanmetra.util.HeaderUtil
import com.lanmetra.util.ObjectUtil

class DynamicMediaHandler : ReactNativeHandler {

    constructor() : super() {
        type = HandlerType.DynamicMedia
        handlerName = JSON_VALUE
    }

    /**
     * Cached fragment; it is neither exposed nor parceled, so it is rebuilt after resetFragment or
     * unparceling.
     */
    private var fragment: HandlerFragment? = null

    @Expose
    var listId: String? = null

    override fun getFragment(): HandlerFragment? {
        if (fragment == null) {
            fragment = DynamicMediaFragment(this)
        }
        return fragment
    }

    override fun resetFragment() {
        fragment = null
    }

    override fun getDefaultActivityClass(): Class<*>? {
        return ReactFullscreenFragmentActivity::class.java
    }

    override fun getDefaultNativeEventKey(): String? {
        return JSON_VALUE
    }

    override fun getProps(): Bundle? {
        val props = super.getProps()
        props.putString("listId", listId)
        return props
    }

    override fun getDefaultTopBarStyle(): TopBarStyle {
        return TopBarStyle.TRANSPARENT
    }

    override fun getDefaultOnScrollTopBarStyle(): TopBarStyle {
        return TopBarStyle.DARK
    }

    override fun readFromParcel(p: Parcel) {
        super.readFromParcel(p)
        // Must be read in the same order writeToParcel writes it: parent fields first, then
        // listId.
        listId = p.readString()
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        out.writeString(listId)
    }

    override fun equals(o: ContentHandler2?): Boolean {
        // Two handlers are equal only if the parent check passes, the other is a
        // DynamicMediaHandler and both listId values match, including both null.
        return super.equals(o) && o is DynamicMediaHandler && ObjectUtil.areEqual(listId, o.listId)
    }

    companion object {
        const val JSON_VALUE = "dynamicMedia"
    }
}
