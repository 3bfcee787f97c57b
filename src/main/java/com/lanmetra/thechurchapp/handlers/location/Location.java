package com.lanmetra.thechurchapp.handlers.location;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.lanmetra.thechurchapp.dataObjects.FieldItem;
import com.lanmetra.util.ObjectUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One place of a locations feed: its name (title), coordinates, address lines and the rows of its
 * detail screen (website, phone, service times...).
 */
public class Location
{
	public String title;

	private double latitude;
	private double longitude;
	private List<String> addressLines = new ArrayList<String>();
	private List<FieldItem> items = new ArrayList<FieldItem>();

	public Location()
	{
	}

	public void addAddressLine(String line)
	{
		if (line != null)
		{
			addressLines.add(line);
		}
	}

	public void addFieldItems(List<FieldItem> fieldItems)
	{
		if (fieldItems != null)
		{
			items.addAll(fieldItems);
		}
	}

	/**
	 * The location's own map pin; the feed gives none, so maps use their default pin.
	 */
	public Drawable getMapPin()
	{
		return null;
	}

	/**
	 * The address line at index (from 0), or null when there is none.
	 */
	public String getAddressLine(int index)
	{
		// Out-of-range indexes, negative ones included, give null rather than throwing.
		return index >= 0 && index < addressLines.size() ? addressLines.get(index) : null;
	}

	/**
	 * The address lines one per line, or null without any.
	 */
	public String getCompleteAddress()
	{
		return joinAddressLines("\n");
	}

	/**
	 * The address on one line, its lines separated by commas, or null without any.
	 */
	public String getDisplayAddress()
	{
		return joinAddressLines(", ");
	}

	/**
	 * Directions to the location's coordinates in the maps app.
	 */
	public Uri getGoogleMapsUri()
	{
		// Locale.US keeps a decimal point: 51.5 and -0.12 give daddr=51.500000,-0.120000. Another
		// locale could write commas.
		return Uri.parse(String.format(Locale.US, "https://maps.google.com/maps?daddr=%f,%f", latitude, longitude));
	}

	public List<FieldItem> getItems()
	{
		return items;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}

	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}

	private String joinAddressLines(String separator)
	{
		if (addressLines.isEmpty())
		{
			return null;
		}

		StringBuilder builder = new StringBuilder();
		for (String line : addressLines)
		{
			// The separator goes only between lines. ["1 Main St", "Springfield"] with ", " gives
			// "1 Main St, Springfield".
			if (builder.length() > 0)
			{
				builder.append(separator);
			}
			builder.append(line);
		}
		return builder.toString();
	}

	/**
	 * Equal when name, coordinates and address are.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof Location))
		{
			return false;
		}
		Location other = (Location) o;
		// Detail rows are not compared, so locations differing only in rows are equal.
		// Double.compare counts NaN equal to NaN and 0.0 unlike -0.0.
		return ObjectUtil.areEqual(title, other.title)
				&& Double.compare(latitude, other.latitude) == 0
				&& Double.compare(longitude, other.longitude) == 0
				&& addressLines.equals(other.addressLines);
	}

	@Override
	public int hashCode()
	{
		// Hashes exactly the fields equals compares, and Double.hashCode agrees with
		// Double.compare. Locations are HashMap keys in sortLocations, so these fields must not
		// change while sorting.
		int result = title != null ? title.hashCode() : 0;
		result = 31 * result + Double.valueOf(latitude).hashCode();
		result = 31 * result + Double.valueOf(longitude).hashCode();
		return 31 * result + addressLines.hashCode();
	}
}
