// Stand-in for React Native's ReadableMap: a JS object as native code reads it.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {

    /** Nested maps and arrays come back as HashMap and ArrayList. */
    HashMap<String, Object> toHashMap();
}
