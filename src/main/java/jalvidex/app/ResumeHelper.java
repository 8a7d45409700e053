/*
 * Runs the login round trip off the main thread with OkHttp's enqueue and parses the reply on the
 * callback thread. Every change to MainActivity's fields and views goes back through
 * runOnUiThread. It reads and writes MainActivity's ssid, userType, uuidProvider and webView
 * directly, so it needs a live activity whose ssid is non-null. A status other than SUCCESS, a
 * malformed reply or a network failure each end in one alert.
 */
package jalvidex.app;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import common.HttpClientProvider;

/**
 * Gives MainActivity its session when it resumes without one: posts this device's uuid to
 * url_login, keeps the reply's ssid and usertype, then shows the registration start to a new user
 * (usertype "0") and loads the top page for a registered one.
 */
public class ResumeHelper {
    private MainActivity activity;

    ResumeHelper(MainActivity activity) {
        this.activity = activity;
    }

    public void handleResume() {
        // A resume with a session keeps the screen that shows.
        if (!activity.ssid.isEmpty()) {
            return;
        }
        // Final so the UI runnable can put the same id in the top page URL.
        final String uuid = activity.uuidProvider.getUuid();
        JSONObject jsonObject = new JSONObject();
        // put declares JSONException; with a string key and value the catch only satisfies the
        // checked exception.
        try {
            jsonObject.put("uuid", uuid);
        } catch (JSONException e) {
        }
        OkHttpClient okHttpClient = HttpClientProvider.getClient();
        MediaType JSON = MediaType.get("application/json; charset=utf-8");
        Request request = new Request.Builder()
                .url(activity.getString(R.string.url_login))
                .post(RequestBody.create(JSON, jsonObject.toString()))
                .build();
        // enqueue returns at once. The callbacks run on an OkHttp worker thread, which is why
        // views are touched only inside runOnUiThread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Final so the runnable can capture them. They are assigned only on the success
                // path; every other path returns first.
                final String ssid;
                final String userType;
                try {
                    // string() reads the whole body. A body that is not a JSON object, or that
                    // lacks status, ssid or usertype, throws JSONException and gets the server
                    // alert. The status check ignores case.
                    JSONObject jobj = new JSONObject(response.body().string());
                    if (!jobj.getString("status").equalsIgnoreCase("SUCCESS")) {
                        showAlert(R.string.error_server);
                        return;
                    }
                    ssid = jobj.getString("ssid");
                    userType = jobj.getString("usertype");
                } catch (JSONException e) {
                    showAlert(R.string.error_server);
                    return;
                }
                // The fields are set before the screen changes, so anything the new screen reads
                // sees the new session.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.ssid = ssid;
                        activity.userType = userType;
                        // For example, the tests' NEW_USER reply (ssid s2, usertype "0") shows
                        // regProfScreen. Their default reply (ssid s1, usertype "1") loads
                        // topurl?m=ap&uuid=<uuid>&ssid=s1.
                        if (userType.equals("0")) {
                            new PageSwitcher(activity).showPage(R.id.regProfScreen);
                        } else {
                            // The main screen shows once this page has finished loading.
                            activity.webView.loadUrl(activity.getString(R.string.topurl) + "?m=ap&uuid=" + uuid + "&ssid=" + ssid);
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Reached on a dropped connection too, which is how the tests' server answers a
                // path with no reply.
                showAlert(R.string.error_network);
            }
        });
    }

    // As in RegistrationHelper, the alert's OK closes the activity.
    private void showAlert(final int message) {
        // This may be called from OkHttp's thread, so the dialog is built on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity).setMessage(activity.getString(message))
                        .setPositiveButton(activity.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.finish();
                            }
                        }).show();
            }
        });
    }
}
