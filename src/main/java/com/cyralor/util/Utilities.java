package com.cyralor.util;

/**
 * Conversions between the player's milliseconds, the time text and the seek bar's percent.
 */
public class Utilities {

    /**
     * Formats milliseconds as m:ss, or h:mm:ss from one hour on.
     */
    public String milliSecondsToTimer(long milliseconds) {
        // 3723000 ms gives 1 h, 2 min, 3 s, shown "1:02:03"; 65000 ms gives "1:05".
        long hours = milliseconds / 3600000;
        long minutes = (milliseconds % 3600000) / 60000;
        long seconds = (milliseconds % 60000) / 1000;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%d:%02d", minutes, seconds);
    }

    /**
     * Percent of the track played, 0 to 100; 0 while the duration is unknown.
     */
    public int getProgressPercentage(long currentDuration, long totalDuration) {
        if (totalDuration <= 0) {
            return 0;
        }
        // Multiplied in long before dividing: 30000 of 120000 gives 25; fractions are cut off.
        return (int) (currentDuration * 100 / totalDuration);
    }

    /**
     * The position in milliseconds that a seek bar percent stands for.
     */
    public int progressToTimer(int progress, int totalDuration) {
        // Widened to long so the product can't overflow int: 25 percent of 200000 gives 50000.
        return (int) ((long) progress * totalDuration / 100);
    }
}
