/*
 * Holds the content of a detail screen as Gson-mapped fields: titles, body text, images, grouped
 * navigation buttons and share data. Helpers create the button groups on first use and answer
 * null-tolerant questions about them. The description field maps to the "body" key and sharingData
 * to "actionSheet"; the latter is excluded from serialization by its @Expose setting. clearData
 * resets the handler to its constructed state, including a fresh SharingData.
 */
package com.lanmetra.thechurchapp.handlers.detail;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.ItemGroupList;
import com.lanmetra.thechurchapp.handlers.common.FragmentCompatNavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;

import java.util.List;

public class DetailHandler extends FragmentCompatNavigationHandler
{
    @Expose public String     appTitle;
    @Expose public String     title;
    @Expose public String     subtitle;
    @Expose @SerializedName("body")
    public String     description;
    @Expose public ItemGroupList itemGroups;
    @Expose public ImageSet   images;
    
    @Expose(serialize = false) @SerializedName("actionSheet")
    public SharingData        sharingData    = null;
    
    protected HandlerFragment fragment       = null;
    
    public DetailHandler()
    {
        this.sharingData = new SharingData();
    }
    
    /**
     * Creates the group list on first use so callers need no null check, then hands the item to
     * ItemGroupList.addItem under the given group index.
     */
    public void addButtonItem(int group, NavigationItem item)
    {
        if (null == this.itemGroups)
        {
            this.itemGroups = new ItemGroupList();
        }
        
        this.itemGroups.addItem(group, item);
    }
    
    /**
     * Same lazy creation as the two-argument overload, but it also passes a location within the
     * group.
     */
    public void addButtonItem(int group, int location, NavigationItem item)
    {
        if (null == this.itemGroups)
        {
            this.itemGroups = new ItemGroupList();
        }
        
        this.itemGroups.addItem(group, location, item);
    }
    
    @Override
    public void clearData()
    {
        super.clearData();
        
        // detail
        this.appTitle = null;
        this.title = null;
        this.subtitle = null;
        this.description = null;
        this.itemGroups = null;
        this.images = null;
        // A new instance rather than null, matching the constructor, so sharingData is non-null
        // after a reset just as after construction.
        this.sharingData = new SharingData();
    }
    
    /**
     * Returns null, not an empty list, while no groups exist.
     */
    public List<NavigationItem> getButtons(int group)
    {
        return null != this.itemGroups ? this.itemGroups.getItems(group) : null;
    }
    
    public String getHeaderTitle()
    {
        // Reads the header inherited from the superclass; yields null when no header is set.
        return null != this.header ? this.header.title : null;
    }
    
	/**
	 * Prefers the inherited title and falls back to this.title when StringUtils.hasText rejects
	 * it; for example, a null or empty inherited title yields this.title.
	 */
	@Override
    public String getTitle()
    {
		String title = super.getTitle();
		
    	if (!StringUtils.hasText(title))
    	{
    		title = this.title;
    	}
    	
    	return title;
    }
	
    public boolean hasActionSheetData()
    {
        return null != this.sharingData && this.sharingData.canShare();
    }
    
    public boolean hasButtons()
    {
        return null != this.itemGroups && this.itemGroups.hasItems();
    }
    
    public boolean hasButtons(int group)
    {
        return null != this.itemGroups && this.itemGroups.hasItems(group);
    }

}
