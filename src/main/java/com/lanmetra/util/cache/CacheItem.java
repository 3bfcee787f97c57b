package com.lanmetra.util.cache;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

/**
 * One entry of a cache manifest: a color, an image set, or a file that is bundled with the app
 * (a local path) or downloaded from url and kept as key_hash in the cache folder. Two items are
 * equal when their url, key and hash are, so Glide can key its images by item.
 */
public class CacheItem {

    public enum CacheItemType {
        Color, Image, File
    }

    public interface ValidateDelegate {
        void onValidateComplete(boolean wasSuccess, String errorDescription);
    }

    @Expose public String url;
    @Expose public String key;
    @Expose public String hash;
    @Expose public String color;
    @Expose public ImageSet imageSet;
    @Expose public boolean isGlobal;
    @Expose public CacheItemType itemType;

    /**
     * Whether the item can be served without downloading: a color has its value, an image set has
     * images, a file is bundled or downloaded with the md5 hash the manifest gives.
     */
    public boolean validate() {
        // A null itemType matches neither type test and is checked as a file.
        if (itemType == CacheItemType.Color) {
            return StringUtils.isNotEmpty(color);
        }
        if (itemType == CacheItemType.Image) {
            return imageSet != null && !imageSet.isEmpty();
        }
        // A bundled file is taken as valid without any hash check.
        if (NetUtil.isLocalPath(url)) {
            return true;
        }
        File file = new File(LocalCache.getFilePathForCacheItem(this));
        if (!file.isFile()) {
            return false;
        }
        try {
            // An item without a hash is valid whenever its file exists. The comparison ignores
            // case, so upper- and lower-case hex digests both match.
            return StringUtils.isEmpty(hash) || hash.equalsIgnoreCase(LocalCache.md5Hash(readFile(file)));
        } catch (IOException e) {
            return false;
        }
    }

    private static byte[] readFile(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole file is read into memory to hash it.
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            // The stream is closed even when a read throws, which validate reports as invalid.
            in.close();
        }
        return out.toByteArray();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CacheItem)) {
            return false;
        }
        CacheItem other = (CacheItem) o;
        // Colour, image set, type and isGlobal play no part, so items differing only in those
        // count as equal.
        return Objects.equals(url, other.url) && Objects.equals(key, other.key) && Objects.equals(hash, other.hash);
    }

    @Override
    public int hashCode() {
        // This uses the same three fields as equals, so equal items hash alike as hash keys.
        return Objects.hash(url, key, hash);
    }
}
