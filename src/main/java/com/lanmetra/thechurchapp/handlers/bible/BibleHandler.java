package com.lanmetra.thechurchapp.handlers.bible;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * The "bible" handler. The project has no screen of its own for it, so it navigates as a plain
 * navigation handler does.
 */
public class BibleHandler extends NavigationHandler
{
	public BibleHandler()
	{
		// Sets no type or name of its own, unlike the browser handlers.
		super();
	}
}
