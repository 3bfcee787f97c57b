package com.lanmetra.thechurchapp.handlers.blockPage;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * The "blockPage" handler. The project has no screen of its own for it, so it navigates as a plain
 * navigation handler does.
 */
public class BlockPageHandler extends NavigationHandler
{
	public BlockPageHandler()
	{
		// Sets no type or name of its own, unlike the browser handlers.
		super();
	}
}
