/*
 * Stand-in for the device's Google Play services, for Robolectric runs. install() puts the Play
 * Store and Play services packages on the device, presented with the certificate that the client
 * library checks for (read from the library itself), and binds the advertising-id service to this
 * binder, which answers with an id made for this device when installed.
 */
package stubs.playservices;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Parcel;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public final class PlayServicesStandIn extends Binder {
    private static final String GMS = "com.google.android.gms";
    private static final int GET_ID = 1;
    private static final int IS_LIMIT_AD_TRACKING_ENABLED = 2;

    /**
     * A new random id per install, so each run sees a different one.
     */
    public final String advertisingId = UUID.randomUUID().toString();

    private PlayServicesStandIn() {}

    public static PlayServicesStandIn install(Application application) {
        PlayServicesStandIn service = new PlayServicesStandIn();
        Signature signature = new Signature(clientLibraryCertificate());
        for (String name : new String[] {"com.android.vending", GMS}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.setLongVersionCode(240_000_000L);
            info.signatures = new Signature[] {signature};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.enabled = true;
            shadowOf(application.getPackageManager()).installPackage(info);
        }
        Intent bind = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage(GMS);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(GMS, GMS + ".ads.identifier.service.AdvertisingIdService"), service);
        return service;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code != GET_ID && code != IS_LIMIT_AD_TRACKING_ENABLED) {
            return false;
        }
        reply.writeNoException();
        if (code == GET_ID) {
            reply.writeString(advertisingId);
        } else {
            // Limit ad tracking always reads as off, whatever the device setting, unlike the real
            // service.
            reply.writeInt(0);
        }
        return true;
    }

    /** The first certificate that the library's signature check accepts for Play services. */
    private static byte[] clientLibraryCertificate() {
        try {
            Field certificates = Class.forName("com.google.android.gms.common.zzl").getDeclaredField("zza");
            certificates.setAccessible(true);
            Object first = ((Object[]) certificates.get(null))[0];
            Method wrapped = Class.forName("com.google.android.gms.common.zzi").getDeclaredMethod("zzd");
            wrapped.setAccessible(true);
            return (byte[]) ObjectWrapper.unwrap((IObjectWrapper) wrapped.invoke(first));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("play-services-basement's certificate list moved", e);
        }
    }
}
