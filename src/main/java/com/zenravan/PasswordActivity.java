/*
 * Shows a password dialog that either locks or unlocks, chosen by the fragment's tag, and hands
 * the entered text to the host activity through a listener interface. onAttach takes the host as
 * the listener, then onCreateDialog builds the dialog and wires its buttons to the listener
 * callbacks. Errors in either step are caught and shown in a message box, and any failure while
 * showing that box is ignored.
 */
package com.zenravan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.filelocker.R;

public class PasswordActivity extends DialogFragment
{
    /**
     * Set in onAttach; if the host does not implement the interface, the cast fails, the error is
     * reported and this stays null.
     */
    PasswordDialogListener pListener;
    EditText pEditText_password=null;
    EditText pEditText_confirm_password=null;

    @Override
    public void onAttach(Activity rActivity)
    {
        super.onAttach(rActivity);

        try
        {
            //Host activity must implement the listener
            pListener=(PasswordDialogListener)rActivity;
        }
        catch(Exception iException)
        {

            //Report
            reportError(iException);
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle rSavedInstanceState)
    {
        super.onCreateDialog(rSavedInstanceState);
        // Stays null if anything below throws, for example when the tag is null or not numeric and
        // parseInt fails.
        Dialog iResult=null;

        try
        {
            //Get Password
            AlertDialog.Builder iBuilder = new AlertDialog.Builder(getActivity());
            View iView=getActivity().getLayoutInflater().inflate(R.layout.activity_password, null);

            //. Get TAG (string resource id of the dialog type)
            final int iDialogType=Integer.parseInt(this.getTag());
            iBuilder.setView(iView);

            //. Get password input
            pEditText_password=iView.findViewById(R.id.password);
            pEditText_confirm_password=iView.findViewById(R.id.confirm_password);
            // The confirm field shows only when the tag equals the lock string id; any other id
            // hides it and is handled as unlock.
            pEditText_confirm_password.setVisibility(iDialogType==R.string.lock ? View.VISIBLE : View.GONE);

            //. Add Button
            iBuilder.setPositiveButton(iDialogType, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    String pass= pEditText_password.getText().toString();
                    // The tag id also labels this positive button. Lock needs an exact match:
                    // "abc" and "abc " differ, so onWrongPassword is called, while two empty
                    // fields count as a match.
                    if(iDialogType==R.string.lock)
                    {
                        String conf=pEditText_confirm_password.getText().toString();
                        if(pass.compareTo(conf)==0)
                            pListener.passwordActivity_onLockClick(PasswordActivity.this, pass);
                        else pListener.passwordActivity_onWrongPassword(PasswordActivity.this);
                    }
                    else pListener.passwordActivity_onUnlockClick(PasswordActivity.this, pass);
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    // Cancel passes no text, only this fragment.
                    pListener.passwordActivity_onCancelClick(PasswordActivity.this);
                }
            });

            //Result
            iResult= iBuilder.create();
        }
        catch(Exception iException)
        {
            //Report
            reportError(iException);
        }

        // Null when building failed.
        return iResult;
    }

    /**
     * The exception message may be null, in which case the box shows no message text.
     */
    void reportError(Exception rException)
    {
        try
        {
            //Report
            showMessagebox(rException.getMessage(), true);
        }
        catch(Exception iException)
        {

        }
    }

    AlertDialog showMessagebox(String rMessage, boolean rIsError)
    {
        AlertDialog iResult=null;

        try
        {
            AlertDialog.Builder iBuilder=new AlertDialog.Builder(getActivity());
            TextView iTxtTitle=new TextView(getActivity());
            iTxtTitle.setText(rIsError ? getString(R.string.error_title) : getString(R.string.success_title));
            // Red marks an error, dark green a success.
            iTxtTitle.setTextColor(rIsError? Color.RED: Color.parseColor("#006600"));
            iTxtTitle.setPadding(20, 20, 20, 20);
            iBuilder.setMessage(rMessage);
            iBuilder.setCustomTitle(iTxtTitle);
            // The click does nothing itself; pressing the button just closes the box.
            iBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface rDialog, int rId)
                {

                }
            });

            // Not cancelable, so back or an outside touch does not close it; only Ok does.
            iBuilder.setCancelable(false);
            iResult=iBuilder.create();
            iResult.show();
        }
        catch(Exception iException)
        {

        }

        // Returns the shown dialog, or null if building or showing threw, such as when the
        // fragment has no activity.
        return iResult;
    }

    /**
     * The host activity must implement this; each callback receives this fragment, and only lock
     * and unlock carry the entered password.
     */
    public interface PasswordDialogListener
    {
        public void passwordActivity_onWrongPassword(DialogFragment dialog);
        public void passwordActivity_onLockClick(DialogFragment dialog, String password);
        public void passwordActivity_onUnlockClick(DialogFragment dialog, String password);
        void passwordActivity_onCancelClick(DialogFragment dialog);
    }
}
