package com.lanmetra.thechurchapp.handlers.debug;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * The "debug" handler. The project has no screen of its own for it, so it navigates as a plain
 * navigation handler does.
 */
public class DebugHandler extends NavigationHandler
{
	/**
	 * Nothing is overridden, so navigation follows NavigationHandler unchanged.
	 */
	public DebugHandler()
	{
		super();
	}
}
