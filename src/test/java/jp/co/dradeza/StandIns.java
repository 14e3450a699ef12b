/*
 * Holds what both app test classes share: MAIL_USER and MAIL_PASS are the account the tests save
 * and the GreenMail server accepts, mail is the server they read and purge, and waitFor drives the
 * main looper while the app's sending threads finish.
 */
package jp.co.dradeza;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.InetAddress;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/** Starts the servers of stubs/ and GreenMail once per JVM, and waits for the app's threads. */
public final class StandIns {
    public static final String MAIL_USER = "someone";
    public static final String MAIL_PASS = "secret";
    public static GreenMail mail;

    private StandIns() {
    }

    /**
     * Synchronized, and returns at once when mail is already set, so the map server, Twitter
     * server and SMTPS server on port 465 start only on the first call; the SMTPS server binds to
     * whatever address smtp.gmail.com resolves to.
     */
    public static synchronized void start() throws Exception {
        if (mail != null) {
            return;
        }
        mapserver.MapServer.start(Path.of("stubs/servers/mapserver/masters.tsv"));
        twitter.TwitterServer.start();
        mail = new GreenMail(new ServerSetup(465, InetAddress.getByName("smtp.gmail.com").getHostAddress(), ServerSetup.PROTOCOL_SMTPS));
        mail.setUser(MAIL_USER + "@gmail.com", MAIL_PASS);
        mail.start();
    }

    /** Runs the main looper until the condition holds, as the app's threads post back to it. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1500 times with 20 ms sleeps, about thirty seconds plus the looper work,
        // then checks once more and fails with the last dialog's text.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out, last dialog: " + Device.message());
        }
    }
}
