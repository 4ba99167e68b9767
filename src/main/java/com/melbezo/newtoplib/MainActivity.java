/*
 * Runs the main screen. It loads a category list from a remote API into a grid with search
 * filtering and shows a banner. It prompts for an update when the installed version code differs
 * from Constant.olaVersion, and shows a donation dialog at most once per 48 hours. When
 * Constant.infaticaOn is set, it runs a chain of steps: the notification permission on Android
 * 13+, then the notification channel, then a consent dialog whose answer is stored in shared
 * preferences. Only a stored consent leads to starting the SDK's foreground service and binding to
 * it. The sdkBound and sdkStartedForeground flags stop start and bind from repeating, while
 * onResume rebinds and onPause unbinds.
 */
package com.melbezo.newtoplib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.pelnodex.manager.Service;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    /**
     * All stored flags and the donation timestamp live in this one private preferences file.
     */
    private static final String PREFS_NAME = "MyPrefs";
    /**
     * Holds the epoch milliseconds when the donation dialog was last shown; a missing value reads
     * as 0, so a first launch passes the two-day check.
     */
    private static final String LAST_DONATION_DATE_KEY = "lastExecutedDate";

    /**
     * Stays false until the user taps Agree; a No thanks answer is stored explicitly as false.
     */
    private static final String CONSENT_GRANTED_PREF_KEY = "user_consent_granted";
    /**
     * Set true when the permission request is denied, and false when it is granted or already
     * held.
     */
    private static final String NOTIFICATION_DENIED_PREF_KEY = "notification_was_denied";

    /**
     * Channel for the foreground notification; on Android 8+ a notification needs an existing
     * channel, so it is created before the service starts.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "infatica_sdk_channel";
    private static final String NOTIFICATION_CHANNEL_NAME = "Background Service";
    /**
     * Notification id handed to the SDK's foreground start; a foreground service notification id
     * must be non-zero.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 1;

    /**
     * Passed to both the foreground start and the bind call.
     */
    private static final String PARTNER_ID = "YOUR_PARTNER_ID";

    private static final String PRIVACY_POLICY_URL = "https://infatica.io/privacy-policy/";

    public TVGridView recyclerView;
    CategoryAdapter adapter;
    ArrayList<ItemCategory> mListItem;
    private LinearLayout lyt_not_found;
    private ProgressBar progressBar;
    /**
     * Stays 0 if the package lookup fails, and is then compared with Constant.olaVersion like any
     * other value.
     */
    int versionCode;

    ImageView imageAds;

    /**
     * Set true only after a bind or start call returns, so repeated triggers from onCreate, the
     * dialog and onResume do nothing; cleared again on unbind or stop.
     */
    private boolean sdkBound = false;
    private boolean sdkStartedForeground = false;
    /**
     * Empty until the bound service reports its id through the connection callback.
     */
    private String sdkId = ""; // service id from SDK

    /**
     * Callback given to bind; on connect it asks the binding for its id through a Kotlin suspend
     * function, called from Java with a hand-built Continuation.
     */
    private final Service.Companion.Connection connection = new Service.Companion.Connection() {
        @Override
        public void onServiceConnected(Service.Companion.Binding binding) {
            try {
                binding.getId(new Continuation<String>() {
                    @Override
                    public CoroutineContext getContext() {
                        // No dispatcher or job is supplied, so the result is delivered on whatever
                        // thread the SDK resumes on.
                        return EmptyCoroutineContext.INSTANCE;
                    }

                    @Override
                    public void resumeWith(Object result) {
                        // resumeWith receives either the value or a Kotlin failure wrapper;
                        // anything that is not a String, including a failure, is ignored and sdkId
                        // keeps its old value.
                        if (result instanceof String) {
                            sdkId = (String) result;
                            Log.d(TAG, "Connected to Infatica SDK. ID: " + sdkId);
                        }
                    }
                });
            } catch (Throwable t) {
                // Anything thrown by the id request is logged instead of escaping the connect
                // callback.
                Log.e(TAG, "onServiceConnected error", t);
            }
        }

        @Override
        public void onServiceDisconnected() {
            Log.d(TAG, "Infatica SDK disconnected");
        }
    };

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts. The callback records the answer and then moves on to consent either way, so
     * a denial does not skip the consent dialog.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

                if (granted) {
                    prefs.edit().putBoolean(NOTIFICATION_DENIED_PREF_KEY, false).apply();
                    // The channel is created here only on grant; startInfaticaForegroundService
                    // creates it again before building its notification.
                    createNotificationChannel();
                } else {
                    prefs.edit().putBoolean(NOTIFICATION_DENIED_PREF_KEY, true).apply();
                }

                proceedToConsentStep();
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        imageAds = findViewById(R.id.imageAds);

        // Only exceptions thrown synchronously by the load call reach this catch; a download that
        // fails later does not fall back.
        try {
            Picasso.get().load(Constant.bannerImageUrl).into(imageAds);
        } catch (Exception e) {
            e.printStackTrace();
            Picasso.get().load(R.drawable.ic_ola_tv).into(imageAds);
        }

        imageAds.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(Constant.bannerWebUrl));
            startActivity(intent);
        });

        mListItem = new ArrayList<>();
        lyt_not_found = findViewById(R.id.lyt_not_found);
        progressBar = findViewById(R.id.progressBar);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(this, R.dimen.item_offset);
        recyclerView.addItemDecoration(itemDecoration);

        // Starts the asynchronous category request; the grid is filled later by displayData from
        // the response callback.
        getCategory();

        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // getLongVersionCode exists from API 28; the int cast keeps its lower 32 bits, which
            // match the plain versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = (int) info.getLongVersionCode();
            } else {
                versionCode = info.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (versionCode != Constant.olaVersion) {
            updateOla();
        }

        // The date is saved right after the dialog is shown, so however it is closed, it cannot
        // reappear for another 48 hours.
        if (Constant.donation && isTwoDaysPassed()) {
            displayDonationDialog();
            saveLastExecutedDate();
        }

        if (Constant.infaticaOn) {
            startInfaticaFlow();
        }
    }

    /**
     * On Android 13+ posting notifications needs a runtime permission. If it is already held, the
     * request is skipped; otherwise the launcher callback continues the flow. Older versions go
     * straight to the channel and the consent step.
     */
    private void startInfaticaFlow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (hasNotificationPermission()) {
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                        .edit()
                        .putBoolean(NOTIFICATION_DENIED_PREF_KEY, false)
                        .apply();

                createNotificationChannel();
                proceedToConsentStep();
            } else {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        } else {
            createNotificationChannel();
            proceedToConsentStep();
        }
    }

    /**
     * Single decision point after the permission step: a stored consent goes straight to start and
     * bind, otherwise the user is asked.
     */
    private void proceedToConsentStep() {
        if (hasUserConsented()) {
            startInfaticaForegroundService();
            bindInfaticaIfNeeded();
        } else {
            showConsentDialog();
        }
    }

    /**
     * The span starts one character past the base text to skip the newline, so it covers exactly
     * the "Privacy policy" line.
     */
    private void showConsentDialog() {
        TextView tv = new TextView(this);
        String baseText = "To support this free app, it shares a small portion of your idle internet bandwidth.";
        SpannableString text = new SpannableString(baseText + "\nPrivacy policy");
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openPrivacyPolicy();
            }
        }, baseText.length() + 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(text);
        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        // Converts 16dp to pixels; for example, density 2.0 gives 32px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        tv.setPadding(padding, padding, padding, padding);
        tv.setTextSize(15);

        // The dialog cannot be cancelled, so it closes only through Agree or No thanks, and each
        // of them stores an answer.
        new AlertDialog.Builder(this)
                .setTitle("Help support this app")
                .setView(tv)
                .setCancelable(false)
                .setPositiveButton("Agree", (dialog, which) -> {
                    // Consent is stored before starting, so onResume and later launches will start
                    // and bind without asking again.
                    persistConsent(true);
                    startInfaticaForegroundService();
                    bindInfaticaIfNeeded();
                })
                .setNegativeButton("No thanks", (dialog, which) -> {
                    persistConsent(false);
                    // Declining also stops anything started earlier, unbinding first when bound.
                    safeStopInfatica();
                })
                .create()
                .show();
    }

    private void persistConsent(boolean granted) {
        // apply writes asynchronously; the in-memory value is visible to hasUserConsented at once.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putBoolean(CONSENT_GRANTED_PREF_KEY, granted)
                .apply();
    }

    private boolean hasUserConsented() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .getBoolean(CONSENT_GRANTED_PREF_KEY, false);
    }

    private void openPrivacyPolicy() {
        // An ActivityNotFoundException, thrown when no app can view the URL, is caught and logged.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_POLICY_URL));
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to open privacy policy", e);
        }
    }

    private boolean hasNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void createNotificationChannel() {
        // Creating a channel whose id already exists does not add a second one, so the several
        // callers can each call this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    NOTIFICATION_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("App is running");
            channel.setSound(null, null);
            channel.enableVibration(false);

            NotificationManager manager = ContextCompat.getSystemService(this, NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Low-priority, ongoing notification that the user cannot swipe away, shown for the SDK's
     * foreground service.
     */
    private Notification buildForegroundNotification() {
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher_svg)
                .setContentTitle(getString(R.string.app_name) + " Running")
                .setContentText("App is running")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .build();
    }

    private void startInfaticaForegroundService() {
        // The flag is set only after the start call returns, so a failed start can be retried by a
        // later trigger such as onResume.
        if (sdkStartedForeground) return;

        try {
            createNotificationChannel();
            Notification notification = buildForegroundNotification();

            Service.Companion.startForeground(this, FOREGROUND_NOTIFICATION_ID, notification, PARTNER_ID);
            sdkStartedForeground = true;

            Log.d(TAG, "Infatica SDK foreground service started");
        } catch (Exception e) {
            Log.e(TAG, "Failed to start Infatica foreground service", e);
        }
    }

    private void bindInfaticaIfNeeded() {
        if (sdkBound) return;

        try {
            Service.Companion.bind(this, connection, PARTNER_ID);
            sdkBound = true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to bind Infatica service", e);
        }
    }

    /**
     * Unbinds first when bound, then stops even when nothing was bound. If a call throws, the
     * flags keep the values they had at that point.
     */
    private void safeStopInfatica() {
        try {
            if (sdkBound) {
                Service.Companion.unbind(this, connection);
                sdkBound = false;
            }

            Service.Companion.stop(this);
            sdkStartedForeground = false;

            Log.d(TAG, "Infatica SDK stopped");
        } catch (Exception e) {
            Log.e(TAG, "Failed to stop Infatica SDK", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds after onPause's unbind; the start call inside returns at once if an earlier
        // start succeeded.
        if (Constant.infaticaOn && hasUserConsented() && !sdkBound) {
            startInfaticaForegroundService();
            bindInfaticaIfNeeded();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sdkBound) {
            try {
                Service.Companion.unbind(this, connection);
            } catch (Exception e) {
                Log.e(TAG, "Failed to unbind Infatica service", e);
            }
            // Cleared even when unbind throws, so onResume will try to bind again.
            sdkBound = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // adapter is null until the first response or failure reaches displayData.
                if (adapter != null) {
                    adapter.getFilter().filter(newText);
                }
                // Returning false leaves the default SearchView handling in place.
                return false;
            }
        });

        searchItem.setVisible(true);

        MenuItem reloadItem = menu.findItem(R.id.reload);
        reloadItem.setVisible(true);
        // Opens Constant.interstitialWebUrl in a browser; returning false lets the normal menu
        // handling run afterwards.
        reloadItem.setOnMenuItemClickListener(item -> {
            Uri uri = Uri.parse(Constant.interstitialWebUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);
            return false;
        });

        MenuItem playerInfoItem = menu.findItem(R.id.action_player_info);
        // Checked for null because this item may be missing from the inflated menu, unlike search
        // and reload.
        if (playerInfoItem != null) {
            playerInfoItem.setVisible(true);
            playerInfoItem.setOnMenuItemClickListener(item -> {
                showPlayerInfoDialog();
                return true;
            });
        }

        return super.onCreateOptionsMenu(menu);
    }

    private void showPlayerInfoDialog() {
        String message = "If you want to use another player than Kshaw, long click on the channel number.\n"
                + "Simple Click :open kshaw \n"
                + "Long click :open the new player";

        new AlertDialog.Builder(this)
                .setTitle("Choose another player")
                .setMessage(message)
                .setIcon(R.mipmap.ic_launcher_svg)
                .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
                .show();
    }

    private void saveLastExecutedDate() {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putLong(LAST_DONATION_DATE_KEY, System.currentTimeMillis())
                .apply();
    }

    private boolean isTwoDaysPassed() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        long lastExecutedDate = prefs.getLong(LAST_DONATION_DATE_KEY, 0);
        long currentTime = System.currentTimeMillis();
        // 48*60*60*1000 = 172,800,000 ms, which fits in an int, so the multiplication does not
        // overflow before widening to long; the comparison is strictly greater.
        long twoDaysInMillis = 48 * 60 * 60 * 1000;
        return currentTime - lastExecutedDate > twoDaysInMillis;
    }

    private void getCategory() {
        // Serializes an API object with Gson, adds the method name, and posts the JSON
        // Base64-encoded as the single "data" form field.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams requestParams = new RequestParams();

        JsonObject api = (JsonObject) new Gson().toJsonTree(new API());
        api.addProperty("method_name", "newolatvcategory0326");
        requestParams.put("data", API.toBase64(api.toString()));

        client.post("https://api.example/IP11/api.php", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String result = new String(response);
                try {
                    JSONObject obj = new JSONObject(result);
                    JSONArray jsonArray = obj.getJSONArray("LIVETV");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject objAPI = jsonArray.getJSONObject(i);
                        // An entry carrying a "status" key adds no item and instead shows the
                        // not-found layout.
                        if (objAPI.has("status")) {
                            lyt_not_found.setVisibility(View.VISIBLE);
                        } else {
                            ItemCategory objItem = new ItemCategory();
                            objItem.setCategoryId(objAPI.getString("cid"));
                            objItem.setCategoryName(objAPI.getString("category_name"));
                            objItem.setType(objAPI.getString("category_type"));
                            // Only type "2" categories carry token1; its first 16 characters are
                            // dropped before Base64 decoding.
                            if ("2".equals(objItem.getType())) {
                                objItem.setToken1(new String(Base64.decode(objAPI.getString("token1").substring(16), Base64.NO_WRAP)));
                            }
                            mListItem.add(objItem);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                displayData();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // A failed request shows whatever the list holds, normally nothing, which brings
                // up the not-found layout.
                displayData();
            }
        });

        // The title is set as soon as the request is sent, without waiting for the reply.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.bmc));
        }
    }

    /**
     * A new adapter is built over the whole list each time; an empty list, after a reply or a
     * failed request, shows the not-found layout.
     */
    private void displayData() {
        adapter = new CategoryAdapter(this, mListItem, R.layout.row_item, recyclerView);
        recyclerView.setAdapter(adapter);
        showProgress(false);
        if (adapter.getItemCount() == 0) {
            lyt_not_found.setVisibility(View.VISIBLE);
        }
    }

    private void showProgress(boolean show) {
        // Showing hides both the grid and the not-found layout; hiding restores only the grid and
        // leaves the not-found layout's visibility alone.
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            lyt_not_found.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void updateOla() {
        // The dialog has only a positive button and stays cancelable, so the user can dismiss it
        // and keep using the app.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.important))
                .setMessage(getString(R.string.olatvupdate))
                .setPositiveButton(getString(R.string.goweb), (dialog, which) -> {
                    Uri uri = Uri.parse(Constant.website);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    startActivity(intent);
                })
                .setIcon(R.mipmap.ic_launcher_svg)
                .show();
    }

    public void displayDonationDialog() {
        @SuppressLint("InflateParams")
        View customView = LayoutInflater.from(this).inflate(R.layout.buy_me_a_coffee, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        Button button = customView.findViewById(R.id.button);
        ImageView imageView = customView.findViewById(R.id.closeButton);

        // The main button opens the link without dismissing the dialog.
        button.setOnClickListener(v -> {
            Uri uri = Uri.parse(Constant.interstitialWebUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        });

        // Gives the button initial focus, so key navigation starts on it.
        button.requestFocus();
        builder.setView(customView);

        AlertDialog dialog = builder.create();
        dialog.show();

        // Wired after show so the listener can capture the created dialog instance.
        imageView.setOnClickListener(v -> dialog.dismiss());
    }
}
