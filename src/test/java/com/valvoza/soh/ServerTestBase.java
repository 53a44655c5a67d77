package com.valvoza.soh;

import android.os.Looper;

import com.valvoza.soh.server.StubServer;
import com.valvoza.soh.service.BaseService;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stub server once per test class on a free port, points the app's base addresses at
 * it, and makes the app trust its certificate (the device's part). The README start uses it too.
 */
public abstract class ServerTestBase {

    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer();
        pointAppAt(server.start(0));
    }

    public static void pointAppAt(int port) throws Exception {
        BaseService.kServerBaseAddress = "https://localhost:" + port;
        BaseService.kServerBaseAddressB = "https://localhost:" + port;
        HttpsURLConnection.setDefaultSSLSocketFactory(StubServer.clientContext().getSocketFactory());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void trustServer() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(StubServer.clientContext().getSocketFactory());
    }

    /** Idles the main looper until the condition holds (background tasks run on real threads). */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out waiting", condition.getAsBoolean());
    }
}
