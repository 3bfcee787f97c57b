/*
 * Shows table rows in a RecyclerView as a grid of equal-width cells, or as bordered rows when the
 * style is Rows. updateGridLayout stores the display options and the display width, and
 * calculateLayout derives the column count, cell width, gutter and overlay text sizes from them.
 * updateGridLayout then installs a fresh GridLayoutManager and the item decoration, and either
 * rebinds or re-sets this adapter. createItemView sizes each new cell from cellWidth,
 * getItemHeight and the thumbnail size methods. bindItemView lets the superclass fill the cell and
 * then applies theme colours, margins and overlay text. All sizing fields are written only by
 * calculateLayout, so it must run before any view is created.
 */
package com.lanmetra.thechurchapp.handlers.grid;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.structure.ColorRes;
import app.structure.DimenRes;
import app.structure.DrawableRes;
import app.structure.IdRes;
import app.structure.LayoutRes;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.ItemDisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.RowIndicatorType;
import com.lanmetra.thechurchapp.handlers.table.TableAdapter;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import com.bumptech.glide.RequestManager;

/**
 * Cell geometry is fixed when a view is created; a width or options change needs the adapter to be
 * set again (see updateGridLayout).
 */
public class GridAdapter extends TableAdapter
{
    /**
     * Cell width in pixels, truncated when there is a gutter and rounded up when there is none.
     */
    private int cellWidth;
    public ListDisplayOptions displayOptions;
    /**
     * Horizontal spacing unit in pixels; 0 means cells touch, and no top margin view is shown.
     */
    private int gutter;
    /**
     * Display width in pixels, read in updateGridLayout.
     */
    private int containerWidth;
    protected int columns;

    /**
     * Title and subtitle text sizes, set by updateTextSizes only in Overlay mode and applied only
     * in that mode.
     */
    private float titleTextSize;
    private float subtitleTextSize;


    /**
     * The adapter's item layout is always the outer grid_item_container; the style-specific cell
     * is added inside it by createItemView. When recyclerView is non-null, updateGridLayout runs
     * with no previous options, so it attaches this adapter to recyclerView.
     */
    public GridAdapter(Context context, RecyclerView recyclerView, View.OnClickListener clickListener, ListDisplayOptions displayOptions, RequestManager loader, List items, Header header)
    {
        super(context, clickListener, loader, LayoutRes.grid_item_container, items, header);

        updateGridLayout(displayOptions, recyclerView);
    }

    /**
     * Null when no options are set; otherwise the palette stored under the "theme" key.
     */
    private ColorPalette getThemePalette()
    {
        return displayOptions != null
                ? displayOptions.getPalette("theme")
                : null;
    }

    /**
     * convertView is the container built in createItemView; its first child is the actual cell.
     * Items that are not TableRow are left as they are.
     */
    @Override
    protected void bindItemView(int position, View convertView, Object dataSourceItem)
    {
        if(!(dataSourceItem instanceof TableRow))
        {
            return;
        }

        ViewGroup parent = (ViewGroup) convertView;
        View rowView = parent.getChildAt(0);

        TableRow tableRow = (TableRow) dataSourceItem;

        ViewUtils.setVisible(rowView.findViewById(IdRes.row_container), tableRow != null);

        // The superclass binds onto the inner cell, not the container, so its id lookups find the
        // cell's views.
        super.bindItemView(position, rowView, dataSourceItem);

        bindCellText(rowView, tableRow);

        rowView.setEnabled(true);
    }

    /**
     * Applied once per created cell, not on each bind.
     */
    private void applyIndicatorRadius(View rowView)
    {
        if( displayOptions == null)
        {
            return;
        }

        View indicator = rowView.findViewById(IdRes.row_indicator);
        if(indicator == null || !(indicator instanceof CardView))
        {
            return;
        }

        float radius = getDimensionPixels(DimenRes.list_cell_indicator_corner_radius);

        // Grid and Stacked cells that span the full content width get square corners.
        if(displayOptions.contentWidthRatio >= 1 && (displayOptions.style == DisplayOptions.Style.Grid || displayOptions.style == DisplayOptions.Style.Stacked))
        {
            radius = 0;
        }

        CardView indicatorCardView = (CardView) indicator;
        indicatorCardView.setRadius(radius);
    }

    /**
     * Colours the selection_indicator background with the theme's primary accent. A RippleDrawable
     * gets that colour with the alpha of the selection_background_tintable_color resource: if that
     * resource's alpha is 51, the factor is 51/255 = 0.2. Any other background gets a tint list
     * where both pressed-but-not-selected and selected map to the same colour. Nothing happens if
     * the view or its background is missing.
     */
    private void applySelectionTint(View rowView)
    {
        View indicator = rowView.findViewById(IdRes.selection_indicator);
        Drawable selectionBackground = null;

        if(indicator != null)
        {
            selectionBackground = indicator.getBackground();
        }

        if(selectionBackground != null)
        {
            int selectionColor = getSelectionColor();

            if (selectionBackground instanceof RippleDrawable)
            {
                int[] colors = new int[] { ColorUtils.withAlpha(selectionColor, Color.alpha(ContextCompat.getColor(getContext(), ColorRes.selection_background_tintable_color))/255f) };
                int states[][] = new int[][] { new int[] { android.R.attr.state_enabled } };
                ColorStateList rippleEffectColorState = new ColorStateList(states, colors);

                RippleDrawable ripple = (RippleDrawable) selectionBackground;
                ripple.setColor(rippleEffectColorState);
            }
            else
            {
                int checkedColor = selectionColor;
                int pressedColor = checkedColor;
                int states[][] = new int[][]{{-android.R.attr.state_selected, android.R.attr.state_pressed}, {android.R.attr.state_selected}};
                int colors[] = new int[]{pressedColor, checkedColor};
                ColorStateList selectTintColorState = new ColorStateList(states, colors);
                ViewCompat.setBackgroundTintList(indicator, selectTintColorState);
            }
        }
    }

    /**
     * Returns 0 when there are no display options; otherwise the parsed primary accent of the
     * theme palette.
     */
    protected int getSelectionColor()
    {
        if( displayOptions == null)
        {
            return 0;
        }

        return ColorUtils.parseColor(getThemePalette().primaryAccent);
    }

    /**
     * Elevation is removed when indicator shadows are turned off, and in Rows style when the
     * indicator shows a position or a date.
     */
    private void applyIndicatorElevation(View rowView, RowIndicatorType indicatorMode)
    {
        if( displayOptions == null)
        {
            return;
        }

        View indicator = rowView.findViewById(IdRes.row_indicator);
        if(indicator == null || !(indicator instanceof CardView))
        {
            return;
        }

        float elevation = getDimensionPixels(DimenRes.list_cell_indicator_elevation);

        if(!displayOptions.itemOptions.indicatorShadowEnabled
                || (
                        displayOptions.style == DisplayOptions.Style.Rows
                        && (indicatorMode == RowIndicatorType.POSITION || indicatorMode == RowIndicatorType.DATE)
                   )
                )
        {
            elevation = 0;
        }

        CardView indicatorCardView = (CardView) indicator;
        indicatorCardView.setCardElevation(elevation);
    }

    /**
     * Only Overlay text changes the sizes. The cell width is converted to dp to choose a size
     * bucket: 1400 px at density 2.0 is 700 dp, which is at least 650, so the large sizes are
     * used. 500 dp takes the medium sizes, and anything below 450 dp keeps the default sizes.
     */
    private void updateTextSizes()
    {
        if(displayOptions.itemOptions.textPosition == ItemDisplayOptions.TextPosition.Overlay)
        {
            int cellWidthDpi;
            float scale = getContext().getResources().getDisplayMetrics().density;
            cellWidthDpi = (int)((cellWidth)/scale);

            int titleTextSizeRes = DimenRes.list_cell_text_overlay_title_size;
            int subtitleTextSizeRes = DimenRes.list_cell_text_overlay_subtitle_size;

            if(cellWidthDpi >= 650)
            {
                titleTextSizeRes = DimenRes.list_cell_text_overlay_title_size_large;
                subtitleTextSizeRes = DimenRes.list_cell_text_overlay_subtitle_size_large;
            }
            else if(cellWidthDpi >= 450)
            {
                titleTextSizeRes = DimenRes.list_cell_text_overlay_title_size_medium;
                subtitleTextSizeRes = DimenRes.list_cell_text_overlay_subtitle_size_medium;
            }

            titleTextSize = ViewUtils.getDimensionSp(getContext(), titleTextSizeRes);
            subtitleTextSize = ViewUtils.getDimensionSp(getContext(), subtitleTextSizeRes);
        }
    }

    /**
     * Name and alt text use the primary and secondary accents. Day, month and position text use
     * the block accent in Rows style and the secondary accent in Grid and Stacked.
     */
    private void bindCellText(View rowView, TableRow tableRow)
    {
        if(!(tableRow instanceof TableRow))
        {
            return;
        }

        if(tableRow == null || displayOptions == null) return;

        ColorPalette colorPalette = displayOptions.getPalette("theme");
        ViewUtils.setTextColor(rowView, IdRes.row_name, colorPalette.primaryAccent);
        ViewUtils.setTextColor(rowView, IdRes.row_alt, colorPalette.secondaryAccent);
        String textColor = colorPalette.blockAccent;

        if(displayOptions.style == DisplayOptions.Style.Grid || displayOptions.style == DisplayOptions.Style.Stacked)
        {
            textColor = colorPalette.secondaryAccent;
        }

        ViewUtils.setTextColor(rowView, IdRes.row_dayOfMonth, textColor);
        ViewUtils.setTextColor(rowView, IdRes.row_month, textColor);
        ViewUtils.setTextColor(rowView, IdRes.row_position, textColor);

        // In Grid and Stacked, Below mode shows name and alt under the thumbnail. Overlay mode
        // hides them and copies the same strings onto the indicator's own text views.
        if(displayOptions.style == DisplayOptions.Style.Grid || displayOptions.style == DisplayOptions.Style.Stacked)
        {
            int viewIds[] = new int[]{IdRes.row_name, IdRes.row_alt};

            for(int i=0; i < viewIds.length; i++)
            {
                int viewId = viewIds[i];
                View view = rowView.findViewById(viewId);

                // Assumes row_name and row_alt exist in the grid cell layout and use margin layout
                // params.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
                int margin = getDimensionPixels(displayOptions.style == DisplayOptions.Style.Stacked && displayOptions.contentWidthRatio >= 1 ? DimenRes.list_stacked_cell_text_below_margin : DimenRes.list_grid_cell_text_below_margin);
                AppUtil.setMarginStart(params, margin);
                AppUtil.setMarginEnd(params, margin);
                view.setLayoutParams(params);
            }

            boolean overlayText = displayOptions.itemOptions.textPosition == ItemDisplayOptions.TextPosition.Overlay;
            boolean belowText = displayOptions.itemOptions.textPosition == ItemDisplayOptions.TextPosition.Below;

            ViewUtils.setVisible(rowView.findViewById(IdRes.row_name), belowText);
            ViewUtils.setVisible(rowView.findViewById(IdRes.row_alt), belowText);

            String overlayTextName = overlayText ? tableRow.getName() : null;
            String overlayTextAlt = overlayText ? tableRow.getAlternative() : null;

            ViewUtils.setText(rowView, IdRes.grid_indicator_name, overlayTextName, true);
            ViewUtils.setText(rowView, IdRes.grid_indicator_alt, overlayTextAlt, true);

            if(overlayText)
            {
                ViewUtils.setTextSize(rowView, IdRes.grid_indicator_name, titleTextSize);
                ViewUtils.setTextSize(rowView, IdRes.grid_indicator_alt, subtitleTextSize);
            }

            // The tint layer behind the overlay text is shown only when some overlay text is
            // non-empty, so Below mode and empty strings both hide it.
            ViewUtils.setVisible(rowView.findViewById(IdRes.indicator_tint), StringUtils.hasText(overlayTextName) || StringUtils.hasText(overlayTextAlt));
        }
    }

    @Override
    protected RowIndicatorType bindRowContent(int dataIndex, View rowView, TableRow tableRow)
    {
        // Elevation depends on the indicator mode, which only the superclass binding decides.
        RowIndicatorType indicatorMode = super.bindRowContent(dataIndex, rowView, tableRow);

        applyIndicatorElevation(rowView, indicatorMode);

        return indicatorMode;
    }

    /**
     * Grid and Stacked height is 2 × gutter plus the thumbnail height, plus a text offset in Below
     * mode: with gutter 18 and a thumbnail 200 px high, that gives 236 px plus the offset. Other
     * styles use a fixed row height, raised to the wide-indicator height when it is under 130 dp
     * and the indicator is wider than it is tall.
     */
    protected int getItemHeight()
    {
        if(displayOptions == null) return 0;

        int cellHeight = 0;

        switch (displayOptions.style)
        {
            case Grid:
            case Stacked:
                cellHeight = gutter * 2 + getThumbnailHeight() + (displayOptions.itemOptions.textPosition == ItemDisplayOptions.TextPosition.Below ? getDimensionPixels(DimenRes.list_cell_text_below_vertical_offset) : 0);
                break;

            default:
                // This branch must not call getThumbnailHeight, because the Rows branch of
                // getThumbnailHeight calls back into getItemHeight.
                float scale = getContext().getResources().getDisplayMetrics().density;
                cellHeight = getDimensionPixels(DimenRes.list_rows_cell_height);
                int cellHeightDp = (int) (cellHeight / scale);

                if(cellHeightDp < 130 && displayOptions.itemOptions.indicatorAspectRatio > 1)
                {
                    cellHeight = getDimensionPixels(DimenRes.list_rows_cell_height_for_wide_indicator);
                }
                break;
        }

        return cellHeight;
    }

    @Override
    public View createItemView(ViewGroup parent, int position)
    {
        // Inflated with no parent, so only the explicit size given to addView decides the cell's
        // dimensions.
        View row = ViewUtils.inflate(getItemLayoutResourceId(), null, getContext());

        int cellHeight = getItemHeight();

        ViewGroup cellGridItemView = (ViewGroup) createCellView();
        ViewGroup cellLayoutContainer = (ViewGroup)row;
        cellLayoutContainer.addView(cellGridItemView, getCellWidth(), cellHeight);

        applyIndicatorRadius(cellGridItemView);

        applySelectionTint(cellGridItemView);

        return row;
    }

    @Override
    protected View createTopMarginView(ViewGroup parent)
    {
        View marginView = super.createTopMarginView(parent);
        // Two gutters high, the same space getItemHeight adds around each grid cell.
        marginView.setMinimumHeight(gutter * 2);

        return marginView;
    }

    /**
     * Both colours fall back to 0 when no options are set.
     */
    @Override
    protected int getAccentColor() {
        return displayOptions != null ? ColorUtils.parseColor(getThemePalette().blockAccent) : 0;
    }

    @Override
    protected int getBlockColor() {
        return displayOptions != null ? ColorUtils.parseColor(getThemePalette().block) : 0;
    }

    /**
     * Any style other than Rows, and a null options object, uses the grid cell layout.
     */
    protected int getCellLayoutId()
    {
        int layoutId =
                displayOptions != null && displayOptions.style == DisplayOptions.Style.Rows
                ? LayoutRes.list_rows_cell
                : LayoutRes.grid_item
                ;
        return layoutId;
    }

    protected int getCellWidth()
    {
        return cellWidth;
    }

    /**
     * Images are loaded into the indicator view.
     */
    @Override
    protected int getLoaderContainerId() {
        return IdRes.row_indicator;
    }

    /**
     * Grid and Stacked derive the height from the width: with a 356 px cell and aspect ratio 1.78,
     * the height is (int)(356 / 1.78) = 200. Rows use the row height minus twice the content
     * margin.
     */
    @Override
    protected int getThumbnailHeight()
    {
        if(displayOptions == null) return 0;

        int thumbHeight = 0;

        switch (displayOptions.style)
        {
            case Grid:
            case Stacked:
                thumbHeight = (int)(getCellWidth()/ displayOptions.itemOptions.indicatorAspectRatio);
                break;

            default:
                thumbHeight = getItemHeight() - getDimensionPixels(DimenRes.list_rows_cell_content_margin) * 2;
                break;
        }

        return thumbHeight;
    }

    /**
     * In Rows style, width is height × aspect ratio, capped at half the cell: a 200 px height at
     * 1.78 gives 356, and with a 600 px cell that is over 0.5 of it, so it becomes 300. Other
     * styles fill the whole cell width.
     */
    @Override
    protected int getThumbnailWidth()
    {
        if(displayOptions == null) return 0;

        int thumbWidth = 0;

        if(displayOptions.style == DisplayOptions.Style.Rows)
        {
            thumbWidth = (int)(getThumbnailHeight() * displayOptions.itemOptions.indicatorAspectRatio);

            float widthRatio = thumbWidth / (float)getCellWidth();
            if (widthRatio > 0.5f)
            {
                thumbWidth = (int)(getCellWidth() * 0.5f);
            }
        }
        else
        {
            thumbWidth = getCellWidth();
        }

        return thumbWidth;
    }

    /**
     * The indicator, thumbnail and shadow get the same box so they overlap exactly; ids missing
     * from the layout are skipped.
     */
    protected View createCellView()
    {
        View itemView = ViewUtils.inflate(getCellLayoutId(), null, getContext());
        View itemViewContainer = itemView;

        int thumbnailHeight = getThumbnailHeight();
        int thumbnailWidth = getThumbnailWidth();

        setChildSize(itemView, IdRes.row_indicator, thumbnailWidth, thumbnailHeight);
        setChildSize(itemView, IdRes.row_thumbnail, thumbnailWidth, thumbnailHeight);
        setChildSize(itemView, IdRes.row_thumbnail_shadow, thumbnailWidth, thumbnailHeight);

        return itemViewContainer;
    }

    /**
     * Edits the existing layout params object in place without calling setLayoutParams; it is used
     * on freshly inflated cells before they are added to a parent.
     */
    protected void setChildSize(View parentView, int resourceId, int width, int height)
    {
        View childView = parentView.findViewById(resourceId);
        if( childView != null)
        {
            ViewGroup.LayoutParams layoutParams = childView.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;
        }
    }

    /**
     * Example: containerWidth 1080 and contentWidthRatio 0.9 give contentWidth 972. With
     * maxWidthPx 900, columns = ceil(972 / 900) = 2 and cellWidthDecimal = 486. The leftover 1080
     * - 972 = 108 is split over 3 gaps and halved, giving gutter 18. At density 3.0 the threshold
     * is 3 × 3.0 = 9, so the gutter stays and cellWidth = 486.
     */
    protected void calculateLayout()
    {
        //columns and cell width follow from the content width and the item's max width

        int contentWidth = (int)(containerWidth * displayOptions.contentWidthRatio);

        float maxWidthPx = ViewUtils.dpToPx(displayOptions.itemOptions.maxWidth);

        columns = (int) Math.ceil((double) contentWidth / maxWidthPx);
        float cellWidthDecimal = contentWidth / (float) columns;

        // With contentWidthRatio 1 nothing is left over, so the gutter becomes 0.
        int layoutWidth = (int) (containerWidth - columns * cellWidthDecimal);
        int columnCount = columns + 1;
        gutter = (layoutWidth / columnCount) / 2;

        // Despite its name, this value is compared with the gutter: one density unit per gap.
        // Smaller gutters are dropped to 0.
        float minCellWidth = (columns + 1) * getContext().getResources().getDisplayMetrics().density;

        if (gutter < minCellWidth)
        {
            gutter = 0;
        }

        if (gutter > 0)
        {
            cellWidth = (int) (cellWidthDecimal);
        }
        else
        {
            // Without gutters, the width is rounded up so the columns cover the content width with
            // no pixel gap.
            cellWidth = (int) Math.ceil(cellWidthDecimal);
        }

        if(displayOptions.isXMLFallbackEnabledForIndicatorAspectRatio)
        {
            // Overwrites the aspect ratio on the shared options object: 1.78 on wide displays and
            // 1 otherwise. Thumbnail sizes computed after this call use the new value.
            displayOptions.itemOptions.indicatorAspectRatio = DeviceUtils.isWideDisplay(containerWidth, DeviceUtils.getDisplayMetrics().heightPixels) ? 1.78f : 1;
        }

        // Must follow the cellWidth assignment, because the size bucket depends on it.
        updateTextSizes();
    }

    @Override
    protected boolean topMarginViewEnabled()
    {
        return gutter > 0;
    }

    /**
     * Grid and Stacked cells are always tintable, whatever the superclass decides.
     */
    @Override
    protected boolean isTintable(RowIndicatorType indicatorMode)
    {
        return super.isTintable(indicatorMode)
                || displayOptions != null && (displayOptions.style == DisplayOptions.Style.Grid || displayOptions.style == DisplayOptions.Style.Stacked)
                ;
    }

    /**
     * A blank indicator is allowed only in Rows style, and date or position indicators are allowed
     * in every style except Stacked. Any other mode is always allowed, and so is every mode when
     * no options are set.
     */
    @Override
    protected boolean isModeAllowed(RowIndicatorType indicatorMode)
    {
        switch(indicatorMode)
        {
            case NONE:
                return displayOptions == null || displayOptions.style == DisplayOptions.Style.Rows;

            case DATE:
            case POSITION:
                return displayOptions == null || displayOptions.style != DisplayOptions.Style.Stacked;
        }

        return true;
    }


    @Override
    public String getBlockColorHex()
    {
        return getThemePalette() != null ? getThemePalette().block : null;
    }

    @Override
    public String getBlockAccentColorHex()
    {
        return getThemePalette() != null ? getThemePalette().blockAccent : null;
    }


    /**
     * Does nothing without a RecyclerView, and then the options are not stored either.
     * calculateLayout must run before the GridLayoutManager is built, because the span count comes
     * from columns.
     */
    public void updateGridLayout(ListDisplayOptions displayOptions, RecyclerView recyclerView)
    {
        if(recyclerView == null) return;

        ListDisplayOptions originalDisplayOptions = this.displayOptions;
        this.displayOptions = displayOptions;
        int originalContainerWidth = containerWidth;

        containerWidth =  DeviceUtils.getDisplayMetrics().widthPixels;

        calculateLayout();

        boolean needsNewAdapter = false;

        // Removing every decoration before adding the shared one keeps repeated calls from
        // stacking offsets.
        while (recyclerView.getItemDecorationCount() > 0)
        {
            recyclerView.removeItemDecorationAt(0);
        }
        recyclerView.addItemDecoration(itemDecoration);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), columns);

        // Weak references keep the span lookup, which the layout manager holds, from strongly
        // referencing this adapter or that manager. Once either is cleared, the lookup returns a
        // span size of 0.
        WeakReference<GridAdapter> adapterRef = new WeakReference<>(this);
        WeakReference<GridLayoutManager> gridLayoutManagerRef = new WeakReference<>(gridLayoutManager);

        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(int position)
            {
                GridAdapter adapter = adapterRef.get();
                GridLayoutManager gridLayoutManager = gridLayoutManagerRef.get();

                if(adapter != null && gridLayoutManager != null)
                {
                    int viewType = adapter.getItemViewType(position);

                    // view types 1, 2 and 3 take the whole row
                    switch (viewType)
                    {
                        case 1:
                        case 2:
                        case 3:
                            return gridLayoutManager.getSpanCount();
                    }

                    return 1;
                }

                return 0;
            }
        });

        recyclerView.setLayoutManager(gridLayoutManager);

        // The views are rebuilt by setting the adapter again when the display width or the options
        // differ from the previous call. Otherwise a plain rebind is enough, because cell sizes
        // are fixed when createItemView runs.
        needsNewAdapter = needsNewAdapter || originalContainerWidth != containerWidth || !displayOptions.equals(originalDisplayOptions);

        if(!needsNewAdapter)
        {
            notifyDataSetChanged();
        }
        else
        {
            recyclerView.setAdapter(this);
        }
    }

    /**
     * A single decoration instance owned by the adapter, reused on every updateGridLayout call.
     * The border drawable is loaded once from the application context.
     */
    RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration()
    {
        private LayerDrawable border = (LayerDrawable) ContextCompat.getDrawable(TheChurchApp.getAppContext(), DrawableRes.item_separator_border);

        @Override
        public void getItemOffsets(Rect outRect, View v, RecyclerView parent, RecyclerView.State state)
        {
            int position = parent.getChildAdapterPosition(v);
            int dataIndex = position - itemIndexOffset();

            // Header positions, whose data index is below 0, and the footer get no offsets.
            if( dataIndex < 0 || (footerViewEnabled() && position == getItemCount()-1 ))
            {
                return;
            }

            int g = getGutter(GridAdapter.this);
            // The first column gets a double gutter on the left, and the last column gets none on
            // the right. With 2 columns and g 18, index 0 gets 36 left and 18 right, and index 1
            // gets 18 left and 0 right.
            int left = dataIndex % columns == 0 ? g + g : g;
            int right = dataIndex % columns >= columns-1 ? 0 : g;

            outRect.left = left;
            outRect.right = right;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
        {
            // Borders are drawn only in Rows style.
            if( displayOptions == null || displayOptions.style != DisplayOptions.Style.Rows )
            {
                return;
            }

            int firstIndex = itemIndexOffset();
            int lastIndex = parent.getChildCount()-1;

            for(int i=0; i <= lastIndex; i++)
            {
                View view = parent.getChildAt(i);
                int position = parent.getChildAdapterPosition(view);
                int viewIndex = position - firstIndex;

                // Header and footer views are skipped, whichever children happen to be on screen.
                if(viewIndex < 0 || (footerViewEnabled() && position == getItemCount()-1)) continue;

                // Cells in the first column have their border start 1 dp further left.
                int left = view.getLeft() + (viewIndex % columns == 0 ? -ViewUtils.dpToPx(1) : 0);
                int top = view.getTop();
                int right = view.getRight();
                int bottom = view.getBottom();

                ColorPalette colorPalette = displayOptions.getPalette("theme");

                int color = ColorUtils.parseColor(colorPalette.block);

                // The same LayerDrawable is restroked, rebounded and drawn once for each visible
                // row.
                GradientDrawable shape = (GradientDrawable) border.getDrawable(0);
                shape.setStroke(ViewUtils.dpToPx(1), color);

                border.setBounds(left, top, right, bottom);

                border.draw(c);
            }
        }
    };

    /**
     * Static accessor the item decoration uses to read the gutter.
     */
    static int getGutter(GridAdapter adapter)
    {
        return adapter.gutter;
    }
}
