/*
 * Starts the view server for a Robolectric activity with Dev.DEBUG switched on, then talks to it
 * over a local socket. LIST names the added windows and DUMP prints the focused window's views.
 * ask sends one command and collects the reply up to the DONE. line. The test restores Dev.DEBUG
 * in finally because the flag is static and would otherwise stay on for later tests.
 */
package meridian.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** With Dev.DEBUG on, the view server lists the added windows and dumps the focused one's views. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ViewServerTest {

    static String ask(String command) throws Exception {
        // Uses one connection per command. The reply ends at a DONE. line, which is not included,
        // or when the server closes the stream.
        try (Socket s = new Socket("127.0.0.1", ViewServer.PORT)) {
            new PrintWriter(s.getOutputStream(), true).println(command);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            StringBuilder answer = new StringBuilder();
            for (String line = in.readLine(); line != null && !line.equals("DONE."); line = in.readLine())
                answer.append(line).append('\n');
            return answer.toString();
        }
    }

    @Test
    public void listsWindowsAndDumpsTheFocusedOne() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTitle("Map");
        Dev.DEBUG = true;
        try {
            ViewServer server = ViewServer.get(activity);
            server.addWindow(activity);
            server.setFocusedWindow(activity);
            // The first ask becomes the failure message; a LIST line ends with the window's title,
            // here Map.
            assertTrue(ask("LIST"), ask("LIST").trim().endsWith(" Map"));
            assertTrue(ask("DUMP"), ask("DUMP").contains("DecorView@"));
            server.removeWindow(activity);
            // After removeWindow, no lines come before DONE., so the reply is empty.
            assertEquals("", ask("LIST"));
        } finally {
            Dev.DEBUG = false;
        }
    }
}
