/*
 * The URL travels from main to the test through a system property, because JUnitCore runs the test
 * class with no way to pass arguments. The test launches the activity under Robolectric, then
 * drains the shared VM's event queue for up to ten seconds, printing each event. It stops at the
 * first event whose code is 2. It then copies the screen pixels into a PNG file and only
 * afterwards fails if that event never came. main turns the JUnit result into the process exit
 * status.
 */
package com.opera.mini.kaiqi;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.opera.mini.android.AndroidImage;
import com.opera.mini.android.MiniView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import unnamed.BreamApp;

/**
 * Starts KaiqiBrowser in Robolectric with a VIEW intent for the URL on the command line, prints
 * each event the VM receives until the URL has arrived, and writes the screen image to a PNG.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // The test method reads this property back; with no argument the default URL is used.
        System.setProperty("start.url", args.length > 0 ? args[0] : "operamini:http://example.com/");
        // runClasses honours the @RunWith annotation, so Robolectric supplies the Android classes
        // the test touches.
        Result result = JUnitCore.runClasses(Start.class);
        for (int i = 0; i < result.getFailures().size(); i++) {
            System.out.println(result.getFailures().get(i).getTrace());
        }
        // Exit status is 0 only when every test passed; System.exit also stops the JVM while
        // threads the app started are still running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String url = System.getProperty("start.url");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // setup() takes the activity through create, start and resume, with the VIEW intent as its
        // launch intent.
        Robolectric.buildActivity(KaiqiBrowser.class, intent).setup();
        // Runs the tasks posted to the main looper during setup, so that work has happened before
        // the flags are printed.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        System.out.println("running " + BreamApp.running + ", ready " + BreamApp.ready);
        // Ten-second overall deadline; each takeEvent waits at most 500 ms, so the deadline is
        // rechecked at least that often.
        long end = System.currentTimeMillis() + 10000;
        boolean opened = false;
        while (!opened && System.currentTimeMillis() < end) {
            Object[] event = BreamApp.vm.takeEvent(500);
            if (event != null) {
                // event[0] is the code and event[2] the values pushed for it.
                System.out.println("event " + event[0] + " " + Arrays.deepToString((Object[]) event[2]));
                // Only code 2 ends the loop; any other event is printed and skipped.
                opened = ((Integer) event[0]).intValue() == 2;
            }
        }
        // Gives paints running on other threads 300 ms to reach the screen image before it is
        // read.
        Thread.sleep(300);
        AndroidImage screen = MiniView.getImage();
        // TYPE_INT_RGB drops the alpha byte of the 0xAARRGGBB pixels, so the PNG has no
        // transparency.
        BufferedImage png = new BufferedImage(screen.getWidth(), screen.getHeight(), BufferedImage.TYPE_INT_RGB);
        // A scansize equal to the width matches the image's row-by-row layout.
        png.setRGB(0, 0, screen.getWidth(), screen.getHeight(), screen.pixels, 0, screen.getWidth());
        // Relative to the working directory; the target folder must already exist or the write
        // fails.
        File file = new File("target/screen.png").getAbsoluteFile();
        ImageIO.write(png, "png", file);
        System.out.println("screen " + file);
        // The PNG is written before this check, so the screen can be inspected even when the event
        // never arrived.
        if (!opened) {
            throw new AssertionError("the URL did not reach the VM");
        }
    }
}
