/*
 * Checks ShowMessage's credits dialog and toast, which use the activity last passed to the static
 * setActivity. With an activity set, showDialog builds centred custom title and message views on
 * that activity and adds a Continue button. With null, neither call shows anything.
 */
package info.fenterel.GameMod.HackGameNo1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShowMessageTest {

    /**
     * A fresh activity per call, so assertSame can tell which one a view was built on.
     */
    private UnityPlayerActivity activity() {
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @Test
    public void theCreditsDialogShowsItsCentredTitleAndMessageForTheActivitySet() {
        UnityPlayerActivity first = activity();
        ShowMessage.setActivity(first);
        ShowMessage.showDialog();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView title = (TextView) shadowOf(dialog).getCustomTitleView();
        assertEquals("alpha.example & beta.example", title.getText().toString());
        // Gravity.CENTER holds both the horizontal and the vertical centre bits, so masking with
        // it and comparing checks both.
        assertEquals(Gravity.CENTER, title.getGravity() & Gravity.CENTER);
        TextView message = (TextView) shadowOf(dialog).getView();
        assertEquals("MOD, Unlimited Money", message.getText().toString());
        assertEquals(Gravity.CENTER, message.getGravity() & Gravity.CENTER);
        assertEquals("Continue", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertSame(first, message.getContext());

        // Setting a second activity replaces the first for the next dialog, since the setting is
        // static and persists between calls.
        UnityPlayerActivity second = activity();
        ShowMessage.setActivity(second);
        ShowMessage.showDialog();
        assertSame(second, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().getContext());
    }

    @Test
    public void theToastShowsItsTextAndNothingShowsWithoutAnActivity() {
        // Null is set first because the static activity may still hold one from an earlier test.
        ShowMessage.setActivity(null);
        ShowMessage.showDialog();
        ShowMessage.showToast();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, ShadowToast.shownToastCount());

        ShowMessage.setActivity(activity());
        ShowMessage.showToast();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Copyright By alpha.example & beta.example", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
