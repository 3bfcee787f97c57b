/*
 * Shows a handler's tabs in a pager adapter inside the fragment_subtabs layout. Content loads only
 * between onStart and onStop, and not after state is saved: initializeContent checks the ready
 * flag, passes the SubtabsHandler's tabs and the remembered selected index to the adapter, then
 * shows the content. The selected index goes through the saved state under "selected_index", and
 * the adapter is destroyed with the view only when the activity is not changing configuration.
 */
package com.lanmetra.thechurchapp.handlers.subtabs

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.structure.LayoutRes
import app.structure.NavigationPager
import app.structure.SubtabsAdapter
import com.lanmetra.thechurchapp.ErrorFragment
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.ColorUtils

open class SubtabsFragment : HandlerFragment {

    override fun getLayoutResourceId(): Int {
        return LayoutRes.fragment_subtabs
    }

    override fun supportsConnectionBar(): Boolean {
        return false
    }

    override fun suppressesMainToolbarElevation(): Boolean {
        return true
    }

    private var selectedIndex: Int = 0
    private var isReadyForContent: Boolean = false
    protected var adapter: NavigationPager? = null
    private var errorFragment: ErrorFragment? = null
    private var initializing: Boolean = false

    constructor() : super()

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler)

    override fun initializeContent() {

        // Returns before onStart, after onStop or after onSaveInstanceState, so a call then leaves
        // the tabs unset and the content hidden.
        if (!isReadyForContent) {
            return
        }

        initializing = true

        handler?.let { handler ->

            val resources = (handler as SubtabsHandler).tabs

            // A handler that is not a SubtabsHandler makes the cast throw; a null adapter skips
            // the tabs, but content is still shown.
            adapter?.setTabs(resources, selectedIndex)
        }

        showContent()

        initializing = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        initializing = true

        // Restored before super.onCreateView so the index is in place for a later
        // initializeContent; without saved state it keeps its value, 0 on a new fragment.
        savedInstanceState?.let { savedInstanceState ->
            selectedIndex = savedInstanceState.getInt("selected_index")
        }

        val view = super.onCreateView(inflater, container, savedInstanceState)

        setBackgroundColor(ColorUtils.parseColor(ApplicationInstance.getThemePalette().primary))

        adapter = SubtabsAdapter(this)

        return view
    }

    override fun onDestroyView() {

        activity?.let { activity ->

            if (!activity.isChangingConfigurations) {

                adapter?.destroy()

                adapter = null
            }
        }

        errorFragment = null

        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {

        super.onSaveInstanceState(outState)

        // Reads the live selection from the adapter, or 0 once the adapter is gone.
        selectedIndex = adapter?.getSelectedIndex() ?: 0

        outState.putInt("selected_index", selectedIndex)

        // Clearing the flag after saving keeps initializeContent away from the adapter until
        // onStart sets it again.
        isReadyForContent = false
    }

    override fun onStart() {

        // Set before super.onStart so that if the base start leads to initializeContent, the ready
        // check already passes.
        isReadyForContent = true

        super.onStart()
    }

    override fun onStop() {

        isReadyForContent = false

        super.onStop()
    }
}
