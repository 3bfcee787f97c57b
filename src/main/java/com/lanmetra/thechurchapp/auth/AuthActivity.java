/*
 * Hosts the authentication fragments with a flat action bar, and adds the auth menu to whatever
 * menu the base class creates.
 */
package com.lanmetra.thechurchapp.auth;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.lanmetra.thechurchapp.FragmentHostActivity;

import app.structure.MenuRes;

/*
 * Host activity for authentication.
 */
public class AuthActivity extends FragmentHostActivity {

	//
	// Activity Overrides
	//

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Ensure that the navbar has 0 elevation
		if (getSupportActionBar() != null) {
			getSupportActionBar().setElevation(0);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(MenuRes.auth_activity, menu);
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returns true without calling the base class, so the menu is shown as inflated.
		return true;
	}
}
