/*
 * Starts the app and the online-content screen, collects the labels of its list entries in view
 * order, then taps the action bar's home button and expects the screen to finish.
 */
package com.zenrenor.app.MusiCalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zenrenor.support.view.LabelButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OnlineContentActivityTest {
    @Test
    public void opensWithFourEntriesAndGoesBack() {
        TestUi.startApp();
        OnlineContentActivity a = TestUi.start(OnlineContentActivity.class).get();
        List<String> entries = new ArrayList<>();
        for (LabelButton b : TestUi.find(a.findViewById(R.id.second_recycler_view), LabelButton.class))
            entries.add(b.getText());
        // The order matters: the other tests click these entries by index, with 0 the forum, 1
        // sound packs and 2 the update check.
        assertEquals(Arrays.asList("Forum", "Sound packs", "Check for update", "Messages"), entries);

        View back = a.getMaterialActionBar().findViewById(R.id.home);
        assertEquals(View.VISIBLE, back.getVisibility());
        TestUi.tap(back);
        assertTrue(a.isFinishing());
    }
}
