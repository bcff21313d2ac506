/*
 * HashMap of Object keys and values; addObject puts, and objectForKey and valueForKey both do a
 * plain get.
 */
package ru.pelraro.mrgservice;

import java.util.HashMap;

public class MRGSMap extends HashMap<Object, Object> {
    public void addObject(Object key, Object value) {
        put(key, value);
    }

    public Object objectForKey(Object key) {
        return get(key);
    }

    public Object valueForKey(Object key) {
        return get(key);
    }
}
