/*
 * Runs a React Native headless JS task named SmsBackgroundTask inside a foreground service and
 * keeps the CPU awake while the service exists. onCreate registers the notification channel and
 * takes a partial wake lock. Each onStartCommand posts the ongoing notification through
 * startForeground, then lets the base class build a task from the start intent's extras via
 * getTaskConfig. onDestroy releases the wake lock, and START_STICKY asks the system to recreate
 * the service after it is killed.
 */
package com.dorvazo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import androidx.core.app.NotificationCompat;

public class SmsBackgroundService extends HeadlessJsTaskService {

    /**
     * Static, so it is shared by every instance; it is assigned in onCreate and released in
     * onDestroy.
     */
    private static PowerManager.WakeLock wakeLock;

    private Notification buildForegroundNotification(String title, String text) {
        Intent launchIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity; Android 12 and later require FLAG_IMMUTABLE
        // or FLAG_MUTABLE on every PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this,
            0,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE
        );

        // The channel id must match the one registered in ensureNotificationChannel, or Android 8
        // and later cannot post the notification; setOngoing stops the user swiping it away.
        return new NotificationCompat.Builder(this, "sms_background_channel")
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build();
    }

    private void ensureNotificationChannel() {
        // Notification channels exist only from Android 8; older versions ignore the builder's
        // channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationChannel channel = new NotificationChannel(
            "sms_background_channel",
            "Envío de SMS en segundo plano",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Mantiene activo el envío de SMS");
        channel.setShowBadge(false);
        channel.setSound(null, null);

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        // Extras are the task data put there by SmsModule.startHeadlessTask. With no extras, or no
        // intent when the system restarts the sticky service, this returns null and no JS task
        // runs. A timeout of 0 means no time limit, and true allows the task to run while the app
        // is in the foreground.
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null) {
            return new HeadlessJsTaskConfig(
                "SmsBackgroundTask",  // Nombre de la tarea en JS
                Arguments.fromBundle(extras),
                0,
                true
            );
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("SmsBackgroundService", "🟢 onCreate() - Servicio creándose");
        // The channel must exist before onStartCommand calls startForeground, and onCreate always
        // runs first for a new instance.
        ensureNotificationChannel();

        // Adquirir WakeLock para mantener la CPU activa
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "MessengerBrain::SmsWakeLock"
        );
        if (wakeLock != null && !wakeLock.isHeld()) {
            // Acquired with no timeout, so the CPU stays on until onDestroy releases the lock.
            wakeLock.acquire();
            Log.d("SmsBackgroundService", "🔋 WakeLock adquirido - CPU permanecerá activo");
        }
    }

    @Override
    public void onDestroy() {
        Log.d("SmsBackgroundService", "🔴 onDestroy() - Servicio destruyéndose");
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            Log.d("SmsBackgroundService", "🔋 WakeLock liberado");
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("SmsBackgroundService", "▶️ onStartCommand() - Iniciando servicio foreground");

        // After startForegroundService, Android 8 and later require a prompt startForeground call,
        // so it comes before the base call that starts the JS task; reusing ID 1001 replaces the
        // notification on repeated starts.
        startForeground(
            1001,
            buildForegroundNotification("Enviando SMS", "El envío está en progreso...")
        );
        Log.d("SmsBackgroundService", "🎯 startForeground() llamado - Notificación ID: 1001");

        // The base implementation calls getTaskConfig(intent) and starts the headless task only
        // when the config is non-null.
        super.onStartCommand(intent, flags, startId);
        Log.d("SmsBackgroundService", "♻️ HeadlessJsTask iniciado");
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }    
}
