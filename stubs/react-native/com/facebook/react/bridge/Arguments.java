// Stand-in for React Native's Arguments: converts between JS objects and Android Bundles.
package com.facebook.react.bridge;

import android.os.Bundle;

import java.io.Serializable;
import java.util.Map;

public class Arguments {

    /** Numbers become doubles, as JS has no other number type; nested Bundles become maps. */
    public static WritableMap fromBundle(Bundle bundle) {
        WritableNativeMap map = new WritableNativeMap();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof Bundle) {
                value = fromBundle((Bundle) value);
            } else if (value instanceof Number) {
                value = ((Number) value).doubleValue();
            }
            // Arrays and lists in the Bundle are stored as they are here, while React Native's
            // Arguments turns them into JS arrays.
            map.put(key, value);
        }
        return map;
    }

    public static Bundle toBundle(ReadableMap readableMap) {
        return readableMap == null ? null : toBundle(readableMap.toHashMap());
    }

    @SuppressWarnings("unchecked")
    private static Bundle toBundle(Map<String, Object> values) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Map) {
                bundle.putBundle(key, toBundle((Map<String, Object>) value));
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Number) {
                bundle.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof String || value == null) {
                bundle.putString(key, (String) value);
            } else {
                bundle.putSerializable(key, (Serializable) value);
            }
        }
        return bundle;
    }
}
