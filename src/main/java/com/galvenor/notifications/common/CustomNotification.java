/*
 * Holds the content of one notification (title, message, ticker, icon, sound, vibration, colour)
 * together with its scheduling state: time value, remaining repeats, repeat interval, active flag,
 * and how often and when it was last shown. setShowed is the one method that advances that state,
 * consuming a repeat or deactivating the notification. Priority is kept as a NotificationsPriority
 * and converted to and from an int scale of -2 to 2 by the static helpers, which the int-priority
 * constructor relies on.
 */
package com.galvenor.notifications.common;

import android.net.Uri;

public class CustomNotification {
    /**
     * Text fields start empty, so the name-only constructor leaves no null title, message or
     * ticker; soundName has no default and stays null until set.
     */
    private String name, title = "", message = "", tickerText = "";
    private String iconName = "", soundName;
    private long[] vibrationPattern;
    private Uri soundUri;

    private int color;
    private int id, showedCounter;
    /**
     * Repeats still to go after the current showing; setShowed only consumes one while it is above
     * zero.
     */
    private int repeats = 0;

    /**
     * Cleared by setShowed once a showing happens with no repeats left.
     */
    private boolean active = true;
    private boolean exactTime;
    private boolean showed, scheduled = false;

    /**
     * Replaced by repeatTime each time setShowed consumes a repeat; Util reads the TIME extra as a
     * job delay in milliseconds.
     */
    private long time = 0;
    private long repeatTime;
    /**
     * Set from System.currentTimeMillis() by setShowed(true), or restored through the full
     * constructor.
     */
    private long lastShowedTime;
    private long timestamp = 0;

    private NotificationsPriority priority = NotificationsPriority.DEFAULT;                   //It specify the priority of the notification in 5 levels

    public CustomNotification(String name){
        this.name = name;
    }
    /**
     * Unknown priority ints fall back to DEFAULT through getPriorityFromInt. A null or empty
     * iconName becomes "-", while the name-only constructor leaves it as an empty string.
     */
    public CustomNotification(String name, String title, String message, String tickerText, boolean exactTime, long time, int priority, int repeats, long repeatTime, String iconName, String soundName, long[] vibrationPattern, int color) {
        this(name);

        this.repeatTime = repeatTime;
        this.soundName = soundName;
        this.vibrationPattern = vibrationPattern;
        this.color = color;
        this.exactTime = exactTime;

        this.title = title;
        this.message = message;
        this.time = time;
        this.priority = getPriorityFromInt(priority);
        this.repeats = repeats;
        this.tickerText = tickerText;

        if (iconName != null && !iconName.isEmpty())
            this.iconName = iconName;
        else
            this.iconName = "-";
    }
    public CustomNotification(String name, String title, String message, String tickerText, boolean exactTime, long time, NotificationsPriority priority, int repeats, long repeatTime, String iconName, String soundName, long[] vibrationPattern, int color) {
        // The 0 maps to DEFAULT and is overwritten at once by setPriority with the given enum.
        this(name, title, message, tickerText, exactTime, time, 0, repeats, repeatTime, iconName, soundName, vibrationPattern, color);
        setPriority(priority);
    }
    public CustomNotification(String name, String title, String message, String tickerText, boolean exactTime, long time, NotificationsPriority priority, int repeats, long repeatTime, String iconName, String soundName, long[] vibrationPattern, int color, boolean active, long lastShowedTime, boolean scheduled, int showedCounter) {
        // Restores saved state after the base fields; setShowedCounter also sets the showed flag,
        // so a counter of 3 marks the notification as already shown.
        this(name, title, message, tickerText, exactTime, time, priority, repeats, repeatTime, iconName, soundName, vibrationPattern, color);
        setActive(active);
        setLastShowedTime(lastShowedTime);
        setShowedCounter(showedCounter);
        setScheduled(scheduled);
    }

    /**
     * Compares the int with each level's mapped value in turn: 1 returns HIGH, -2 returns MIN, and
     * anything outside -2..2, such as 5, returns DEFAULT.
     */
    public static NotificationsPriority getPriorityFromInt(int priorityInt) {
        if (priorityInt == getPriorityInt(NotificationsPriority.DEFAULT))
            return NotificationsPriority.DEFAULT;
        if (priorityInt == getPriorityInt(NotificationsPriority.LOW))
            return NotificationsPriority.LOW;
        if (priorityInt == getPriorityInt(NotificationsPriority.MIN))
            return NotificationsPriority.MIN;
        if (priorityInt == getPriorityInt(NotificationsPriority.MAX))
            return NotificationsPriority.MAX;
        if (priorityInt == getPriorityInt(NotificationsPriority.HIGH))
            return NotificationsPriority.HIGH;

        return NotificationsPriority.DEFAULT;
    }

    /**
     * Maps MIN to -2, LOW to -1, DEFAULT to 0, HIGH to 1 and MAX to 2; a null priority throws
     * NullPointerException at the equals call.
     */
    public static int getPriorityInt(NotificationsPriority priority) {
        int priorityNr = 0;
        if(!priority.equals(NotificationsPriority.DEFAULT)) {
            if (priority.equals(NotificationsPriority.LOW))
                priorityNr = -1;
            else if (priority.equals(NotificationsPriority.MIN))
                priorityNr = -2;
            else if (priority.equals(NotificationsPriority.MAX))
                priorityNr = 2;
            else if (priority.equals(NotificationsPriority.HIGH))
                priorityNr = 1;
            return priorityNr;
        }
        return priorityNr;
    }


    /**
     * No lower bound: called when repeats is 0 it yields -1, unlike setShowed, which only
     * decrements positive counts.
     */
    public void decrementRepeats(){
        this.repeats--;
    }

    public int getColor() {
        return color;
    }

    public String getIconName() {
        return iconName;
    }

    public int getId() {
        return id;
    }

    public long getLastShowedTime() {
        return lastShowedTime;
    }

    public String getMessage() {
        return message;
    }

    public String getName() {
        return name;
    }

    public NotificationsPriority getPriority() {
        return priority;
    }

    /**
     * Same -2..2 mapping as the static getPriorityInt, applied to this notification's own
     * priority.
     */
    public int getPriorityInt() {
        int priorityNr = 0;
        if(!priority.equals(NotificationsPriority.DEFAULT)) {
            if (priority.equals(NotificationsPriority.LOW))
                priorityNr = -1;
            else if (priority.equals(NotificationsPriority.MIN))
                priorityNr = -2;
            else if (priority.equals(NotificationsPriority.MAX))
                priorityNr = 2;
            else if (priority.equals(NotificationsPriority.HIGH))
                priorityNr = 1;
            return priorityNr;
        }
        return priorityNr;
    }

    public String getPriorityString() {
        return priority.toString();
    }

    public long getRepeatTime() {
        return repeatTime;
    }

    public int getRepeats() {
        return repeats;
    }

    public int getShowedCounter() {
        return showedCounter;
    }

    public String getSoundName() {
        return soundName;
    }

    public Uri getSoundUri() {
        return soundUri;
    }

    public String getTickerText() {
        return tickerText;
    }

    public long getTime() {
        return time;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTitle() {
        return title;
    }

    public long[] getVibrationPattern() {
        return vibrationPattern;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isExactTime() {
        return exactTime;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setExactTime(boolean exactTime) {
        this.exactTime = exactTime;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLastShowedTime(long lastShowedTime) {
        this.lastShowedTime = lastShowedTime;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPriority(NotificationsPriority priority) {
        this.priority = priority;
    }

    public void setRepeatTime(long repeatTime) {
        this.repeatTime = repeatTime;
    }

    public void setRepeats(int repeats) {
        this.repeats = repeats;
    }

    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    /**
     * Passing true records the current time and increments showedCounter. It then consumes a
     * repeat and resets time to repeatTime, or deactivates the notification when no repeats are
     * left. Example: repeats 2 and repeatTime 60000 become repeats 1 and time 60000; on the third
     * showing repeats is 0 and active becomes false. Passing false only clears the flag.
     */
    public void setShowed(boolean showed) {
        this.showed = showed;
        if(showed){
            this.lastShowedTime = System.currentTimeMillis();
            if(this.repeats > 0) {
                this.repeats--;
                this.time = this.repeatTime;
            }else{
                this.active = false;
            }
            this.showedCounter++;
        }
    }

    /**
     * showed is derived from the count, so setting 0 clears it and any positive value sets it.
     */
    public void setShowedCounter(int showedCounter) {
        this.showedCounter = showedCounter;
        this.showed = showedCounter > 0;
    }

    public void setSoundName(String soundName) {
        this.soundName = soundName;
    }

    public void setSoundUri(Uri soundUri) {
        this.soundUri = soundUri;
    }

    public void setTickerText(String tickerText) {
        this.tickerText = tickerText;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVibrationPattern(long[] vibrationPattern) {
        this.vibrationPattern = vibrationPattern;
    }

    public boolean wasShowed() {
        return showed;
    }
}
