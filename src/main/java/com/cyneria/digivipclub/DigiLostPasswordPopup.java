/*
 * Shows a full-screen translucent dialog that asks for a phone number to recover a lost password,
 * and hands a valid number to the caller's LostPasswordListener.
 */
package com.cyneria.digivipclub;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class DigiLostPasswordPopup {

    private Dialog popup;
    private EditText phoneNo;
    private TextView hint;
    private Button cancel, send;

    public DigiLostPasswordPopup(final Activity activity, final LostPasswordListener listener) {
        popup = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        popup.setContentView(R.layout.popup_digi_lost_password);
        phoneNo = (EditText) popup.findViewById(R.id.digiLostPasswordPopupPhoneNo);
        hint = (TextView) popup.findViewById(R.id.digiLostPasswordPopupHint);
        cancel = (Button) popup.findViewById(R.id.digiLostPasswordPopupCancel);
        send = (Button) popup.findViewById(R.id.digiLostPasswordPopupDone);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a 10-character entry beginning with "5" is accepted. "5321234567" passes,
                // while "05321234567" (11 characters) or "4321234567" shows the hint instead. The
                // listener is called before the dialog is dismissed, and the dialog stays open on
                // invalid input.
                if (phoneNo.getText().toString().length() == 10 && phoneNo.getText().toString().startsWith("5")) {
                    listener.lostPasswordDone(phoneNo.getText().toString());
                    dismiss();
                } else {
                    hint.setVisibility(View.VISIBLE);
                    hint.setText(activity.getString(R.string.login_empty_phone));
                }
            }
        });
    }

    public void show() {
        popup.show();
    }

    public void dismiss() {
        popup.dismiss();
    }

    /**
     * Receives the validated number; it is called only from the send button.
     */
    public interface LostPasswordListener {
        void lostPasswordDone(String phoneNumber);
    }
}
