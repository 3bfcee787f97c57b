/*
 * Shows a table handler's rows in a RecyclerView through a GridAdapter. The theme palette and
 * display options come from the handler when it is a TableHandler and from ApplicationInstance
 * otherwise. setupTableRowAdapter either updates the kept adapter's header, items and layout or
 * builds a new adapter, plays a layout animation only on the first display, and then sets the
 * adapter on the list. On tablets a new adapter is built on every setup, and the kept adapter is
 * dropped in onDestroy.
 */
package com.lanmetra.thechurchapp.handlers.grid;

import android.annotation.SuppressLint;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import androidx.recyclerview.widget.RecyclerView;

import app.structure.AnimRes;
import app.structure.LayoutRes;

import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableFragment;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.DeviceUtils;

import com.bumptech.glide.Glide;

public class GridFragment extends TableFragment
{
    public static final String TAG = "GridFragment";

    /**
     * Kept between setups so that refreshes reuse the adapter instead of rebuilding it.
     */
    private GridAdapter adapter = null;

    public GridFragment()
    {
        super();
    }

    @SuppressLint("ValidFragment")
    public GridFragment(NavigationHandler handler)
    {
        super(handler);
    }


    @Override
    public int getLayoutResourceId()
    { return LayoutRes.table_grid; }

    @Override
    public int getRowLayoutResourceId()
    { return LayoutRes.grid_item_container; }

    @Override
    public int getBackgroundResourceId()
    { return -1; }

    @Override
    public String getBackgroundColorHex()
    {
        ColorPalette colorPalette = getThemePalette();
        return colorPalette != null ? colorPalette.primary : null;
    }

    private ColorPalette getThemePalette()
    {
        return handler instanceof TableHandler
                ? ((TableHandler)handler).getThemePalette()
                : ApplicationInstance.getThemePalette()
        ;
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();

        adapter = null;
    }



    /**
     * Does nothing before the RecyclerView exists.
     */
    @Override
    public void setRecyclerViewAdapter(RecyclerView.Adapter adapter)
    {
        RecyclerView recyclerView = this.recyclerView;
        if(recyclerView != null) recyclerView.setAdapter(adapter);
    }

    /**
     * Does nothing until the handler has rows. The handler is cast to TableHandler without a check
     * here.
     */
    @Override
    protected void setupTableRowAdapter()
    {
        RecyclerView recyclerView = this.recyclerView;
        TableHandler tableHandler = (TableHandler)handler;

        if(tableHandler.tableRows != null)
        {
            // Evaluated before the tablet reset, so a tablet that already had an adapter builds a
            // new one but still skips the animation.
            boolean skipAnimation = adapter != null || isDataRefreshing();

            if( DeviceUtils.isTablet(getActivity()))
            {
                adapter = null;
            }

            if(adapter != null)
            {
                adapter.setHeader(tableHandler.header);
                adapter.setItems(tableHandler.tableRows, false);
                adapter.updateGridLayout(tableHandler.displayOptions, getRecyclerView());
            }
            else
            {
                // The constructor already attaches the adapter through updateGridLayout; the later
                // setRecyclerViewAdapter call sets it again.
                adapter = new GridAdapter(getActivity(), getRecyclerView(), this, tableHandler.displayOptions, Glide.with(this), tableHandler.tableRows, tableHandler.header);
            }

            if(!skipAnimation)
            {
                LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(getContext(), AnimRes.recyclerview_list_layout);
                recyclerView.setLayoutAnimation(controller);
                recyclerView.scheduleLayoutAnimation();
            }

            setRecyclerViewAdapter(adapter);
        }
    }

    @Override
    protected void updateLoadingView(DisplayOptions defaultDisplayOptions)
    {
        // The argument is not used; the options come from the TableHandler, or else from the
        // theming instance.
        DisplayOptions displayOptions = handler instanceof TableHandler ? ((TableHandler)handler).displayOptions : ApplicationInstance.getInstanceForTheming().displayOptions;

        super.updateLoadingView(displayOptions);
    }

}
