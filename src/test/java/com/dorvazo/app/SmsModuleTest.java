/*
 * Checks each SmsModule method through the path the app itself takes: the manifest's application,
 * its React host, and a resumed MainActivity. start() registers the SMS provider, the telephony
 * service and a headless task that collects its data, grants both SMS permissions and looks the
 * module up by name. call() turns a promise into the list of its answers, so a test can tell one
 * answer from none or two, and startedService() runs the start intent that Robolectric only
 * records. Each test then narrows permissions, power state or activity state to reach one branch.
 */
package com.dorvazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.SmsManager;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Each job, through the app's start: MainApplication from the manifest and its React Native host. */
@RunWith(RobolectricTestRunner.class)
public class SmsModuleTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every map the headless task received, in order; an empty list means no JS task ran.
     */
    private final List<WritableMap> jsTaskData = new ArrayList<>();
    /**
     * The controller is kept, not just the activity, so tests can pause and resume it.
     */
    private ActivityController<MainActivity> activity;
    private SmsModule sms;

    @Before
    public void start() {
        // The registrations come before the activity and module exist, because sending and
        // querying reach these services.
        TelephonySmsService.register();
        SmsProvider.register();
        // Registered before any service starts, under the name the service's task config is
        // expected to use.
        HeadlessJsTaskService.registerHeadlessTask("SmsBackgroundTask", jsTaskData::add);
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS);
        // setup() ends with the activity resumed, which makes it the React context's current
        // activity.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        sms = (SmsModule) ((ReactApplication) app).getReactNativeHost().getNativeModule("SmsModule");
    }

    /** Every value that the JS call's promise was resolved with; a rejection adds its code. */
    private static List<Object> call(Consumer<Promise> method) {
        // Readable maps are turned into HashMaps so they compare with Map.of through equals, and a
        // rejection adds only its code; the list's size tells pending (0) from answered once (1)
        // or twice (2).
        List<Object> results = new ArrayList<>();
        method.accept(new Promise() {
            @Override
            public void resolve(Object value) {
                results.add(value instanceof ReadableMap ? ((ReadableMap) value).toHashMap() : value);
            }

            @Override
            public void reject(String code, String message) {
                results.add(code);
            }
        });
        return results;
    }

    private static Map<?, ?> resultMap(Consumer<Promise> method) {
        List<Object> results = call(method);
        // Fails unless the promise was answered exactly once.
        assertEquals(1, results.size());
        return (Map<?, ?>) results.get(0);
    }

    private ServiceController<SmsBackgroundService> startedService() {
        // Takes the oldest recorded start intent off Robolectric's queue, so each call needs its
        // own start.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SmsBackgroundService.class.getName(), intent.getComponent().getClassName());
        // create then startCommand with startId 1, as the system would run a first start.
        return Robolectric.buildService(SmsBackgroundService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void sendSmsSendsOneOrSeveralPartsAndReportsFailures() {
        // The shadow records the parameters of the last single and the last multipart send.
        ShadowSmsManager smsStack = shadowOf(SmsManager.getDefault());
        assertEquals(Map.of("success", true, "status", "queued", "message", "SMS en cola de envío", "parts", 1),
                resultMap(p -> sms.sendSms("+34600111222", "hola", p)));
        assertEquals("hola", smsStack.getLastSentTextMessageParams().getText());

        // 200 plain letters exceed the 160 that one GSM message holds, so the module is expected
        // to send 2 parts, exactly those that divideMessage gives.
        String longText = "a".repeat(200);
        assertEquals(2, resultMap(p -> sms.sendSms("+34600111222", longText, p)).get("parts"));
        assertEquals(SmsManager.getDefault().divideMessage(longText), smsStack.getLastSentMultipartTextMessageParams().getParts());

        // SmsManager refuses an empty address, and the module is expected to resolve with status
        // "exception" rather than reject.
        Map<?, ?> result = resultMap(p -> sms.sendSms("", "hola", p));
        assertEquals("exception", result.get("status"));
        assertTrue(((String) result.get("message")).startsWith("Error al enviar: "));

        // Cleared first, so the null at the end proves that nothing was sent without permission.
        smsStack.clearLastSentTextMessageParams();
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        assertEquals("no_permission", resultMap(p -> sms.sendSms("+34600111222", "hola", p)).get("status"));
        assertNull(smsStack.getLastSentTextMessageParams());
    }

    @Test
    public void getSentSmsGivesLaterMessagesNewestFirstAndNeedsReadSms() {
        // The dates are inserted out of order, so newest-first must come from the query rather
        // than insertion order.
        for (long date : new long[] {1000, 3000, 2000}) {
            ContentValues values = new ContentValues();
            values.put("address", "+34600111222");
            values.put("body", "sms " + date);
            values.put("date", date);
            app.getContentResolver().insert(Uri.parse("content://sms/sent"), values);
        }
        // With since 1500 the row dated 1000 is left out; dates come back as doubles, and type is
        // 2, the sent type the provider stored.
        assertEquals(Map.of("success", true, "messages", List.of(
                Map.of("address", "+34600111222", "body", "sms 3000", "date", 3000.0, "type", 2),
                Map.of("address", "+34600111222", "body", "sms 2000", "date", 2000.0, "type", 2))),
                resultMap(p -> sms.getSentSms(1500, p)));

        // Without READ_SMS the call still resolves, but with success false and an error entry.
        shadowOf(app).denyPermissions(Manifest.permission.READ_SMS);
        Map<?, ?> result = resultMap(p -> sms.getSentSms(0, p));
        assertEquals(false, result.get("success"));
        assertTrue(result.containsKey("error"));
    }

    @Test
    public void checkPermissionsReportsSendSms() {
        // checkPermissions resolves with a bare boolean, not a map.
        assertEquals(List.of(true), call(sms::checkPermissions));
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        assertEquals(List.of(false), call(sms::checkPermissions));
    }

    @Test
    public void foregroundServicePostsSilentNotificationAndHoldsWakeLockWithoutJsTask() {
        assertEquals(List.of(true), call(sms::startForegroundService));
        SmsBackgroundService service = startedService().get();
        assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("sms_background_channel", shadowOf(service).getLastForegroundNotification().getChannelId());
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("sms_background_channel");
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        // Low importance and no sound make the notification silent.
        assertNull(channel.getSound());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The system recreates the sticky service with no intent.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
        // Neither start asked for the headless task, so no data reached JS.
        assertTrue(jsTaskData.isEmpty());
    }

    @Test
    public void headlessTaskReceivesTheDataItWasStartedWith() {
        WritableNativeMap data = new WritableNativeMap();
        data.putString("to", "+34600111222");
        // A string and a number together check that both kinds of value reach the task unchanged;
        // the number is put as a double because numbers come back that way.
        data.putDouble("count", 2);
        assertEquals(List.of(true), call(p -> sms.startHeadlessTask(data, p)));
        startedService();
        // Exactly one start, so the task ran once.
        assertEquals(1, jsTaskData.size());
        assertEquals(data.toHashMap(), jsTaskData.get(0).toHashMap());
    }

    @Test
    public void stoppingTheServiceReleasesItsWakeLock() {
        call(sms::startForegroundService);
        ServiceController<SmsBackgroundService> service = startedService();
        assertEquals(List.of(true), call(sms::stopForegroundService));
        assertEquals(SmsBackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Robolectric only records the stop, so the test destroys the service itself, and
        // destroying it must release the lock.
        service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void notificationReopensMainActivity() {
        call(sms::startForegroundService);
        Notification notification = shadowOf(startedService().get()).getLastForegroundNotification();
        // The tap target is the intent wrapped in the PendingIntent.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void batteryStatusIsReadFromPowerManager() {
        // Robolectric's PowerManager reports no exemption until one is set.
        assertEquals(List.of(false), call(sms::checkBatteryOptimizationStatus));
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("com.dorvazo.app", true);
        assertEquals(List.of(true), call(sms::checkBatteryOptimizationStatus));
    }

    @Test
    public void batteryRequestResolvesOnceWithTheStateReadAfterTheResult() {
        // The request waits for the activity result, so nothing has been answered yet.
        List<Object> results = call(sms::requestBatteryOptimizationExemption);
        ShadowActivity shadowActivity = shadowOf(activity.get());
        ShadowActivity.IntentForResult request = shadowActivity.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.intent.getAction());
        assertEquals("package:com.dorvazo.app", request.intent.getDataString());
        assertEquals(1001, request.requestCode);
        assertTrue(results.isEmpty());

        // Set before the result, so the answer shows the state read when the result arrives.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("com.dorvazo.app", true);
        shadowActivity.receiveResult(request.intent, Activity.RESULT_OK, null);
        // A second delivery of the same result must not answer again, so results ends with a
        // single true.
        shadowActivity.receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(List.of(true), results);
    }

    @Test
    public void batteryRequestAnswersAtOnceWhenExemptOrWithoutActivity() {
        // While paused there is no current activity, so the request is expected to answer at once
        // with the current state, false.
        activity.pause();
        assertEquals(List.of(false), call(sms::requestBatteryOptimizationExemption));
        activity.resume();
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("com.dorvazo.app", true);
        assertEquals(List.of(true), call(sms::requestBatteryOptimizationExemption));
        // When the app is already exempt, the request answers true without opening the settings
        // screen.
        assertNull(shadowOf(activity.get()).getNextStartedActivityForResult());
    }
}
