/*
 * A trigger read by Gson (trigger key, showcase id and action handlers) that can run its first
 * action and locate an on-screen target view. execute acts only when the first action is a
 * ShowcaseContentHandler; it hooks a ContentLoadedListener before loading that handler's data.
 * setActionForOnPreparedTargetView calls back at once when no target id is set. Otherwise it posts
 * a ReadyRunnable to the main thread, which calls updateTargetViewRect. targetViewRect keeps the
 * last computed rect between calls.
 */
package com.lanmetra.util.trigger;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler2;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;

import app.structure.IdRes;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TriggerItem {

    public interface ReadyCallback{
        void onReady();
    }

    @SerializedName("trigger_key")
    @Expose
    public TriggerKey triggerKey;

    @SerializedName("sapid")
    @Expose
    public String showcaseId;

    @SerializedName("actions")
    @Expose
    public ArrayList<ContentHandler2> actions;

    /**
     * -1 means no target view. With that value the ready callback fires at once, and
     * updateTargetViewRect returns the stored rect unchanged.
     */
    public int targetViewId = -1;
    public Rect targetViewRect = null;

    /**
     * Executes given Trigger Item
     */
    public void execute(final Context context){
        boolean isShowcaseTrigger = getHandler() instanceof ShowcaseContentHandler;
        if(isShowcaseTrigger) {
            ShowcaseContentHandler showcaseContentHandler = (ShowcaseContentHandler) getHandler();
            // The listener is attached before loadData, so a load that completes immediately still
            // reaches it.
            showcaseContentHandler.setOnContentLoadedListener(new ContentLoadedListener(this, context));
            showcaseContentHandler.loadData();
        }
    }

    public ContentHandler2 getHandler() {
        // Only the first action counts, so a non-null actions list is expected to hold at least
        // one entry.
        return actions != null ? actions.get(0) : null;
    }

    public void setActionForOnPreparedTargetView(final Context context, final ReadyCallback targetViewReady) {
        if (targetViewId == -1){
            if (targetViewReady != null){
                targetViewReady.onReady();
            }
            return;
        }

        WeakReference contextRef = new WeakReference(context);
        // Posting to the main looper runs the toolbar check after the UI work already queued, and
        // keeps the view lookups on the UI thread.
        new Handler(Looper.getMainLooper())
                .post(new ReadyRunnable(this, targetViewReady, contextRef));
    }

    public Rect updateTargetViewRect(Context context) {
        // With no target id, or with a context that is not an Activity, the previously stored rect
        // is returned unchanged.
        if (targetViewId != -1) {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                View menuItemView = activity.findViewById(targetViewId);
                if (menuItemView != null) {
                    int location[] = new int[2];
                    menuItemView.getLocationInWindow(location);
                    int x = location[0];
                    int y = location[1];

                    // adjust offset except for chat
                    if (targetViewId != IdRes.menuitem_chat){
                        // Shifts the corner by half the padding difference. For example,
                        // paddingLeft 12 and paddingRight 4 move x right by (12 - 4) / 2 = 4 px;
                        // equal padding leaves it in place.
                        x += (menuItemView.getPaddingLeft() - menuItemView.getPaddingRight()) / 2;
                        y += (menuItemView.getPaddingTop() - menuItemView.getPaddingBottom()) / 2;
                    }

                    // The rect spans the view's full width and height from the adjusted corner, in
                    // window coordinates.
                    targetViewRect = new Rect(x, y, x + menuItemView.getWidth(), y + menuItemView.getHeight());
                } else {
                    targetViewRect = null;
                }
            }
        }
        return targetViewRect;
    }
}
