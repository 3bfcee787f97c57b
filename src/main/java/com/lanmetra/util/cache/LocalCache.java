package com.lanmetra.util.cache;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.AppLoadListener;
import com.lanmetra.thechurchapp.api.FeedService;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.BitmapCompositor;
import com.lanmetra.util.FileUtil;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import download.DownloadManager;

/**
 * This class maintains local caches of asset files for each individual tenant. 
 * 
 * A cache manifest lists the cache items (either files or data fields) that apply to the tenant.
 * The hashes of the active and pending manifests are kept in shared preferences. When a new version
 * of the manifest is provided, all of the associated cache asset files are downloaded and the 
 * new manifest is then made accessible. 
 */
public class LocalCache implements DownloadManager.DownloadListener {
	private static final String TAG = "LocalCache";
	private static final String DIR = "LocalCache";
	private static final String FORMAT_KEY_LOCALCACHE_HASH_ACTIVE = "localCacheHashActive_%s";
	private static final String FORMAT_KEY_LOCALCACHE_HASH_PENDING = "localCacheHashPending_%s";
	private static final String FILE_LOCALCACHE_SCHEME = "file";
	private static final String FILE_LOCALCACHE_DEFAULT = "defaultCache.json";
	private static final String FILENAME_MANIFEST = "cache.json";
	
	private enum ManifestStatus {
		NONE, SUCCESS, FAILED, UNKNOWN
	}

	private CacheManifest manifestActive;
	private CacheManifest manifestPending;
	private CacheManifest manifestDefault;
	/**
	 * Outstanding item downloads plus a placeholder of 1 while downloads are being queued.
	 */
	private int pendingDownloads;
	private String appKey;
	private AppLoadListener setupDelegate;
	private ManifestStatus manifestStatus;
	private String manifestStatusMessage;
	
	/**
	 * Loads the default and active manifests synchronously from assets and disk.
	 */
	public LocalCache(String appKey) {
		this.manifestStatus = ManifestStatus.NONE;
		this.manifestStatusMessage = null;
		this.pendingDownloads = 0;
		this.setupDelegate = null;
		this.appKey = appKey;
		
		// setup the cache with any current cache data
		initializeCache();
	}
	
	public static void debugAppendCacheData(List<Pair<String, String>> list) {
		LocalCache cache = ApplicationInstance.getCurrentInstance().getLocalCache();
		SharedPreferences pref = TheChurchApp.getPreferences();
		list.add(Pair.create("active manifest hash", pref.getString(cache.getActiveHashKey(), "none")));
		list.add(Pair.create("pending manifest hash", pref.getString(cache.getPendingHashKey(), "none")));
		if (cache.manifestStatus == ManifestStatus.FAILED) {
			list.add(Pair.create("manifest error", cache.manifestStatusMessage));
		}
	}
	
	private void initializeCache() {
		// initialize the default manifest
		manifestDefault = loadDefaultManifest();
		
		// if there's a default manifest, index it and fix up the paths
		if (manifestDefault != null) {
			// Default manifest urls are relative to the asset folder, so they get the DIR prefix.
			// This runs only once, at load.
			for (CacheItem item: manifestDefault.cacheItems) {
				item.url = String.format("%s/%s", DIR, item.url);
			}
			// index it
			manifestDefault.index();
		}
		
		// load the active manifest, index it if possible
		manifestActive = loadManifest(getActiveHashKey());
		if (manifestActive != null) {
			manifestActive.index();
		}
	}
	
	/**
	 * Does nothing when either argument is empty. The hash is lowercased to match md5Hash output.
	 * There are three cases: the hash is already active (clean up files), it is already pending
	 * (resume item downloads), or it is new (download the manifest).
	 */
	public void initializePendingManifest(String manifestUrl, String manifestHash) {
		if (StringUtils.isNotEmpty(manifestUrl) && StringUtils.isNotEmpty(manifestHash)) {
			manifestHash = manifestHash.toLowerCase();
			// get the preferences
			SharedPreferences pref = TheChurchApp.getPreferences();
			String activeHashKey = getActiveHashKey();
			String pendingHashKey = getPendingHashKey();
			String activeHash = pref.getString(activeHashKey, null);
			// path where the manifest with this hash is stored
			String cacheRoot = DownloadManager.getCacheRoot(LocalCache.class);
			String filePath = String.format("%s/%s_%s", cacheRoot, FILENAME_MANIFEST, manifestHash);
			// Cleanup deletes every file in the cache root that the active manifest does not list,
			// except this manifest file. This includes older manifests and leftovers of other
			// pending hashes.
			if (manifestHash.equals(activeHash)) {
				// active manifest is still in use. Cleanup the file system.
				if (ApplicationInstance.getInstanceCount() > 0	// don't do this if there are no instances yet
						&& !FeedService.getDisabledFlag()
						&& !ApplicationInstance.getCurrentInstance().getIsSubApp()	// don't do this if it's a sub-app
						&& manifestActive != null) {
					File dir = new File(cacheRoot);
					List<String> keepList = manifestActive.createFileList();
					// keep the manifest file too
					keepList.add(filePath);
					for (File f: dir.listFiles()) {
						// if the file is now no longer part of the current cache, delete it
						if (!keepList.contains(f.getPath())){
							f.delete();
						}
					}
				}
				return;

			}
			// The stored pending hash was written only after verification, so the file on disk can
			// be reused without downloading again.
			if (manifestHash.equals(pref.getString(pendingHashKey, null))) {
				// try to reuse the existing pending download
				manifestPending = loadManifest(pendingHashKey);
				// just download any pending items
				downloadPendingManifestItems();
			} else {
				// go ahead and queue up a download
				DownloadManager.download(manifestUrl, manifestHash, this, filePath);
			}
		}
	}
	
	@Override
	public void onProgressChanged(String url, Object userInfo, long bytesRead, long totalBytesRead,
			long totalBytesExpectedToRead) {
		// we don't care about progress
	}
	
	@Override
	public boolean shouldBeginDownload(String url, String filePath, Object userInfo) {
		return true;	// we want to begin every download we have queued up
	}

	@Override
	public void onDownloadComplete(byte[] data, String url, String filePath, Object userInfo) {
		// Manifest downloads are recognised by "cache.json" in the path. Item paths (key_hash)
		// must not contain that text or they would be treated as manifests.
		if (StringUtils.isNotEmpty(filePath) && filePath.indexOf(FILENAME_MANIFEST) >= 0) {
			// this was a manifest download
			String hash = (String)userInfo;
			boolean success = true;
			String errorMessage = "";
			try {
				// we need to open the file and read it, then validate it's hash
				InputStream stream = new FileInputStream(filePath);
				// get the file data
				byte[] buffer = new byte[stream.available()];
				stream.read(buffer, 0, stream.available());

				stream.close();
				
				// get the hash for this data
				String fileHash = LocalCache.md5Hash(buffer);
				// Both sides are lowercase hex, so a plain equals comparison works.
				success = success && hash.equals(fileHash);
				if (!success) {
					errorMessage = String.format("Hash mismatch for cache_manifest[url]. Downloaded file hash:%s != Expected hash:%s", fileHash, hash);
				} 
				if (success) {
					// parse the manifest
					manifestPending = parseManifest(new String(buffer));
					// final validation to ensure parse was successful
					success = success && (manifestPending != null);
					if (!success) {
						errorMessage = "Missing data in response for cache_manifest[url]";
					}
				}
			} catch (Exception e) {
				errorMessage = String.format("Failed to parse response for cache_manifest[url]: %s", e.getMessage());
				// something bad happened. clean up and abandon ship
				success = false;
			}
			// The pending hash is saved only after the hash check and parse succeed.
			if (success) {
				// commit the hash value to preferences so the pending manifest can be reused after a restart
				SharedPreferences pref = TheChurchApp.getPreferences();
				SharedPreferences.Editor prefEdit = pref.edit();
				prefEdit.putString(getPendingHashKey(), hash);
				prefEdit.commit();
				// download all of the cache items in the pending manifest that fail validation
				downloadPendingManifestItems();
			} else {
				pendingManifestFailed(errorMessage);
			}
		} else {
			// Each finished item decrements the count, and activation happens only when it reaches
			// zero after the placeholder is gone. Failed item downloads go to onDownloadFailed and
			// do not decrement.
			if (pendingDownloads > 0 && --pendingDownloads == 0 && manifestPending != null) {
				final List<String> errors = new ArrayList<String>();
				// if there's a pending manifest, validate it before activating
				if (manifestPending.validate(new CacheItem.ValidateDelegate() {
					@Override
					public void onValidateComplete(boolean wasSuccess, String errorDescription) {
						if (!wasSuccess) {
							errors.add(errorDescription);
						}
					}
				})) {
					// success
					activatePendingManifest();
				} else {
					pendingManifestFailed(errors.size() > 0 ? String.format("%s:%s", "Failed to validate pending manifest", TextUtils.join(",", errors)) : "Failed to validate pending manifest");
				}
			}
		}
	}
	
	/**
	 * Promotes the pending hash to active and removes the pending key in a single commit.
	 */
	private void activatePendingManifest() {
		SharedPreferences pref = TheChurchApp.getPreferences();
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString(getActiveHashKey(), pref.getString(getPendingHashKey(), null));
		prefEdit.remove(getPendingHashKey());
		prefEdit.commit();
		// manifest download/validation was successful
		manifestStatus = ManifestStatus.SUCCESS;
		manifestStatusMessage = "Manifest Loaded";
		// active the manifest
		manifestActive = manifestPending;
		manifestPending = null;
		if (manifestActive != null) {
			manifestActive.index();
		}
	}
	
	@Override
	public void onDownloadCancelled(String url, String filePath, Object userInfo) {
		// we don't care if downloads are cancelled
	}

	
	@Override
	public void onDownloadFailed(String url, String filePath, Object userInfo) {
		// the download failed. the swap cannot occur. 
		pendingManifestFailed(String.format("Failed to download: %s", url));
	}
	
	/**
	 * The pending hash preference is left as is, so a later call with the same hash retries the
	 * item downloads.
	 */
	private void pendingManifestFailed(String errorDescription) {
		manifestStatusMessage = errorDescription;
		manifestStatus = ManifestStatus.FAILED;
		manifestPending = null;
	}
	
	private void downloadPendingManifestItems() {
		// download all of the cache items in the pending manifest that fail validation
		manifestStatusMessage = null;
		manifestStatus = ManifestStatus.UNKNOWN;
		if (manifestPending == null) {
			pendingManifestFailed("Pending manifest missing");
		} else if (manifestPending.cacheItems == null) {
			pendingManifestFailed("Pending manifest missing cache items");
		} else {
			// start with 1 pending download as a place holder to prevent early activation (also used as a flag when all the downloads are queued)
			pendingDownloads = 1;
			String filePath = null;
			for (CacheItem item: manifestPending.cacheItems) {
				if (!item.validate()) {
					// add a pending download
					pendingDownloads += 1;
					filePath = getFilePathForCacheItem(item);
					// queue up the download
					DownloadManager.download(item.url, item.hash, this, filePath);
				}
			}
			if (pendingDownloads == 1) {
				activatePendingManifest();
			}
			pendingDownloads -= 1;
		}
	}
	
	/**
	 * The argument is a preference key, not a hash; the stored hash is looked up from it. With no
	 * stored hash the path ends in "null", so opening it fails.
	 */
	private static String getFilePathForManifest(String manifestHash) {
		SharedPreferences pref = TheChurchApp.getPreferences();
		manifestHash = pref.getString(manifestHash, null);
		return String.format("%s/%s_%s", DownloadManager.getCacheRoot(LocalCache.class), FILENAME_MANIFEST, manifestHash);
	}
	
	/**
	 * MD5 hash of the given data.
	 * @return The hash as a lowercase hex string, or null if it could not be computed.
	 */
	public static String md5Hash(byte[] data) {
		String result = null;
		try {
			// Two hex digits per byte, giving 32 characters for MD5.
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(data);
			byte[] hash = md.digest();
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				sb.append(String.format(Locale.US, "%02x", b));
			}
			result = sb.toString();
		} catch (Exception e) {
			// Unable to create simple hash string, not a huge problem
		}
		return result;
	}

	private String getActiveHashKey() {
		return String.format(FORMAT_KEY_LOCALCACHE_HASH_ACTIVE, appKey);
	}
	
	private String getPendingHashKey() {
		return String.format(FORMAT_KEY_LOCALCACHE_HASH_PENDING, appKey);
	}

	
	public void setDelegate(AppLoadListener listener) {
		this.setupDelegate = listener;
	}
	
	/**
	 * Local paths are used as is. Downloaded items are stored as key_hash, so a changed hash gets
	 * a new file.
	 */
	public static String getFilePathForCacheItem(CacheItem item) {
		String filePath = null;
		if (item != null) {
			if (NetUtil.isLocalPath(item.url)) {
				filePath = item.url;
			} else {
				filePath = String.format("%s/%s_%s", DownloadManager.getCacheRoot(LocalCache.class), item.key, item.hash);
			}
		}
		return filePath;
	}
	

	/**
	 * Internally used method.
	 * @param key Key used to identify the cache item
	 * @return The cache item of the given type, or null if there is none.
	 */
	private static CacheItem getCachedItem(String key, CacheItem.CacheItemType itemType) {
		ApplicationInstance instanceToUse = ApplicationInstance.getCurrentInstance();
		if (itemType == CacheItem.CacheItemType.Color || itemType == CacheItem.CacheItemType.Image) {
			// images and colors are loaded from the theming instance
			instanceToUse = ApplicationInstance.getInstanceForTheming();
		}
		LocalCache cache = instanceToUse.getLocalCache();
		
		// get the item from the cache
		CacheItem item = null;
		if (cache.manifestActive != null) {
			item = getCachedItem(key, itemType, cache.manifestActive.indexedItems);
		}
		if (item == null && cache.manifestDefault != null) {
			item = getCachedItem(key, itemType, cache.manifestDefault.indexedItems);
		}
		
		if (instanceToUse.getIsSubApp()) {
			ApplicationInstance rootInstanceToUse = ApplicationInstance.getRootInstance();
			LocalCache rootCache = rootInstanceToUse.getLocalCache();
			CacheManifest rootManifest = rootCache.manifestActive;
			if (rootManifest != null) {
				CacheItem rootItem = getCachedItem(key, itemType, rootManifest.indexedItems);
				if (rootItem != null) {
					if (item == null || rootItem.isGlobal) {
						item = rootItem;
					}
				}
			}
			
			
		}
		return item;
	}
	
	/**
	 * Gets a cached color corresponding to the key specified.
	 *
	 * @param key Key used to cache the item
	 * @return The parsed color for the specified key
	 */
	public static int getCachedColor(String key) {
		int result = Color.TRANSPARENT;
		String color = null;
		CacheItem item = getCachedItem(key, CacheItem.CacheItemType.Color);
		if (item != null) {
            color = item.color;
        }
		if (color != null) {
			result = Color.parseColor(color);
		}
		return result;		
	}

	public static CacheItem getCacheImageItem(String key, int imageWidth) {
		CacheItem item = getCachedItem(key, CacheItem.CacheItemType.Image);
		CacheItem result = null;
		if (item != null && item.imageSet != null) {
			URL imageUrl = item.imageSet.getOptimalUrl(imageWidth, 0, null);
			if (imageUrl == null) {
				return null;
			}
			result = item;
			String cachePath = getFilePathForImageUrl(imageUrl);
			result.url = cachePath;
		}
		return result;
	}
	
	/**
	 * There are three sources: a file path, a bundled asset resolved from a local path, or the
	 * downloaded key_hash file. Returns null for a null item. The caller closes the stream.
	 */
	public static InputStream getCacheItemStream(CacheItem item) throws IOException{
			InputStream stream = null;
			if (item != null) {
				if (FileUtil.isLocalFile(item.url)) {
					stream = new FileInputStream(item.url);
				} else if (NetUtil.isLocalPath(item.url)) {
					String path = NetUtil.resolveOfflinePath(item.url);
					stream = TheChurchApp.getAppContext().getAssets().open(path);
				} else {
					String path = String.format("%s/%s_%s", DownloadManager.getCacheRoot(LocalCache.class), item.key, item.hash);
					stream = new FileInputStream(path);
				}
		}
		return stream;
	}

	
	/**
	 * Example: "/img/a.png" becomes "img/a.png".
	 */
	public static String getFilePathForImageUrl(URL url) {
		// remove any leading slashes
		return url.getPath().replaceFirst("^\\/", "");
	}
	
	/**
	 * Gets a cached, locally stored, bitmap image for the key at the given width.
	 *
	 * @return Bitmap image for the specified key or null if it's not cached
	 */
	public static Bitmap getCachedBitmap(String key, final int imageWidth) {
		// get the file path for the cache bitmap
		final CacheItem item = getCacheImageItem(key, imageWidth);
		Bitmap result = null;
		if (item != null) {
			result = BitmapCompositor.BitmapDecoder.decode(new BitmapCompositor.BitmapDecoder.BitmapStreamSource() {
                @Override
                public InputStream getBitmapStream() throws IOException {
                    return getCacheItemStream(item);
                }
            }, imageWidth);
		}
		return result;
	}

    /**
     * Returns null when the item is missing or reading fails.
     */
    public static byte[] getCachedFile(String key) {
        CacheItem item = null;
        byte[] result = null;
        item = getCachedItem(key, CacheItem.CacheItemType.File);

        try {
            InputStream stream = getCacheItemStream(item);
            if(stream != null) {
                // get the file data
                result = new byte[stream.available()];
                stream.read(result, 0, stream.available());

                stream.close();
            }
        } catch(Exception e){
            // something bad happened
        }
        return result;
    }
	
	private CacheManifest parseManifest(InputStream stream) throws IOException{
		// simple convert stream to string, then deserialize with gson
		byte[] buffer = new byte[stream.available()];
		stream.read(buffer, 0, stream.available());
		return parseManifest(new String(buffer));
	}
	
	private CacheManifest parseManifest(String json) {
		CacheManifest result = null;
		if (json != null) {
			GsonBuilder builder = new GsonBuilder();
			// Only fields marked with @Expose are read from the JSON.
			builder.excludeFieldsWithoutExposeAnnotation();
			Gson gson = builder.create();
			if (gson != null) {
				result = gson.fromJson(json, CacheManifest.class);
			}
		}
		return result;
	}
	
	private CacheManifest loadDefaultManifest() {
		CacheManifest result = null;
		try {
			InputStream stream = TheChurchApp.getAppContext().getAssets().open(String.format("%s/%s", DIR, FILE_LOCALCACHE_DEFAULT));
			result = parseManifest(stream);
			stream.close();
		} catch (Exception e) {
			// failed to parse default json cache manifest 
			// The app will still start, but the cache will be empty.
		}
		return result;
	}
	
	/**
	 * On a read or parse failure the stored hash key is removed, so the manifest is downloaded
	 * again next time.
	 */
	private CacheManifest loadManifest(String hashKey) {
		CacheManifest result = null;
		String path = getFilePathForManifest(hashKey);
		
		if (path != null) {
			try {
				InputStream stream = new FileInputStream(path);
				result = parseManifest(stream);
				stream.close();
			} catch (Exception e) {
				// we couldn't load the existing manifest file, so forget its stored hash
				SharedPreferences pref = TheChurchApp.getPreferences();
				SharedPreferences.Editor edit = pref.edit();
				edit.remove(hashKey);
				edit.commit();
			}
		}
		return result;
	}
	
	/**
	 * A key stored under a different item type counts as absent.
	 */
	private static CacheItem getCachedItem(String key, CacheItem.CacheItemType itemType, HashMap<String, CacheItem> lookup) {
		CacheItem item = null;
		if (lookup != null && lookup.containsKey(key)) {
			item = lookup.get(key);
			// if the type doesn't match, set to null
			if (item.itemType != itemType) {
				item = null;
			}
		}
		return item;
	}
	
	
}
