/*
 * Checks StandardDialog's alert dialogs on a Robolectric activity: their title, message and button
 * labels, the answer fields a click sets, and what a click does (opening a URL or running a
 * callback). click() presses a button on the latest dialog and idles the main looper, so work the
 * click posts runs before the assertions. Because click() always takes the latest dialog, each
 * show replaces the dialog under test.
 */
package com.solleRen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StandardDialogTest {
    private UnityPlayerActivity activity;
    private StandardDialog dialog;
    /**
     * Records which custom callbacks ran, in order.
     */
    private final List<String> ran = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        dialog = new StandardDialog(activity);
    }

    private AlertDialog click(int which) {
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        shown.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returned so the caller can read the clicked dialog's button labels afterwards.
        return shown;
    }

    @Test
    public void okDialogShowsTitleAndMessageAndRecordsTheAnswer() {
        dialog.ShowMsgOk("Saved", "Your game was saved");

        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved", shadowOf(shown).getTitle().toString());
        assertEquals("Your game was saved", shadowOf(shown).getMessage().toString());
        assertEquals("OK", shown.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // No answer is recorded until a button is pressed.
        assertTrue(dialog._hasAsweredDialog == false);

        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialog._hasAsweredDialog);
        // The positive button records 1; the negative records 0, as the yes/no test shows.
        assertEquals(1, dialog._lastButtonDialogPressed);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void okRedirectOpensTheUrl() {
        dialog.ShowMsgOkRedirectOnOk("Update", "A new version is out", "https://store.example/game");
        click(DialogInterface.BUTTON_POSITIVE);

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://store.example/game", opened.getDataString());
    }

    @Test
    public void yesNoOpensTheUrlOnlyOnYes() {
        dialog.ShowMsgYesNoRedirectOnYes("Rate us", "Do you like the game?", "https://store.example/rate");
        // No leaves the answer at 0 and opens nothing; Yes on a second dialog with the same URL
        // opens it.
        AlertDialog shown = click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("No", shown.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(0, dialog._lastButtonDialogPressed);
        assertTrue(dialog._hasAsweredDialog);
        assertNull(shadowOf(activity).getNextStartedActivity());

        dialog.ShowMsgYesNoRedirectOnYes("Rate us", "Do you like the game?", "https://store.example/rate");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, dialog._lastButtonDialogPressed);
        assertEquals("https://store.example/rate", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void customButtonsRunTheirCallbacks() {
        // The first dialog is closed with Stay and the second with Leave, so the list reads stay
        // then leave, with each click running only its own button's callback.
        dialog.ShowMsgCustomFunction("Quit", "Leave the game?", "Leave", "Stay", () -> ran.add("leave"), () -> ran.add("stay"));
        AlertDialog shown = click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Leave", shown.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Stay", shown.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        dialog.ShowMsgCustomFunction("Quit", "Leave the game?", "Leave", "Stay", () -> ran.add("leave"), () -> ran.add("stay"));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("stay", "leave"), ran);
        assertEquals(1, dialog._lastButtonDialogPressed);
    }

    @Test
    public void aDialogDoesNotCarryThePreviousDialogsUrlOrCallbacks() {
        // The custom dialog, shown second, is the one clicked: its Leave runs, and the yes/no
        // dialog's URL must not be opened.
        dialog.ShowMsgYesNoRedirectOnYes("Rate us", "Do you like the game?", "https://store.example/rate");
        dialog.ShowMsgCustomFunction("Quit", "Leave the game?", "Leave", "Stay", () -> ran.add("leave"), () -> ran.add("stay"));
        click(DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Pressing OK afterwards must not run the earlier Leave callback again, so ran still holds
        // one entry.
        dialog.ShowMsgOk("Saved", "Your game was saved");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("leave"), ran);
    }
}
