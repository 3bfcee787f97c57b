// Stand-in for CodePush's CodePushUpdateManager (npm react-native-code-push, no Maven artifact): reads
// the metadata of the installed JS update, kept as JSON in CodePush/currentPackage.json under the
// given folder (the app's files folder).
package com.microsoft.codepush.react;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class CodePushUpdateManager {

    private final String documentsDirectory;

    public CodePushUpdateManager(String documentsDirectory) {
        this.documentsDirectory = documentsDirectory;
    }

    /** Null when no update is installed or its metadata can't be read. */
    public JSONObject getCurrentPackage() {
        // CodePush itself reads codepush.json, then the package folder's app.json.
        File file = new File(new File(documentsDirectory, "CodePush"), "currentPackage.json");
        if (!file.isFile()) {
            return null;
        }
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}
