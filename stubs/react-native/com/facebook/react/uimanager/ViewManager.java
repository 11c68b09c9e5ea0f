// Stand-in for React Native's ViewManager: a native view for JS. The app has none.
package com.facebook.react.uimanager;

/**
 * Empty here; React Native's version declares abstract methods such as getName.
 */
public abstract class ViewManager {
}
