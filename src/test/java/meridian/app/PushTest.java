/*
 * Drives push handling from start to finish under Robolectric. throughGcm hands a broadcast to the
 * GCM receiver and runs each GCMIntentService start it queues. message then waits until either an
 * activity is started or a notification is posted, and the tests inspect whichever appeared.
 * inFront sets which importance the ActivityManager reports for this process, and that choice
 * separates the in-app dialog path from the status-bar path. The current App is shared static
 * state: tests set its id through currentApp, and resetApp installs a fresh App after each test so
 * one test's id does not carry into the next.
 */
package meridian.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;

import java.util.Collections;

import meridian.MainLooper;
import meridian.activity.TemplateViewActivity;
import meridian.model.App;
import meridian.model.AppInfo;
import meridian.stub.MapServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** GCM registration reaches the server; a push shows in the app or in the status bar and opens its content. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * Robolectric's application for the running test; every helper sends broadcasts, reads system
	 * services and checks started activities through it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() throws Exception {
		// Started once before any test, so the registration that the app's start performs has a
		// server to reach and registrations() has entries to search.
		MapServer.start();
	}

	@After
	public void resetApp() {
		// Replaces the shared current App so the id and isStandardUI set by currentApp do not leak
		// into the next test.
		App.setCurrent(new App());
	}

	/** What the host reports of this app's process: in the foreground while the app in front is this one. */
	private void inFront(String packageName) {
		// Reports a single process, always named with this app's package; only its importance
		// varies. Passing this package gives FOREGROUND, and any other name (the tests pass the
		// launcher's) gives CACHED, which is the case that sends pushes to the status bar.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		process.importance = packageName.equals(app.getPackageName()) ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
	}

	private static Intent push(String appId, String path) {
		// Builds the extras a push carries: the message is fixed, and the rest name the target app
		// and the path to open. A null path stores a null apppath, which is used where a push has
		// nothing to open.
		return new Intent().putExtra("message", "Gate B opens").putExtra("appid", appId).putExtra("appname", "City Museum")
				.putExtra("appdomain", "citymuseum").putExtra("apppath", path);
	}

	private static void currentApp(String id) {
		// Mutates the info of whatever App is current, so it must run inside a test, after
		// resetApp has installed a fresh one.
		App.getCurrent().info.id = id;
		App.getCurrent().info.isStandardUI = true;
	}

	/** Delivers a broadcast to GCM's receiver and runs the GCMIntentService starts queued (the start's registration first). */
	private void throughGcm(Intent broadcast) {
		// Null skips the broadcast and only drains service starts already queued, which is how the
		// registration test picks up the start's own registration. Otherwise the broadcast is
		// addressed to this app's package.
		if (broadcast != null)
			app.sendBroadcast(broadcast.addCategory(app.getPackageName()).setPackage(app.getPackageName()));
		// Idling the main looper delivers the broadcast, so its receiver can queue the service
		// start that the loop below consumes.
		shadowOf(Looper.getMainLooper()).idle();
		// Each queued start must target GCMIntentService. It is then built and given one
		// startCommand, and the loop ends only when no start is pending, so starts queued while
		// handling are processed too.
		for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
			assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
			Robolectric.buildService(GCMIntentService.class, service).create().startCommand(0, 1);
		}
	}

	private Intent message(Intent extras) throws Exception {
		throughGcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(extras));
		// Polls through MainLooper.runUntil for either outcome. It then returns the started
		// activity, or null when the push became a notification instead.
		MainLooper.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null || notification() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	private Notification notification() {
		// Reads notification id 0; the background test relies on a second push reusing that id so
		// it replaces the first.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	private static JSONObject registered(String id, int after) {
		// Looks only at entries added after index after, so registrations left by earlier tests
		// are ignored. Returns the first entry whose google_registration_id matches, or null.
		for (JSONObject r : MapServer.registrations().subList(after, MapServer.registrations().size()))
			if (id.equals(r.optString("google_registration_id"))) return r;
		return null;
	}

	@Test
	public void registrationReachesTheServerWithItsId() throws Exception {
		// The count is taken first so that registered only examines registrations this test
		// causes.
		int before = MapServer.registrations().size();
		throughGcm(null);  // the start registered
		// The id is re-read on each poll, because it may still be empty when the wait begins.
		MainLooper.runUntil(() -> registered(GCMRegistrar.getRegistrationId(app), before) != null);
		String id = GCMRegistrar.getRegistrationId(app);
		JSONObject sent = registered(id, before);
		assertTrue(id.length() > 0);
		assertEquals("android", sent.getString("platform"));
		assertEquals(app.getPackageName(), sent.getString("package_name"));
	}

	@Test
	public void pushInFrontShowsInTheAppAndItsButtonOpensThePage() throws Exception {
		currentApp("harbor");
		inFront(app.getPackageName());
		Intent shown = message(push("harbor", "/pages/p-hours"));
		assertEquals(NotificationActivity.class.getName(), shown.getComponent().getClassName());

		// setup runs NotificationActivity through create, start and resume, which shows the alert
		// dialog checked below.
		Robolectric.buildActivity(NotificationActivity.class, shown).setup();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Gate B opens", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button opens the page. The path /pages/p-hours arrives as TemplateKindId
		// p-hours, its last segment.
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(TemplateViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("p-hours", page.getStringExtra("meridian.TemplateKindId"));
	}

	@Test
	public void pushInBackgroundGoesToTheStatusBarAndOpensFromThere() throws Exception {
		currentApp("harbor");
		inFront("com.android.launcher");
		// With the launcher in front, message returns null: no activity was started, and a
		// notification was posted instead.
		assertNull(message(push("harbor", "/placemarks/h-cafe")));
		// a second push replaces the first before it is tapped, and opens its own content
		throughGcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(push("harbor", "/placemarks/h-gift").putExtra("message", "Gift Shop sale")));
		// Waits for the text to change rather than for a notification to exist, since the first
		// push's notification is already there.
		MainLooper.runUntil(() -> "Gift Shop sale".equals(shadowOf(notification()).getContentText().toString()));
		// The saved intent is the one that tapping the notification would start.
		Intent opened = shadowOf(notification().contentIntent).getSavedIntent();
		assertEquals(NotificationActivity.class.getName(), opened.getComponent().getClassName());

		Robolectric.buildActivity(NotificationActivity.class, opened).setup();
		// h-gift is the second push's placemark, which shows that the replacing notification
		// carries its own path.
		assertEquals("h-gift", shadowOf(app).getNextStartedActivity().getStringExtra("meridian.TemplateKindId"));
	}

	@Test
	public void urbanAirshipPushesTakeTheSameWays() {
		inFront("com.android.launcher");
		// The receiver is called directly rather than through a broadcast; a received push posts a
		// notification showing its alert text.
		new UAIntentReceiver().onReceive(app, new Intent(UAIntentReceiver.ACTION_PUSH_RECEIVED)
				.putExtra(UAIntentReceiver.EXTRA_ALERT, "Late opening").putExtra("appid", "harbor"));
		assertEquals("Late opening", shadowOf(notification()).getContentText().toString());

		// Opening the notification starts NotificationActivity with notification set to true, the
		// same flag the last test sets by hand.
		new UAIntentReceiver().onReceive(app, new Intent(UAIntentReceiver.ACTION_NOTIFICATION_OPENED).putExtras(push("harbor", null)));
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(NotificationActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue(opened.getBooleanExtra("notification", false));
	}

	@Test
	public void pushForAnotherAppLoadsItThenItsPath() {
		currentApp("harbor");
		Intent open = NotificationActivity.createIntent(app).putExtras(push("museum", "/pages/m-intro")).putExtra("notification", true);
		Robolectric.buildActivity(NotificationActivity.class, open).setup();
		Intent load = shadowOf(app).getNextStartedActivity();
		assertEquals(AppActivity.class.getName(), load.getComponent().getClassName());
		AppInfo info = (AppInfo) load.getSerializableExtra(AppActivity.APP_INFO);
		assertEquals("museum", info.id);
		assertEquals("citymuseum", info.domain);
		assertEquals("findnyp://fakedomain/pages/m-intro", load.getDataString());

		// a push for the current app without a path has nothing to open
		currentApp("harbor");
		open = NotificationActivity.createIntent(app).putExtras(push("harbor", null)).putExtra("notification", true);
		Robolectric.buildActivity(NotificationActivity.class, open).setup();
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
