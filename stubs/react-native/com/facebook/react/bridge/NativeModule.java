// Stand-in for React Native's NativeModule: what JS finds under NativeModules.<getName()>.
package com.facebook.react.bridge;

public interface NativeModule {

    String getName();
}
