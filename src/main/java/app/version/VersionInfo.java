package app.version;

public abstract class VersionInfo {

    /**
     * Returns the version as a String, or null if its class cannot be loaded.
     */
    public static String getVersionString() {
        // Returns null if the class behind the version cannot be loaded.
        String result;

        try {
            result = kotlin.KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError ex) {
            result = null;
        }

        return result;
    }

}
