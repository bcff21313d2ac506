/*
 * Converts JSON text to and from trees of MRGSMap and MRGSList. Parsing goes through org.json,
 * then fromJson walks the result recursively, turning objects into maps, arrays into lists and
 * JSONObject.NULL into null; writing runs the reverse walk in toJson. Parse errors give null
 * instead of an exception.
 */
package ru.pelraro.mrgservice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class MRGSJson {

    // Null when the text is null or is not a JSON object.
    public static MRGSMap mapWithString(String text) {
        if (text == null) {
            return null;
        }
        try {
            return toMap(new JSONObject(text));
        } catch (JSONException e) {
            return null;
        }
    }

    // Null when the text is null or is not a JSON array.
    public static MRGSList listWithString(String text) {
        if (text == null) {
            return null;
        }
        try {
            return toList(new JSONArray(text));
        } catch (JSONException e) {
            return null;
        }
    }

    public static String stringWithMap(MRGSMap map) {
        try {
            // JSONException covers values org.json rejects, such as NaN or infinite doubles; the
            // error is logged and null returned.
            return ((JSONObject) toJson(map)).toString();
        } catch (JSONException e) {
            MRGSLog.error("MRGSJson can not write map", e);
            return null;
        }
    }

    private static MRGSMap toMap(JSONObject object) throws JSONException {
        MRGSMap map = new MRGSMap();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }

    private static MRGSList toList(JSONArray array) throws JSONException {
        MRGSList list = new MRGSList();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    /**
     * Other values pass through as org.json produced them, such as String, Boolean or a Number;
     * for example [1,null] becomes an MRGSList holding 1 and null.
     */
    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }

    private static Object toJson(Object value) throws JSONException {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys of any type become strings through String.valueOf, so keys 1 and "1" land
                // on the same JSON name and the later one wins.
                object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return object;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        // Anything else, such as strings, numbers and booleans, is handed to org.json unchanged.
        return value;
    }
}
