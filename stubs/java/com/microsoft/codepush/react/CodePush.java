// Stand-in for CodePush (npm react-native-code-push, no Maven artifact), which replaces the app's JS
// bundle with updates it downloads. No update is fetched here, so the bundle is always the one
// shipped in the app's assets.
package com.microsoft.codepush.react;

public class CodePush {

    private static String appVersion;

    /** The binary version that updates would be matched against. */
    public static void overrideAppVersion(String appVersionOverride) {
        appVersion = appVersionOverride;
    }

    public static String getJSBundleFile() {
        return "assets://index.android.bundle";
    }
}
