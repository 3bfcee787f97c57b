package com.lanmetra.util.trigger;

import com.google.gson.annotations.SerializedName;

/**
 * The event a trigger waits for (the "trigger_key" of a trigger in the setup feed).
 */
public enum TriggerKey {
    /**
     * These names must match the feed's trigger_key values. An unknown value deserializes to null
     * and matches no key.
     */
    @SerializedName("chat")
    CHAT,

    @SerializedName("kebabmenu")
    KEBABMENU
}
