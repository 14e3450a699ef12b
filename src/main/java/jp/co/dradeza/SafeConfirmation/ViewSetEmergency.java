/*
 * Lets the user choose one emergency contact's name and phone number from the device contacts and
 * store it. onCreate fills both fields from the first row DBHelper returns, and the address-book
 * button starts the contact picker. onActivityResult copies the picked contact into the fields,
 * and the entry button saves them after checking that a number is present.
 */
package jp.co.dradeza.SafeConfirmation;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;

import jp.co.dradeza.ICT.R;

/**
 * 緊急連絡先設定クラス
 *
 */
public class ViewSetEmergency extends CommonActivity {

    /**
     * This is the only request code used here; onActivityResult ignores results that carry any
     * other code.
     */
    private final int PICK_CONTACT_REQUEST = 0;

    // DBHelper 
    private DBHelper helper = null;

    // 送信先
    private TextView txtName = null;
    private TextView txtNumber = null;

    // ボタン
    private Button btnOpenAddressBook  = null;
    private Button btnEntry  = null;

    // 電話帳アクセス(機種毎のアクセス管理者)
    private final ContactAccessor contactAccessor;

    {
        contactAccessor = ContactAccessor.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sc_view_set_emergency);
        helper = new DBHelper(this);

        txtName = (TextView) findViewById(R.id.TxtEmergencyContactName);
        txtNumber = (TextView) findViewById(R.id.TxtEmergencyContactNumber);

        // Only the first stored row is shown; if there is none, the fields are not set here.
        Cursor cursor = null;
        try
        {
            cursor = helper.selectPhone();
            if ((cursor != null ) && (cursor.moveToFirst()))
            {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String number = cursor.getString(cursor.getColumnIndex("number"));
                txtName.setText(name);
                txtNumber.setText(number);
            }
        }
        catch (Exception ex)
        {
            // A load failure is reported through showAlertDialogErrorAfterClose, and execution
            // still continues on to wire up the buttons below.
            showAlertDialogErrorAfterClose(this, ex.getMessage());
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        btnOpenAddressBook = (Button) findViewById(R.id.BtnOpenAddressBook);
        btnOpenAddressBook.setOnClickListener(getOnClickListener(PICK_CONTACT_REQUEST));

        btnEntry = (Button) findViewById(R.id.BtnEntry);
        btnEntry.setOnClickListener(getOnClickListenerEntry());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // アドレス帳検索に成功した場合のみ
        if ((resultCode == RESULT_OK) && (requestCode == PICK_CONTACT_REQUEST))
        {
            // デバイス毎の連絡先取得式インスタンスにより電話番号・名前を取得
            HashMap<String, String> phoneData = contactAccessor.getPhoneNumber(this, intent);

            // 連絡先データが取得できた場合のみデータを反映させる
            if (phoneData != null)
            {
                // The map is read with the keys "name" and "phone"; a null map means no number
                // could be taken from the contact, and the fields keep their previous text.
                txtName.setText(phoneData.get("name"));
                txtNumber.setText(phoneData.get("phone"));
            }
            else
            {
                showAlertDialogError(getString(R.string.sc_message_cant_get_phone_number));
            }
        } 
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // DBクローズ
        if (helper != null) {
            helper.close();
        }
    }

    private View.OnClickListener getOnClickListener(final int requestCode)
    {
        View.OnClickListener onClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = contactAccessor.getContactPickerIntent();
                startActivityForResult(intent, requestCode);
            }
        };

        return onClickListener;
    }

    /**
     * Saves the current name and number. The number must be non-empty, while an empty name is
     * accepted and stored as it is.
     */
    private View.OnClickListener getOnClickListenerEntry()
    {
        View.OnClickListener onClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 名前・番号を取得する
                String name = txtName.getText().toString();
                String number = txtNumber.getText().toString();

                // 番号の入力チェックを行う
                if("".equals(number))
                {
                    showAlertDialogError(getString(R.string.sc_message_set_emergency_number));
                }
                else
                {
                    // 設定登録
                    try
                    {
                        // The completion dialog appears only if registerPhone returns without
                        // throwing; otherwise the exception message is shown instead.
                        helper.registerPhone(name, number);
                        showAlertDialogOK(ViewSetEmergency.this, getString(R.string.sc_message_completed_entry));
                    }
                    catch (Exception ex)
                    {
                        showAlertDialogError(ex.getMessage());
                    }
                }
            }
        };

        return onClickListener;
    }
}
