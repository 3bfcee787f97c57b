/*
 * Top-level navigation handler for the app's home structure, parsed from JSON whose items array
 * fills navigationItems. Its intent targets MainActivity with flags that clear activities above an
 * existing instance, and it carries the home instance's app key. createGsonBuilder registers an
 * InstanceCreator that returns this very object, so deserializing with that builder fills the
 * existing handler instead of a new one.
 */
package com.lanmetra.thechurchapp;

import android.content.Context;
import android.content.Intent;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.ActionHandlerAdapter;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.ApplicationInstance;

import app.structure.StructureParser;

import java.lang.reflect.Type;
import java.util.List;

public class ApplicationStructure extends NavigationHandler {
    @Expose
    @SerializedName("items")
    public List<NavigationItem> navigationItems;

    @Override
    public Intent getIntent(Context context) {
        Intent intent = super.getIntent(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The key is read from ApplicationInstance.getHomeInstance(), so a home instance must
        // exist when the intent is built.
        intent.putExtra("appKey", ApplicationInstance.getHomeInstance().getAppKey());
        return intent;
    }

    @Override
    public ContentParser getParser() {
        return new StructureParser();
    }

    @Override
    public Class<?> getTargetActivityClass() {
        return MainActivity.class;
    }

    public boolean hasContent() {
        List<NavigationItem> list = this.navigationItems;
        // Returns false both for a null list, where nothing was parsed, and for an empty one.
        return list != null && list.size() > 0;
    }

    @Override
    public boolean hasData() {
        return true;
    }

    @Override
    public GsonBuilder createBaseGsonBuilder() {
        // Only fields marked @Expose are read or written; callers add the action handlers' adapter
        // factory, as for the other handlers (twice on one Gson, it finds itself as its delegate).
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
    }

    @Override
    public GsonBuilder createGsonBuilder() {
        final ApplicationStructure applicationStructure = this;
        // Registered for getClass(), so an instance of a subclass is also returned as-is by this
        // builder.
        return createBaseGsonBuilder().registerTypeAdapter(getClass(), new InstanceCreator() {
            @Override
            public ApplicationStructure createInstance(Type type) {
                return applicationStructure;
            }
        });
    }

    public ApplicationStructure() {
        this.type = HandlerType.Home;
        this.handlerName = "home";
    }
}
