/*
 * Lets the user choose up to two email recipients for each of four scenes, keyed "0" to "3", from
 * the device contacts and save them to the database. onCreate binds eight name fields and eight
 * address fields, wires up the buttons and fills the fields from DBHelper. Each address-book
 * button starts the contact picker with its own request code, and onActivityResult turns that code
 * back into the pair of fields to fill. The entry button writes all eight pairs back through
 * DBHelper, and the clear button deletes every stored email after confirmation and then reloads
 * the screen. The helper opened in onCreate is shared by every handler and closed in onDestroy.
 */
package jp.co.dradeza.SafeConfirmation;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.dradeza.ICT.R;

/**
 * メール情報設定クラス
 *
 */
public class ViewSetEmail extends CommonActivity {

    /**
     * Each request code is also the position of its field pair in getTxtNames and getTxtAddrs, so
     * the values must stay 0 to 7 in the order 11, 12, 21, 22 and so on. For example, code 5
     * (PICK_CONTACT_REQUEST32) selects index 5, which is txtMailName32 and txtMailAddr32.
     */
    private final int PICK_CONTACT_REQUEST11 = 0;
    private final int PICK_CONTACT_REQUEST12 = 1;
    private final int PICK_CONTACT_REQUEST21 = 2;
    private final int PICK_CONTACT_REQUEST22 = 3;
    private final int PICK_CONTACT_REQUEST31 = 4;
    private final int PICK_CONTACT_REQUEST32 = 5;
    private final int PICK_CONTACT_REQUEST41 = 6;
    private final int PICK_CONTACT_REQUEST42 = 7;

    // DBHelper 
    private DBHelper helper = null;

    // 送信先
    private TextView txtMailName11 = null;
    private TextView txtMailName12 = null;
    private TextView txtMailName21 = null;
    private TextView txtMailName22 = null;
    private TextView txtMailName31 = null;
    private TextView txtMailName32 = null;
    private TextView txtMailName41 = null;
    private TextView txtMailName42 = null;
    private TextView txtMailAddr11 = null;
    private TextView txtMailAddr12 = null;
    private TextView txtMailAddr21 = null;
    private TextView txtMailAddr22 = null;
    private TextView txtMailAddr31 = null;
    private TextView txtMailAddr32 = null;
    private TextView txtMailAddr41 = null;
    private TextView txtMailAddr42 = null;

    // ボタン
    private Button btnEntry  = null;
    private Button btnClear = null;

    // アドレス帳起動ボタン
    private Button btnOpenAddressBook11 = null;
    private Button btnOpenAddressBook12 = null;
    private Button btnOpenAddressBook21 = null;
    private Button btnOpenAddressBook22 = null;
    private Button btnOpenAddressBook31 = null;
    private Button btnOpenAddressBook32 = null;
    private Button btnOpenAddressBook41 = null;
    private Button btnOpenAddressBook42 = null;

    // 電話帳アクセス(機種毎のアクセス管理者)
    private final ContactAccessor contactAccessor;

    {
        // This runs in the instance initializer, before onCreate, so the final field is already
        // set when any click listener or result callback uses it.
        contactAccessor = ContactAccessor.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sc_view_set_email);
        // The helper must exist before showViewSetEmail runs at the end of onCreate, and it stays
        // open for the click handlers until onDestroy.
        helper = new DBHelper(this);

        txtMailName11 = (TextView) findViewById(R.id.TxtMailName11);
        txtMailName12 = (TextView) findViewById(R.id.TxtMailName12);
        txtMailName21 = (TextView) findViewById(R.id.TxtMailName21);
        txtMailName22 = (TextView) findViewById(R.id.TxtMailName22);
        txtMailName31 = (TextView) findViewById(R.id.TxtMailName31);
        txtMailName32 = (TextView) findViewById(R.id.TxtMailName32);
        txtMailName41 = (TextView) findViewById(R.id.TxtMailName41);
        txtMailName42 = (TextView) findViewById(R.id.TxtMailName42);

        txtMailAddr11 = (TextView) findViewById(R.id.TxtMailAddr11);
        txtMailAddr12 = (TextView) findViewById(R.id.TxtMailAddr12);
        txtMailAddr21 = (TextView) findViewById(R.id.TxtMailAddr21);
        txtMailAddr22 = (TextView) findViewById(R.id.TxtMailAddr22);
        txtMailAddr31 = (TextView) findViewById(R.id.TxtMailAddr31);
        txtMailAddr32 = (TextView) findViewById(R.id.TxtMailAddr32);
        txtMailAddr41 = (TextView) findViewById(R.id.TxtMailAddr41);
        txtMailAddr42 = (TextView) findViewById(R.id.TxtMailAddr42);

        btnEntry = (Button) findViewById(R.id.BtnEntry);
        btnEntry.setOnClickListener(getOnClickListenerEntry());

        btnClear = (Button) findViewById(R.id.BtnClear);
        btnClear.setOnClickListener(getOnClickListenerClear());

        btnOpenAddressBook11 = (Button) findViewById(R.id.BtnSetEmail11);
        btnOpenAddressBook12 = (Button) findViewById(R.id.BtnSetEmail12);
        btnOpenAddressBook21 = (Button) findViewById(R.id.BtnSetEmail21);
        btnOpenAddressBook22 = (Button) findViewById(R.id.BtnSetEmail22);
        btnOpenAddressBook31 = (Button) findViewById(R.id.BtnSetEmail31);
        btnOpenAddressBook32 = (Button) findViewById(R.id.BtnSetEmail32);
        btnOpenAddressBook41 = (Button) findViewById(R.id.BtnSetEmail41);
        btnOpenAddressBook42 = (Button) findViewById(R.id.BtnSetEmail42);
        // Each button passes a different request code, so the picker result can be routed back to
        // the matching name and address pair.
        btnOpenAddressBook11.setOnClickListener(getOnClickListener(PICK_CONTACT_REQUEST11));
        btnOpenAddressBook12.setOnClickListener(getOnClickListener(PICK_CONTACT_REQUEST12));
        btnOpenAddressBook21.setOnClickListener(getOnClickListener(PICK_CONTACT_REQUEST21));
        btnOpenAddressBook22.setOnClickListener(getOnClickListener(PICK_CONTACT_REQUEST22));
        btnOpenAddressBook31.setOnClickListener(getOnClickListener(PICK_CONTACT_REQUEST31));
        btnOpenAddressBook32.setOnClickListener(getOnClickListener(PICK_CONTACT_REQUEST32));
        btnOpenAddressBook41.setOnClickListener(getOnClickListener(PICK_CONTACT_REQUEST41));
        btnOpenAddressBook42.setOnClickListener(getOnClickListener(PICK_CONTACT_REQUEST42));

        // Loading comes after all views are found, because showViewSetEmail reaches the fields
        // through getArrayTxtNames and getArrayTxtAddrs.
        showViewSetEmail();
    }

    /**
     * A cancelled or failed pick leaves the fields as they were; the request code is passed on
     * unchanged and used as an array index.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // アドレス帳検索に成功した場合のみ
        if (resultCode == RESULT_OK) {
            // デバイス毎の連絡先取得式インスタンスを用いてメールアドレス・名前を取得
            getEmailFromContents(requestCode, data);
        } 
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // DBクローズ
        if (helper != null) {
            // The null check covers the case where onCreate did not get as far as creating the
            // helper.
            helper.close();
        }
    }

    /**
     * Fills the screen one scene at a time: the first row returned for a scene goes to slot 1, the
     * second row to slot 2, and any further rows are not shown. A scene with no rows has both
     * slots blanked, while a scene with exactly one row leaves slot 2 holding whatever text it had
     * before. If reading a scene throws, an error dialog is shown and the remaining scenes are not
     * loaded; the cursor is closed either way.
     */
    private void showViewSetEmail() {
        ArrayList<ArrayList<TextView>> txtNames = getArrayTxtNames();
        ArrayList<ArrayList<TextView>> txtAddrs = getArrayTxtAddrs();

        // These scene keys are the same strings the entry handler stores, so the outer list index
        // i always matches the scene key scenes[i].
        String[] scenes = new String[]{"0", "1", "2", "3"};
        for (int i = 0; i < scenes.length; i++) {
            Cursor cursor = null;
            try {
                TextView txtName = txtNames.get(i).get(0);
                TextView txtAddr = txtAddrs.get(i).get(0);
                cursor = helper.selectEmail(scenes[i]);
                // A null cursor is treated the same as an empty result.
                if (cursor != null && cursor.moveToFirst()) {
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String addr = cursor.getString(cursor.getColumnIndex("address"));
                    txtName.setText(name);
                    txtAddr.setText(addr);

                    // 次の行があれば表示
                    if (cursor.moveToNext()) {
                        name = cursor.getString(cursor.getColumnIndex("name"));
                        addr = cursor.getString(cursor.getColumnIndex("address"));
                        txtName = txtNames.get(i).get(1);
                        txtAddr = txtAddrs.get(i).get(1);
                        txtName.setText(name);
                        txtAddr.setText(addr);
                    }
                } else {
                    // Blanking both slots matters after a clear, when the fields would otherwise
                    // still show the deleted values.
                    txtName.setText("");
                    txtAddr.setText("");
                    txtName = txtNames.get(i).get(1);
                    txtAddr = txtAddrs.get(i).get(1);
                    txtName.setText("");
                    txtAddr.setText("");
                }
            } catch (Exception ex) {
                showAlertDialogError(ex.getMessage());
                break;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Builds a listener that opens the contact picker supplied by contactAccessor and tags the
     * request with requestCode, which comes back in onActivityResult to choose the target fields.
     */
    private View.OnClickListener getOnClickListener(final int requestCode) {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = contactAccessor.getContactPickerIntent();
                startActivityForResult(intent, requestCode);
            }
        };

        return onClickListener;
    }

    /**
     * 電話帳連絡先から取得した情報からメールアドレスの取得・画面への表示を行う
     * 
     * @param intent コンタクトピッカーから返却されてきたインテント
     * 
     */
    private void getEmailFromContents(int requestCode, Intent intent) {

        // The map is read with the keys "name" and "mail"; a null result means no email could be
        // taken from the chosen contact.
        HashMap<String, String> emailData = contactAccessor.getEmailData(this, intent);

        if (emailData != null) {
            // The request code indexes the flat eight-element arrays; for example, code 2
            // (PICK_CONTACT_REQUEST21) selects txtMailName21 and txtMailAddr21.
            TextView txtName = getTxtNames()[requestCode];
            TextView txtAddr = getTxtAddrs()[requestCode];
            txtName.setText(emailData.get("name"));
            txtAddr.setText(emailData.get("mail"));
        } else {
            // On failure the fields keep their previous text.
            showAlertDialogError(getString(R.string.sc_message_cant_get_email));
        }
    }

    /**
     * Creates the listener that saves all eight slots in a single registerEmail call.
     */
    private View.OnClickListener getOnClickListenerEntry() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // シーンに対する連絡先名/メールアドレスを格納するリストを作成する
                ArrayList<String> listNames = new ArrayList<String>();
                // The three lists are parallel: entry k holds the name, address and scene of one
                // slot, ordered by scene and then by slot within the scene. For example, k = 3 is
                // scene "1", slot 2 (txtMailName22 and txtMailAddr22). Blank slots are added too,
                // as empty strings, so each save sends exactly eight entries.
                ArrayList<String> listAddrs = new ArrayList<String>();
                ArrayList<String> listScenes = new ArrayList<String>();

                ArrayList<ArrayList<TextView>> txtNames = getArrayTxtNames();
                ArrayList<ArrayList<TextView>> txtAddrs = getArrayTxtAddrs();

                String[] scenes = new String[]{"0", "1", "2", "3"};
                for (int i = 0; i < scenes.length; i++) {
                    for (int j = 0; j < 2; j++) {
                        TextView txtName = txtNames.get(i).get(j);
                        TextView txtAddr = txtAddrs.get(i).get(j);
                        listNames.add(txtName.getText().toString());
                        listAddrs.add(txtAddr.getText().toString());
                        listScenes.add(scenes[i]);
                    }
                }

                // DBに設定を登録する
                try {
                    // The completion dialog is shown only if registerEmail returns without
                    // throwing; otherwise the exception message is shown and the fields are left
                    // untouched.
                    helper.registerEmail(listScenes, listNames, listAddrs);
                    showAlertDialogOK(ViewSetEmail.this, getString(R.string.sc_message_completed_entry));
                } catch (Exception ex) {
                    showAlertDialogError(ex.getMessage());
                }
            }
        };

        return onClickListener;
    }

    /**
     * Creates the listener for deleting every stored email. The click itself only asks for
     * confirmation; the removal runs in the dialog's positive callback.
     */
    private View.OnClickListener getOnClickListenerClear() {

        View.OnClickListener onClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 全て削除してよろしいですか?
                showAlertDialogCheck(getString(R.string.sc_message_delete_all_email),

                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // DBから全て削除する
                                try {
                                    helper.removeAllEmail();
                                } catch (Exception ex) {
                                    showAlertDialogError(ex.getMessage());
                                    // Returning here skips the reload, so a failed delete leaves
                                    // the screen showing the values that are still stored.
                                    return;
                                }

                                // 画面をクリアする
                                showViewSetEmail();
                            }
                        },

                        new DialogInterface.OnClickListener() {
                            // The negative callback is empty, so choosing it changes neither the
                            // database nor the screen.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
            }
        };

        return onClickListener;
    }

    /**
     * Groups the name fields by scene: outer index 0 to 3 matches scene keys "0" to "3", and inner
     * index 0 or 1 is the slot. The lists are rebuilt on each call from the current field
     * references, so this must only be called after onCreate has found the views.
     */
    private ArrayList<ArrayList<TextView>> getArrayTxtNames() {
        ArrayList<ArrayList<TextView>> txtNames = new ArrayList<ArrayList<TextView>>();
        ArrayList<TextView> list1 = new ArrayList<TextView>();
        ArrayList<TextView> list2 = new ArrayList<TextView>();
        ArrayList<TextView> list3 = new ArrayList<TextView>();
        ArrayList<TextView> list4 = new ArrayList<TextView>();
        list1.add(txtMailName11);
        list1.add(txtMailName12);
        list2.add(txtMailName21);
        list2.add(txtMailName22);
        list3.add(txtMailName31);
        list3.add(txtMailName32);
        list4.add(txtMailName41);
        list4.add(txtMailName42);
        txtNames.add(list1);
        txtNames.add(list2);
        txtNames.add(list3);
        txtNames.add(list4);
        return txtNames;
    }

    /**
     * Uses the same layout as getArrayTxtNames for the address fields, so a name and an address at
     * the same indices belong together.
     */
    private ArrayList<ArrayList<TextView>> getArrayTxtAddrs() {
        ArrayList<ArrayList<TextView>> txtAddrs = new ArrayList<ArrayList<TextView>>();
        ArrayList<TextView> list1 = new ArrayList<TextView>();
        ArrayList<TextView> list2 = new ArrayList<TextView>();
        ArrayList<TextView> list3 = new ArrayList<TextView>();
        ArrayList<TextView> list4 = new ArrayList<TextView>();
        list1.add(txtMailAddr11);
        list1.add(txtMailAddr12);
        list2.add(txtMailAddr21);
        list2.add(txtMailAddr22);
        list3.add(txtMailAddr31);
        list3.add(txtMailAddr32);
        list4.add(txtMailAddr41);
        list4.add(txtMailAddr42);
        txtAddrs.add(list1);
        txtAddrs.add(list2);
        txtAddrs.add(list3);
        txtAddrs.add(list4);
        return txtAddrs;
    }

    /**
     * A flat view of the same name fields, indexed by picker request code as 2 × scene index +
     * slot index. For example, the fourth scene, second slot (txtMailName42) is 2 × 3 + 1 = 7.
     */
    private TextView[] getTxtNames() {
        TextView[] txtNames = new TextView[]
                {
                        txtMailName11,
                        txtMailName12,
                        txtMailName21,
                        txtMailName22,
                        txtMailName31,
                        txtMailName32,
                        txtMailName41,
                        txtMailName42,
                };
        return txtNames;
    }

    /**
     * The address counterpart of getTxtNames, ordered the same way, so one request code selects a
     * matching name and address.
     */
    private TextView[] getTxtAddrs() {
        TextView[] txtAddrs = new TextView[]
                {
                        txtMailAddr11,
                        txtMailAddr12,
                        txtMailAddr21,
                        txtMailAddr22,
                        txtMailAddr31,
                        txtMailAddr32,
                        txtMailAddr41,
                        txtMailAddr42,
                };
        return txtAddrs;
    }
}
