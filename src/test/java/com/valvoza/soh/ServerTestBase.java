package com.valvoza.soh;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.valvoza.soh.helper.SettingsHelper;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.server.Accounts;

import com.valvoza.soh.server.StubServer;
import com.valvoza.soh.service.BaseService;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.annotation.ConscryptMode;

import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stub server once per test class on a free port, points the app's base addresses at
 * it, and makes the app trust its certificate (the device's part). The README start uses it too.
 * The JDK's own TLS serves both ends, so Robolectric's Conscrypt provider is off.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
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

    /** Trusts the server, and clears the app's static state that one test could leave to the next. */
    @Before
    public void trustServer() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(StubServer.clientContext().getSocketFactory());
        SettingsHelper.accessToken = "";
        SettingsHelper.nextFeedback = 0;
        SettingsHelper.acceptedTC = 0;
        ShowOfHands.lastNotificationType = "";
        ShowOfHands.lastNotificationId = "0";
        ShowOfHands.lastNotificationPollId = "0";
    }

    /**
     * Makes an account on the server, signs it in, and stores its token and profile on the device
     * as the sign-in screens do. A null password makes a guest.
     */
    public static Accounts.User signIn(String screenName, String password) throws Exception {
        Accounts.User u = server.accounts.create(screenName, password, password == null);
        SettingsHelper.accessToken = server.accounts.signIn(u);
        Context c = RuntimeEnvironment.getApplication();
        c.getSharedPreferences("SOHPreferences", 0).edit()
                .putString(SettingsHelper.kSettingsAccessTokenKey, SettingsHelper.accessToken).commit();
        SohDataProvider data = new SohDataProvider(c);
        UserProfile up = data.getUserProfile();
        up.loadDataFromServer(server.accounts.profileJson(u));
        up.hasPassword = password != null;
        data.saveUserProfile(up);
        data.close();
        return u;
    }

    /** Idles the main looper until the condition holds (background tasks run on real threads). */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 2000; i++) {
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
