/*
 * Activities register their decor views and titles through addWindow, removeWindow and
 * setFocusedWindow, and run's background thread reads that state through answer. All of these are
 * synchronized on the instance, so a reply always sees one consistent set of windows. Each
 * connection carries one command line and is closed after the reply.
 */
package meridian.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Debug aid: while Dev.DEBUG, a server on 127.0.0.1:4939 that answers one text command per
 * connection: LIST (the added windows, "hash title" a line), GET_FOCUS (the focused window) and
 * DUMP hash (that window's view tree, or the focused one's for "DUMP" alone), each ended by "DONE.".
 * Otherwise get() hands back an instance that does nothing.
 */
public class ViewServer implements Runnable {
	public static final int PORT = 4939;
	private static final String LOG_TAG = "ViewServer";

	/**
	 * Built on the first debug get and kept for the process; later calls return it without another
	 * bind attempt, even when the first attempt failed.
	 */
	private static ViewServer shared;

	/**
	 * Insertion-ordered, so LIST reports windows in the order they were added; adding the same
	 * activity again only replaces its title.
	 */
	private final Map<View, String> windows = new LinkedHashMap<View, String>();
	private View focusedWindow;
	private ServerSocket server;

	public static synchronized ViewServer get(Context context) {
		// Each non-debug call gets a new instance with no socket or thread, so nothing it records
		// is ever served.
		if (!Dev.DEBUG) {
			return new ViewServer();
		}
		if (shared == null) {
			shared = new ViewServer();
			try {
				shared.server = new ServerSocket(PORT, 10, InetAddress.getByName("127.0.0.1"));
				Thread thread = new Thread(shared, LOG_TAG);
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				// On failure shared keeps a null server and no thread is started, so run never
				// reads the null.
				Log.w(LOG_TAG, "Could not start on port " + PORT, e);
			}
		}
		return shared;
	}

	public synchronized void addWindow(Activity activity) {
		windows.put(activity.getWindow().getDecorView(), String.valueOf(activity.getTitle()));
	}

	public synchronized void removeWindow(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		windows.remove(decor);
		if (focusedWindow == decor) {
			focusedWindow = null;
		}
	}

	public synchronized void setFocusedWindow(Activity activity) {
		focusedWindow = activity.getWindow().getDecorView();
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try {
				Socket client = server.accept();
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
					PrintWriter out = new PrintWriter(client.getOutputStream());
					// readLine returns null when the client closes without sending a line; answer
					// then reports it as an unknown command.
					answer(in.readLine(), out);
					// The PrintWriter does not flush on its own, so the reply must be flushed
					// before the socket closes.
					out.flush();
				} finally {
					client.close();
				}
			} catch (IOException e) {
				Log.w(LOG_TAG, "Connection failed", e);
			} catch (RuntimeException e) {
				Log.w(LOG_TAG, "Command failed", e);
			}
		}
	}

	private synchronized void answer(String command, PrintWriter out) {
		String[] words = command == null ? new String[0] : command.trim().split("\\s+");
		// The verb is upper-cased, so dump 1a2b also works; the hash argument must match the
		// lower-case hex that LIST prints.
		String verb = words.length > 0 ? words[0].toUpperCase() : "";
		if (verb.equals("LIST")) {
			for (Map.Entry<View, String> w : windows.entrySet()) {
				out.println(hash(w.getKey()) + " " + w.getValue());
			}
		} else if (verb.equals("GET_FOCUS")) {
			if (focusedWindow != null) {
				out.println(hash(focusedWindow) + " " + windows.get(focusedWindow));
			}
		} else if (verb.equals("DUMP")) {
			View window = focusedWindow;
			if (words.length > 1) {
				// There is no early exit, so the last matching window wins; with no match the
				// focused window is dumped.
				for (View w : windows.keySet()) {
					if (hash(w).equals(words[1])) {
						window = w;
					}
				}
			}
			if (window != null) {
				dump(window, 0, out);
			}
		} else {
			out.println("Unknown command: " + command);
		}
		out.println("DONE.");
	}

	private static void dump(View view, int depth, PrintWriter out) {
		StringBuilder line = new StringBuilder();
		// One space of indent per level, then class name, identity hash, hex id, frame as
		// left,top,widthxheight relative to the parent, and the raw visibility constant.
		for (int i = 0; i < depth; i++) {
			line.append(' ');
		}
		line.append(view.getClass().getName()).append('@').append(hash(view));
		if (view.getId() != View.NO_ID) {
			line.append(" id=0x").append(Integer.toHexString(view.getId()));
		}
		line.append(" frame=").append(view.getLeft()).append(',').append(view.getTop())
				.append(',').append(view.getWidth()).append('x').append(view.getHeight());
		line.append(" visibility=").append(view.getVisibility());
		out.println(line);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View child = group.getChildAt(i);
				if (child != null) {
					dump(child, depth + 1, out);
				}
			}
		}
	}

	private static String hash(View view) {
		// Identity hash, so an overridden hashCode has no effect; LIST, GET_FOCUS and DUMP all use
		// this same form.
		return Integer.toHexString(System.identityHashCode(view));
	}
}
