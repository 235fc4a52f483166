/*
 * Reads the device's last known position through LocationManager, using the activity as the
 * Context for system services, permission checks and toasts. Construction starts the work at once:
 * the network provider is tried first, and GPS only when it is enabled and the network gave no
 * cached fix. The fix found is kept in lastLocation, latitude and longitude. Updates are
 * registered every 60 s or 10 m, but onLocationChanged ignores them, so the fields hold only the
 * value read at start. Provider enable and disable events show the provider name as a toast.
 */
package one.valdelin.sdk;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.pritavan.ypp.sdk.SendOutwardSMSActivity;

/**
 * Though a Service, it is built directly through its constructor and relies on the activity for
 * every Context call; onBind returns null, so binding is not supported.
 */
public final class LocationTracker extends Service implements LocationListener {
   public final SendOutwardSMSActivity activity;

   public LocationManager locationManager;

   public boolean gpsEnabled = false;

   /**
    * Set true when GPS or network is enabled, and it stays true even if no location is found.
    */
   public boolean canGetLocation = false;

   public Location lastLocation;

   /**
    * Latitude and longitude stay 0.0 until a last known location is read.
    */
   public double latitude;

   public double longitude;

   public LocationTracker(SendOutwardSMSActivity activity) {
      this.activity = activity;
      this.startLocationUpdates();
   }

   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }

   public void startLocationUpdates() {
      try {
         this.locationManager = (LocationManager) this.activity.getSystemService(LOCATION_SERVICE);
         this.gpsEnabled = this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
         boolean networkEnabled = this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

         if (this.gpsEnabled || networkEnabled) {
            this.canGetLocation = true;

            if (networkEnabled) {
               // Permission is requested with request code 101 when neither fine nor coarse
               // location is granted, but the request is asynchronous; the update request below
               // runs at once, and the SecurityException it then throws is swallowed by the outer
               // catch.
               if (ActivityCompat.checkSelfPermission(this.activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                       ActivityCompat.checkSelfPermission(this.activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                  ActivityCompat.requestPermissions(this.activity,
                          new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                          101);
               }

               this.locationManager.requestLocationUpdates(
                       LocationManager.NETWORK_PROVIDER, 60000, 10, this);

               if (this.locationManager != null) {
                  this.lastLocation =
                          this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                  if (this.lastLocation != null) {
                     this.latitude = this.lastLocation.getLatitude();
                     this.longitude = this.lastLocation.getLongitude();
                  }
               }
            }
         }

         // GPS is the fallback only when the network gave no cached fix; lastLocation then comes
         // from the GPS provider.
         if (this.gpsEnabled && this.lastLocation == null) {
            if (ActivityCompat.checkSelfPermission(this.activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this.activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
               ActivityCompat.requestPermissions(this.activity,
                       new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                       101);
            }

            this.locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 60000, 10, this);

            if (this.locationManager != null) {
               this.lastLocation = this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

               if (this.lastLocation != null) {
                  this.latitude = this.lastLocation.getLatitude();
                  this.longitude = this.lastLocation.getLongitude();
               }
            }
         }
      } catch (Exception exception) {
         // Any failure, including a missing permission, is ignored and leaves the fields as far as
         // they had been set.
         exception.getMessage();
      }
   }

   /**
    * Empty, so fixes delivered by the registered updates are discarded and never change latitude
    * or longitude.
    */
   @Override
   public void onLocationChanged(Location location) {

   }

   @Override
   public void onStatusChanged(String provider, int status, Bundle extras) {

   }

   /**
    * The toast text is only the provider name, for example "gps".
    */
   @Override
   public void onProviderEnabled(String provider) {
      Toast.makeText(this.activity, provider, Toast.LENGTH_SHORT).show();
   }

   @Override
   public void onProviderDisabled(String provider) {
      Toast.makeText(this.activity, provider, Toast.LENGTH_SHORT).show();
   }

}
