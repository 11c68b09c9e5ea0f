/*
 * Hands React Native the app's single native module, an SmsModule built on the context it is
 * given, and declares no view managers.
 */
package com.dorvazo.app;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers SmsModule with React Native. The app has no native views.
 */
public class SmsPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A fresh SmsModule is made for each context passed in, so each module belongs to the
        // context it was created with.
        return Collections.singletonList(new SmsModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
