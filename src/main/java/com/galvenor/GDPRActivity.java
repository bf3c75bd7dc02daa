/*
 * Shows a consent dialog page from the app's assets in a web view and records the user's choice
 * through BxAds when one of two text views is tapped. onCreate reads its settings from the
 * launching intent and matches the locale language against a fixed list. It then calls initViews
 * before prepareGDPR, and that order matters because prepareGDPR attaches listeners to views that
 * initViews looks up. Layout and view ids are resolved by name through BxAds._mainActivity, so
 * that activity must be set before this one starts.
 */
package com.galvenor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class GDPRActivity extends Activity {

    /**
     * Names of the intent extras that a caller can use to configure this activity.
     */
    public static String GDPR_hasConnectionVariable = "hasConnection";
    public static String GDPR_blockerVariable = "blocker";
    public static String GDPR_titleVariable = "message_title";
    public static String GDPR_restartVariable = "message_restart";
    public static String GDPR_web_url = "web_URL_GDPR";
    public static String GDPR_language = "GDPR_language";
    public static String GDPR_game_short_name = "GDPR_game_short_name";
    public static String GDPR_show_URL_timeout = "GDPR_show_URL_timeout";


    private boolean hasConnection = false;
    /**
     * When true, the back key is ignored and neither choice opens the result screen.
     */
    private boolean btnBlocker;
    private String messageTitle;
    private String messageRestart;
    private WebView webView;
    private TextView tvYes;
    private TextView tvNo;
    private Activity activity = BxAds._mainActivity;

    private ProgressDialog mProgressDialog;
    private String webViewURL = "http://policy.example/privacy-policy/dialog/";
    private String language = "en";
    private String[] supportedLanguages = {"en", "es", "ru", "fr", "it", "pt", "de"};

    private String gameName="ZS";
    private long timeout = 6000;

    @Override
    public void onBackPressed() {
        if (!btnBlocker) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = BxAds._mainActivity;

        // Defaults to true, so an intent without this extra gives a blocking dialog.
        btnBlocker = getIntent().getBooleanExtra(GDPR_blockerVariable, true);
        hasConnection = true;

        messageTitle = getIntent().getStringExtra(GDPR_titleVariable);
        messageRestart = getIntent().getStringExtra(GDPR_restartVariable);

        webViewURL = getIntent().getStringExtra(GDPR_web_url);
        gameName = getIntent().getStringExtra(GDPR_game_short_name);
        // Keeps the field's default of 6000 when the extra is absent.
        timeout = getIntent().getLongExtra(GDPR_show_URL_timeout, timeout);
        BxAds.BxLog("webViewBaseURL: " + webViewURL);
        // Takes the language code of the current locale, for example de for a German locale,
        // keeping only the part before any underscore.
        language = getResources().getConfiguration().locale.getLanguage().split("_")[0];
        boolean supported = false;
        // Linear scan of the supported list; a language such as ja matches nothing and falls back
        // to en below.
        for (int i = 0; i < supportedLanguages.length; i++) {
            if (language.equals(supportedLanguages[i])) {
                supported = true;
                break;
            }
        }
        if (!supported) language = "en";

        initViews();
        prepareGDPR();
    }

    public void initViews() {
        // Resources are looked up by name in the main activity's package; getIdentifier returns 0
        // when a name is not found.
        setContentView(activity.getResources().getIdentifier("activity_gdpr_webview", "layout", activity.getPackageName()));
        webView = findViewById(activity.getResources().getIdentifier("web_view", "id", activity.getPackageName()));
        tvYes = findViewById(activity.getResources().getIdentifier("tv_yes", "id", activity.getPackageName()));
        tvNo = findViewById(activity.getResources().getIdentifier("tv_no", "id", activity.getPackageName()));
        webView.clearCache(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Local asset pages stay in the web view, anything else opens externally
                if (url.contains("android_asset")) {
                    return false;
                } else {
                    // A non-asset link, for example an https page, goes to whatever app handles
                    // ACTION_VIEW, and returning true stops the web view from loading it itself.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        // The bundled page's URL contains android_asset, so links within the dialog pages stay in
        // the web view.
        webView.loadUrl("file:///android_asset/dialog/index.html");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            // Clears the web view cache again each time the activity returns to the foreground.
            webView.clearCache(true);
        }
    }

    public void prepareGDPR() {

        tvYes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // isConsentAccepted is read before saveConsentAccepted below, so it still holds
                // the earlier choice: with blocker false and a stored decline, tapping Yes opens
                // the result screen marked hasChanged.
                if (!btnBlocker && (!BxAds.isConsentAccepted())) {
                    Intent intent = GDPRResultActivity.getIntent(GDPRActivity.this);
                    intent.putExtra("hasChanged", true);
                    startActivity(intent);
                }
                BxAds.saveConsentShown(true);
                BxAds.saveConsentAccepted(true);
                // The choice is saved first, then the SDKs start with personal data, and the
                // activity closes.
                BxAds.initSdksWithPersonalData();

                finish();
            }
        });
        tvNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Mirrors the Yes case: the result screen opens only when a non-blocking dialog
                // withdraws a stored acceptance.
                if (!btnBlocker && BxAds.isConsentAccepted()) {
                    Intent intent = GDPRResultActivity.getIntent(GDPRActivity.this);
                    intent.putExtra("hasChanged", true);
                    startActivity(intent);
                }
                BxAds.saveConsentShown(true);
                BxAds.saveConsentAccepted(false);
                BxAds.initSdksWithContextualizedData();

                finish();
            }
        });
    }

}
