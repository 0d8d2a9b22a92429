/*
 * Robolectric tests that drive the app with simulated location fixes and check the notifications
 * it posts. They expect one notification only, within ten kilometres, from either provider, none
 * again after a restart, and a point's own message when it has one.
 */
package biz.solmevan.main;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import biz.welnorix.solmevan.JecoLocationObserver;
import biz.welnorix.solmevan.models.JecoPoint;

import com.solmevan.iliketorbiere.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Starts the app as the manifest names it and feeds it location fixes.
 */
@RunWith(RobolectricTestRunner.class)
public class TorbiereAppTest {

    private final TorbiereApp app = (TorbiereApp) RuntimeEnvironment.getApplication();
    private final ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /** Feeds a fix the given number of kilometres north of the app's point. */
    private void fix(String provider, double kilometresNorth) {
        Location location = new Location(provider);
        // Dividing by 111.2 turns kilometres into degrees of latitude: 9.5 km adds about 0.0854
        // degrees.
        location.setLatitude(Double.parseDouble(app.getString(R.string.point_latitude)) + kilometresNorth / 111.2);
        location.setLongitude(Double.parseDouble(app.getString(R.string.point_longitude)));
        locations.simulateLocation(location);
        // Runs what was posted to the main looper, so notifications are in place before the
        // asserts.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void showsOneNotificationWithinTenKilometresOnceAcrossProvidersAndRestarts() {
        // Starting the app must already have registered one listener per provider.
        assertEquals(1, locations.getLocationUpdateListeners(GPS_PROVIDER).size());
        assertEquals(1, locations.getLocationUpdateListeners(NETWORK_PROVIDER).size());
        // 10.5 km lies outside the ten-kilometre range and 9.5 km lies inside it, so only the
        // second fix notifies.
        fix(GPS_PROVIDER, 10.5);
        assertEquals(0, shadowOf(notifications).size());

        fix(NETWORK_PROVIDER, 9.5);
        assertEquals(1, shadowOf(notifications).size());
        // The point from resources has no message, so the text is notification_message formatted
        // with the app name.
        assertEquals(app.getString(R.string.notification_message, app.getString(R.string.app_name)),
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
        // After cancelling, the fixes at the point itself and the one after the restart must post
        // nothing, because the shown flag survives.
        notifications.cancelAll();
        fix(GPS_PROVIDER, 0);
        fix(NETWORK_PROVIDER, 0);

        app.onTerminate();
        assertEquals(0, locations.getLocationUpdateListeners().size());
        TorbiereApp restarted = new TorbiereApp();
        // attach is hidden, so reflection gives the new instance the old base context, and with it
        // the same preferences.
        ReflectionHelpers.callInstanceMethod(restarted, "attach", ClassParameter.from(Context.class, app.getBaseContext()));
        restarted.onCreate();
        assertEquals(2, locations.getLocationUpdateListeners().size());
        fix(GPS_PROVIDER, 0);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void pointWithAMessageOfItsOwnShowsThatMessage() {
        // Ending the app first removes its own observer, so only the observer built here reacts.
        app.onTerminate();
        Location point = new Location(GPS_PROVIDER);
        // attachListener is called directly, with no lifecycle, and the fix sits exactly on the
        // point.
        new JecoLocationObserver(app, new JecoPoint(point, "Own message")).attachListener();
        locations.simulateLocation(point);
        shadowOf(getMainLooper()).idle();
        assertEquals("Own message", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
    }
}
