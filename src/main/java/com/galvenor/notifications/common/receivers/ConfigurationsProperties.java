/*
 * Two constants, WAKEUP and REAL_TIME, read by name when configuring the service.
 */
package com.galvenor.notifications.common.receivers;

/**
 * Extra keys of the configure-service command: the alarm type.
 */
public enum ConfigurationsProperties {
    WAKEUP,
    REAL_TIME
}
