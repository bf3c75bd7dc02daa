/*
 * Tells the user that the app will restart after a changed consent choice; GDPRActivity opens it.
 * Its single button reports the stored consent through BxAds.onConsentResultCallback and closes
 * the screen.
 */
package com.galvenor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class GDPRResultActivity extends Activity {

    private TextView tvTitle;
    private TextView tvText;

    private Button llButtonClose;

    private String restartGameTxt = "Great. We hope you enjoy your personalized ad experience. We going to restart this app to make the changes take effect.";
    private String restartTitleTxt = "We need to restart the app";
    private static final String RESULT_GDPR = "result_gdpr";

    private Activity activity;

    /**
     * Back does nothing here, so the button is the only way to leave.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Builds an explicit intent for this activity; callers add their own extras, such as
     * hasChanged.
     */
    public static Intent getIntent(Context context) {
        return new Intent(context, GDPRResultActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = BxAds._mainActivity;

        // The layout is resolved by name through BxAds._mainActivity, which must be set before
        // this activity starts.
        setContentView(activity.getResources().getIdentifier("activity_gdpr_result", "layout", activity.getPackageName()));
        initViews();
        prepareResult();
    }

    private void initViews() {


        llButtonClose = findViewById(getResources().getIdentifier("resultOkBtn", "id", getPackageName()));

    }

    private void prepareResult() {


        llButtonClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Consent is read at tap time, after GDPRActivity has already saved the new choice
                // in the same click.
                BxAds.onConsentResultCallback(true, BxAds.isConsentAccepted(), true);

                finish();
            }
        });


    }
}
