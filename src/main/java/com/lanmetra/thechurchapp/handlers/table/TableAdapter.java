package com.lanmetra.thechurchapp.handlers.table;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.lanmetra.thechurchapp.dataObjects.BaseArrayAdapter;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.RowIndicatorType;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.LogoLoaderUtil;
import com.lanmetra.util.MemoryPressureManager;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.FeaturedHeaderView;

import com.lanmetra.thechurchapp.R;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import com.bumptech.glide.RequestManager;
import com.lanmetra.util.ImageLoader;

/**
 * Array adapter for table rows: binds each row's thumbnail, position, date or logo-loader
 * indicator and tint, and builds the banner or featured header. Row selection state lives in
 * checkedStates and is null until initSelection runs.
 */
public class TableAdapter extends BaseArrayAdapter
{
	public int selectedCount = 0;
	
	protected ArrayList<Boolean> checkedStates;
	/**
	 * Banner height as a fraction of the shorter screen side; on a 1080-pixel-wide portrait screen
	 * the banner is (int)(1080 * .353125) = 381 pixels high.
	 */
	protected static double bannerRatio = .353125;
	
	protected ActionMode actionMode = null;

	protected RequestManager imageLoader;

	public TableAdapter(Context context, View.OnClickListener onClickListener, RequestManager imageLoader, int defaultRowLayoutId, List rows, Header header)
	{
		super(context, onClickListener, defaultRowLayoutId, rows, header);
		this.imageLoader = imageLoader;
	}

	protected RowIndicatorType bindRowContent(int position, View rowView, TableRow row)
	{
		// The parameter is already typed TableRow, so this test only rejects null, which gets no
		// indicator.
		if(!(row instanceof TableRow))
			return RowIndicatorType.NONE;

		// determine the type of row indicator
		RowIndicatorType rowIndicatorType = RowIndicatorType.DEFAULT;
		// The thumbnail is required; the code dereferences it without a null check, so every row
		// layout must contain row_thumbnail.
		ImageView rowThumbnail = (ImageView)rowView.findViewById(R.id.row_thumbnail);
		
		// check to see if there's an image we can use for this row
		Point imageSize = MemoryPressureManager.getInstance().clampPoint(new Point(rowThumbnail.getLayoutParams().width, rowThumbnail.getLayoutParams().height));
		// The request size is the thumbnail's layout size after clampPoint, so a smaller image may
		// be chosen under memory pressure.
		ImageSet.ImageSpec imageSpec = row.getOptimalImageSpec(imageSize.x, imageSize.y, null);
		
		// An image always wins over the other indicators, even when isModeAllowed would refuse
		// IMAGE; position, date and none are tried only in that order and only when allowed. If
		// none is allowed the row keeps DEFAULT.
		if(imageSpec != null && imageSpec.url != null)
		{
			// there's an image available
			rowIndicatorType = RowIndicatorType.IMAGE;
		}
		else if(!StringUtils.isEmpty(row.getPosition()) && isModeAllowed(RowIndicatorType.POSITION))
		{
			// no image available, but there's a position value
			rowIndicatorType = RowIndicatorType.POSITION;
		}
		else if(row.getDate() != null && isModeAllowed(RowIndicatorType.DATE)) 
		{
			rowIndicatorType = RowIndicatorType.DATE;
		}
		else if (isModeAllowed(RowIndicatorType.NONE)) 
		{
			rowIndicatorType = RowIndicatorType.NONE;
		}

		// Rows are recycled, so an animation started for an earlier row is stopped and reset
		// before this row is bound.
		if(rowThumbnail.getAnimation() != null)
		{
			rowThumbnail.getAnimation().cancel();
			rowThumbnail.getAnimation().reset();
		}
		rowThumbnail.clearAnimation();

		// The thumbnail is bound or cleared every time, so a recycled view never shows the
		// previous row's image.
		bindThumbnail(position, rowView, rowThumbnail, imageSpec, rowIndicatorType == RowIndicatorType.IMAGE);
		ViewUtils.setVisible(rowView.findViewById(R.id.row_thumbnail_shadow), rowIndicatorType == RowIndicatorType.IMAGE);

		// set then position indicator to be shown or hidden
		TextView textPosition = (TextView)rowView.findViewById(R.id.row_position);
		if(textPosition != null)
		{
			if(rowIndicatorType == RowIndicatorType.POSITION)
			{
				textPosition.setText(row.getPosition());
				textPosition.setVisibility(View.VISIBLE);

				// shrink the font size therefore allowing the position to be displayed if there are more than 2 characters
				int dimensionId = row.getPosition().length() > 2 && !DeviceUtils.isCompact() ? R.dimen.table_row_indicator_position_text_size_small : R.dimen.table_row_indicator_position_text_size;
				textPosition.setTextSize(ViewUtils.getDimensionSp(getContext(), dimensionId));
			}
			else
			{
				textPosition.setVisibility(View.GONE);
			}
		}

		// set the day and month values
		String day = null;
		String month = null;
		if(rowIndicatorType == RowIndicatorType.DATE)
		{
			// A new formatter per bind keeps the time zone change for all-day rows from leaking
			// into other rows.
			SimpleDateFormat dateFormat = new SimpleDateFormat();

			// All-day dates are formatted in the row's own time zone so the day does not shift;
			// other dates use the device zone. For example, with pattern "MMM" and then "d" a date
			// gives "MAR" and "7".
			if(row.isAllDay() && StringUtils.isNotEmpty(row.getTimeZone()))
				dateFormat.setTimeZone(TimeZone.getTimeZone(row.getTimeZone()));

			dateFormat.applyPattern("MMM");
			month = dateFormat.format(row.getDate()).toUpperCase();
			dateFormat.applyPattern("d");
			day = dateFormat.format(row.getDate());
		}

		// Passing null clears the month and day on rows that show no date.
		ViewUtils.setText(rowView, R.id.row_month, month, true);
		ViewUtils.setText(rowView, R.id.row_dayOfMonth, day, true);

		//
		// determine the color info
		//

		boolean showLogoLoader = rowIndicatorType == RowIndicatorType.DEFAULT || rowIndicatorType == RowIndicatorType.IMAGE;
		boolean hasThumbnailColor = rowIndicatorType == RowIndicatorType.IMAGE && imageSpec != null && imageSpec.color != null;

		if(showLogoLoader)
		{
			// determine the background color
			int backgroundColor = ContextCompat.getColor(getContext(), R.color.average_color_accent);
			if(!hasThumbnailColor)
				backgroundColor = getAccentColor();

			// show the logo loader
			LogoLoaderUtil.showLogoLoaderFull(imageLoader, rowView, getThumbnailWidth(), getThumbnailHeight(), backgroundColor, getImageAlpha(), isShadowEnabled());
		}
		// This runs after bindThumbnail and overrides the visibility it set for the logo loader.
		LogoLoaderUtil.setLogoLoaderVisibility(rowView, showLogoLoader ? View.VISIBLE : View.GONE);

		// determine the background block color
		View container = rowView.findViewById(getLoaderContainerId());
		if(container != null)
		{
			// Only DEFAULT and IMAGE rows are tinted by default; other indicator types get a
			// transparent block. A CardView needs setCardBackgroundColor, because a plain
			// background color would replace its card drawable.
			int blockColor = hasThumbnailColor ? ColorUtils.parseColor(imageSpec.color) : getBlockColor();
			if(!isTintable(rowIndicatorType))
				blockColor = Color.TRANSPARENT;

			if(container instanceof CardView)
				((CardView)container).setCardBackgroundColor(blockColor);
			else
				container.setBackgroundColor(blockColor);
		}

		// show/hide the indicatro
		ViewUtils.setVisible(rowView.findViewById(R.id.row_indicator), rowIndicatorType != RowIndicatorType.NONE);

		return rowIndicatorType;
	}

	@Override
	protected void bindHeaderView(View headerView, Header header)
	{
		// A null header is treated as NONE, and the switch then binds nothing.
		Header.HeaderStyle headerStyle = header != null ? header.getStyle() : Header.HeaderStyle.NONE;
		switch(headerStyle)
		{
			case BANNER :
				URL bannerUrl = null;

				if(header != null)
				{
					List<URL> urls = header.getImageUrls(-1);
					// Only the first banner URL is used; the header is hidden when no URL exists.
					bannerUrl = urls != null && !urls.isEmpty() ? urls.get(0) : null;
				}

				ViewUtils.setVisible(headerView, bannerUrl != null);
				if(bannerUrl != null)
				{
					ImageView bannerView = (ImageView)headerView.findViewById(R.id.table_banner);
					ImageLoader.load(bannerUrl.toString(), imageLoader).into(bannerView);
				}

				break;
			case FEATURED :
				if(headerView instanceof FeaturedHeaderView)
				{
					FeaturedHeaderView featuredHeaderView = (FeaturedHeaderView)headerView;
					featuredHeaderView.bindHeader(header);
				}
				break;
		}
	}

	@Override
	protected void bindItemView(int position, View v, Object item)
	{
		super.bindItemView(position, v, item);

		if (!(item instanceof TableRow))
			return;

		final TableRow row = (TableRow)item;

		v.setContentDescription(row.getName());

		ViewUtils.setText(v, R.id.row_name, row.getName(), shouldShowTitleShadow());
		ViewUtils.setText(v, R.id.row_alt, row.getAlternative(), true);

		bindRowContent(position, v, row);
	}

	@Override
	protected View createHeaderView(ViewGroup parent, Header.HeaderStyle headerStyle)
	{
		View v = null;
		switch(headerStyle)
		{
			case BANNER :
				v = ViewUtils.inflate(R.layout.table_header, null, getContext());

				// size the banner so it displays well on every device
				int displayLength = (int)(Math.min(DeviceUtils.getDisplayMetrics().widthPixels, DeviceUtils.getDisplayMetrics().heightPixels) * bannerRatio);
				int height = displayLength;
				int width = (int)(height / bannerRatio);

				// apply background color on header
				final View backgroundView = v.findViewById(R.id.table_header_background);
				if(backgroundView != null)
				{
					backgroundView.setBackgroundColor(ColorUtils.parseColor(getBlockColorHex()));
				}

				int defaultColor = ColorUtils.parseColor(getBlockAccentColorHex());
				LogoLoaderUtil.showLogoLoaderWithColor(imageLoader, v, width, height, defaultColor);

				// set the banner view dimensions
				final ImageView bannerView = (ImageView)v.findViewById(R.id.table_banner);
				// The layout must contain table_banner; the code calls getLayoutParams on it
				// without a null check.
				ViewGroup.LayoutParams params = bannerView.getLayoutParams();
				params.width = width;
				params.height = height;
				bannerView.setLayoutParams(params);

				break;

			case FEATURED :
				FeaturedHeaderView featuredHeaderView = new FeaturedHeaderView(getContext());
				featuredHeaderView.setBackgroundColorHex(getBlockColorHex());
				featuredHeaderView.setForegroundColorHex(getBlockAccentColorHex());
				v = featuredHeaderView;
				break;

			default :
				v = super.createHeaderView(parent, headerStyle);
		}

		return v;
	}

	/**
	 * The number of rows currently selected.
	 */
	public int getSelectedCount()
	{
		int count = 0;

		// This throws if initSelection has not yet run. Every entry must be a Boolean, because a
		// null entry fails on unboxing.
		for (Object checked : checkedStates)
		{
			count += (Boolean)checked ? 1 : 0;
		}

		return count;
	}

	public void clearSelection()
	{
		if(actionMode != null)
		{
			// actionMode is cleared before finish() is called, so isActionModeActive already reports
			// false during the call and a re-entrant clearSelection does not run it twice.
			final ActionMode tmpActionMode = actionMode;
			actionMode = null;
			tmpActionMode.finish();
		}

		// The list keeps its size; only the flags are reset, and the views are then rebound.
		Collections.fill(checkedStates, Boolean.FALSE);
		notifyDataSetChanged();
	}

	protected int getAccentColor()
	{
		return ApplicationInstance.getThemePalette().getBlockAccentColor();
	}

	protected int getBlockColor()
	{
		return ColorUtils.parseColor(ApplicationInstance.getThemePalette().block);
	}

	/**
	 * Override to return the view ID of the logo loader container view - the view perform the tinting operation.
	 * 
	 * @return the ID of the container view
	 */
	protected int getLoaderContainerId()
	{
		return R.id.logo_loader_container;
	}

	protected int getDimensionPixels(int id)
	{
		return (int)getContext().getResources().getDimension(id);
	}

	public String getBlockColorHex()
	{
		return ApplicationInstance.getThemePalette().block;
	}

	public String getBlockAccentColorHex()
	{
		return ApplicationInstance.getThemePalette().blockAccent;
	}

	protected int getThumbnailHeight()
	{
		return getDimensionPixels(R.dimen.table_row_thumbnail_height);
	}

	protected int getThumbnailWidth()
	{
		return getDimensionPixels(R.dimen.table_row_thumbnail_width);
	};

	protected float getImageAlpha()
	{
		return .7f;
	}

	public void initSelection(int count)
	{
		Boolean[] ary = new Boolean[count];

		// Arrays.asList is fixed-size, so it is copied into an ArrayList. Every element starts as
		// null, and the fill that follows sets each one to FALSE so that unboxing in
		// getSelectedCount works.
		checkedStates = new ArrayList<Boolean>(Arrays.asList(ary));
		Collections.fill(checkedStates, Boolean.FALSE);
	}

	/**
	 * Indicates whether the action mode menu option is being displayed.
	 * 
	 * @return true if the action mode is active
	 */
	public boolean isActionModeActive()
	{
		return actionMode != null;
	}

	protected boolean shouldShowTitleShadow()
	{
		return false;
	}

	protected void loadImage(int position, ImageView thumbnail, String path)
	{
		ImageLoader.load(path, imageLoader).into(thumbnail);
	}

	protected void bindThumbnail(int position, View rowView, ImageView thumbnail, ImageSet.ImageSpec imageSpec, boolean useThumbnail)
	{
		// imagePath is null when there is no image URL; callers pass useThumbnail as true only
		// when a URL exists.
		final URL imageUrl = imageSpec != null && imageSpec.url != null ? imageSpec.url : null;
		final String imagePath = imageUrl != null ? imageUrl.toString() : null;

		if(useThumbnail)
		{
			// thumbnail image is available, set the image
			loadImage(position, thumbnail, imagePath);
			
			// show the logo loader as a background.
			LogoLoaderUtil.setLogoLoaderVisibility(rowView, View.VISIBLE);
		}
		else
		{
			// no thumbnail, clear out the image if not null
			if(thumbnail != null)
				imageLoader.clear(thumbnail);

			// hide the loader
			LogoLoaderUtil.setLogoLoaderVisibility(rowView, View.GONE);
		}
	}

	protected boolean isShadowEnabled()
	{
		return true;
	}

	/**
	 * Indicates whether tinting is allowed.
	 * 
	 * @param rowIndicatorType
	 * 
	 * @return true if tinting is allowed.
	 */
	protected boolean isTintable(RowIndicatorType rowIndicatorType)
	{
		return rowIndicatorType == RowIndicatorType.DEFAULT || rowIndicatorType == RowIndicatorType.IMAGE;
	}

	/**
	 * Override to restrict the indicators that will be displayed in the row.
	 * 
	 * @param mode
	 */
	protected boolean isModeAllowed(RowIndicatorType mode)
	{
		return true;
	}
}
