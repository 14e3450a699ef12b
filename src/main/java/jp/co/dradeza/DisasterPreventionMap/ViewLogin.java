/*
 * Checks the entered login ID and password against the Username and Password extras this screen
 * was started with. The typed password is encrypted before the comparison, so the Password extra
 * is expected in encrypted form. A match on Login records the session through DBHelper and opens
 * ViewMapMain. A match on Change Password forwards all received extras to ViewChangePassword
 * instead.
 */
package jp.co.dradeza.DisasterPreventionMap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import jp.co.dradeza.ICT.R;

public class ViewLogin extends Activity implements View.OnClickListener {

	// DB ヘルパー
	private DBHelper helper = null;

	// 引数で受け取ったアプリ情報 、ユーザー情報
	private String androidID = null;
	/**
	 * Both are compared with equals, so a missing extra makes either button throw once the fields
	 * are non-empty.
	 */
	private String userName = null;
	private String password = null;
	/**
	 * These are never used here; they are only forwarded to ViewChangePassword.
	 */
	private int prevLatitude = 0;
	private int prevLongitude = 0;

	// UI コンポーネント
	private EditText editLoginID = null;
	private EditText editPassword = null;
	private Button buttonLogin = null;
	private Button buttonChangePassword = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.dpm_view_login);

		// アプリ ID を取得
		Intent intent = getIntent();
		this.androidID = intent.getStringExtra("AndroidID");

		// ユーザー情報と直前の位置情報を取得
		this.userName = intent.getStringExtra("Username");
		this.password = intent.getStringExtra("Password");
		this.prevLatitude = intent.getIntExtra("PrevLatitude", 0);
		this.prevLongitude = intent.getIntExtra("PrevLongitude", 0);

		// コンポーネントの参照を取得
		this.editLoginID = (EditText) findViewById(R.id.EditLoginID);
		this.editPassword = (EditText) findViewById(R.id.EditPassword);
		this.buttonLogin = (Button) findViewById(R.id.ButtonLogin);
		this.buttonLogin.setOnClickListener(this);
		this.buttonChangePassword = (Button) findViewById(R.id.ButtonChangePassword);
		// Both buttons share this listener, and onClick tells them apart by reference.
		this.buttonChangePassword.setOnClickListener(this);
	}

	public void onClick(View v) {
		if (v == this.buttonLogin) doLogin(); // ログイン処理
		if (v == this.buttonChangePassword) doChangePassword(); // パスワード変更処理
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The helper exists only after a successful login, hence the null check.
		if (this.helper != null) this.helper.close();
	}

	// ログイン
	private void doLogin() {

		String strLoginID = editLoginID.getText().toString();
		String strPassword = editPassword.getText().toString();

		// 暗号化
		if (!"".equals(strPassword)) {

			try {
				// An empty password is not encrypted, so the empty check below still catches it.
				strPassword = new String(DisasterPreventionMapUtil.SecretKey(strPassword));
			} catch (Exception ex) {
				// アラートを表示
				DisasterPreventionMapUtil.showAlertDialogError(this, ex.getMessage());
			}
		}

		// 未入力チェック
		if ("".equals(strLoginID) && "".equals(strPassword))
			DisasterPreventionMapUtil.showAlertDialogError(this, getString(R.string.dpm_message_empty_error_both));
		else if ("".equals(strLoginID))
			DisasterPreventionMapUtil.showAlertDialogError(this, getString(R.string.dpm_message_empty_error_login_id));
		else if ("".equals(strPassword))
			DisasterPreventionMapUtil.showAlertDialogError(this, getString(R.string.dpm_message_empty_error_password));

		// IDとパスワードが間違っているかどうかチェックする
		else if (!this.userName.equals(strLoginID) || !this.password.equals(strPassword))
			DisasterPreventionMapUtil.showAlertDialogError(this, getString(R.string.dpm_message_invalid_error_login));

		// IDとパスワードが合っていたら、ログイン状態を記録する
		if (this.userName.equals(strLoginID) && this.password.equals(strPassword)) {

			// ユーザー情報
			this.helper = new DBHelper(this);
			// Records the logged-in state in the database before ViewMapMain starts.
			this.helper.updateSessionIN(); // ログインしたことを示す値を記録する

			// 遷移先のアクティビティを起動
			startActivity(new Intent(this, ViewMapMain.class));

			// 自アクティビティを閉じる
			finish();
		}
	}

	// パスワードの変更
	private void doChangePassword() {

		// Runs the same encryption, empty and match checks as doLogin; only the destination
		// differs.
		String strLoginID = editLoginID.getText().toString();
		String strPassword = editPassword.getText().toString();

		// 暗号化
		if (!"".equals(strPassword)) {

			try {
				strPassword = new String(DisasterPreventionMapUtil.SecretKey(strPassword));
			} catch (Exception ex) {
				// アラートを表示
				DisasterPreventionMapUtil.showAlertDialogError(this, ex.getMessage());
			}
		}

		// 未入力チェック
		if ("".equals(strLoginID) && "".equals(strPassword))
			DisasterPreventionMapUtil.showAlertDialogError(this, getString(R.string.dpm_message_empty_error_both));
		else if ("".equals(strLoginID))
			DisasterPreventionMapUtil.showAlertDialogError(this, getString(R.string.dpm_message_empty_error_login_id));
		else if ("".equals(strPassword))
			DisasterPreventionMapUtil.showAlertDialogError(this, getString(R.string.dpm_message_empty_error_password));

		// IDとパスワードが間違っているかどうかチェックする
		else if (!this.userName.equals(strLoginID) || !this.password.equals(strPassword))
			DisasterPreventionMapUtil.showAlertDialogError(this, getString(R.string.dpm_message_invalid_error_login));

		// IDとパスワードが合っていたら、パスワード変更画面に移動する
		if (this.userName.equals(strLoginID) && this.password.equals(strPassword)) {

			// 改めてインテントを作成 パスワードの変更画面へ移動
			Intent intent = new Intent(this, ViewChangePassword.class);

			// 引数をセット
			intent.putExtra("AndroidID", this.androidID);
			intent.putExtra("Username", this.userName);
			// Forwards the stored password from the extras, not the text the user typed.
			intent.putExtra("Password", this.password);
			intent.putExtra("PrevLatitude", this.prevLatitude);
			intent.putExtra("PrevLongitude", this.prevLongitude);

			// 遷移先のアクティビティを起動
			startActivity(intent);

			// 自アクティビティを閉じる
			finish();
		}
	}
}
