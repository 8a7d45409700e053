/*
 * Drives in-app registration on top of MainActivity. It fills the country spinner from a server
 * list, checks the profile form, and sends either profile data or an email and password as JSON
 * POST requests through the shared OkHttp client. Its state lives on the activity (countryIds,
 * countryCodes, progressDialog, webView, userType, ssid), which this helper reads and writes.
 * setupListeners wires the buttons and starts loadCountries, whose reply creates the arrays that
 * validateInput and registerProfile index. Replies arrive on OkHttp's worker thread, and their
 * dialogs and page loads are posted back with runOnUiThread.
 */
package jalvidex.app;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.appsflyer.AppsFlyerLib;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import common.HttpClientProvider;

public class RegistrationHelper {
    private MainActivity activity;

    RegistrationHelper(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Checks the form in a fixed order and stops at the first failure, showing a non-cancelable OK
     * dialog and returning false. The order is: a country is chosen, its id is above zero, the
     * trimmed nickname is non-empty and no longer than nickname_max_len. Only for country id 250
     * does it also need a gender and, for the male button, a valid past birthday. For example,
     * leaving the spinner on its first row reads countryIds[0], which loadCountries sets to "0",
     * so the id check fails with error_country.
     */
    private boolean validateInput() {
        Spinner countrySpinner = activity.findViewById(R.id.countryselectspinner);
        // INVALID_ROW_ID means the spinner has no selection at all, as when no adapter has been
        // set yet because the country list has not arrived.
        if (countrySpinner.getSelectedItemId() == Spinner.INVALID_ROW_ID) {
            new AlertDialog.Builder(activity).setMessage(R.string.error_country)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }).setCancelable(false).show();
            return false;
        }
        // With an ArrayAdapter the item ID equals the position, so spix indexes the parallel
        // arrays countryIds and countryCodes that loadCountries fills.
        int spix = (int) countrySpinner.getSelectedItemId();
        // countryIds holds strings, so an entry that is not an integer would throw
        // NumberFormatException here rather than show a dialog.
        if (Integer.parseInt(activity.countryIds[spix]) <= 0) {
            new AlertDialog.Builder(activity).setMessage(R.string.error_country)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }).setCancelable(false).show();
            return false;
        }

        EditText nicknameEdit = activity.findViewById(R.id.nicknametext);
        String nickname = nicknameEdit.getText().toString().trim();
        // The trimmed length is tested, so a nickname made only of spaces counts as empty.
        if (nickname.length() <= 0) {
            new AlertDialog.Builder(activity).setMessage(R.string.error_nickname)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }).setCancelable(false).show();
            return false;
        }
        // The limit is read from an integer resource and compared with the trimmed length, so a
        // 12-character name passes only if nickname_max_len is at least 12.
        if (nickname.length() > activity.getResources().getInteger(R.integer.nickname_max_len)) {
            new AlertDialog.Builder(activity).setMessage(R.string.error_nickname_too_long)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }).setCancelable(false).show();

            return false;
        }
        Log.i("registprof", "spix:" + Integer.toString(spix));
        Log.i("registprof", "countryIDs[spix]:" + activity.countryIds[spix]);
        // Gender and birthday are checked only for country id 250, matching the spinner listener
        // in setupListeners that shows the gender layout only for that id.
        if (Integer.parseInt(activity.countryIds[spix]) == 250) {
            RadioGroup radioGroup = activity.findViewById(R.id.radiogroupgender);
            // no selection
            if (radioGroup.getCheckedRadioButtonId() != R.id.regiMaleButton && radioGroup.getCheckedRadioButtonId() != R.id.regiFemaleButton) {
                new AlertDialog.Builder(activity).setMessage(R.string.alert_regist_gender)
                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).setCancelable(false).show();
                return false;
            }
            // Male
            if (radioGroup.getCheckedRadioButtonId() == R.id.regiMaleButton) {
                String birthday = ((EditText) activity.findViewById(R.id.editTextBirthday)).getText().toString();
                // The field text is passed untrimmed, so "19900515 " with a trailing space has
                // length 9 and is rejected.
                if (parseBirthday(birthday) == null) {
                    new AlertDialog.Builder(activity).setMessage(R.string.error_birthday)
                            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            }).setCancelable(false).show();
                    return false;
                }

            }
        }
        return true;
    }

    // Converts "yyyyMMdd" to "yyyy/MM/dd"; null if invalid or not in the past
    private String parseBirthday(String birthday) {
        // The input must be exactly eight characters. For "19900515" the pieces give "1990/05/15",
        // which is returned as it is once it parses. An impossible date such as "19900230" fails
        // strict parsing, and any date whose parsed instant is at or after now, such as tomorrow,
        // also yields null.
        if (birthday.length() != 8) {
            return null;
        }
        String year = birthday.substring(0, 4);
        String month = birthday.substring(4, 6);
        String day = birthday.substring(6, 8);

        String d = year + "/" + month + "/" + day;
        // Without an explicit locale the format uses the default locale and time zone, so the
        // parsed date is local midnight of that day.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        try {
            // Non-lenient mode is what rejects bad dates; a lenient parser would roll "1990/02/30"
            // over into March instead of throwing.
            format.setLenient(false);
            format.parse(d);
        } catch (ParseException e) {
            Log.i("regprof", "parseexeption:" + e.getLocalizedMessage());
            return null;
        }
        Calendar now = Calendar.getInstance();
        // After parse, the format's calendar holds the parsed date, and its millisecond time is
        // compared with the current one. A birthday of today parses to local midnight, which is
        // earlier than now, so it passes.
        if (format.getCalendar().getTime().getTime() >= now.getTime().getTime()) {
            return null;
        }
        return d;
    }


    /**
     * Posts uuid, mailtext and passtext as JSON to the mail_registerprofall URL and returns at
     * once; the outcome is handled in the callback. The progress dialog shown here stays up on
     * success, and within this method it is hidden only by a network failure or by the retry
     * button on a non-SUCCESS reply.
     */
    public void registerWithMail(String mail, String password) {
        PackageManager pm = activity.getPackageManager();
        try {
            Integer.toString(pm.getPackageInfo(activity.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {

            new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.error_unknown))
                    .setPositiveButton(activity.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                            return;
                        }
                    }).show();
        }
        // The message is set before show so that the dialog opens with the sending text. This is
        // the activity's shared progressDialog, which the callbacks below hide.
        activity.progressDialog.setMessage(activity.getText(R.string.strnowsending));
        activity.progressDialog.show();
        String uuid = activity.uuidProvider.getUuid();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("uuid", uuid);
            jsonObject.put("mailtext", mail);
            jsonObject.put("passtext", password);
        } catch (JSONException e) {

            new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.error_unknown))
                    .setPositiveButton(activity.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                            return;
                        }
                    }).show();
        }
        OkHttpClient okHttpClient = HttpClientProvider.getClient();
        MediaType JSON = MediaType.get("application/json; charset=utf-8");
        // This overload encodes the JSON text with the charset named in the media type, UTF-8
        // here.
        RequestBody body = RequestBody.create(JSON, jsonObject.toString());
        Request request = new Request.Builder()
                .url(activity.getString(R.string.mail_registerprofall))
                .post(body)
                .build();

        // enqueue runs the call on OkHttp's dispatcher thread. Both callbacks below therefore run
        // off the UI thread and post their dialogs and page loads through runOnUiThread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, final Response response)
                    throws IOException {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });


                // string() reads the whole reply into memory and closes the body, so it can be
                // read only once.
                String resText = response.body().string();

                String status = "";

                // A reply that is not JSON, or that lacks a "status" string, lands in the catch,
                // which shows error_server and ends the activity when OK is pressed. The return
                // keeps the status check below from running with an empty status.
                try {
                    JSONObject jobj = new JSONObject(resText);
                    status = jobj.getString("status");
                } catch (JSONException e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.error_server))
                                    .setPositiveButton(activity.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            activity.finish();
                                            return;
                                        }
                                    }).show();
                        }
                    });
                    return;
                }

                // The compare ignores case, so "success" also counts. Any other value, including
                // the empty string, takes the else branch.
                if (status != null && status.equalsIgnoreCase("SUCCESS")) {
                    // show main web page
                    activity.userType = "1";
                    // With userType already set to "1" on this thread, the registration is
                    // reported to AppsFlyer as af_complete_registration with
                    // af_registration_method "regist" before the page load is posted.
                    Map<String, Object> eventValues = new HashMap<>();

                    eventValues.put("af_registration_method", "regist");
                    AppsFlyerLib.getInstance().logEvent(activity, "af_complete_registration", eventValues);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The query becomes ?m=ap&uuid=<uuid>&ssid=<ssid>, is appended to the
                            // topurl resource, and has its values concatenated as they are.
                            String params = "?m=ap";
                            params += "&uuid=" + activity.uuidProvider.getUuid();
                            params += "&ssid=" + activity.ssid;
                            activity.webView.loadUrl(activity.getString(R.string.topurl) + params);

                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A non-SUCCESS status shows body_noservice with a retry button. The
                            // button only hides the progress dialog and leaves the email screen
                            // up, so the user can submit again.
                            new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.body_noservice))
                                    .setPositiveButton(activity.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            activity.progressDialog.hide();
                                            return;
                                        }
                                    }).show();
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // A network error hides the progress dialog first and then shows error_network,
                // whose OK finishes the activity.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.progressDialog.hide();
                        new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.error_network))
                                .setPositiveButton(activity.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.finish();
                                        return;
                                    }
                                }).show();
                    }
                });
            }
        });
    }

    /**
     * Runs validateInput again and then posts uuid, nickname, country, country_id and birthday to
     * the profileUrl resource. On SUCCESS it follows the same path as registerWithMail: userType,
     * the AppsFlyer event and the top page load. Any other status, or a reply that cannot be
     * parsed, shows error_server and finishes the activity.
     */
    public void registerProfile() {


        PackageManager pm = activity.getPackageManager();
        try {
            Integer.toString(pm.getPackageInfo(activity.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.error_unknown))
                    .setPositiveButton(activity.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                            return;
                        }
                    }).show();
        }

        // validateInput shows its own dialog, so a false result just returns before the progress
        // dialog appears or any request is built.
        if (!validateInput()) {
            return;
        }
        Spinner countrySpinner = activity.findViewById(R.id.countryselectspinner);
        int spix = (int) countrySpinner.getSelectedItemId();
        EditText nicknameEdit = activity.findViewById(R.id.nicknametext);
        String nickname = nicknameEdit.getText().toString().trim();
        // The same index reads both arrays: countryCodes gives "country", and countryIds gives the
        // numeric "country_id".
        String country = activity.countryCodes[spix];
        String countryID = activity.countryIds[spix];
        // Countries other than 250 always send the fixed "1970-01-01". For 250, a valid entry
        // replaces it with the "yyyy/MM/dd" form from parseBirthday, for example "1990/05/15",
        // while an empty or invalid field keeps the default.
        String birthday = "1970-01-01";
        if (Integer.parseInt(countryID) == 250) {
            String birthTmp = parseBirthday(((EditText) activity.findViewById(R.id.editTextBirthday)).getText().toString());
            if (birthTmp != null) {
                birthday = birthTmp;
            }
        }

        activity.progressDialog.setMessage(activity.getText(R.string.strnowsending));
        activity.progressDialog.show();
        String uuid = activity.uuidProvider.getUuid();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("uuid", uuid);
            jsonObject.put("nickname", nickname);
            jsonObject.put("country", country);
            jsonObject.put("country_id", countryID);
            jsonObject.put("birthday", birthday);
        } catch (JSONException e) {
            new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.error_unknown))
                    .setPositiveButton(activity.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                            return;
                        }
                    }).show();
        }
        OkHttpClient okHttpClient = HttpClientProvider.getClient();
        MediaType JSON = MediaType.get("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, jsonObject.toString());
        Request request = new Request.Builder()
                .url(activity.getString(R.string.profileUrl))
                .post(body)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, final Response response)
                    throws IOException {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });

                String resText = response.body().string();
                String status = "";

                try {
                    JSONObject jobj = new JSONObject(resText);
                    status = jobj.getString("status");
                } catch (JSONException e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.error_server))
                                    .setPositiveButton(activity.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            activity.finish();
                                            return;
                                        }
                                    }).show();
                        }
                    });
                    return;
                }

                // Unlike registerWithMail, a non-SUCCESS status here is handled in the else branch
                // as a server error that ends the activity, not as a retryable state.
                if (status != null && status.equalsIgnoreCase("SUCCESS")) {
                    // show main web page
                    activity.userType = "1";

                    Map<String, Object> eventValues = new HashMap<>();

                    eventValues.put("af_registration_method", "regist");
                    AppsFlyerLib.getInstance().logEvent(activity, "af_complete_registration", eventValues);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String params = "?m=ap";
                            params += "&uuid=" + activity.uuidProvider.getUuid();
                            params += "&ssid=" + activity.ssid;

                            activity.webView.loadUrl(activity.getString(R.string.topurl) + params);


                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.error_server))
                                    .setPositiveButton(activity.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            activity.finish();
                                            return;
                                        }
                                    }).show();
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.progressDialog.hide();
                        new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.error_network))
                                .setPositiveButton(activity.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.finish();
                                        return;
                                    }
                                }).show();
                    }
                });
            }
        });
    }

    /**
     * Posts the device language code (for example "en") as "l" and fills the spinner from the
     * reply's "country" array. Each row is read by position: element 0 goes to countryIds,
     * element 1 to countryCodes, and element 4 becomes the visible label.
     */
    public void loadCountries(final Spinner countrySpinner) {


        // Only the language part of the default locale is sent, so a device set to Canadian French
        // sends "fr".
        String lang = Locale.getDefault().getLanguage();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("l", lang);
        } catch (JSONException e) {
            new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.error_unknown))
                    .setPositiveButton(activity.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                            return;
                        }
                    }).show();
        }
        OkHttpClient okHttpClient = HttpClientProvider.getClient();
        MediaType JSON = MediaType.get("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(jsonObject.toString(), JSON);
        Request request = new Request.Builder()
                .url(activity.getString(R.string.country))
                .post(body)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, final Response response)
                    throws IOException {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });


                String resText = response.body().string();
                String status = "";
                JSONArray countryRows;

                // The reply must carry both "status" and the "country" array; if either is
                // missing, control goes to the error_server dialog and the spinner is left as it
                // was.
                try {
                    JSONObject jobj = new JSONObject(resText);
                    status = jobj.getString("status");
                    countryRows = jobj.getJSONArray("country");
                } catch (JSONException e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.progressDialog.hide();
                            new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.error_server))
                                    .setPositiveButton(activity.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            activity.finish();
                                            return;
                                        }
                                    }).show();
                        }
                    });
                    return;
                }

                // status cannot be null here, because getString either returned a value or the
                // catch returned.
                if (status.equalsIgnoreCase("SUCCESS")) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The arrays get one extra slot so that index 0 can hold the
                            // placeholder row. With 3 server rows they have length 4, and spinner
                            // position p maps to server row p - 1.
                            ArrayList<String> countries = new ArrayList<String>();
                            activity.countryIds = new String[countryRows.length() + 1];
                            activity.countryCodes = new String[countryRows.length() + 1];


                            // The placeholder id "0" is what makes validateInput reject the
                            // untouched "select country" row, because it accepts only ids above
                            // zero.
                            activity.countryIds[0] = "0";
                            activity.countryCodes[0] = "";
                            countries.add(activity.getString(R.string.label_selectcountry));
                            for (int i = 0; i < countryRows.length(); i++) {
                                JSONArray row = null;
                                try {
                                    // A row whose getString call throws JSONException, such as one
                                    // with fewer than five elements, is skipped silently and adds
                                    // no label.
                                    row = (JSONArray) countryRows.get(i);
                                    activity.countryIds[i + 1] = row.getString(0);
                                    activity.countryCodes[i + 1] = row.getString(1);
                                    countries.add(row.getString(4));
                                } catch (JSONException e) {
                                }
                            }

                            // The closed spinner uses spinner_item_my and its open list uses
                            // spinner_dropdown_item_my. Labels and arrays are built in the same
                            // UI-thread pass before the adapter is set, so the spinner and the
                            // arrays appear together.
                            ArrayAdapter<String> spAdapter =
                                    new ArrayAdapter<String>(activity, R.layout.spinner_item_my, countries);
                            spAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_my);
                            countrySpinner.setAdapter(spAdapter);

                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A non-SUCCESS status offers a retry that only shows regProfScreen
                            // again; it does not request the list again.
                            activity.progressDialog.hide();
                            new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.error_unknown))
                                    .setPositiveButton(activity.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            PageSwitcher ps = new PageSwitcher(activity);
                                            ps.showPage(R.id.regProfScreen);
                                        }
                                    }).show();
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.progressDialog.hide();
                        new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.error_network))
                                .setPositiveButton(activity.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.finish();
                                        return;
                                    }
                                }).show();
                    }
                });
            }
        });
    }

    /**
     * Wires the registration screens and must run after the layout holding these views is set,
     * because each findViewById result is used without a null check. btngopfofile checks the form,
     * moves to regEmailScreen and loads the profile page into backgroundWebView. completepfbtn,
     * shown once that page finishes, submits the profile, while btnregimailfinish submits email
     * and password instead.
     */
    public void setupListeners() {
        // btnregibackstart returns to the profile form, and btncompleteemailreg moves on to
        // registerScreen.
        Button backToStartButton = activity.findViewById(R.id.btnregibackstart);
        backToStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageSwitcher ps = new PageSwitcher(activity);
                ps.showPage(R.id.regProfScreen);
            }
        });

        Button completeEmailButton = activity.findViewById(R.id.btncompleteemailreg);
        completeEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageSwitcher ps = new PageSwitcher(activity);
                ps.showPage(R.id.registerScreen);
            }
        });


        // start profile registration
        Button goProfileButton = activity.findViewById(R.id.btngopfofile);
        goProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //validate input
                if (!validateInput()) {
                    return;
                }

                // The form is checked before the screen changes, and registerProfile checks it
                // again on submit, since the back button leads back to the form in between.
                PageSwitcher ps = new PageSwitcher(activity);
                ps.showPage(R.id.regEmailScreen);

                activity.backgroundWebView = activity.findViewById(R.id.backgroundWebView);

                // JavaScript and DOM storage are turned on for the profile page. LOAD_NO_CACHE
                // together with clearCache(true) below makes each visit fetch the page from the
                // network.
                WebSettings webSettings = activity.backgroundWebView.getSettings();
                webSettings.setBuiltInZoomControls(true);
                webSettings.setJavaScriptEnabled(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setUseWideViewPort(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                // A 1 percent initial scale combined with wide viewport and overview mode starts
                // the page zoomed out.
                activity.backgroundWebView.setInitialScale(1);
                activity.backgroundWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
                activity.backgroundWebView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int progress) {
                        super.onProgressChanged(view, progress);
                    }
                });
                activity.backgroundWebView.setWebViewClient(new WebViewClient() {
                    // completepfbtn becomes visible only once the profile page has finished
                    // loading, so the profile cannot be submitted before that.
                    public void onPageFinished(WebView view, String url) {
                        activity.findViewById(R.id.completepfbtn).setVisibility(View.VISIBLE);
                    }

                    // Returning true cancels every navigation the page starts by itself, such as a
                    // tapped link, so the view stays on the profile page; the loadUrl call below
                    // is not affected.
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return true;
                    }
                });

                String profilePageUrl = activity.getString(R.string.profile) + "?m=ap";

                activity.backgroundWebView.clearCache(true);
                activity.backgroundWebView.loadUrl(profilePageUrl);
            }
        });


        // complete email
        Button completeRegimailButton = activity.findViewById(R.id.btnregimailfinish);
        completeRegimailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Email and password are checked only for being non-empty after trimming, so a
                // password with leading or trailing spaces is sent without them.
                EditText etmail = activity.findViewById(R.id.registermail);
                String mail = etmail.getText().toString().trim();
                if (mail.length() <= 0) {
                    new AlertDialog.Builder(activity).setMessage(R.string.warning_mail_blank)
                            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            }).setCancelable(false).show();
                    return;
                }

                EditText etpass = activity.findViewById(R.id.registerpass);
                String password = etpass.getText().toString().trim();
                if (password.length() <= 0) {
                    new AlertDialog.Builder(activity).setMessage(R.string.warning_password_blank)
                            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            }).setCancelable(false).show();
                    return;
                }

                // registerWithMail shows the progress dialog and makes the request; this handler
                // only blocks blank fields.
                registerWithMail(mail, password);
            }

        });


        // complete profile
        Button completeProfileButton = activity.findViewById(R.id.completepfbtn);
        completeProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // registerProfile validates the form again before sending, so this handler needs
                // no checks of its own.
                registerProfile();
            }
        });

        // hide keyboard on lost focus
        EditText nicknameEdit = activity.findViewById(R.id.nicknametext);
        nicknameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // HIDE_NOT_ALWAYS leaves the keyboard open if it was forced open with
                    // SHOW_FORCED.
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        final Spinner countrySpinner = activity.findViewById(R.id.countryselectspinner);
        // loadCountries sets countryIds and the adapter together, so any position passed to the
        // listener below has an entry.
        loadCountries(countrySpinner);

        // Choosing country id 250 shows the gender choice and keeps regStartLayout hidden until
        // the male button is checked. Any other id hides both and clears the gender choice, so
        // coming back to 250 later starts with no gender checked.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.i("registprof", "sp pos:" + Integer.toString(position));
                Log.i("registprof", "sp countryID:" + activity.countryIds[position]);

                View genderLayout = activity.findViewById(R.id.linearGender);
                View layoutRegi = activity.findViewById(R.id.regStartLayout);

                RadioGroup radioGroup = activity.findViewById(R.id.radiogroupgender);
                if (Integer.parseInt(activity.countryIds[position]) == 250) {
                    genderLayout.setVisibility(View.VISIBLE);
                    layoutRegi.setVisibility(View.INVISIBLE);
                } else {
                    genderLayout.setVisibility(View.INVISIBLE);
                    layoutRegi.setVisibility(View.INVISIBLE);
                    // When a button was checked, clearCheck fires the radio listener below with
                    // -1, which sets regStartLayout to INVISIBLE again.
                    radioGroup.clearCheck();
                }
                Log.i("registprof", "sp radio:" + Integer.toString(radioGroup.getCheckedRadioButtonId()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        RadioGroup radioGroupReg = activity.findViewById(R.id.radiogroupgender);
        // Only the male button reveals regStartLayout; a female choice or a cleared group (-1)
        // hides it.
        radioGroupReg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Log.i("registprof", "radio:" + Integer.toString(checkedId));
                View layoutRegi = activity.findViewById(R.id.regStartLayout);
                if (checkedId == R.id.regiMaleButton) {
                    layoutRegi.setVisibility(View.VISIBLE);
                } else {
                    layoutRegi.setVisibility(View.INVISIBLE);
                }
            }
        });

    }

}
