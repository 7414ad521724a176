/*
 * Job 1: the launcher screen.
 */
package org.welnodex.doublefeature;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test public void homeShowsTitleChipsAndRails() {
        CinemaActivity activity = Robolectric.buildActivity(CinemaActivity.class).setup().get();
        String screen = Views.text(activity.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Double Feature") && screen.contains("For you") && screen.contains("Movies for tonight"));
    }
}
