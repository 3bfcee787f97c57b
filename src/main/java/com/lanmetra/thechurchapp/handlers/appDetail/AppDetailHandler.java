package com.lanmetra.thechurchapp.handlers.appDetail;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * The "appDetail" handler. The project has no screen of its own for it, so it navigates as a plain
 * navigation handler does.
 */
public class AppDetailHandler extends NavigationHandler
{
	public AppDetailHandler()
	{
		// Sets no type or name of its own, unlike the browser handlers.
		super();
	}
}
