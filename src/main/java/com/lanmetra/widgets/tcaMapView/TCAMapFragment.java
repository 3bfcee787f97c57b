package com.lanmetra.widgets.tcaMapView;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * A handler's screen made by a MapController: subclasses create the controller in
 * initializeMapController and return createMapControllerView from onCreateView. The map view
 * follows the fragment's resume, pause and view destruction.
 */
public class TCAMapFragment extends HandlerFragment
{
	protected MapController mapController = null;

	public TCAMapFragment()
	{
	}

	/**
	 * A fragment built with this constructor is recreated by the system through the empty one. The
	 * handler is then absent and no controller is made.
	 */
	@SuppressLint("ValidFragment")
	public TCAMapFragment(NavigationHandler handler)
	{
		super(handler);
	}

	/**
	 * Creates (or rebinds) mapController; nothing here.
	 */
	protected void initializeMapController()
	{
	}

	/**
	 * @return The controller's view, or null when there is no controller (no handler).
	 */
	protected View createMapControllerView(Bundle savedInstanceState)
	{
		initializeMapController();
		if (mapController == null)
		{
			return null;
		}
		return mapController.createView();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (mapController != null && mapController.mapView != null)
		{
			mapController.mapView.onResume();
		}
	}

	@Override
	public void onPause()
	{
		// The map is paused before super.onPause and destroyed before super.onDestroyView. This
		// mirrors onResume, which resumes it after super.
		if (mapController != null && mapController.mapView != null)
		{
			mapController.mapView.onPause();
		}
		super.onPause();
	}

	@Override
	public void onDestroyView()
	{
		if (mapController != null)
		{
			mapController.destroyView();
		}
		super.onDestroyView();
	}
}
