/*
 * Gives the app one ReactNativeHost, built on the application itself, whose only package is
 * SmsPackage, so the module lookup by name finds the SMS module.
 */
package com.dorvazo.app;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Collections;
import java.util.List;

/**
 * The app's start: its React Native host loads SmsPackage.
 */
public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            // Adding another ReactPackage to this list is how further native modules would become
            // visible to the host.
            return Collections.singletonList(new SmsPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        // The same host is returned on every call, so every caller shares its context and modules.
        return reactNativeHost;
    }
}
