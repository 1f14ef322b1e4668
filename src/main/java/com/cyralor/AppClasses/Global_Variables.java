package com.cyralor.AppClasses;

/**
 * Values shared by the screens and the player service.
 */
public class Global_Variables {
    /** Id of the player's ongoing notification. */
    public static final int player_notification_id = 1371;
    /** Longest name shown before make_txt_small shortens it. */
    public static final int max_txt_length = 30;
}
