/*
 * Shows Android alert dialogs with OK, Yes/No or custom buttons and reacts to the button the user
 * picks. Each ShowMsg method stores the title, message, mode, optional redirect URL and callbacks
 * in fields, then hands m_ShowMessage to the activity's UI thread. There, showMessageReal builds
 * the dialog with this object as its click listener. onClick records the button, opens the
 * redirect URL on positive, runs the matching callback and dismisses.
 */
package com.solleRen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class StandardDialog implements DialogInterface.OnClickListener
{
    /**
     * Static, so all instances share one activity, and each constructor call replaces it.
     */
    static Activity _mainActivity;
    EnumMsgType _msgType;
    String _redirectUrl;
    String _message;
    String _title;
    String _userEmail;
    String _customPositiveButton;
    String _customNegativeButton;
    Runnable _customPositiveFunction;
    Runnable _customNegativeFunction;
    /**
     * Set by each ShowMsg method right after handing off the dialog, not when it appears; onClick
     * sets it true for any button.
     */
    boolean _hasAsweredDialog;
    /**
     * 1 after a positive press, 0 after a negative one; it also starts at 0, so 0 alone cannot
     * tell "No" from no press yet.
     */
    int _lastButtonDialogPressed;
    
    private final Runnable m_ShowMessage = new Runnable()
    {
        @Override
        public void run()
        {
            showMessageReal();
        }
    };

    /**
     * Reads the fields when the runnable runs, not when ShowMsg was called, so a later ShowMsg
     * call made before this runs changes what is shown.
     */
    private void showMessageReal()
    {
        AlertDialog.Builder builder =  new AlertDialog.Builder(_mainActivity);
        builder.setTitle(_title);
        builder.setMessage(_message);
        
        if (_msgType == EnumMsgType.Ok) 
        { 
            builder.setPositiveButton("OK", this); 
        }
        
        if (_msgType == EnumMsgType.YesNo) 
        { 
            builder.setPositiveButton("Yes", this); 
            builder.setNegativeButton("No", this);
        }
        
        if (_msgType == EnumMsgType.Custom) 
        { 
            builder.setPositiveButton(_customPositiveButton, this); 
            builder.setNegativeButton(_customNegativeButton, this);
        }
        
        builder.create().show();
    }

    public StandardDialog(Activity activity) 
    {
    	_redirectUrl = null;
    	_message = null;
    	_title = null;
    	_userEmail = null;
    	_customPositiveButton = null;
    	_customNegativeButton = null;
    	_customPositiveFunction = null;
    	_customNegativeFunction = null;
    	_hasAsweredDialog = false;
    	_lastButtonDialogPressed = 0;
    	_msgType = EnumMsgType.Ok;
    	_mainActivity = activity;
    }
    
    enum EnumMsgType 
    {
        Ok, YesNo, Custom
    }

    /**
     * Both callbacks run on the UI thread from onClick, before the dialog is dismissed.
     */
    public void ShowMsgCustomFunction(String Title, String Message, String PositiveButton, String NegativeButton, Runnable PositiveFunction, Runnable NegativeFunction) 
    {
        _msgType = EnumMsgType.Custom;
        _redirectUrl = null;
        _message = Message;
        _title = Title;
        _customPositiveButton = PositiveButton;
        _customNegativeButton = NegativeButton;
        _customPositiveFunction = PositiveFunction;
        _customNegativeFunction = NegativeFunction;
        _mainActivity.runOnUiThread(m_ShowMessage);
        _hasAsweredDialog = true;
    }

    public void ShowMsgOk(String Title, String Message) 
    {
        _msgType = EnumMsgType.Ok;
        _redirectUrl = null;
        // Drops callbacks left over from an earlier custom dialog so they cannot fire on this
        // dialog's OK.
        clearCustomFunctions();
        _message = Message;
        _title = Title;
        _mainActivity.runOnUiThread(m_ShowMessage);
        _hasAsweredDialog = false;
    }
    
    /**
     * The URL is used only if OK is pressed, since only positive clicks redirect.
     */
    public void ShowMsgOkRedirectOnOk(String Title, String Message, String RedirectUrl) 
    {
        _msgType = EnumMsgType.Ok;
        _redirectUrl = RedirectUrl;
        clearCustomFunctions();
        _message = Message;
        _title = Title;
        _mainActivity.runOnUiThread(m_ShowMessage);
        _hasAsweredDialog = true;
    }
    
    /**
     * Yes opens the URL; No only records the answer and closes.
     */
    public void ShowMsgYesNoRedirectOnYes(String Title, String Message, String RedirectUrl) 
    {
        _msgType = EnumMsgType.YesNo;
        _redirectUrl = RedirectUrl;
        clearCustomFunctions();
        _message = Message;
        _title = Title;
        _mainActivity.runOnUiThread(m_ShowMessage);
        _hasAsweredDialog = false;
    }
    
    private void clearCustomFunctions()
    {
        _customPositiveFunction = null;
        _customNegativeFunction = null;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) 
    {
        // Any other button code leaves the stored value unchanged, but the flag below is still
        // set.
        if (which == DialogInterface.BUTTON_POSITIVE) { _lastButtonDialogPressed = 1; }
        if (which == DialogInterface.BUTTON_NEGATIVE) { _lastButtonDialogPressed = 0; }
    	_hasAsweredDialog = true;

        // The URL opens before any custom callback runs.
        if (which == DialogInterface.BUTTON_POSITIVE && _redirectUrl != null) 
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_redirectUrl));
            _mainActivity.startActivity(intent);
        }

        // Only ShowMsgCustomFunction sets the callbacks; the other modes clear them.
        if (which == DialogInterface.BUTTON_POSITIVE && _customPositiveFunction != null) 
        {
            _customPositiveFunction.run();
        }

        if (which == DialogInterface.BUTTON_NEGATIVE && _customNegativeFunction != null) 
        {
            _customNegativeFunction.run();
        }

        // Runs after the redirect and callbacks, so a callback that throws leaves the dialog open.
        dialog.dismiss();
    } 
}
