// Stand-in for React Native's HeadlessJsTaskService. There is no JS engine here, so the JS side
// registers its tasks by name with registerHeadlessTask, and onStartCommand hands the task named
// by getTaskConfig its data.
package com.facebook.react;

import android.app.Service;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public abstract class HeadlessJsTaskService extends Service {

    private static final Map<String, Consumer<WritableMap>> tasks = new ConcurrentHashMap<>();

    /** What AppRegistry.registerHeadlessTask does on the JS side. */
    public static void registerHeadlessTask(String taskKey, Consumer<WritableMap> task) {
        tasks.put(taskKey, task);
    }

    protected abstract HeadlessJsTaskConfig getTaskConfig(Intent intent);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HeadlessJsTaskConfig taskConfig = getTaskConfig(intent);
        if (taskConfig == null) {
            return START_NOT_STICKY;
        }
        Consumer<WritableMap> task = tasks.get(taskConfig.getTaskKey());
        if (task == null) {
            Log.w("HeadlessJsTaskService", "No JS task registered as " + taskConfig.getTaskKey());
        } else {
            // Runs the task at once; React Native's service stops itself when its tasks end.
            task.accept(taskConfig.getData());
        }
        return START_REDELIVER_INTENT;
    }
}
