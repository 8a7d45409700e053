/*
 * Gives each test subclass a fresh run of the app. Before each test it sets default replies for
 * /login (a registered user, ssid s1) and /country (Japan and France), starts the server, and
 * resets BillingClient's static product list, owned purchases and flow result. After each test it
 * stops the server and empties the shared client's idle connections. The helpers start the
 * activity, pump the main looper until a condition holds, take recorded requests, and read or
 * press alerts.
 */
package jalvidex.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import common.HttpClientProvider;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts MainActivity under Robolectric as Android does, with the game's server answered by a
 * MockWebServer on the URLs' port: each path gets the reply that the test puts in replies, a path
 * without one drops the connection. The billing stand-in starts unpaid for every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /**
     * The login reply of a new user (ssid s2, usertype 0); tests put it on /login to reach
     * registration.
     */
    static final String NEW_USER = "{\"status\":\"SUCCESS\",\"ssid\":\"s2\",\"usertype\":\"0\"}";
    final MockWebServer server = new MockWebServer();
    /**
     * A ConcurrentHashMap, because the server's dispatcher reads it on its own thread while the
     * test thread changes it.
     */
    final Map<String, String> replies = new ConcurrentHashMap<>();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startServer() throws IOException {
        // JUnit runs this superclass @Before before a subclass's own @Before, so subclasses can
        // override these defaults.
        replies.put("/login", "{\"status\":\"SUCCESS\",\"ssid\":\"s1\",\"usertype\":\"1\"}");
        replies.put("/country", "{\"status\":\"SUCCESS\",\"country\":[[\"392\",\"JP\",\"\",\"\",\"Japan\"],"
                + "[\"250\",\"FR\",\"\",\"\",\"France\"]]}");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The query is stripped before the lookup, so GET /top?m=ap&uuid=x looks up /top.
                String body = replies.get(request.getPath().replaceAll("\\?.*", ""));
                // Dropping the connection makes the client's call fail with an IOException, which
                // the app shows as its network error.
                return body == null ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                        : new MockResponse().setBody(body);
            }
        });
        server.start(18080);
        BillingClient.products.clear();
        BillingClient.owned.clear();
        // Unless a test changes it, a purchase flow ends as cancelled with no purchases.
        BillingClient.flowCode = BillingClient.BillingResponseCode.USER_CANCELED;
        BillingClient.flowPurchases = null;
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
        // The client is static and outlives the test. Idle connections to the stopped server are
        // closed so the next test does not reuse them.
        HttpClientProvider.getClient().connectionPool().evictAll();
    }

    /** Sets the server's reply to a path; null drops the connection instead. */
    void reply(String path, String body) {
        if (body == null) {
            replies.remove(path);
        } else {
            replies.put(path, body);
        }
    }

    /** Creates, starts and resumes MainActivity, then waits for its session. */
    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Waits for either a session (userType set by ResumeHelper) or any dialog. Waiting on
        // userType alone would time out in tests whose login or country list fails.
        waitFor(() -> !activity.userType.isEmpty() || ShadowDialog.getLatestDialog() != null);
        return activity;
    }

    /** Runs the main looper until the condition holds, as replies come in from other threads. */
    static void waitFor(BooleanSupplier condition) {
        // Gives 5 seconds. The 5 ms sleep lets OkHttp's threads make progress between passes.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Robolectric's main looper does not run posted work by itself; idle() runs what
            // runOnUiThread posted from OkHttp's threads.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The next request the server got for the path, skipping others. */
    RecordedRequest request(String path) throws InterruptedException {
        while (true) {
            // takeRequest returns null after 5 seconds. Requests to other paths, such as /login,
            // are consumed and skipped, so a later call will not see them.
            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            if (request == null) {
                fail("no request to " + path);
            }
            if (request.getPath().startsWith(path)) {
                return request;
            }
        }
    }

    /** Waits for an alert (not the progress dialog) to show and returns its message. */
    static String alert() {
        waitFor(() -> message(ShadowDialog.getLatestDialog()) != null);
        return message(ShadowDialog.getLatestDialog());
    }

    private static String message(Dialog dialog) {
        // The progress dialog is excluded so it is not mistaken for an alert. A dismissed alert
        // counts as none, which lets alert() wait for the next one.
        if (dialog == null || dialog instanceof ProgressDialog || !dialog.isShowing()) {
            return null;
        }
        TextView view = dialog.findViewById(android.R.id.message);
        return view == null ? null : view.getText().toString();
    }

    /** Presses a button (android.R.id.button1 or button2) of the alert that shows. */
    static void press(int button) {
        alert();
        // On an AlertDialog, button1 is the positive button and button2 the negative one.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        // Runs what the click posted, such as finishing the activity or loading a page.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
