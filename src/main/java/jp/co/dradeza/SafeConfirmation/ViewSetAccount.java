/*
 * Lets the user store and test the mail account that alarm mails are sent from. On opening it
 * fills both fields from the first account row in DBHelper. Entry saves the fields with
 * registAccount. Check sends a test mail from the account to itself on a background
 * SendMailThread, and handler reports the result as an OK or NG dialog. Both buttons refuse to act
 * when either field is empty.
 */
package jp.co.dradeza.SafeConfirmation;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import jp.co.dradeza.ICT.R;
import jp.co.dradeza.ScentKidnap.ScentKidnapUtil;

public class ViewSetAccount extends CommonActivity {

    private DBHelper helper = null;
    private EditText editTextUser = null;
    private EditText editTextPass = null;
    private Button btnEntry = null;
    private Button btnCheck = null;
    /**
     * Dismisses the progress dialog shown by the Check button. Codes other than error and success
     * only close that dialog.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
            String strMsg = "";
            switch (msg.what) {
                case ScentKidnapUtil.MESSAGE_WHAT_ERROR:
                    strMsg = getString(R.string.sc_message_account_setting_is_ng);
                    showAlertDialogError(strMsg);
                    break;
                case ScentKidnapUtil.MESSAGE_WHAT_SUCCESS:
                    strMsg = getString(R.string.sc_message_account_setting_is_ok);
                    showAlertDialogOK(strMsg);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sc_view_set_account);

        // DBインスタンス生成
        helper = new DBHelper(this);

        editTextUser = (EditText) findViewById(R.id.EditActMail);
        editTextPass = (EditText) findViewById(R.id.EditActPass);
        btnEntry = (Button) findViewById(R.id.BtnEntry);
        btnEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String user = editTextUser.getText().toString();
                    String pass = editTextPass.getText().toString();
                    // Both fields are required; if one is empty a prompt is shown and nothing is
                    // saved.
                    if ("".equals(user) || "".equals(pass)) {
                        showAlertDialogError(getString(R.string.sc_message_input_account));
                    } else {
                        helper.registAccount(user, pass);
                        showAlertDialogOK(ViewSetAccount.this, getString(R.string.sc_message_completed_entry));
                    }
                } catch (Exception ex) {
                    showAlertDialogError(ex.getMessage());
                }
            }
        });
        btnCheck = (Button) findViewById(R.id.BtnCheck);
        btnCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String user = editTextUser.getText().toString();
                String pass = editTextPass.getText().toString();
                String mail = user + "@gmail.com";
                String body = getString(R.string.sc_mail_body_account_id_ok);

                if ("".equals(user) || "".equals(pass)) {
                    showAlertDialogError(getString(R.string.sc_message_input_account));
                } else {
                    showProgressDialog(getString(R.string.sc_message_checking_account));
                    // The entered credentials are tested, not the stored ones, so they can be
                    // checked before Entry saves them.
                    SendMailThread thread = new SendMailThread(ViewSetAccount.this, handler, user, pass, mail, body, ScentKidnapUtil.MESSAGE_WHAT_SUCCESS);
                    thread.start();
                }
            }
        });

        // アカウント情報の表示
        Cursor cursor = null;
        try {
            cursor = helper.selectAccount();
            // With no stored account both fields stay empty. Returning inside try still runs
            // finally, so the cursor is closed.
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            String user = cursor.getString(cursor.getColumnIndex("user"));
            String pass = cursor.getString(cursor.getColumnIndex("pass"));
            editTextUser.setText(user);
            editTextPass.setText(pass);
        } catch (Exception ex) {
            showAlertDialogError(ex.getMessage());
        } finally {
            // カーソルオブジェクトのクローズ
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the database helper opened in onCreate.
        if (helper != null) {
            helper.close();
        }
    }
}
