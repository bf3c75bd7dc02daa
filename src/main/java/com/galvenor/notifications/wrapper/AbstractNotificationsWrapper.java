/*
 * Abstract base with no behavior, only one shared extra key for launch intents.
 */
package com.galvenor.notifications.wrapper;

public abstract class AbstractNotificationsWrapper {

    /**
     * Extra of the launch intent that names the notification that opened the game.
     */
    public static final String OnStartActivityNotificationNameArgument = "OnStartActivityNotificationName";
}
