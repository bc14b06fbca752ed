/*
 * Binds the audio cache service through Host, starts the screen and prints each entry of its list
 * adapter as a "Playlist:" line; nothing is asserted, so it only shows what the app lists on
 * launch.
 */
package com.evsalix.wimbojuxsumaku;

import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric and prints the playlist it shows. Robolectric neither runs a
 * started service nor binds one, so Host does that part. Not named like a test: `mvn test` leaves
 * it out; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

    @Test
    public void launch() throws Exception {
        // Binding comes before startScreen, so the service is already bound when the screen
        // starts.
        Host.bindAudioCacheService();
        ListAdapter titles = Host.startScreen().getListAdapter();
        for (int i = 0; i < titles.getCount(); i++) {
            System.out.println("Playlist: " + titles.getItem(i));
        }
    }
}
