// Stand-in for React Native's ReactNativeHost: builds one ReactApplicationContext for the
// application and the native modules of getPackages(), which JS finds by their names.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ReactNativeHost {

    private final Application application;
    private final Map<String, NativeModule> nativeModules = new HashMap<>();
    private ReactApplicationContext reactContext;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    protected abstract List<ReactPackage> getPackages();

    public synchronized ReactApplicationContext getReactContext() {
        if (reactContext == null) {
            reactContext = new ReactApplicationContext(application);
            for (ReactPackage reactPackage : getPackages()) {
                for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                    // Same-named modules replace earlier ones; React Native throws unless
                    // overriding is allowed.
                    nativeModules.put(module.getName(), module);
                }
            }
        }
        return reactContext;
    }

    /** The module that JS reaches as NativeModules[name]. */
    public NativeModule getNativeModule(String name) {
        getReactContext();
        return nativeModules.get(name);
    }
}
