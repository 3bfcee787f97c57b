/*
 * Configures Glide for the whole app. applyOptions sets default request options that every load
 * starts from. registerComponents routes GlideUrl loads through GlideUrlModelLoader in place of
 * the default loader, and makes CacheItem objects loadable as InputStreams through
 * CacheItemModelLoader.
 */
package com.lanmetra.util.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;
import com.lanmetra.util.cache.CacheItem;

import imaging.DefaultImageTransformation;

import java.io.InputStream;

public class TCAGlideModule extends AppGlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        super.applyOptions(context, builder);

        RequestOptions requestOptions = new RequestOptions();
        // DiskCacheStrategy.NONE stops default requests from reading or writing Glide's own disk
        // cache.
        requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE);
        requestOptions = requestOptions.transform(new DefaultImageTransformation());
        // Every image request gets the same disk cache strategy, transformation and no placeholder
        // (placeholder id 0), as global defaults.
        requestOptions = requestOptions.placeholder(0);
        builder.setDefaultRequestOptions(requestOptions);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // Returning false means Glide does not read module declarations from the manifest.
        return false;
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry){
        super.registerComponents(context, glide, registry);
        // replace removes the GlideUrl-to-InputStream loaders already registered and installs this
        // factory in their place. append adds CacheItem support after any existing loaders.
        registry.replace(GlideUrl.class, InputStream.class, new GlideUrlModelLoader.GlideUrlModelLoaderFactory());
        registry.append(CacheItem.class, InputStream.class, new CacheItemModelLoader.CacheItemModelLoaderFactory());
    }

}
