package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Body of a metrics upload: {"metrics": [ ... ]}. Queued metrics are merged into one body by
 * parsing it, adding the new metric and writing it back.
 */
public class MetricsRequestData {
    /**
     * Starts empty, so toJson before any metric gives {"metrics":[]}.
     */
    @Expose
    public List<MetricData> metrics = new ArrayList<MetricData>();

    private Gson createGson() {
        final MetricsRequestData target = this;
        // The instance creator hands Gson this object, so parseJson fills it in place.
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapter(MetricsRequestData.class, new InstanceCreator<MetricsRequestData>() {
                    @Override
                    public MetricsRequestData createInstance(Type type) {
                        return target;
                    }
                }).create();
    }

    public void parseJson(String json) {
        // Metrics in the JSON replace the list rather than join it; without a metrics key the list
        // is kept. Throws on malformed JSON.
        createGson().fromJson(json, MetricsRequestData.class);
    }

    public void addMetric(MetricData data) {
        // Add after parseJson, as parsing replaces the list.
        metrics.add(data);
    }

    public String toJson() {
        // Only @Expose fields are written.
        return createGson().toJson(this);
    }
}
