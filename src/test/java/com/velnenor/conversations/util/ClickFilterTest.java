/*
 * Checks that ClickFilter runs action on the first call and drops later calls until the full
 * interval has passed since the last run. Robolectric's SystemClock.sleep moves the fake clock, so
 * the trace is exact: a run at 0 ms, a drop at 399 ms and a run at 400 ms.
 */
package com.velnenor.conversations.util;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ClickFilterTest {

    private int mActions;

    @Test
    public void dropsClicksWithinTheIntervalOfTheLastAction() {
        ClickFilter filter = new ClickFilter() {
            @Override
            public void action() {
                mActions++;
            }
        };

        filter.executeAndFilter(400, null);
        SystemClock.sleep(399);
        filter.executeAndFilter(400, null);
        assertEquals(1, mActions);

        SystemClock.sleep(1);
        filter.executeAndFilter(400, null);
        assertEquals(2, mActions);
    }
}
