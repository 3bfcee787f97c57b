package com.lanmetra.util.glide;

import android.content.Context;

import com.bumptech.glide.c_2;
import com.bumptech.glide.d_2;
import com.bumptech.glide.request.h_2;
import com.lanmetra.util.cache.CacheItem;

import imaging.DefaultImageTransformation;

import java.io.InputStream;

import t2.j_2;

import x2.g_2;

public class TCAGlideModule extends g3.a_2 {

    @Override
    public void a(Context context, d_2 builder) {
        // Base defaults are applied first so the request options set below override them.
        super.a(context, builder);

        h_2 requestOptions = new h_2();
        requestOptions = requestOptions.f(j_2.b);
        requestOptions = requestOptions.g0(new DefaultImageTransformation());
        // Every image request gets the same disk cache strategy, transformation and the value 0
        // passed to j0, as global defaults.
        requestOptions = requestOptions.j0(0);
        builder.c(requestOptions);
    }

    @Override
    public boolean b() {
        // Returning false tells Glide not to parse manifest-declared modules, so only components
        // registered here apply.
        return false;
    }

    @Override
    public void registerComponents(Context context, c_2 glide, com.bumptech.glide.j_2 registry){
        super.registerComponents(context, glide, registry);
        // Replaces any existing loaders for this model type rather than appending, so this factory
        // is the one used for it.
        registry.o(g_2.class, InputStream.class, new GlideUrlModelLoader.GlideUrlModelLoaderFactory());
        // Appended, so earlier registered loaders for CacheItem keep priority.
        registry.b(CacheItem.class, InputStream.class, new CacheItemModelLoader.CacheItemModelLoaderFactory());
    }

}
