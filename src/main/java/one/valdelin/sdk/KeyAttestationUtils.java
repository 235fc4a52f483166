/*
 * Decides whether this device is treated as blocked from hardware key attestation.
 * isKeyAttestationBlocked first asks RootBeer. It then derives StrongBox, device-ID and attest-key
 * options from system features and the "settings" preferences and passes them to
 * generateAttestationKey, which creates an EC P-256 key pair under the alias "KeyAttestation" in
 * the Android Keystore. The outcome of key generation decides the result, except that provider
 * errors caused by StrongBox, keystore or device-ID limits count as not blocked. Finding an su
 * binary blocks whenever the method gets past the simulate check.
 */
package one.valdelin.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.KeyStoreException;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;

import com.scottyab.rootbeer.RootBeer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

public final class KeyAttestationUtils {

   /**
    * Returns nothing, so success is signalled only by the absence of an exception and any failure
    * propagates to the caller; every call uses the same alias.
    */
   public static void generateAttestationKey(boolean isStrongBoxBacked, boolean isUniqueIdIncluded, boolean useAttestKey) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
      Date startDate = new Date();
      // PURPOSE_ATTEST_KEY only exists from Android 12 (S) on devices with the app attest key
      // feature; other devices fall back to a signing key.
      final int purpose = useAttestKey ?
              KeyProperties.PURPOSE_ATTEST_KEY : KeyProperties.PURPOSE_SIGN;
      // The attestation challenge is the bytes of the current Date's default toString, so it
      // changes from call to call at one-second granularity.
      KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder("KeyAttestation", purpose)
              .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
              .setDigests(KeyProperties.DIGEST_SHA256)
              .setCertificateNotBefore(startDate)
              .setAttestationChallenge(startDate.toString().getBytes());
      // StrongBox is requested only from Android 9 (P), where the setter exists; on older devices
      // the flag is ignored.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && isStrongBoxBacked) {
         builder.setIsStrongBoxBacked(true);
      }
      // Device-property attestation and the certificate subject need Android 12 (S); below it the
      // unique-ID flag is ignored.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

         if (isUniqueIdIncluded) {
            builder.setDevicePropertiesAttestationIncluded(true);
         }
         builder.setCertificateSubject(new X500Principal("CN=App Attest Key"));
      }
      KeyPairGenerator generator = KeyPairGenerator.getInstance(
              KeyProperties.KEY_ALGORITHM_EC,
              "AndroidKeyStore"
      );
      generator.initialize(builder.build());
      // Hardware refusals surface here as unchecked ProviderException, for example
      // StrongBoxUnavailableException; they are not in the throws clause but still reach the
      // caller.
      generator.generateKeyPair();
   }

   /**
    * Runs "which su" and returns true when it prints at least one line, meaning an su executable
    * was found on the PATH.
    */
   public static boolean hasSuBinary() {
      Process p = null;
      try {
         p = Runtime.getRuntime().exec(new String[]{"which", "su"});
         BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
         return in.readLine() != null;

      } catch (Throwable t) {
         String error = t.getMessage();
         // If which itself cannot be started, a message containing "Cannot run program" is treated
         // as true; any other failure gives false.
         return error.contains("Cannot run program");

      } finally {

         if (p != null) {
            // Runs on every path, including after the early returns, so the child process is not
            // left alive.
            p.destroy();

         }

      }

   }

   /**
    * Returns true for blocked. The order matters: a RootBeer hit returns true before anything
    * else, and isSimulate returns false before the su check and key generation, so simulation
    * never touches the keystore.
    */
   public static boolean isKeyAttestationBlocked(Context context, boolean isSimulate) {
      boolean isBlocked = true;
      RootBeer rootBeer = new RootBeer(context);
      boolean isRootBeer = rootBeer.isRooted();

      if (isRootBeer) {
         return isBlocked;
      }

      if (isSimulate) {
         return false;
      }

      // Checked before generation but applied only at the end, so it overrides a successful
      // generation.
      boolean isSuBinary = hasSuBinary();

      boolean isStrongBoxAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
              context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE);

      boolean isAppAttestKeyAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
              context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_KEYSTORE_APP_ATTEST_KEY);

      boolean isDeviceIdAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
              context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_DEVICE_ID_ATTESTATION);

      SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

      // Each preference defaults to true when unset.
      boolean preferStrongbox = prefs.getBoolean("prefer_strongbox", true);
      boolean preferincldeDeviceId = prefs.getBoolean("prefer_including_props", true);
      boolean preferAttestKey = prefs.getBoolean("prefer_attest_key", true);

      // Each option is used only when the device supports it and the preference allows it; for
      // example, StrongBox hardware with prefer_strongbox set to false gives a request without
      // StrongBox.
      boolean isStrongBoxBacked = isStrongBoxAvailable && preferStrongbox;
      boolean isUniqueIdIncluded = isDeviceIdAvailable && preferincldeDeviceId;
      boolean useAttestKey = isAppAttestKeyAvailable && preferAttestKey;

      try {
         generateAttestationKey(isStrongBoxBacked, isUniqueIdIncluded, useAttestKey);
         isBlocked = false;
      } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException |
               NoSuchProviderException ignored) {
         // A missing algorithm or provider, or rejected parameters, leaves the device blocked.
         isBlocked = true;
      } catch (ProviderException e) {
         Throwable cause = e.getCause();
         boolean isStrongBoxException = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                 e instanceof StrongBoxUnavailableException;

         boolean isApiException = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                 cause instanceof KeyStoreException;
         boolean isUniqueIdException = cause != null && cause.getMessage() != null &&
                 cause.getMessage().contains("device ids");
         // A ProviderException counts as not blocked only when it is a StrongBox failure (P and
         // later), its cause is android.security.KeyStoreException (Android 13 and later), or the
         // cause message mentions device ids; any other provider error blocks.
         isBlocked = !(isStrongBoxException || isApiException || isUniqueIdException);
      }
      // Example: generation succeeds (false) but which su prints a path (true), so the result is
      // blocked.
      isBlocked = isBlocked || isSuBinary;
      return isBlocked;
   }
}
