/*
 * Shows a fixed dialog and toast on whichever activity setActivity last stored, keeping all state
 * in static fields. showDialog builds an AlertDialog.Builder on first use and reuses it on later
 * calls. setActivity drops that cached builder, so the next dialog is built for the new activity.
 * Both show methods return quietly when no activity is set.
 */
package info.fenterel.GameMod.HackGameNo1;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

public class ShowMessage {
    /**
     * Used by both show methods; it stays null until setActivity is called.
     */
    private static Activity activity = null;
    /**
     * Built lazily; each show() on it creates and displays a new dialog.
     */
    private static AlertDialog.Builder dialog = null;

    private static int dialogAlignment = Gravity.CENTER;
    private static String dialogButton = "Continue";
    private static String dialogMessage = "MOD, Unlimited Money";
    private static int dialogTheme = AlertDialog.THEME_HOLO_LIGHT;
    private static String dialogTitle = "alpha.example & beta.example";

    /**
     * Zero leaves the toast at its default position; any other value is passed to setGravity.
     */
    private static int toastAlignment = 0; //  setGravity(...)
    private static int toastDuration = Toast.LENGTH_LONG;
    private static String toastMessage = "Copyright By alpha.example & beta.example";

    private static void createDialog() {
        Log.d("ShowMessage", "Starting createDialog()");
        final Activity a = activity;
        if (a == null) {
            return;
        }

        final AlertDialog.Builder b;

        // A theme of zero or less uses the builder without an explicit theme.
        if (dialogTheme <= 0) {
            b = new AlertDialog.Builder(a);
        } else {
            b = new AlertDialog.Builder(a, dialogTheme);
        }

        /* Content */
        TextView textView = new TextView(a);
        textView.setText(dialogMessage);
        // Turns web addresses inside the message into tappable links.
        Linkify.addLinks(textView, Linkify.WEB_URLS);
        textView.setGravity(dialogAlignment);
        textView.setPadding(20, 20, 20, 10);
        b.setView(textView);

        /* Title */
        String title = dialogTitle;
        // An empty title adds no custom title view.
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(a);
            titleView.setText(title);
            titleView.setTextSize(20F);
            titleView.setGravity(dialogAlignment);
            titleView.setPadding(20, 20, 20, 0);
            b.setCustomTitle(titleView);
        }

        /* Button */
        b.setNeutralButton(dialogButton, null);

        // The builder is cached until setActivity sets another activity.
        dialog = b;
        Log.d("ShowMessage", "Dialog has been created");
    }

    /**
     * Sets the activity used to show the dialog and the toast.
     **/
    public static void setActivity(Activity activity) {
        ShowMessage.activity = activity;
        dialog = null;
        Log.d("ShowMessage", "setActivity() called");
    }

    public static void showDialog() {
        Log.d("ShowMessage", "Starting showDialog()");
        if (dialog == null) {
            createDialog();
            // The builder is still null only when no activity is set, because createDialog returns
            // early in that case.
            if (dialog == null) {
                return;
            }
        }
        dialog.show();
        Log.d("ShowMessage", "Done showing the dialog");
    }

    public static void showToast() {
        Log.d("ShowMessage", "Starting showToast()");
        final Activity a = activity;
        if (a == null) {
            return;
        }

        final String message = toastMessage;
        if (TextUtils.isEmpty(message)) {
            return;
        }

        final int duration = toastDuration;
        final int gravity = toastAlignment;

        // The toast is created on the activity's UI thread, so the log line after this call can
        // run before the toast appears.
        a.runOnUiThread(new Runnable() {
            @SuppressLint("ShowToast")
            @Override
            public void run() {
                Toast t = Toast.makeText(a, message, duration);
                if (gravity != 0) {
                    t.setGravity(gravity, 0, 0);
                }
                t.show();
            }
        });
        Log.d("ShowMessage", "Done showing the toast");
    }
}
