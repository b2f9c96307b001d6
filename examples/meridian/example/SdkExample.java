package meridian.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import java.util.function.BooleanSupplier;

import meridian.MeridianSDKDirectionsFragment;
import meridian.stub.MapServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Runs the SDK example host under Robolectric against the map server stand-in and prints what it
 * gets (README, "SDK example"): {@code mvn -B -q test -Dtest=SdkExample}. Not a test: the name
 * keeps it out of {@code mvn test}.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
	@Test
	public void run() throws Exception {
		MapServer.start();
		MapServer.setLocation("harbor", "harbor-1", 60, 150, 3);   // what the app's location server reports

		final SdkExampleActivity host = Robolectric.buildActivity(SdkExampleActivity.class,
				new Intent().putExtra(SdkExampleActivity.EXTRA_APP_ID, "harbor")).setup().get();
		// Waits for both the overlay and a first location. The overlay is added once the first map
		// shows, and location updates start only after the app has loaded.
		idleUntil(() -> logged(host, "overlay at") && logged(host, "location"));

		host.showDirections(60, 150, "h-lounge");
		idleUntil(() -> logged(host, "step"));

		// the directions activity, started as the system would, left by the user once the route shows
		host.startDirections(null, "h-cafe");
		ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		FragmentActivity screen = Robolectric.buildActivity(
				Class.forName(started.intent.getComponent().getClassName()).asSubclass(FragmentActivity.class), started.intent).setup().get();
		final MeridianSDKDirectionsFragment route = (MeridianSDKDirectionsFragment)
				screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// A null fragment ends the wait at once and reports 0 steps. Otherwise the wait lasts
		// until the route has steps.
		idleUntil(() -> route == null || route.getTotalSteps() > 0);
		System.out.println("SDK example: " + screen.getClass().getSimpleName() + " shows the route, steps: "
				+ (route == null ? 0 : route.getTotalSteps()));
		screen.onBackPressed();
		// Hands the screen's result code and intent back to the host, as the system would once the
		// screen finishes, so that onActivityResult logs them.
		shadowOf(host).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idleUntil(() -> logged(host, "directions result"));
	}

	private static boolean logged(SdkExampleActivity host, String prefix) {
		// Reads a snapshot, since callbacks may add events while this loops.
		for (String e : host.events.toArray(new String[0]))
			if (e.startsWith(prefix))
				return true;
		return false;
	}

	/** Lets the main looper run (the SDK's network replies arrive on it) until done, for 10 s at most */
	private static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// 500 rounds of 20 ms give the 10 s bound. When time runs out it returns quietly and the
		// run goes on.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
