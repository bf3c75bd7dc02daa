/*
 * Records that one named notification depends on another, with a time gap between them and an
 * active flag.
 */
package com.galvenor.notifications.common;

public class NotificationDependency {

    private String notificationNameID, dependsOnNameID;
    /**
     * Carried under the TIME key by both factories, as a long.
     */
    private long timeBetween;
    /**
     * Not set by the constructor, so it stays 0 until setId is called, as
     * NotificationDependencyFactory does after reading the ID extra.
     */
    private int id;
    /**
     * Not written to intents; a dependency rebuilt from an intent is always active.
     */
    private boolean active;

    public NotificationDependency(String notificationNameID, String dependsOnNameID, long timeBetween, boolean active) {
        this.notificationNameID = notificationNameID;
        this.dependsOnNameID = dependsOnNameID;
        this.timeBetween = timeBetween;
        this.active = active;
    }

    public String getDependsOnNameID() {
        return dependsOnNameID;
    }

    public int getId() {
        return id;
    }

    public String getNotificationNameID() {
        return notificationNameID;
    }

    public long getTimeBetween() {
        return timeBetween;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setDependsOnNameID(String dependsOnNameID) {
        this.dependsOnNameID = dependsOnNameID;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setNotificationNameID(String notificationNameID) {
        this.notificationNameID = notificationNameID;
    }

    public void setTimeBetween(long timeBetween) {
        this.timeBetween = timeBetween;
    }
}
