/*
 * Launches the app and checks its tab strip: five tabs titled in order, a tap on the fourth moving
 * the pager to page 3 where the delete-all button shows, and a pager change to page 1 selecting
 * the second tab.
 */
package com.dortenia.avtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.dortenia.avtools_pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithFiveTabsAndSwitchesPages() {
        Host host = Host.launch();
        // The tab views are the children of the tab layout's first child.
        ViewGroup strip = (ViewGroup) ((ViewGroup) host.activity.findViewById(R.id.tab_layout)).getChildAt(0);
        int[] titles = {R.string.audioTabStr, R.string.Voice2TxtTabStr, R.string.ttsTabStr,
                R.string.outputTabStr, R.string.settingTabStr};
        assertEquals(5, strip.getChildCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(host.activity.getString(titles[i]), ((TextView) strip.getChildAt(i)).getText().toString());
        }
        strip.getChildAt(3).performClick();
        host.idle();
        assertEquals(3, MainActivity.viewPager.getCurrentItem());
        assertTrue(host.activity.findViewById(R.id.btnDelAll).isShown());
        MainActivity.viewPager.setCurrentItem(1);
        host.idle();
        assertTrue(strip.getChildAt(1).isSelected());
    }
}
