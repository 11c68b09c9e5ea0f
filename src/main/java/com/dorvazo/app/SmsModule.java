/*
 * Exposes SMS and background-work operations to JavaScript as the native module SmsModule, with
 * each method settling the promise it is given. sendSms splits the body with SmsManager and queues
 * one or several parts, and getSentSms reads the sent-messages provider after a timestamp. Three
 * methods start or stop SmsBackgroundService, and one of them passes a map that becomes the
 * headless task's input. A battery-optimization exemption is requested through a system settings
 * screen: the promise waits in batteryPermissionPromise until the activity result with
 * REQUEST_BATTERY_OPTIMIZATION reaches the listener registered in the constructor.
 */
package com.dorvazo.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.ArrayList;

public class SmsModule extends ReactContextBaseJavaModule {

    /**
     * Request code that links the settings screen's result back to this module in the activity
     * listener.
     */
    private static final int REQUEST_BATTERY_OPTIMIZATION = 1001;
    private final ReactApplicationContext reactContext;
    /**
     * Promise of an exemption request that is still waiting; set by
     * requestBatteryOptimizationExemption and cleared by handleBatteryOptimizationResult, so only
     * one request is tracked at a time.
     */
    private Promise batteryPermissionPromise;

    private final ActivityEventListener activityEventListener =
            new BaseActivityEventListener() {
                @Override
                public void onActivityResult(
                        Activity activity,
                        int requestCode,
                        int resultCode,
                        Intent data
                ) {
                    // The listener receives results for every activity request in the app, so
                    // other request codes are ignored; the result code itself is unused because
                    // the exemption state is read again.
                    if (requestCode == REQUEST_BATTERY_OPTIMIZATION) {
                        handleBatteryOptimizationResult();
                    }
                }
            };

    public SmsModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Registered in the constructor so results from the startActivityForResult call in
        // requestBatteryOptimizationExemption reach this module.
        reactContext.addActivityEventListener(activityEventListener);
    }

    @Override
    public String getName() {
        // JavaScript finds the module under this name, so changing it breaks every JS caller.
        return "SmsModule";
    }

    // ✅ Enviar SMS con soporte para mensajes largos
    @ReactMethod
    public void sendSms(String address, String body, Promise promise) {
        // Every failure resolves rather than rejects, so callers must check success and status
        // (no_permission, exception or queued); a null body throws at length() and ends as an
        // exception result.
        try {
            Log.d("SmsModule", "🔵 sendSms llamado para: " + address);
            Log.d("SmsModule", "📝 Longitud mensaje: " + body.length() + " caracteres");

            // Only SEND_SMS is checked here.
            if (!checkPermissions()) {
                Log.e("SmsModule", "❌ Sin permisos SMS");
                WritableMap result = new WritableNativeMap();
                result.putBoolean("success", false);
                result.putString("status", "no_permission");
                result.putString("message", "No tiene permisos SMS");
                promise.resolve(result);
                return;
            }

            Log.d("SmsModule", "✅ Permisos OK");

            SmsManager smsManager = SmsManager.getDefault();
            // The part size depends on the text's encoding: for example, a 200-character plain GSM
            // text becomes 2 parts, while text that needs UCS-2 splits at far fewer characters.
            ArrayList<String> parts = smsManager.divideMessage(body);
            int messageCount = parts.size();

            Log.d("SmsModule", "📊 Mensaje dividido en " + messageCount + " parte(s) por Android SmsManager");

            // ✅ Usar sendMultipartTextMessage para concatenación automática
            if (messageCount > 1) {
                // The parts are sent as one concatenated message that the recipient's phone joins;
                // no sent or delivery intents are passed, so actual delivery is never confirmed
                // here.
                Log.d("SmsModule", "📤 Enviando SMS concatenado (" + messageCount + " segmentos)...");
                smsManager.sendMultipartTextMessage(
                    address,
                    null,
                    parts,
                    null,
                    null
                );
                Log.d("SmsModule", "✅ SMS concatenado enviado - llega como 1 mensaje al destinatario");
            } else {
                Log.d("SmsModule", "📤 Enviando mensaje simple...");
                // A single part is sent as a plain text message with the original body.
                smsManager.sendTextMessage(address, null, body, null, null);
                Log.d("SmsModule", "✅ SMS enviado");
            }

            // queued only means the system accepted the request; parts tells the caller how many
            // segments were used.
            WritableMap result = new WritableNativeMap();
            result.putBoolean("success", true);
            result.putString("status", "queued");
            result.putString("message", "SMS en cola de envío");
            result.putInt("parts", messageCount);
            promise.resolve(result);

        } catch (Exception e) {
            Log.e("SmsModule", "💥 Excepción: " + e.getMessage(), e);
            WritableMap result = new WritableNativeMap();
            result.putBoolean("success", false);
            result.putString("status", "exception");
            result.putString("message", "Error al enviar: " + e.getMessage());
            promise.resolve(result);
        }
    }

    // ✅ Obtener SMS enviados directamente desde Android desde una fecha específica
    @ReactMethod
    public void getSentSms(double sinceTimestamp, Promise promise) {
        try {
            // JavaScript numbers arrive as double, and the cast drops any fraction, so 1500.7
            // becomes 1500.
            long sinceDate = (long) sinceTimestamp;
            Log.d("SmsModule", "🔍 Obteniendo SMS enviados desde: " + sinceDate);

            // Reading the provider needs READ_SMS; without it the call resolves success false with
            // an error text instead of rejecting.
            if (ContextCompat.checkSelfPermission(reactContext, Manifest.permission.READ_SMS)
                != PackageManager.PERMISSION_GRANTED) {
                Log.e("SmsModule", "❌ Sin permiso READ_SMS");
                WritableMap result = new WritableNativeMap();
                result.putBoolean("success", false);
                result.putString("error", "No tiene permiso READ_SMS");
                promise.resolve(result);
                return;
            }

            // Stays empty when the query returns null or no rows, and the caller still gets
            // success true with an empty list.
            WritableArray messages = new WritableNativeArray();

            // Query SMS enviados desde la fecha especificada
            Cursor cursor = reactContext.getContentResolver().query(
                Uri.parse("content://sms/sent"),
                new String[]{"address", "body", "date", "type"},
                "date > ?",
                new String[]{String.valueOf(sinceDate)},
                "date DESC"
            );

            // A null cursor is treated as no matches. Rows come newest first because of date DESC,
            // and date > ? leaves out a message stamped exactly at sinceDate.
            if (cursor != null) {
                Log.d("SmsModule", "📋 SMS encontrados: " + cursor.getCount());

                while (cursor.moveToNext()) {
                    WritableMap sms = new WritableNativeMap();

                    String address = cursor.getString(
                        cursor.getColumnIndexOrThrow("address")
                    );
                    String body = cursor.getString(
                        cursor.getColumnIndexOrThrow("body")
                    );
                    long date = cursor.getLong(
                        cursor.getColumnIndexOrThrow("date")
                    );
                    int type = cursor.getInt(
                        cursor.getColumnIndexOrThrow("type")
                    );

                    sms.putString("address", address);
                    sms.putString("body", body);
                    // The date column holds epoch milliseconds as a long; the bridge has no long
                    // type, so it goes out as a double.
                    sms.putDouble("date", date);
                    // type is the provider's message box code, passed through unchanged.
                    sms.putInt("type", type);

                    messages.pushMap(sms);
                }
                cursor.close();
                Log.d("SmsModule", "✅ SMS procesados: " + messages.size());
            }

            WritableMap response = new WritableNativeMap();
            response.putBoolean("success", true);
            response.putArray("messages", messages);
            promise.resolve(response);

        } catch (Exception e) {
            Log.e("SmsModule", "💥 Error obteniendo SMS: " + e.getMessage(), e);
            WritableMap result = new WritableNativeMap();
            result.putBoolean("success", false);
            result.putString("error", e.getMessage());
            promise.resolve(result);
        }
    }

    @ReactMethod
    public void checkPermissions(Promise promise) {
        // Resolves a boolean for SEND_SMS only; it does not cover READ_SMS, which getSentSms
        // needs.
        promise.resolve(checkPermissions());
    }

    private boolean checkPermissions() {
        return (ContextCompat.checkSelfPermission(
            reactContext, Manifest.permission.SEND_SMS) 
            == PackageManager.PERMISSION_GRANTED);
    }
    
    // ✅ Iniciar Foreground Service
    @ReactMethod
    public void startForegroundService(Promise promise) {
        try {
            // The intent carries no extras, so getTaskConfig returns null and no JS task runs;
            // only the notification and wake lock are set up.
            Intent serviceIntent = new Intent(reactContext, SmsBackgroundService.class);
            
            // From Android 8, background starts must use startForegroundService, which obliges the
            // service to call startForeground, as its onStartCommand does.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                reactContext.startForegroundService(serviceIntent);
            } else {
                reactContext.startService(serviceIntent);
            }
            
            Log.d("SmsModule", "✅ Foreground Service iniciado");
            promise.resolve(true);
        } catch (Exception e) {
            Log.e("SmsModule", "❌ Error iniciando Foreground Service: " + e.getMessage());
            promise.reject("ERROR", "No se pudo iniciar el servicio: " + e.getMessage());
        }
    }

    // ✅ Iniciar Headless JS Task con datos
    @ReactMethod
    public void startHeadlessTask(ReadableMap taskData, Promise promise) {
        try {
            Log.d("SmsModule", "🚀 Iniciando Headless JS Task");
            
            Intent serviceIntent = new Intent(reactContext, SmsBackgroundService.class);
            // The map's entries become intent extras, which getTaskConfig turns back into the
            // task's arguments; if the service is already running, this delivers another
            // onStartCommand with these extras and starts another task.
            Bundle extras = Arguments.toBundle(taskData);
            if (extras != null) {
                serviceIntent.putExtras(extras);
            }
            
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                reactContext.startForegroundService(serviceIntent);
            } else {
                reactContext.startService(serviceIntent);
            }
            
            Log.d("SmsModule", "✅ Headless JS Task iniciado");
            promise.resolve(true);
        } catch (Exception e) {
            Log.e("SmsModule", "❌ Error iniciando Headless Task: " + e.getMessage());
            promise.reject("ERROR", "No se pudo iniciar el Headless Task: " + e.getMessage());
        }
    }

    // ✅ Detener Foreground Service
    @ReactMethod
    public void stopForegroundService(Promise promise) {
        try {
            Intent serviceIntent = new Intent(reactContext, SmsBackgroundService.class);
            // Stopping the service runs its onDestroy, which releases the wake lock, and removes
            // the foreground notification.
            reactContext.stopService(serviceIntent);
            
            Log.d("SmsModule", "🛑 Foreground Service detenido");
            promise.resolve(true);
        } catch (Exception e) {
            Log.e("SmsModule", "❌ Error deteniendo Foreground Service: " + e.getMessage());
            promise.reject("ERROR", "No se pudo detener el servicio: " + e.getMessage());
        }
    }

    private void handleBatteryOptimizationResult() {
        // A result can arrive while no request is waiting; then there is nothing to resolve.
        if (batteryPermissionPromise == null) {
            Log.w("SmsModule", "⚠️ No hay promise esperando resultado de batería");
            return;
        }

        // Resolves true only if the app is exempt now, whatever the user pressed on the screen;
        // any failure resolves false. The finally block clears the field so a later result cannot
        // resolve the same promise again.
        try {
            String packageName = reactContext.getPackageName();
            PowerManager pm = (PowerManager) 
                reactContext.getSystemService(Context.POWER_SERVICE);
            
            if (pm != null) {
                boolean isIgnoringBattery = 
                    pm.isIgnoringBatteryOptimizations(packageName);
                
                Log.d("SmsModule", isIgnoringBattery ? 
                    "✅ Usuario CONCEDIÓ permiso de batería" : 
                    "❌ Usuario RECHAZÓ permiso de batería");
                
                batteryPermissionPromise.resolve(isIgnoringBattery);
            } else {
                batteryPermissionPromise.resolve(false);
            }
        } catch (Exception e) {
            Log.e("SmsModule", "❌ Error verificando permiso: " + e.getMessage());
            batteryPermissionPromise.resolve(false);
        } finally {
            batteryPermissionPromise = null;
        }
    }

    @ReactMethod
    public void checkBatteryOptimizationStatus(Promise promise) {
        // Read-only check that never rejects: an exception and a missing PowerManager both resolve
        // false.
        try {
            String packageName = reactContext.getPackageName();
            PowerManager pm = (PowerManager) 
                reactContext.getSystemService(Context.POWER_SERVICE);
            
            if (pm != null) {
                boolean isIgnoring = pm.isIgnoringBatteryOptimizations(packageName);
                Log.d("SmsModule", isIgnoring ? 
                    "✅ App excluida de optimización de batería" : 
                    "❌ App NO excluida de optimización de batería");
                promise.resolve(isIgnoring);
            } else {
                promise.resolve(false);
            }
        } catch (Exception e) {
            Log.e("SmsModule", "❌ Error verificando estado de batería: " + e.getMessage());
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void requestBatteryOptimizationExemption(Promise promise) {
        try {
            String packageName = reactContext.getPackageName();
            PowerManager pm = (PowerManager) 
                reactContext.getSystemService(Context.POWER_SERVICE);
            
            // An app that is already exempt resolves true at once without showing the screen; a
            // null PowerManager counts as not exempt, so the screen still opens.
            boolean isAlreadyIgnoring = pm != null && 
                pm.isIgnoringBatteryOptimizations(packageName);
            
            if (isAlreadyIgnoring) {
                Log.d("SmsModule", "✅ Ya excluido de optimización de batería");
                promise.resolve(true);
                return;
            }

            // Stored before the screen is launched so the listener can resolve it when the result
            // comes back.
            batteryPermissionPromise = promise;
            
            Log.d("SmsModule", "⚠️ Solicitando exclusión de optimización de batería al usuario");
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // The package URI tells the system dialog which app the exemption is for.
            intent.setData(Uri.parse("package:" + packageName));
            
            Activity currentActivity = reactContext.getCurrentActivity();
            if (currentActivity != null) {
                currentActivity.startActivityForResult(intent, REQUEST_BATTERY_OPTIMIZATION);
            } else {
                Log.e("SmsModule", "❌ No hay Activity activa");
                // Without a foreground activity nothing can be launched, so the request resolves
                // false right away.
                promise.resolve(false);
            }
        } catch (Exception e) {
            Log.e("SmsModule", "❌ Error solicitando exclusión de batería: " + e.getMessage());
            // Unlike checkBatteryOptimizationStatus, an exception here rejects the promise.
            promise.reject("ERROR", e.getMessage());
        }
    }

}
