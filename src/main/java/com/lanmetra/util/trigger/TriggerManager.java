package com.lanmetra.util.trigger;

import android.app.Activity;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.handlers.common.ActionHandlerAdapter;

import java.util.ArrayList;

/**
 * The triggers of the setup feed. Firing a key marks the triggers waiting for it, pointed at the
 * view that stands for it; dispatching then executes the first fired trigger on the activity.
 * Each trigger is executed at most once per load, so a showcase is not presented twice.
 */
public class TriggerManager {

    private ArrayList<TriggerItem> items = new ArrayList<>();
    private final ArrayList<TriggerItem> fired = new ArrayList<>();
    private final ArrayList<TriggerItem> dispatched = new ArrayList<>();

    public TriggerManager() {
    }

    /**
     * Replaces the triggers with those of the JSON array.
     */
    public void load(String json) {
        ArrayList<TriggerItem> loaded = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapterFactory(ActionHandlerAdapter.FACTORY)
                .create()
                .fromJson(json, new TypeToken<ArrayList<TriggerItem>>() {}.getType());
        // A null result, as Gson gives for empty JSON, becomes an empty list.
        items = loaded != null ? loaded : new ArrayList<TriggerItem>();
        // Progress from the previous load is dropped, so reloaded triggers can run again.
        fired.clear();
        dispatched.clear();
    }

    /**
     * Marks the triggers of the key that have not run yet, targeted at the view id.
     */
    public void fire(TriggerKey key, int viewId) {
        for (TriggerItem item : items) {
            // A trigger already waiting or already executed is not re-targeted. Firing again
            // before dispatch keeps the first view id.
            if (item.triggerKey == key && !fired.contains(item) && !dispatched.contains(item)) {
                item.targetViewId = viewId;
                fired.add(item);
            }
        }
    }

    /**
     * Executes the first fired trigger on the activity; nothing without an activity.
     */
    public void dispatch(Activity activity) {
        // Without an activity the queue is left as it is for a later dispatch.
        if (activity == null || fired.isEmpty()) {
            return;
        }
        // Triggers run in the order they fired. The trigger is marked dispatched before it
        // executes, so a fire during execution cannot queue it again.
        TriggerItem item = fired.remove(0);
        dispatched.add(item);
        item.execute(activity);
    }

    public void removeItem(TriggerItem item) {
        items.remove(item);
        // A removed trigger can no longer fire, and a pending one is not dispatched.
        fired.remove(item);
    }
}
