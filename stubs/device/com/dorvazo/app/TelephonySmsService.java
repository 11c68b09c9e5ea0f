// Stand-in for the phone's telephony SMS service ("isms"), which SmsManager asks for the
// subscription to use. Its default answers let Android's own divideMessage split a text.
package com.dorvazo.app;

import android.os.Binder;
import android.os.IBinder;

import com.android.internal.telephony.ISms;

import org.robolectric.shadows.ShadowServiceManager;

public class TelephonySmsService extends ISms.Default {

    public static void register() {
        ShadowServiceManager.addBinderService("isms", ISms.class, new TelephonySmsService());
    }

    @Override
    public IBinder asBinder() {
        return new Binder();
    }
}
