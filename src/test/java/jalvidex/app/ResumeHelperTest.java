/*
 * Checks what the app does with its login reply at start, using the harness to answer /login and
 * to start the activity. A SUCCESS reply with user type "0" opens registration. A device that is
 * already known loads the top page, and only once per session. An unreadable or failed reply ends
 * in an alert whose button closes the app.
 */
package jalvidex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Spinner;

import org.junit.Test;

public class ResumeHelperTest extends AppHarness {
    @Test
    public void aNewDeviceGetsTheRegistrationStart() throws Exception {
        reply("/login", "{\"status\":\"SUCCESS\",\"ssid\":\"s9\",\"usertype\":\"0\"}");
        start();
        // The login request carries one JSON field only, the device uuid.
        assertEquals("{\"uuid\":\"" + activity.uuidProvider.getUuid() + "\"}", request("/login").getBody().readUtf8());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.regProfScreen).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loadingscreen).getVisibility());
        assertEquals("s9", activity.ssid);
    }

    @Test
    public void aRegisteredDeviceGetsTheTopPageWithItsSsidOnceASession() {
        start();
        assertEquals("http://localhost:18080/top?m=ap&uuid=" + activity.uuidProvider.getUuid() + "&ssid=s1",
                shadowOf(activity.webView).getLastLoadedUrl());
        Spinner countries = activity.findViewById(R.id.countryselectspinner);
        // Requests are counted only after the country list has filled, so start-up traffic is done
        // and any later request must come from the pause and resume.
        waitFor(() -> countries.getCount() > 0);
        int requests = server.getRequestCount();
        controller.pause().resume();
        assertEquals(requests, server.getRequestCount());
    }

    @Test
    public void aBadReplyOrAnotherStatusGivesTheServerAlertAndAFailureTheNetworkAlert() {
        // Each pass calls start() again, so the three cases are judged apart: text that is not
        // JSON, a status other than SUCCESS, and no body at all.
        for (String body : new String[] {"nonsense", "{\"status\":\"ERROR\"}", null}) {
            reply("/login", body);
            start();
            assertEquals(activity.getString(body == null ? R.string.error_network : R.string.error_server), alert());
            // Pressing the positive button must close the activity, and no ssid may be kept from
            // the failed login.
            press(android.R.id.button1);
            assertTrue(activity.isFinishing());
            assertEquals("", activity.ssid);
        }
    }
}
