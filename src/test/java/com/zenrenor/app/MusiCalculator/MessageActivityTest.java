/*
 * Drives the message screen against a local HTTP server whose files are written into a temporary
 * folder, with one message already saved in the app's files before the screen starts. The one test
 * covers the list, opening a message and following its link, and the unread set after a restart.
 * The server is started before the screen so the screen's fetch finds the files, and it is stopped
 * in a finally block.
 */
package com.zenrenor.app.MusiCalculator;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

import static com.zenrenor.app.MusiCalculator.TestUi.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void listsAndOpensMessages() throws Exception {
        File data = folder.newFolder();
        // A served message has header lines, a blank line, then the body. The Publisher and Time
        // values and the body come back in the opened message, each on its own line, and the Link
        // value becomes the data of the view intent.
        write(new File(data, "messages/m1.txt"), "Title: Hello\nPublisher: Dev\nTime: 2026-12-01\nLink: https://example.org/news\n\nBody one\n");
        // This message carries a Priority header and never reaches the list, which the asserts
        // below expect to hold exactly two rows.
        write(new File(data, "messages/m2.txt"), "Title: Secret\nPriority: \u9690\u85CF\n\nHidden\n");
        // Saved by an earlier start.
        write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "messages"), "[\u6D88\u606F][ID]m0[/ID][\u6807\u9898]Saved[/\u6807\u9898][/\u6D88\u606F]");
        HttpServer server = serve(data);
        try {
            MessageActivity activity = start(MessageActivity.class).get();
            final ViewGroup list = (ViewGroup) activity.findViewById(R.id.second_recycler_view);
            // The list fills after the fetch ends, so its row count is polled rather than read at
            // once.
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return list.getChildCount() > 0;
                }
            });
            assertEquals(2, list.getChildCount());
            // The saved message comes first, ahead of the one fetched from the server.
            assertEquals("Saved", text(list.getChildAt(0)));
            assertEquals("Hello", text(list.getChildAt(1)));
            clickItem(activity, 1);
            await("Dev\n2026-12-01\n\nBody one", true);
            press("Open link");
            // getNextStartedActivity takes the intent that "Open link" started, so nothing else
            // may start an activity in between.
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse("https://example.org/news"), view.getData());
            // At the next start it is read, and the hidden one never counts.
            restart();
            start(MessageActivity.class);
            assertTrue(MainApplication.instance.getUnreadMessages().isEmpty());
        } finally {
            server.stop(0);
        }
    }
}
