/*
 * Gathers device helpers: a scan of the app's own dex entries for a class-name prefix, AES-GCM
 * encryption of a string, a fixed list of four reference strings, the Android ID and a display
 * name for the device. talsecDetected is a shared static flag that enqueueRequest reads.
 */
package one.valdelin.sdk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import dalvik.system.DexFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class DeviceUtils {

    public static boolean talsecDetected = false;

    /**
     * Opens the installed code file at getPackageCodePath and returns true at the first class name
     * with the prefix; an unreadable file gives false.
     */
    public static boolean hasTalsecClasses(Context context) {
        DexFile df;

        try {
            String applicationPath = context.getPackageCodePath();
            df = new DexFile(applicationPath);
        } catch (IOException e) {
            return false;
        }

        for (Enumeration<String> it = df.entries(); it.hasMoreElements(); ) {
            String name = it.nextElement();
            if (name.startsWith("com.aheaditec.talsec")) {
                return true;
            }
        }

        return false;
    }

    /**
     * The Base64 key must decode to 16, 24 or 32 bytes or init throws. Output is ciphertext plus a
     * 16-byte tag, so a 5-byte input gives 21 bytes, or 28 Base64 characters. Only
     * BadPaddingException is rewrapped; other errors propagate.
     */
    public static String encryptGcm(String input, String key, byte[] iv) throws Exception {
        String encryptedValue;
        try {
            byte[] keyBytes = Base64.decode(key, Base64.NO_WRAP);
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, 0, keyBytes.length, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new GCMParameterSpec(128, iv));
            encryptedValue = Base64.encodeToString(cipher.doFinal(input.getBytes()), Base64.NO_WRAP).replaceAll("\n", "");
        } catch (BadPaddingException e) {
            throw new Exception("Invalid input String");
        }
        return encryptedValue;
    }

    /**
     * Splits on commas with any surrounding whitespace, giving four entries.
     */
    public static ArrayList<String> knownHashes = new ArrayList<String>(Arrays.asList("7d6ae6e1dbbe78de693e3ae6aa451c634d2f1b2ff9911b8073d87e002ac704e7,95d5595825c42f15985bc505300c47f8a5efcfad593d9116662af96b160a9766,797054f7ae1c591a346cb70ec81d7148a93ebd20373ad77bfbaa0213d99bc92a,9d7f88d5391175507147c65fbd3308ad2c4b04c4d2317e08dda9837065138352".split("\\s*,\\s*")));

    /**
     * Instance method, unlike the other helpers; returns an empty string if the lookup throws.
     */
    public final String getAndroidId(Context context) {
        String id = "";
        try {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.getMessage();
        }
        return id;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // With manufacturer acme, model Acme X1 is returned alone as Acme X1, while model X1 also
        // yields Acme X1, built from both parts.
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases only the first character and leaves the rest as is; null or empty gives an empty
     * string.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
}
