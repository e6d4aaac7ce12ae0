/*
 * Activity opened by a deep link: it reads the URI's "data" query parameter, parses it as a JSON
 * object and keeps only session_id and token. With no usable data it shows an error screen, and
 * otherwise it shows a progress screen while a SessionValidator coroutine, given the parsed map
 * and this activity, runs on activityScope. The view fields are bound in onCreate, and each show*
 * method needs them set first. showError wires Retry to re-read the intent and run handleDeepLink
 * again, and Close to finish. onDestroy cancels the scope along with any validation still running.
 */
package com.webengage.inspector.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.webengage.inspector.R;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.JobKt;

import org.json.JSONObject;

public final class InspectorDeepLinkActivity extends Activity {
    /**
     * Launched work runs on the main thread, where the views can be touched; the scope lives as
     * long as the activity and is cancelled in onDestroy.
     */
    private final CoroutineScope activityScope;

    /**
     * These view fields stay null until onCreate binds them.
     */
    private TextView messageText;

    private ProgressBar progressBar;

    private TextView statusIcon;

    private TextView titleText;

    private Button actionButton;

    private Button cancelButton;

    public InspectorDeepLinkActivity() {
        this.activityScope = CoroutineScopeKt.CoroutineScope(Dispatchers.getMain().plus(JobKt.Job(null)));
    }

    /**
     * Returns null when there is no intent, no data URI or no "data" parameter. Exceptions are
     * turned into null as well, for example getQueryParameter throwing on an opaque URI such as
     * "mailto:x".
     */
    private final String extractDataParam() {
        try {
            Intent intent = getIntent();
            if (intent == null) {
                return null;
            }
            Uri data = intent.getData();
            if (data == null) {
                return null;
            }
            return data.getQueryParameter("data");
        } catch (Exception unused) {
        }
        return null;
    }

    /**
     * A null argument shows "Invalid deep link" without parsing; onCreate never passes null, so
     * that path is reached only from Retry. Keys other than session_id and token are ignored, e.g.
     * {"token":"x","foo":1} yields a one-entry map and starts validation.
     */
    private final void handleDeepLink(String encodedData) {
        LinkedHashMap<String, String> sessionData;
        if (encodedData == null) {
            showError("Invalid deep link", "No data parameter found in the URL.");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(encodedData);
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            if (jsonObject.has("session_id")) {
                String sessionId = jsonObject.getString("session_id");
                Intrinsics.checkNotNullExpressionValue(sessionId, "jsonObject.getString(\"session_id\")");
                map.put("session_id", sessionId);
            }
            if (jsonObject.has("token")) {
                String token = jsonObject.getString("token");
                Intrinsics.checkNotNullExpressionValue(token, "jsonObject.getString(\"token\")");
                map.put("token", token);
            }
            // An empty map, as from {} or {"foo":1}, becomes null so it joins the parse-failure
            // case and both show the same "Invalid Data" error.
            sessionData = map.isEmpty() ? null : map;
        } catch (Exception e) {
            Intrinsics.checkNotNullParameter("Failed to parse inspector data: " + e.getMessage(), "message");
            sessionData = null;
        }
        if (sessionData == null) {
            showError("Invalid Data", "Failed to decode inspector session data.");
        } else {
            // The progress screen is set before launching, so both buttons are hidden while
            // validation runs; with the main dispatcher and DEFAULT start the coroutine body is
            // dispatched after this method returns.
            showProgress("Connecting...", "Validating inspector session");
            BuildersKt.launch(this.activityScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SessionValidator(sessionData, this));
        }
    }

    // Sums "<n>h", "<n>m" and "<n>s" parts into milliseconds; falls back to one day.
    public final long parseExpiryTime(String expiryStr) {
        // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms.
        if (expiryStr == null) {
            return 86400000;
        }
        try {
            // findAll skips text between matches, so parts may come in any order and repeat: "1h
            // 30m" gives 3,600,000 + 1,800,000 = 5,400,000 ms and "2m2m" gives 240,000. Spaces may
            // sit between digits and unit, but units must be lowercase, so "5H" matches nothing.
            Iterator<MatchResult> iterator = new Regex("(\\d+)\\s*([hms])").findAll(expiryStr, 0).iterator();
            long millis = 0;
            while (iterator.hasNext()) {
                MatchResult matchResult = iterator.next();
                List<String> groupValues = matchResult.getGroupValues();
                // A digit run too large for a long, such as twenty nines, makes toLongOrNull
                // return null, so that part counts as 0 instead of throwing.
                Long parsed = StringsKt.toLongOrNull(groupValues.get(1));
                long value = parsed != null ? parsed.longValue() : 0;
                String unit = groupValues.get(2);
                int factor = 0;
                long unitMillis = 0;
                // The regex admits only these three units, so one case always applies.
                switch (unit) {
                    case "h":
                        factor = 60 * 60 * 1000;
                        // value is a long, so the product is too: "1000h" gives 3,600,000,000 ms
                        // instead of overflowing int.
                        unitMillis = value * factor;
                        break;
                    case "m":
                        factor = 60 * 1000;
                        unitMillis = value * factor;
                        break;
                    case "s":
                        factor = 1000;
                        unitMillis = value * factor;
                        break;
                }
                millis = millis + unitMillis;
            }

            // A zero total, from input with no matches or only zero parts like "0h", returns the
            // default, so this method never returns 0.
            return millis != 0 ? millis : 86400000;
        } catch (Exception unused) {
            Intrinsics.checkNotNullParameter("Failed to parse expiry time: ".concat(expiryStr), "message");
        }
        // Reached only after an exception inside the try, which also yields the one-day default.
        return 86400000;
    }

    /**
     * Puts the screen in the failure state: spinner hidden, a cross in the error colour, and both
     * Retry and Close visible.
     */
    public final void showError(String title, String message) {
        ProgressBar progressbar = this.progressBar;
        // Each view is null-checked before every use; a null field throws
        // UninitializedPropertyAccessException naming it, which happens if this runs before
        // onCreate or findViewById found no view with that id.
        if (progressbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("progressBar");
            throw null;
        }
        progressbar.setVisibility(View.GONE);
        TextView statusicon = this.statusIcon;
        if (statusicon == null) {
            Intrinsics.throwUninitializedPropertyAccessException("statusIcon");
            throw null;
        }
        statusicon.setVisibility(View.VISIBLE);
        TextView statusicon2 = this.statusIcon;
        if (statusicon2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("statusIcon");
            throw null;
        }
        statusicon2.setText("✗");
        TextView statusicon3 = this.statusIcon;
        if (statusicon3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("statusIcon");
            throw null;
        }
        statusicon3.setTextColor(getColor(R.color.inspector_error));
        TextView titletext = this.titleText;
        if (titletext == null) {
            Intrinsics.throwUninitializedPropertyAccessException("titleText");
            throw null;
        }
        titletext.setText(title);
        TextView messagetext = this.messageText;
        if (messagetext == null) {
            Intrinsics.throwUninitializedPropertyAccessException("messageText");
            throw null;
        }
        messagetext.setText(message);
        Button actionbutton = this.actionButton;
        if (actionbutton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("actionButton");
            throw null;
        }
        actionbutton.setVisibility(View.VISIBLE);
        Button actionbutton2 = this.actionButton;
        if (actionbutton2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("actionButton");
            throw null;
        }
        actionbutton2.setText("Retry");
        Button actionbutton3 = this.actionButton;
        if (actionbutton3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("actionButton");
            throw null;
        }
        actionbutton3.setBackgroundColor(getColor(R.color.inspector_error));
        Button actionbutton4 = this.actionButton;
        if (actionbutton4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("actionButton");
            throw null;
        }
        // setOnClickListener replaces any earlier listener, so repeated errors do not stack
        // handlers. Retry reads the current intent afresh rather than reusing the earlier map.
        actionbutton4.setOnClickListener(view -> handleDeepLink(extractDataParam()));
        Button cancelbutton = this.cancelButton;
        if (cancelbutton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cancelButton");
            throw null;
        }
        cancelbutton.setVisibility(View.VISIBLE);
        Button cancelbutton2 = this.cancelButton;
        if (cancelbutton2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cancelButton");
            throw null;
        }
        cancelbutton2.setText("Close");
        Button cancelbutton3 = this.cancelButton;
        if (cancelbutton3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cancelButton");
            throw null;
        }
        cancelbutton3.setOnClickListener(view -> finish());
    }

    /**
     * Hides both buttons, so the screen offers neither retry nor close until showError or
     * showSuccess shows them again.
     */
    private final void showProgress(String title, String message) {
        TextView statusicon = this.statusIcon;
        if (statusicon == null) {
            Intrinsics.throwUninitializedPropertyAccessException("statusIcon");
            throw null;
        }
        statusicon.setVisibility(View.GONE);
        ProgressBar progressbar = this.progressBar;
        if (progressbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("progressBar");
            throw null;
        }
        progressbar.setVisibility(View.VISIBLE);
        TextView titletext = this.titleText;
        if (titletext == null) {
            Intrinsics.throwUninitializedPropertyAccessException("titleText");
            throw null;
        }
        titletext.setText(title);
        TextView messagetext = this.messageText;
        if (messagetext == null) {
            Intrinsics.throwUninitializedPropertyAccessException("messageText");
            throw null;
        }
        messagetext.setText(message);
        Button actionbutton = this.actionButton;
        if (actionbutton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("actionButton");
            throw null;
        }
        actionbutton.setVisibility(View.GONE);
        Button cancelbutton = this.cancelButton;
        if (cancelbutton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cancelButton");
            throw null;
        }
        cancelbutton.setVisibility(View.GONE);
    }

    /**
     * Final screen: actionButton stays hidden, so only Close is offered and it finishes the
     * activity.
     */
    public final void showSuccess() {
        ProgressBar progressbar = this.progressBar;
        if (progressbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("progressBar");
            throw null;
        }
        progressbar.setVisibility(View.GONE);
        TextView statusicon = this.statusIcon;
        if (statusicon == null) {
            Intrinsics.throwUninitializedPropertyAccessException("statusIcon");
            throw null;
        }
        statusicon.setVisibility(View.VISIBLE);
        TextView statusicon2 = this.statusIcon;
        if (statusicon2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("statusIcon");
            throw null;
        }
        statusicon2.setText("✓");
        TextView statusicon3 = this.statusIcon;
        if (statusicon3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("statusIcon");
            throw null;
        }
        statusicon3.setTextColor(getColor(R.color.inspector_success));
        TextView titletext = this.titleText;
        if (titletext == null) {
            Intrinsics.throwUninitializedPropertyAccessException("titleText");
            throw null;
        }
        titletext.setText("Inspector Connected");
        TextView messagetext = this.messageText;
        if (messagetext == null) {
            Intrinsics.throwUninitializedPropertyAccessException("messageText");
            throw null;
        }
        messagetext.setText("Session validated successfully.\nPlease restart the app to start debugging.");
        Button actionbutton = this.actionButton;
        if (actionbutton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("actionButton");
            throw null;
        }
        actionbutton.setVisibility(View.GONE);
        Button cancelbutton = this.cancelButton;
        if (cancelbutton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cancelButton");
            throw null;
        }
        cancelbutton.setVisibility(View.VISIBLE);
        Button cancelbutton2 = this.cancelButton;
        if (cancelbutton2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cancelButton");
            throw null;
        }
        cancelbutton2.setText("Close");
        Button cancelbutton3 = this.cancelButton;
        if (cancelbutton3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cancelButton");
            throw null;
        }
        cancelbutton3.setOnClickListener(view -> finish());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be bound before handleDeepLink runs, because it calls showError or
        // showProgress at once.
        setContentView(R.layout.activity_inspector_deep_link);
        this.progressBar = findViewById(R.id.progress_bar);
        this.titleText = findViewById(R.id.title_text);
        this.messageText = findViewById(R.id.message_text);
        this.statusIcon = findViewById(R.id.status_icon);
        this.actionButton = findViewById(R.id.action_button);
        this.cancelButton = findViewById(R.id.cancel_button);
        String dataParam = extractDataParam();
        // Without a data parameter the activity closes at once with no error screen.
        if (dataParam != null) {
            handleDeepLink(dataParam);
        } else {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the scope's job, so an in-flight SessionValidator coroutine is cancelled when
        // the activity is destroyed and nothing more can be launched on it.
        CoroutineScopeKt.cancel(this.activityScope, null);
    }
}
