package com.lanmetra.thechurchapp.handlers.test;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * The "test" handler. The project has no screen of its own for it, so it navigates as a plain
 * navigation handler does.
 */
public class TestHandler extends NavigationHandler
{
	public TestHandler()
	{
		// Adds nothing to the navigation handler's own setup.
		super();
	}
}
