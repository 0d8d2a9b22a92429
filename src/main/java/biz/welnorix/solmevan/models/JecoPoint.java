/*
 * Immutable holder of a target Location and its optional notification message, both stored as
 * passed with no copy or null check.
 */
package biz.welnorix.solmevan.models;

import android.location.Location;

/**
 * A point to notify near. A null message means the app-name template.
 */
public class JecoPoint {
    /**
     * Location is mutable and shared with the caller, so changing it later moves the point.
     */
    private final Location location;
    private final String notificationMessage;

    public JecoPoint(Location location, String notificationMessage) {
        this.location = location;
        this.notificationMessage = notificationMessage;
    }

    public Location getLocation() {
        return location;
    }

    public String getNotificationMessage() {
        return notificationMessage;
    }
}
