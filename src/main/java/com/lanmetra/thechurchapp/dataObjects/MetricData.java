package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;

/**
 * One metric event sent to the metrics url, e.g. type "notification_event", action "opened".
 */
public class MetricData {
    /**
     * Null fields are left out when MetricsRequestData writes the body.
     */
    @Expose
    public String type;
    @Expose
    public String subtype;
    @Expose
    public String action;
    @Expose
    public String context;
    @Expose
    public String id;
}
