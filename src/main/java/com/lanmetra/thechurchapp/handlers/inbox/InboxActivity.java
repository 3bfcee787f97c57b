/*
 * Hosts the inbox screen. On creation, when no handler is set yet, it builds an InboxHandler,
 * takes that handler's fragment, starts its data load and shows the fragment.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import android.os.Bundle;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;

public class InboxActivity extends FragmentHostActivity
{

    private void createAndLoadHandler()
    {
        navigationHandler = new InboxHandler();
        HandlerFragment fragment = navigationHandler.getFragment();
        navigationHandler.loadData();

        showFragment(fragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A handler that is already present after super.onCreate is kept, so no second handler or
        // load is started.
        if (navigationHandler == null)
            createAndLoadHandler();
    }
}
