package com.dorvazo.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ContentValues;
import android.net.Uri;
import android.os.PowerManager;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableNativeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The README's start command: plays the JS side of each job on the input given as system
 * properties to, body, sent ("time:address:body;...") and since.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsExample {

    /** The promise of a JS call, which prints what the call gives back. */
    private static Promise jsCall(String call) {
        // Each promise tags its output with the call text, so every printed line can be matched to
        // its call in run(); a method that neither resolves nor rejects prints nothing.
        return new Promise() {
            @Override
            public void resolve(Object value) {
                System.out.println(call + " -> " + value);
            }

            @Override
            public void reject(String code, String message) {
                // A rejection prints its code and message rather than throwing, so the run goes on
                // to the next call.
                System.out.println(call + " -> rejected " + code + ": " + message);
            }
        };
    }

    @Test
    public void run() {
        // Neither to nor body has a default: an unset property reaches sendSms and the task data
        // as null.
        String to = System.getProperty("to");
        String body = System.getProperty("body");
        Application app = RuntimeEnvironment.getApplication();
        TelephonySmsService.register();
        SmsProvider.register();
        // The limit of 3 keeps colons inside the body: "5000:+1:a:b" gives date 5000, address "+1"
        // and body "a:b". An entry with fewer fields is skipped, and so is the single empty string
        // that an unset property splits into.
        for (String message : System.getProperty("sent", "").split(";")) {
            String[] fields = message.split(":", 3);
            if (fields.length == 3) {
                ContentValues values = new ContentValues();
                // A time that is not a whole number makes parseLong throw, which ends the run.
                values.put("date", Long.parseLong(fields[0]));
                values.put("address", fields[1]);
                values.put("body", fields[2]);
                // Rows inserted through the sent URI are stored by the provider with the sent
                // type, which is what lets getSentSms find them.
                app.getContentResolver().insert(Uri.parse("content://sms/sent"), values);
            }
        }
        // The permissions are granted before the module exists because checkPermissions and
        // sendSms depend on SEND_SMS and getSentSms depends on READ_SMS.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS);
        // setup() creates, starts and resumes the activity, and resuming makes it the React
        // context's current activity, which the exemption request needs in order to open the
        // settings screen.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SmsModule sms = (SmsModule) ((ReactApplication) app).getReactNativeHost().getNativeModule("SmsModule");

        sms.checkPermissions(jsCall("checkPermissions()"));
        sms.sendSms(to, body, jsCall("sendSms(" + to + ", " + body + ")"));
        // since defaults to "0", so every seeded message with a positive time qualifies; it is
        // parsed as a double because JS numbers arrive that way.
        String since = System.getProperty("since", "0");
        sms.getSentSms(Double.parseDouble(since), jsCall("getSentSms(" + since + ")"));

        // Robolectric only records the start intent, so the service is built from that intent here
        // and driven through create and its first command by hand.
        sms.startForegroundService(jsCall("startForegroundService()"));
        ServiceController<SmsBackgroundService> service = Robolectric
                .buildService(SmsBackgroundService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // The notification read back is the one passed to startForeground; the tests expect id
        // 1001 on channel sms_background_channel.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        System.out.println("notification " + shadowOf(service.get()).getLastForegroundNotificationId()
                + " on " + notification.getChannelId() + ": " + notification.extras.get(Notification.EXTRA_TITLE)
                + " / " + notification.extras.get(Notification.EXTRA_TEXT));
        // The service is expected to hold the latest wake lock while it runs.
        System.out.println("wake lock held: " + ShadowPowerManager.getLatestWakeLock().isHeld());
        // getSavedIntent unwraps the PendingIntent to show which activity a tap would open.
        System.out.println("tapping it opens " + shadowOf(notification.contentIntent).getSavedIntent().getComponent());

        // The task name must match the key in the service's task config, or the service only logs
        // a warning; registering the same name again replaces the earlier task.
        HeadlessJsTaskService.registerHeadlessTask("SmsBackgroundTask",
                data -> System.out.println("JS task SmsBackgroundTask received " + data));
        WritableNativeMap taskData = new WritableNativeMap();
        taskData.putString("to", to);
        taskData.putString("body", body);
        sms.startHeadlessTask(taskData, jsCall("startHeadlessTask(" + taskData + ")"));
        // The new start intent goes to the service that already exists, with startId 2, so it is
        // handled as a second command and no second instance is made.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

        sms.stopForegroundService(jsCall("stopForegroundService()"));
        // stopForegroundService only records a stop request, so the example destroys the service
        // itself, and only when that request was made.
        if (shadowOf(app).getNextStoppedService() != null) {
            service.destroy();
        }
        // After destroy the wake lock is expected to be released.
        System.out.println("wake lock held: " + ShadowPowerManager.getLatestWakeLock().isHeld());

        sms.checkBatteryOptimizationStatus(jsCall("checkBatteryOptimizationStatus()"));
        sms.requestBatteryOptimizationExemption(jsCall("requestBatteryOptimizationExemption()"));
        // This expects the app not to be exempt yet: when it already is, the module answers at
        // once, no request is recorded, and reading request.intent would fail.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("started " + request.intent.getAction() + " " + request.intent.getData()
                + " for result " + request.requestCode);
        // The user allows the exemption on the system screen.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // The result passes through ReactActivity to the module's listener, which reads the
        // exemption state only now; setting it before this line is what makes the printed answer
        // true.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
    }
}
