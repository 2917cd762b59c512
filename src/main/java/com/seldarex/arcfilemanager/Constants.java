/*
 * Notification constants: a string identifier and an upper bound for numeric ids.
 */
package com.seldarex.arcfilemanager;

public class Constants {
    public static final String NOTIFICATION_ID = "arc_notification_id";
    public static final int MAX_NOTIFICATION_ID = 99999;
}
