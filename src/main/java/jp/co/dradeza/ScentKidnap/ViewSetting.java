/*
 * Settings screen where the user stores a Gmail account, two mail recipients and an automatic-send
 * time window with an interval, all through DBHelper. onCreate wires the buttons and ends with
 * showSettings, which fills the form with defaults and then overwrites them from the stored rows.
 * The account check mails the account to itself on a SendMailThread and reports through handler.
 * The address buttons start the contact picker, and onActivityResult puts the result into the row
 * picked by the request code. Entry saves all three groups, and Clear deletes them after a
 * confirmation and reloads the form.
 */
package jp.co.dradeza.ScentKidnap;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jp.co.dradeza.ICT.R;

/**
 * セント・キッドナップ設定画面. アカウント、宛先、自動配信の時間帯と間隔を登録する.
 */
public class ViewSetting extends CommonActivity {
	//自動配信間隔(分)の選択肢
	private static final List<Long> INTERVALS = Arrays.asList(5L, 10L, 15L, 30L, 60L);

	private DBHelper helper = null;
	private EditText editAccountName, editAccountPass;
	/**
	 * Index 0 and 1 are the two recipients; the address buttons use the same index as their
	 * request code.
	 */
	private EditText[] editNames, editMails;
	private TextView textStartedAt, textFinishedAt;
	private ToggleButton toggleTimer;
	private Spinner spinnerInterval;

	/**
	 * Receives the result of the account check. The account-check click opened progressDialog
	 * before starting the thread, so it is always dismissed here first.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			if (msg.what == ScentKidnapUtil.MESSAGE_WHAT_SUCCESS) {
				showAlertDialogOK(getString(R.string.sk_message_account_setting_is_ok));
			} else {
				showAlertDialogError(getString(R.string.sk_message_account_setting_is_ng));
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sk_view_setting);
		helper = new DBHelper(this);

		editAccountName = (EditText) findViewById(R.id.EditAccountName);
		editAccountPass = (EditText) findViewById(R.id.EditAccountPass);
		editNames = new EditText[] { (EditText) findViewById(R.id.EditAddress1Name), (EditText) findViewById(R.id.EditAddress2Name) };
		editMails = new EditText[] { (EditText) findViewById(R.id.EditAddress1Mail), (EditText) findViewById(R.id.EditAddress2Mail) };
		textStartedAt = (TextView) findViewById(R.id.TextStartedAt);
		textFinishedAt = (TextView) findViewById(R.id.TextFinishedAt);
		toggleTimer = (ToggleButton) findViewById(R.id.ToggleTimer);
		spinnerInterval = (Spinner) findViewById(R.id.SpinnerInterval);
		ArrayAdapter<Long> adapter = new ArrayAdapter<Long>(this, android.R.layout.simple_spinner_item, INTERVALS);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerInterval.setAdapter(adapter);

		findViewById(R.id.ButtonAccountCheck).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String user = editAccountName.getText().toString();
				String pass = editAccountPass.getText().toString();
				// Both fields are required, so a blank entry never starts a send.
				if ("".equals(user) || "".equals(pass)) {
					showAlertDialogError(getString(R.string.sk_message_account_noinput));
					return;
				}
				showProgressDialog(getString(R.string.sk_message_account_checking));
				// The test mail goes to the account's own Gmail address, built from the user name,
				// so a successful send proves the user and password work.
				new SendMailThread(ViewSetting.this, handler, user, pass, user + "@gmail.com",
						getString(R.string.sk_mail_body_account_id_ok), ScentKidnapUtil.MESSAGE_WHAT_SUCCESS).start();
			}
		});
		setAddressBookButton((Button) findViewById(R.id.ButtonAddress1), 0);
		setAddressBookButton((Button) findViewById(R.id.ButtonAddress2), 1);
		setClockButton((Button) findViewById(R.id.ButtonClockStart), textStartedAt);
		setClockButton((Button) findViewById(R.id.ButtonClockFinish), textFinishedAt);
		findViewById(R.id.ButtonEntry).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					ArrayList<String> names = new ArrayList<String>();
					ArrayList<String> mails = new ArrayList<String>();
					// Always exactly two pairs, so blank recipient fields are passed as empty
					// strings.
					for (int i = 0; i < 2; i++) {
						names.add(editNames[i].getText().toString());
						mails.add(editMails[i].getText().toString());
					}
					// The three writes are not grouped. If a later one throws, the earlier ones
					// stay written and the exception message is shown.
					helper.registAccount(editAccountName.getText().toString(), editAccountPass.getText().toString());
					helper.registerEmail(names, mails);
					// The toggle is stored as 1 or 0, and the interval is the Long chosen in the
					// spinner, for example 15 when the third item is selected.
					helper.registerClock(textStartedAt.getText().toString(), textFinishedAt.getText().toString(),
							toggleTimer.isChecked() ? 1 : 0, (Long) spinnerInterval.getSelectedItem());
					showAlertDialogOK(getString(R.string.sk_message_complete_regist));
				} catch (Exception ex) {
					showAlertDialogError(ex.getMessage());
				}
			}
		});
		findViewById(R.id.ButtonClear).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showAlertDialogCheck(getString(R.string.sk_message_delete_all), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						helper.removeAllAccount();
						helper.removeAllEmail();
						helper.removeAllClock();
						showSettings();
					}
				}, null);
			}
		});
		// Loads the stored values once the views and listeners are ready.
		showSettings();
	}

	/**
	 * 登録済みの設定を画面に表示する. 未登録の時間帯は終日とする.
	 */
	private void showSettings() {
		// Each group is cleared before it is read, so after Clear, or with no stored row, the form
		// shows empty fields.
		editAccountName.setText("");
		editAccountPass.setText("");
		Cursor cursor = helper.selectAccount();
		if (cursor != null) {
			cursor.moveToFirst();
			editAccountName.setText(cursor.getString(cursor.getColumnIndex("user")));
			editAccountPass.setText(cursor.getString(cursor.getColumnIndex("pass")));
			cursor.close();
		}
		for (int i = 0; i < 2; i++) {
			editNames[i].setText("");
			editMails[i].setText("");
		}
		cursor = helper.selectEmail();
		if (cursor != null) {
			// Fills at most two rows, in cursor order; a third stored address is ignored.
			for (int i = 0; i < 2 && cursor.moveToNext(); i++) {
				editNames[i].setText(cursor.getString(cursor.getColumnIndex("name")));
				editMails[i].setText(cursor.getString(cursor.getColumnIndex("address")));
			}
			cursor.close();
		}
		// Defaults cover the whole day, with the timer off and the first interval (5 minutes)
		// selected.
		textStartedAt.setText("0:00");
		textFinishedAt.setText("23:59");
		toggleTimer.setChecked(false);
		spinnerInterval.setSelection(0);
		cursor = helper.selectClock();
		if (cursor != null) {
			cursor.moveToFirst();
			textStartedAt.setText(cursor.getString(cursor.getColumnIndex("started_at")));
			textFinishedAt.setText(cursor.getString(cursor.getColumnIndex("finished_at")));
			toggleTimer.setChecked(cursor.getInt(cursor.getColumnIndex("send_mail")) == 1);
			// The stored long is boxed to Long before indexOf, so it matches the list entries. A
			// value not in the list gives -1, which becomes 0, for example a stored 20 selects 5.
			spinnerInterval.setSelection(Math.max(0, INTERVALS.indexOf(cursor.getLong(cursor.getColumnIndex("interval")))));
			cursor.close();
		}
	}

	private void setAddressBookButton(Button button, final int requestCode) {
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The button's index is the request code, so onActivityResult knows which
				// recipient row the picked contact fills.
				startActivityForResult(ContactAccessor.getInstance().getContactPickerIntent(), requestCode);
			}
		});
	}

	private void setClockButton(Button button, final TextView textClock) {
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The label always has the form "H:MM", for example "9:05" opens the picker at 9
				// and 5. An unparseable label would throw here.
				String[] clock = textClock.getText().toString().split(":");
				new TimePickerDialog(ViewSetting.this, new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						// Minutes are padded and hours are not, for example 7 and 5 give "7:05",
						// which is the same form that split and parseInt read back.
						textClock.setText(String.format("%d:%02d", hourOfDay, minute));
					}
				}, Integer.parseInt(clock[0]), Integer.parseInt(clock[1]), true).show();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker leaves the form unchanged. A contact without an e-mail gives a null
		// map and an error message.
		if (resultCode == RESULT_OK) {
			HashMap<String, String> emailData = ContactAccessor.getInstance().getEmailData(this, data);
			if (emailData != null) {
				editNames[requestCode].setText(emailData.get("name"));
				editMails[requestCode].setText(emailData.get("mail"));
			} else {
				showAlertDialogError(getString(R.string.sk_message_cant_get_email));
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The database helper is closed only after the activity is torn down, since the screen
		// uses it until then.
		helper.close();
	}
}
