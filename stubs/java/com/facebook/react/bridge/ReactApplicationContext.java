// Stand-in for React Native's ReactApplicationContext: the React context over the application
// context, the one native modules are given.
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
