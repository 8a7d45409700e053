package jalvidex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;

public class MainActivityTest extends AppHarness {
    @Test
    public void startsOnLoadingScreenAndShowsMainScreenOnceAPageHasFinished() {
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingscreen).getVisibility());
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "http://localhost:18080/top");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainScreen).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loadingscreen).getVisibility());
        assertEquals(R.id.mainScreen, (int) activity.currentScreenId);
    }
}
