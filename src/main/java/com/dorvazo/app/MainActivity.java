package com.dorvazo.app;

import com.facebook.react.ReactActivity;

/**
 * The app's only activity. The React Native host shows the JS app in it.
 */
public class MainActivity extends ReactActivity {
}
