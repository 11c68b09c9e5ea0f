// Stand-in for React Native's WritableNativeArray: keeps what is pushed in an ArrayList.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray implements WritableArray {

    private final ArrayList<ReadableMap> values = new ArrayList<>();

    @Override
    public void pushMap(ReadableMap map) {
        values.add(map);
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> result = new ArrayList<>();
        for (ReadableMap map : values) {
            result.add(map.toHashMap());
        }
        return result;
    }
}
