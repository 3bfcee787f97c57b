/*
 * Immutable snapshot of a media status: a time value, an integer state, a mute flag and optional
 * custom JSON. MediaStatusBuilder collects the values through chained setters, and build passes
 * them to the package constructor along with a null marker. equals and hashCode both use all four
 * fields.
 */
package cast.internal;

import org.json.JSONObject;

import com.lanmetra.util.ObjectUtil;

public class MediaStatusInfo {
    private final JSONObject customData;
    private final boolean muted;
    private final int state;
    private final long time;

    // The last parameter is an unused access marker; callers pass null.
    MediaStatusInfo(long time, int state, boolean muted, JSONObject customData, MediaStatusAccessor accessor) {
        this.time = time;
        this.state = state;
        this.muted = muted;
        this.customData = customData;
    }

    public JSONObject getCustomData() {
        return this.customData;
    }

    public long getTime() {
        return this.time;
    }

    public int getState() {
        return this.state;
    }

    public boolean isMuted() {
        return this.muted;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MediaStatusInfo)) {
            return false;
        }
        MediaStatusInfo mediaStatusInfo = (MediaStatusInfo) o;
        // customData is compared with ObjectUtil.areEqual, so two JSON objects count as equal only
        // if that call treats them as equal.
        if (this.time == mediaStatusInfo.time && this.state == mediaStatusInfo.state && this.muted == mediaStatusInfo.muted && ObjectUtil.areEqual(this.customData, mediaStatusInfo.customData)) {
            return true;
        }
        return false;
    }

    public int hashCode() {
        // Hashes the same four fields as equals, boxing the primitives so they can be passed as
        // objects; equal instances therefore get equal hashes.
        return ObjectUtil.hash(Long.valueOf(this.time), Integer.valueOf(this.state), Boolean.valueOf(this.muted), this.customData);
    }

    public static class MediaStatusBuilder {
        private long time;
        private boolean muted;
        private JSONObject customData;
        /**
         * A builder whose setters are never called produces time 0, state 0, muted false and null
         * customData.
         */
        private int state = 0;

        public MediaStatusInfo build() {
            // Each build call creates a new instance, so the same builder can be changed and built
            // again.
            return new MediaStatusInfo(this.time, this.state, this.muted, this.customData, null);
        }

        public MediaStatusBuilder setCustomData(JSONObject customData) {
            this.customData = customData;
            return this;
        }

        public MediaStatusBuilder setMuted(boolean muted) {
            this.muted = muted;
            return this;
        }

        public MediaStatusBuilder setTime(long time) {
            this.time = time;
            return this;
        }

        public MediaStatusBuilder setState(int state) {
            this.state = state;
            return this;
        }
    }
}
