/*
 * Extra keys for NotificationDependency fields, each key being the constant's name.
 */
package com.galvenor.notifications.common;

public enum DependencyProperties {
    ID,
    NAME,
    DEPENDENCY,
    TIME,
    ACTIVE,
}
