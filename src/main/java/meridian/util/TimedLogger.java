package meridian.util;

import android.util.Log;

import java.util.Locale;

/**
 * This helps to keep track of how much time in milliseconds passed for a set of
 * tasks.
 * 
 * 
 */
public class TimedLogger {

    /**
     * Shared static state, so all callers share one timer; -1 means not started.
     */
    private static long START_TIME = -1;

    private static long LAST_LOG = -1;

    private static String LOG_TAG = "TIMED_LOGGER";

    /**
     * Sets a static log tag for the timed logger.
     * 
     * @param tag
     */
    public static void setTag(String tag) {
	LOG_TAG = tag;
    }

    /**
     * Do a timed log with a message of what happened and how much time in
     * milliseconds it took to do the action.
     * 
     * @param message
     */
    public static void log(String message) {
	log(message, true);
    }

    /**
     * Do a timed log or just log with a message of what happened and how much
     * time in milliseconds it took to do the action.
     * 
     * @param message
     */
    public static void log(String message, boolean time) {
	if (!time) {
	    Log.d(LOG_TAG, message);
	} else if (LAST_LOG == -1) {
	    // The first timed log starts the timer, and no elapsed time is printed for it.
	    startTimer(message);
	} else {
	    long current = System.currentTimeMillis();

	    // Elapsed is since the previous timed log, total is since the start: started at 1000,
	    // logged at 1500, now 1800 gives elapsed=300, total=800.
	    Log.d(LOG_TAG, String.format(Locale.US, 
		    "%s : (elapsed=%d, total=%d)",
		    message, (current - LAST_LOG), (current - START_TIME)));

	    LAST_LOG = current;
	}
    }

    /**
     * Starts the timer so we can log tasks that have elapsed time.
     */
    public static void startTimer() {
	startTimer(null);
    }

    /**
     * Starts the timer so we can log tasks that have elapsed time and a log
     * message.
     * 
     * @param message
     */
    public static void startTimer(String message) {
	if (START_TIME >= 0) {
	    // Restarting prints the previous run's total before resetting.
	    TimedLogger.endTimer();
	}

	// Both are set to the same instant, so the first elapsed and total agree.
	LAST_LOG = START_TIME = System.currentTimeMillis();

	Log.d(LOG_TAG, "Timed Logging started at " + LAST_LOG);

	if (message != null) {
	    Log.d(LOG_TAG, message);
	}
    }

    /**
     * Ends the timed log, will print the total number of milliseconds that
     * elapsed.
     */
    public static void endTimer() {
	if (LAST_LOG == -1) {
	    Log.d(LOG_TAG,
		    "Timed Logging stoped without first being started!");
	} else {

	    long total = System.currentTimeMillis() - START_TIME;

	    Log.d(LOG_TAG, "Timed Logging ended after " + total
		    + " milliseconds.");

	    // Resetting to -1 makes the next timed log start a new timer.
	    LAST_LOG = START_TIME = -1;
	}
    }
}
