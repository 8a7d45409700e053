/*
 * Starts MainActivity through Robolectric's whole create, start and resume cycle. It waits until
 * login has set a user type and the country list has filled, or until a dialog has appeared. It
 * then prints the screen, the user type and ssid, the last URL sent to the main WebView, each
 * country, and any alert text. Nothing is asserted, so it fails only on an exception.
 */
package jalvidex.app;

import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android would (create, start, resume), with Robolectric as its host, against
 * the game's server on this machine (python3 stubs/server.py), and prints what it shows:
 * mvn -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Spinner countries = activity.findViewById(R.id.countryselectspinner);
        // A dialog also ends the wait, so a failed login still gets printed instead of leaving the
        // wait for countries that never come.
        AppHarness.waitFor(() -> (!activity.userType.isEmpty() && countries.getCount() > 0)
                || ShadowDialog.getLatestDialog() != null);
        // currentScreenId is a resource id; getResourceEntryName turns it back into the name given
        // in the layout.
        System.out.println("screen: " + activity.getResources().getResourceEntryName(activity.currentScreenId));
        System.out.println("user type: " + activity.userType + ", ssid: " + activity.ssid);
        // The shadow records the last URL handed to the WebView; no page is rendered.
        System.out.println("main WebView loaded: " + shadowOf(activity.webView).getLastLoadedUrl());
        for (int i = 0; i < countries.getCount(); i++) {
            System.out.println("country: " + countries.getItemAtPosition(i));
        }
        if (ShadowDialog.getLatestDialog() != null) {
            System.out.println("alert: " + AppHarness.alert());
        }
    }
}
