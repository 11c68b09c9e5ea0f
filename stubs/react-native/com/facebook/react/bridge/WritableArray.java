// Stand-in for React Native's WritableArray: a JS array that native code fills.
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface WritableArray {

    void pushMap(ReadableMap map);

    int size();

    /** Maps in the array come back as HashMap. */
    ArrayList<Object> toArrayList();
}
