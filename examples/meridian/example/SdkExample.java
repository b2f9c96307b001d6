package meridian.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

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
		String appId = System.getProperty("example.app", "harbor");
		MapServer.setLocation(appId, "harbor-1", 60, 150, 3);   // what the app's location server reports

		SdkExampleActivity host = Robolectric.buildActivity(SdkExampleActivity.class,
				new Intent().putExtra(SdkExampleActivity.EXTRA_APP_ID, appId)).setup().get();
		idleUntil(host, "overlay at");
		idleUntil(host, "location");

		host.showDirections(60, 150, "h-lounge");
		idleUntil(host, "step");

		host.startDirections(null, "h-cafe");
		ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		Activity directions = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
				.asSubclass(Activity.class), started.intent).setup().get();
		idleUntil(host, "x");
		shadowOf(host).receiveResult(started.intent, shadowOf(directions).getResultCode(), shadowOf(directions).getResultIntent());
		idleUntil(host, "directions result");
	}

	/** Lets the main looper run (the SDK's network replies arrive on it) until the host logs an event starting with prefix */
	private static void idleUntil(SdkExampleActivity host, String prefix) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (String e : host.events.toArray(new String[0]))
				if (e.startsWith(prefix))
					return;
			Thread.sleep(20);
		}
		System.out.println("SDK example: (no \"" + prefix + "\" after 10 s)");
	}
}
