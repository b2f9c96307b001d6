package meridian;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

/** The tests' wait: the app's downloads and services run on their own threads and post their results to the main looper. */
public class MainLooper {

    /** Lets the main looper run, 50 ms of its time at once, until the condition holds (asked once a turn: it may take
     * what it finds); fails after 25 s of its time. */
    public static void runUntil(Callable<Boolean> condition) throws Exception {
        boolean done = condition.call();
        // 500 turns of 50 ms each gives 25 s of looper time. The real 10 ms sleep lets the
        // background threads post before each idle.
        for (int i = 0; i < 500 && !done; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            done = condition.call();
        }
        assertTrue("timed out", done);
    }
}
