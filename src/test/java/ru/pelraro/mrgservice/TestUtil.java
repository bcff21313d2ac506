package ru.pelraro.mrgservice;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import stubs.StandInServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the stand-in server, the library started against it, campaign folders. */
public class TestUtil {
    public static final String SECRET = "s3cret";

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the stand-in (content: what the ads host serves) and calls service() against it. */
    public static StandInServer serve(File campaigns, File content, MRGSMap tracker, MRGSMap support) throws IOException {
        StandInServer server = new StandInServer(campaigns, content, SECRET);
        server.start();
        server.useAsProxy();
        MRGSMap settings = new MRGSMap();
        settings.addObject("serverUrl", server.apiUrl());
        if (tracker != null) {
            settings.addObject("MyTracker", tracker);
        }
        if (support != null) {
            settings.addObject("MyComSupport", support);
        }
        MRGService.service(RuntimeEnvironment.getApplication(), "app1", settings);
        return server;
    }

    public static MRGSMap map(String... keysAndValues) {
        MRGSMap map = new MRGSMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.addObject(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitUntil(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Gives background work time to show, then runs what it posted to the main looper. */
    public static void settle() throws InterruptedException {
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A campaign folder: land.png of the given size, a link file and, when asked, clip.mp4. */
    public static void campaign(File root, String id, int width, int height, boolean video) throws IOException {
        File dir = new File(root, id);
        dir.mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().setColor(Color.ORANGE);
        image.getGraphics().fillRect(0, 0, width, height);
        ImageIO.write(image, "png", new File(dir, "land.png"));
        write(new File(dir, "link"), "http://example.com/" + id);
        if (video) {
            write(new File(dir, "clip.mp4"), "video of " + id);
        }
    }

    public static void write(File file, String text) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }
}
