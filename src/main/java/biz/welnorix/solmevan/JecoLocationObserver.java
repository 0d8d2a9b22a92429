/*
 * Ties device location updates to a lifecycle owner and posts one notification when the device
 * comes near a given point. On create it obtains the system LocationManager and registers a
 * listener for the network provider, then one for GPS. On destroy it unregisters both and drops
 * the manager. Both listeners share the NotificationState, so once a notification has been shown,
 * later fixes from either provider are ignored.
 */
package biz.welnorix.solmevan;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import biz.welnorix.solmevan.util.NotificationHelper;
import biz.welnorix.solmevan.models.JecoPoint;

import com.solmevan.iliketorbiere.R;

public class JecoLocationObserver implements LifecycleObserver {
    private static final String LOG_TAG = JecoLocationObserver.class.getSimpleName();

    private final Context context;
    private final JecoPoint point;
    private LocationManager locationManager = null;
    /**
     * attachListener indexes this array by position (0 is GPS, 1 is network), so reordering it
     * would register each listener for the other provider.
     */
    private final ProviderListener[] listeners = new ProviderListener[]{
            new ProviderListener(LocationManager.GPS_PROVIDER), new ProviderListener(LocationManager.NETWORK_PROVIDER)
    };
    private final NotificationState notificationState;

    public JecoLocationObserver(Context context, JecoPoint point){
        this.context = context.getApplicationContext();
        this.point = point;
        this.notificationState = new NotificationState(this.context);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void attachListener() {
        Log.d(LOG_TAG, "onCreate");
        initializeLocationManager();
        // Each provider is requested in its own try, so a denied permission or an absent provider
        // only logs and the other provider is still tried. Updates are requested at most every
        // 1000 ms and after 10 m of movement.
        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 10, listeners[1]);
        } catch (java.lang.SecurityException ignored) {
            Log.d(LOG_TAG, "fail to request location update, ignore", ignored);
        } catch (IllegalArgumentException ilE) {
            Log.d(LOG_TAG, "network provider does not exist, " + ilE.getMessage());
        }
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10, listeners[0]);
        } catch (java.lang.SecurityException ignored) {
            Log.d(LOG_TAG, "fail to request location update, ignore", ignored);
        } catch (IllegalArgumentException ilE) {
            Log.d(LOG_TAG, "gps provider does not exist " + ilE.getMessage());
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void detachListener() {
        Log.d(LOG_TAG, "onDestroy");
        // Removal is skipped when no manager was obtained; clearing the field afterwards lets a
        // later attach fetch the service again.
        if (locationManager != null) {
            for (ProviderListener listener : listeners) {
                try {
                    locationManager.removeUpdates(listener);
                } catch (Exception ex) {
                    Log.i(LOG_TAG, "fail to remove location listners, ignore", ex);
                }
            }
        }
        locationManager = null;
    }

    private void initializeLocationManager() {
        Log.d(LOG_TAG, "initializeLocationManager");
        // An existing manager is reused, so repeated create events do not fetch the service again.
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
    }

    private class ProviderListener implements LocationListener {
        Location lastLocation;

        public ProviderListener(String provider) {
            Log.d(LOG_TAG, "LocationListener " + provider);
            // Starts as an empty Location tagged with the provider; each fix is copied into it by
            // set().
            lastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            // Once the shared flag is set, this listener drops every fix without logging or
            // measuring.
            if (notificationState.isNotificationShown()) {
                return;
            }

            Log.d(LOG_TAG, "onLocationChanged: " + location);
            lastLocation.set(location);

            if (point != null) {
                Location pointLocation = point.getLocation();
                // notify once the user is within 10 km of the point
                if (lastLocation.distanceTo(pointLocation) <= 10000.0F) {
                    // When the point has no message of its own, the default string resource is
                    // formatted with the app name.
                    String message = point.getNotificationMessage() == null ? context.getString(R.string.notification_message, context.getString(R.string.app_name)) : point.getNotificationMessage();
                    NotificationHelper.showNotification(context, null, message);
                    // Setting the flag stops both listeners, so only one notification is posted
                    // per NotificationState.
                    notificationState.setNotificationShown(true);
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            // The provider callbacks only log and change no state.
            Log.d(LOG_TAG, "onProviderDisabled: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d(LOG_TAG, "onProviderEnabled: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d(LOG_TAG, "onStatusChanged: " + provider);
        }
    }
}
