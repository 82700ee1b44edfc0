package com.lanvitix.bgppdv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part of the start (start.sh), not a test of the suite: runs MainActivity until its
 * first screen settles, saves target/screen.png and prints the texts shown. start.sh asks for
 * Robolectric's native graphics where its library exists (Linux x86_64); elsewhere the picture is blank.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void run() throws Exception {
        AppRun app = new AppRun();
        long end = System.currentTimeMillis() + 3000;
        app.until("first screen", () -> System.currentTimeMillis() > end);
        app.screenshot("target/screen.png");
        System.out.println("Screen saved to target/screen.png; texts shown:\n" + AppRun.texts(app.screen()));
    }
}
