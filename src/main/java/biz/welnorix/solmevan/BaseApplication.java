/*
 * Builds the single notification point from the point_latitude and point_longitude string
 * resources and gives it, with a null message, to a JecoLocationObserver on the application's own
 * LifecycleRegistry. That registry then reaches CREATED in onCreate and DESTROYED in onTerminate.
 */
package biz.welnorix.solmevan;

import android.app.Application;
import android.location.Location;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import biz.welnorix.solmevan.models.JecoPoint;

import com.solmevan.iliketorbiere.R;

/**
 * Owns the application lifecycle (ON_CREATE in onCreate, ON_DESTROY in onTerminate) and registers
 * the location observer with the app's point on it.
 */
public class BaseApplication extends Application implements LifecycleOwner {

    /**
     * Passing this makes the application the registry's owner; getLifecycle hands out this same
     * registry.
     */
    private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

    @Override
    public void onCreate() {
        super.onCreate();
        Location location = new Location("point");
        // Double.parseDouble throws NumberFormatException if a resource string is not a number,
        // which would stop onCreate before the observer is added.
        location.setLatitude(Double.parseDouble(getString(R.string.point_latitude)));
        location.setLongitude(Double.parseDouble(getString(R.string.point_longitude)));
        lifecycleRegistry.addObserver(new JecoLocationObserver(this, new JecoPoint(location, null)));
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    public void onTerminate() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        super.onTerminate();
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }
}
