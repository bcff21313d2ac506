/*
 * Queues numeric metric events for upload and, when allowed, mirrors them to the tracker SDK. The
 * shorter addMetric overloads fill in defaults (value 1, level 0, object id 0) and call the
 * four-argument form. That form builds a map with a "GET" map of parameters and an empty "POST"
 * map, adds it to the transfer manager's sending buffer, then calls forwardToMyTracker.
 */
package ru.pelraro.mrgservice;

import java.util.TreeMap;

public class MRGSMetrics {
    private static final String LOG_TAG = "[METRICS] ";

    public static final int APP_RUN                     = -1;

    public static final int NOTIFICATION_SHOW           = -6;
    public static final int NOTIFICATION_CLICK          = -7;

    public static final int APP_RUN_REG_OBJECT = 1;
    public static final int APP_RUN_RESUME_OBJECT = 2;
    public static final int APP_RUN_CLEAN_START_OBJECT = 3;

    public static void addMetric(int metricId) {
        addMetric(metricId, 1, 0, 0);
    }

    public static void addMetric(int metricId, int value) {
        addMetric(metricId, value, 0, 0);
    }

    public static void addMetric(int metricId, int value, int level) {
        addMetric(metricId, value, level, 0);
    }

    /**
     * Every call queues a new map of its own, so nothing here merges a call with an earlier one.
     */
    public static void addMetric(int metricId, int value, int level, int objectId) {
        MRGSLog.v(LOG_TAG + String.format("addMetric(%d, %d, %d, %d)", metricId, value, level, objectId));
        final MRGSMap metric = new MRGSMap();
        MRGSMap getParams = new MRGSMap();
        getParams.addObject("action", "addMetric");
        getParams.addObject("metricId", metricId);
        getParams.addObject("metricLevel", level);
        getParams.addObject("metricObjectId", objectId);
        getParams.addObject("metricValue", value);
        metric.put("GET", getParams);
        metric.put("POST", new MRGSMap());

        MRGSTransferManager.addToSendingBuffer(metric);

        forwardToMyTracker(metricId, value, level, objectId);
    }

    private static void forwardToMyTracker(int metricId, int value, int level, int objectId) {
        // Both the tracker's enabled state and its forwardMetrics flag must hold. The metric id
        // becomes the event name: addMetric(-6) sends event "-6" with value "1", level "0" and
        // objectId "0".
        if (MRGService.instance().getMyTracker().isEnable() && MRGService.instance().getMyTracker().forwardMetrics()) {
            String name = String.valueOf(metricId);
            TreeMap<String,String> params = new TreeMap<String, String>();
            params.put("value", String.valueOf(value));
            params.put("level", String.valueOf(level));
            params.put("objectId", String.valueOf(objectId));
            MRGService.instance().getMyTracker().trackEvent(name,
                    params);
        }
    }
}
