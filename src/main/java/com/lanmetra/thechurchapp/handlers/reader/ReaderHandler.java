/*
 * Backs the reader feed and keeps a per-feed record of which items have been read. Read items live
 * in an LruCache of at most 100 entries, keyed by each row's BrowserContentHandler sapId.
 * parseJson reloads the cache from shared preferences after parsing, setItemRead adds to it,
 * isItemRead queries it and saveReadState writes it back as JSON. Both load and save do nothing
 * when the feed source is empty. selectedIndex decides whether the handler shows the whole feed or
 * one post.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.content.SharedPreferences;

import androidx.collection.LruCache;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.browser.BrowserContentHandler;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler2;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.StringUtils;

import java.lang.reflect.Type;

public class ReaderHandler extends TableHandler
{
	private static final String TAG = "ReaderHandler";
	
	private final static int READ_ITEMS_MAX = 100;
	/**
	 * The %s takes the feed source, so each feed keeps its own entry in the shared preferences.
	 */
	private final static String READ_ITEMS_KEY = "READER_READ_ITEMS_%s";
	
	private LruCache readItems = null;
	private Type lruCacheType = null;
	private Gson gson = null;
	
	protected HandlerFragment fragment = null;
	
	public ReaderHandler()
	{
		this.type = HandlerType.Reader;
		
		// Only the most recently read items are kept.
		this.readItems = new LruCache(READ_ITEMS_MAX);
		
		// Initialize the gson stuff used for saving/retrieving the read items cache.
		this.lruCacheType = new TypeToken<LruCache>() {}.getType();
		// The InstanceCreator makes fromJson start from a cache with the same READ_ITEMS_MAX limit
		// as the one built here.
		this.gson = new GsonBuilder().registerTypeAdapter(this.lruCacheType, new InstanceCreator<LruCache>()
		{
			@Override
			public LruCache createInstance(Type type)
			{
				return new LruCache(READ_ITEMS_MAX);
			}
		}).create();
	}
	
	private void loadReadState()
	{
		if (!StringUtils.isNotEmpty(this.getFeedSource()))
		{
			return;
		}
		
		SharedPreferences prefs = TheChurchApp.getPreferences();
		String key = String.format(READ_ITEMS_KEY, this.getFeedSource());
		String json = prefs.getString(key, null);
		
		if (json != null)
		{
			// Replaces the cache wholesale; with no saved string, the current cache stays in
			// place.
			this.readItems = this.gson.fromJson(json, this.lruCacheType);
		}
	}
	
	@Override
	public HandlerFragment getFragment()
	{
		// The fragment is built once and kept until resetFragment clears it, so changing
		// selectedIndex later does not switch the fragment type by itself.
		if (this.fragment == null)
		{
			// An index of 0 or more means one post is selected, for example a copy whose index the
			// feed set to the tapped row's position; -1 means the whole feed.
			if (this.selectedIndex > -1)
			{
				this.fragment = new ReaderPostFragment(this);
			}
			else
			{
				this.fragment = new ReaderFragment(this);
			}
		}
		
		return this.fragment;
	}
	
	@Override
	public Class<?> getTargetActivityClass()
	{
		if (this.selectedIndex >= 0)
		{
			return ReaderPostActivity.class;
		}
		else
		{
			return super.getTargetActivityClass();
		}
	}
	
	public boolean isItemRead(TableRow row)
	{
		boolean read = false;
		
		 ContentHandler2 handler = row.getHandler();
		 
		 if (handler instanceof BrowserContentHandler)
		 {
			 // Only rows backed by a BrowserContentHandler with a non-empty sapId can count as
			 // read; every other row reads as unread.
			 String id = ((BrowserContentHandler)handler).sapId;
			 
			 if (StringUtils.isEmpty(id))
			 {
				 return false;
			 }
			 
			 // A missing entry reads as unread, for example one evicted after 100 newer ids were
			 // stored. The get also counts as a use, moving the entry to most recent.
			 Boolean value = (Boolean)this.readItems.get(id);
			 
			 if (value != null)
			 {
				 read = value;
			 }
		 }
		 
		return read;
	}
	
	@Override
	public boolean parseJson(String json)
	{
		boolean result = super.parseJson(json);
		
		// Read state is loaded after every parse, whatever the parse result, so the key uses the
		// feed source as it stands at that point.
		this.loadReadState();
		
		return result;
	}
	
	@Override
	public void resetFragment()
	{
		this.fragment = null;
	}
	
	public void saveReadState()
	{
		if (!StringUtils.isNotEmpty(this.getFeedSource()))
		{
			return;
		}
		
		String json = this.gson.toJson(this.readItems);
		SharedPreferences prefs = TheChurchApp.getPreferences();
		SharedPreferences.Editor edit = prefs.edit();
		
		String key = String.format(READ_ITEMS_KEY, this.getFeedSource());
		edit.putString(key, json);
		// commit writes synchronously and returns only after the value is stored.
		edit.commit();
	}
	
	public void setItemRead(TableRow row)
	{
		ContentHandler2 handler = row.getHandler();
		 
		if (handler instanceof BrowserContentHandler)
		{
			String id = ((BrowserContentHandler)handler).sapId;
			// Putting an id that is already present only refreshes its place as most recent.
			if (StringUtils.isNotEmpty(id)) this.readItems.put(id, true);
		}
	}
}
