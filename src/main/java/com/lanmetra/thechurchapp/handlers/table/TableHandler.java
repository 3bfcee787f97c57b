package com.lanmetra.thechurchapp.handlers.table;

import android.os.Parcel;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler2;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.grid.GridFragment;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.StringUtils;

import java.util.List;

/**
 * A list of rows ("grid", "grouped", "plain", "table", "list"): rows from the JSON "items" or the
 * table XML (TableParser), shown by GridFragment in the display options' style (Rows, Grid or
 * Stacked). selectedIndex marks a chosen row (-1 for none) and goes through the parcel.
 */
public class TableHandler extends NavigationHandler
{
	/**
	 * Null until set by parsing, and again after clearData.
	 */
	@Expose @SerializedName("items")
	public List<TableRow> tableRows;
	@Expose
	public ListDisplayOptions displayOptions = new ListDisplayOptions();

	public String headerTitle;
	public String tableTitle;
	public int selectedIndex = -1;

	protected HandlerFragment fragment = null;

	public TableHandler()
	{
		super();
	}

	/**
	 * Only the style is set here; the other options keep their defaults.
	 */
	public TableHandler(DisplayOptions.Style style)
	{
		super();
		this.displayOptions.style = style;
	}

	/**
	 * A "list" item of a JSON action array; Gson fills the rest of it afterwards.
	 */
	public static NavigationHandler CreateHandler(JsonObject jsonObject)
	{
		TableHandler handler = new TableHandler();
		handler.setHandlerName(StringUtils.getString(jsonObject, "handler"));
		handler.setFeedUri(StringUtils.getString(jsonObject, "url"));
		return handler;
	}

	/**
	 * The parsed display options get their defaults (ListDisplayOptions.validate) before the
	 * screen lays them out.
	 */
	@Override
	protected void onParseCompleted()
	{
		// Validated before the super call, so the options are complete by the time it runs.
		if (this.displayOptions != null)
		{
			this.displayOptions.validate();
		}
		super.onParseCompleted();
	}

	@Override
	public void clearData()
	{
		super.clearData();
		// Only rows and titles go; selectedIndex and the display options are left as they are.
		this.tableRows = null;
		this.headerTitle = null;
		this.tableTitle = null;
	}

	/**
	 * Every row's first action that is a navigation handler is queued, as deep links are.
	 */
	public void dispatchNavigationItems()
	{
		if (this.tableRows == null)
		{
			return;
		}

		for (TableRow row : this.tableRows)
		{
			ContentHandler2 handler = row.getHandler();
			// A row with no handler fails instanceof and is skipped, as are handlers that don't
			// navigate.
			if (handler instanceof NavigationHandler)
			{
				NavigationHandler.queueSapHandler(handler);
			}
		}
	}

	@Override
	public HandlerFragment getFragment()
	{
		if (this.fragment == null)
		{
			this.fragment = new GridFragment(this);
		}
		return this.fragment;
	}

	/**
	 * The XML title, else the title of the header.
	 */
	public String getHeaderTitle()
	{
		return this.headerTitle != null ? this.headerTitle : getTitle();
	}

	@Override
	public ContentParser getParser()
	{
		return new TableParser();
	}

	/**
	 * The list's own "theme" palette, else the app's.
	 */
	public ColorPalette getThemePalette()
	{
		ColorPalette palette = this.displayOptions != null ? this.displayOptions.getPalette("theme") : null;
		return palette != null ? palette : ApplicationInstance.getThemePalette();
	}

	@Override
	public void resetFragment()
	{
		this.fragment = null;
	}

	@Override
	public void readFromParcel(Parcel in)
	{
		super.readFromParcel(in);
		this.selectedIndex = in.readInt();
		// Reads in writeToParcel's order: super fields, selectedIndex, then the style's name.
		this.displayOptions.style = DisplayOptions.Style.valueOf(in.readString());
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		super.writeToParcel(out, flags);
		out.writeInt(this.selectedIndex);
		// A missing style is written as Rows, so readFromParcel's valueOf always gets a valid
		// name.
		out.writeString((this.displayOptions != null && this.displayOptions.style != null ? this.displayOptions.style : DisplayOptions.Style.Rows).name());
	}
}
