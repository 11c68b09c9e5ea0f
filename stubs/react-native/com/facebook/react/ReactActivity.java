// Stand-in for React Native's ReactActivity: the activity that shows the JS app. It tells the
// app's ReactApplicationContext which activity is resumed and hands it each activity result.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;

public abstract class ReactActivity extends Activity {

    private ReactApplicationContext getReactContext() {
        return ((ReactApplication) getApplication()).getReactNativeHost().getReactContext();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getReactContext().onHostResume(this);
    }

    @Override
    protected void onPause() {
        getReactContext().onHostPause();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getReactContext().onActivityResult(this, requestCode, resultCode, data);
    }
}
