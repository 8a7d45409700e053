/*
 * Runs the new-user path. Every test logs in as NEW_USER, so the activity shows regProfScreen and
 * loads the country list. The test then fills the profile form or the mail form, submits it, and
 * checks the alerts, the screen that shows, the JSON posted to /profile_regist or /mail_regist,
 * and the top page that follows with ssid s2.
 */
package jalvidex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class RegistrationHelperTest extends AppHarness {
    /**
     * The screens the activity switches between; screen() needs exactly one of them visible.
     */
    private static final int[] SCREENS = {R.id.LegalScreen, R.id.mainScreen, R.id.regProfScreen, R.id.regEmailScreen,
            R.id.registerScreen, R.id.loadingscreen};
    private Spinner spinner;

    @Before
    public void newUser() {
        reply("/login", NEW_USER);
    }

    /** Starts as a new user and waits for the country list: 0 the placeholder, 1 Japan, 2 France (250). */
    private void startRegistration() {
        start();
        spinner = activity.findViewById(R.id.countryselectspinner);
        // The spinner fills only after the /country reply comes back on another thread.
        waitFor(() -> spinner.getCount() > 0);
    }

    private void select(int country) {
        spinner.setSelection(country);
        // The spinner reports a selection through a posted message; idleFor runs it, so the form's
        // rows update before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void fill(int country, String nickname, int gender, String birthday) {
        select(country);
        ((EditText) activity.findViewById(R.id.nicknametext)).setText(nickname);
        ((RadioGroup) activity.findViewById(R.id.radiogroupgender)).check(gender);
        ((EditText) activity.findViewById(R.id.editTextBirthday)).setText(birthday);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** The one visible screen; fails unless exactly one shows. */
    private int screen() {
        int shown = 0;
        int count = 0;
        for (int id : SCREENS) {
            if (visibility(id) == View.VISIBLE) {
                shown = id;
                count++;
            }
        }
        assertEquals(1, count);
        return shown;
    }

    private void topPageLoads() {
        // Both ways of finishing registration load this URL and set userType to 1.
        String top = "http://localhost:18080/top?m=ap&uuid=" + activity.uuidProvider.getUuid() + "&ssid=s2";
        waitFor(() -> top.equals(shadowOf(activity.webView).getLastLoadedUrl()));
        assertEquals("1", activity.userType);
    }

    @Test
    public void countryListShowsThePlaceholderAndTheServersRows() throws Exception {
        startRegistration();
        // The country request sends only the language, l=en.
        assertEquals("{\"l\":\"en\"}", request("/country").getBody().readUtf8());
        // The placeholder plus the two rows of the default /country reply.
        assertEquals(3, spinner.getCount());
        assertEquals(activity.getString(R.string.label_selectcountry), spinner.getItemAtPosition(0));
        assertEquals("France", spinner.getItemAtPosition(2));
    }

    @Test
    public void countryListErrorsEndInTheirAlerts() {
        // A SUCCESS reply with no country list gives error_server, and its OK finishes the
        // activity.
        reply("/country", "{\"status\":\"SUCCESS\"}");
        start();
        assertEquals(activity.getString(R.string.error_server), alert());
        press(android.R.id.button1);
        // A non-SUCCESS status gives error_unknown. Its OK leaves the activity on regProfScreen
        // instead of finishing it.
        reply("/country", "{\"status\":\"ERROR\",\"country\":[]}");
        start();
        assertEquals(activity.getString(R.string.error_unknown), alert());
        press(android.R.id.button1);
        assertEquals(R.id.regProfScreen, screen());
        // A dropped connection gives error_network, whose OK finishes the activity. Each start
        // builds a new activity.
        reply("/country", null);
        start();
        assertEquals(activity.getString(R.string.error_network), alert());
        press(android.R.id.button1);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void country250ShowsTheGenderChoiceAndMaleTheBirthdayRow() {
        startRegistration();
        // Only position 2, France with id 250, shows the gender row. regStartLayout stays hidden
        // until a gender is checked.
        select(2);
        assertEquals(View.VISIBLE, visibility(R.id.linearGender));
        assertEquals(View.INVISIBLE, visibility(R.id.regStartLayout));
        ((RadioGroup) activity.findViewById(R.id.radiogroupgender)).check(R.id.regiMaleButton);
        assertEquals(View.VISIBLE, visibility(R.id.regStartLayout));
        // Switching to another country hides both rows and clears the gender check.
        select(1);
        assertEquals(View.INVISIBLE, visibility(R.id.linearGender));
        assertEquals(View.INVISIBLE, visibility(R.id.regStartLayout));
        assertEquals(-1, ((RadioGroup) activity.findViewById(R.id.radiogroupgender)).getCheckedRadioButtonId());
    }

    @Test
    public void eachFormRuleAndEachBadBirthdayGiveTheirAlert() {
        startRegistration();
        // Each row holds the spinner position, the nickname, the gender button id (-1 for none),
        // the birthday and the expected message. The birthday rows fail on seven digits, month 13,
        // April 31 and a date in the future. Gender is required only for country 250.
        Object[][] cases = {
                {0, "Taro", -1, "", R.string.error_country},
                {1, "   ", -1, "", R.string.error_nickname},
                {1, "ABCDEFGHIJKLM", -1, "", R.string.error_nickname_too_long},
                {2, "Taro", -1, "", R.string.alert_regist_gender},
                {2, "Taro", R.id.regiMaleButton, "1990011", R.string.error_birthday},
                {2, "Taro", R.id.regiMaleButton, "19901301", R.string.error_birthday},
                {2, "Taro", R.id.regiMaleButton, "19900431", R.string.error_birthday},
                {2, "Taro", R.id.regiMaleButton, "29990101", R.string.error_birthday}};
        for (Object[] c : cases) {
            fill((int) c[0], (String) c[1], (int) c[2], (String) c[3]);
            click(R.id.btngopfofile);
            assertEquals(activity.getString((int) c[4]), alert());
            press(android.R.id.button1);
        }
        // With no adapter there is no selection, which also counts as no country.
        spinner.setAdapter(null);
        click(R.id.btngopfofile);
        assertEquals(activity.getString(R.string.error_country), alert());
        assertEquals(R.id.regProfScreen, screen());
    }

    @Test
    public void aValidFormShowsTheMailScreenAndLoadsTheProfilePage() {
        startRegistration();
        fill(2, "Taro", R.id.regiMaleButton, "19900101");
        click(R.id.btngopfofile);
        assertEquals(R.id.regEmailScreen, screen());
        WebView page = activity.backgroundWebView;
        // The profile page loads in backgroundWebView. completepfbtn stays invisible until that
        // page finishes.
        assertEquals("http://localhost:18080/profile?m=ap", shadowOf(page).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, visibility(R.id.completepfbtn));
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://localhost:18080/profile?m=ap");
        assertEquals(View.VISIBLE, visibility(R.id.completepfbtn));
    }

    @Test
    public void completingTheProfilePostsItAndLoadsTheTopPage() throws Exception {
        reply("/profile_regist", "{\"status\":\"SUCCESS\"}");
        startRegistration();
        // The nickname is trimmed, so " Taro " is sent without its spaces. 19900101 goes out as
        // 1990/01/01, and France's row gives country FR and country_id 250.
        fill(2, " Taro ", R.id.regiMaleButton, "19900101");
        click(R.id.completepfbtn);
        JSONObject sent = new JSONObject(request("/profile_regist").getBody().readUtf8());
        assertEquals(activity.uuidProvider.getUuid(), sent.getString("uuid"));
        assertEquals("Taro", sent.getString("nickname"));
        assertEquals("FR", sent.getString("country"));
        assertEquals("250", sent.getString("country_id"));
        assertEquals("1990/01/01", sent.getString("birthday"));
        topPageLoads();
    }

    @Test
    public void profileErrorsEndInTheirAlerts() {
        // A reply without status and an ERROR status both give error_server, and no reply gives
        // error_network. Each OK finishes the activity, so every round starts a fresh one.
        for (String body : new String[] {"{}", "{\"status\":\"ERROR\"}", null}) {
            reply("/profile_regist", body);
            startRegistration();
            // Position 1 needs no gender or birthday row.
            fill(1, "Taro", -1, "");
            click(R.id.completepfbtn);
            assertEquals(activity.getString(body == null ? R.string.error_network : R.string.error_server), alert());
            press(android.R.id.button1);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void mailRegistrationChecksBlanksPostsUuidMailAndPasswordAndLoadsTheTopPage() throws Exception {
        reply("/mail_regist", "{\"status\":\"SUCCESS\"}");
        startRegistration();
        // Blanks are checked mail first, then password, each with its own alert and no request.
        click(R.id.btnregimailfinish);
        assertEquals(activity.getString(R.string.warning_mail_blank), alert());
        press(android.R.id.button1);
        ((EditText) activity.findViewById(R.id.registermail)).setText("taro@example.com");
        click(R.id.btnregimailfinish);
        assertEquals(activity.getString(R.string.warning_password_blank), alert());
        press(android.R.id.button1);
        ((EditText) activity.findViewById(R.id.registerpass)).setText("secret");
        click(R.id.btnregimailfinish);
        JSONObject sent = new JSONObject(request("/mail_regist").getBody().readUtf8());
        assertEquals(activity.uuidProvider.getUuid(), sent.getString("uuid"));
        assertEquals("taro@example.com", sent.getString("mailtext"));
        assertEquals("secret", sent.getString("passtext"));
        topPageLoads();
    }

    @Test
    public void mailErrorsEndInTheirAlerts() {
        for (String body : new String[] {"{\"status\":\"ERROR\"}", "{}", null}) {
            reply("/mail_regist", body);
            startRegistration();
            ((EditText) activity.findViewById(R.id.registermail)).setText("taro@example.com");
            ((EditText) activity.findViewById(R.id.registerpass)).setText("secret");
            click(R.id.btnregimailfinish);
            // For the mail form, an ERROR status gives body_noservice, a reply without status
            // gives error_server, and no reply gives error_network.
            int expected = body == null ? R.string.error_network : body.equals("{}") ? R.string.error_server : R.string.body_noservice;
            assertEquals(activity.getString(expected), alert());
            press(android.R.id.button1);
            // Only the error_server path leaves the progress dialog showing, and body_noservice is
            // the one whose OK does not finish the activity.
            assertEquals(expected == R.string.error_server, activity.progressDialog.isShowing());
            assertEquals(expected != R.string.body_noservice, activity.isFinishing());
        }
    }

    @Test
    public void navigationButtonsSwitchScreensAndTheNicknameFieldHidesTheKeyboard() {
        startRegistration();
        // btncompleteemailreg shows registerScreen, and btnregibackstart returns to regProfScreen.
        click(R.id.btncompleteemailreg);
        assertEquals(R.id.registerScreen, screen());
        click(R.id.btnregibackstart);
        assertEquals(R.id.regProfScreen, screen());
        EditText nickname = activity.findViewById(R.id.nicknametext);
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        imm.showSoftInput(nickname, 0);
        // The nickname field's focus listener hides the keyboard when the field loses focus.
        nickname.getOnFocusChangeListener().onFocusChange(nickname, false);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
