package com.galvenor.notifications.common;

/**
 * Ordered lowest to highest. CustomNotification maps these to -2 through 2.
 */
public enum NotificationsPriority {
    MIN,                    //When the value is MIN the notification can be hidden and used only in DragDown state
    LOW,                    //It displays only the icon in the status bar
    DEFAULT,                //It displays the icon in the status bar and shows ticker text; also it is adding to the notifications in DragDown state
    HIGH,                   //It shows the notification as FloatingNotification for android versions 5 and above
    /**
     * MAX maps to 2. Only HIGH and MAX avoid the sound and vibration warnings.
     */
    MAX
}
