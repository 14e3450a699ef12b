/*
 * Registers a new account: validates the login ID, password and confirmation, encrypts the
 * password, and posts the data as a multipart form to the server. The request runs on an
 * HTTPHandler thread, which reports back through the handler field, and the response body is read
 * from the shared WrapParams. The screen opens ViewCompleated only when that body parses to the
 * integer 1; every other outcome shows an error alert and leaves the user on this screen.
 */
package jp.co.dradeza.DisasterPreventionMap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import jp.co.dradeza.ICT.R;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class ViewCreateAccount extends Activity implements View.OnClickListener {

	// アプリ ID
	private String androidID = null;

	// UI コンポーネント
	private EditText editLoginID = null;
	private EditText editPassword = null;
	private EditText editConfirmation = null;
	private Button buttonEntry = null;

	/**
	 * Created fresh on each submission in insertTerminalDataByID and read back in moveToNextView
	 * once the success message arrives, so the two methods must always use the same instance.
	 */
	protected WrapParams wParams = null;

	// ハンドラ
	private final Handler handler = new Handler() {
		// The progress dialog is dismissed before the switch, so it closes on both error and
		// success.
		@Override
		public void handleMessage(Message msg) {
			// プログレスダイアログを消す
			DisasterPreventionMapUtil.dismissProgress();
			switch (msg.what) {
			case DisasterPreventionMapUtil.MESSAGE_WHAT_ERROR:
				// Calls toString on msg.obj, so an error message must carry a non-null obj.
				String strErr = String.format("%s\n%s", getString(R.string.dpm_message_connection_error), msg.obj.toString());
				// アラートを表示して終了
				DisasterPreventionMapUtil.showAlertDialogError(ViewCreateAccount.this, strErr);
				break;
			case DisasterPreventionMapUtil.MESSAGE_WHAT_SUCCESS:
				// Success only means a response arrived; whether registration worked is decided
				// from the response body.
				moveToNextView();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.dpm_view_create_account);

		// アプリ ID を取得
		Intent intent = getIntent();
		// Sent unchanged as the AndroidID form part.
		androidID = intent.getStringExtra("AndroidID");

		// コンポーネントの参照を取得
		this.editLoginID = (EditText) findViewById(R.id.EditLoginID);
		this.editPassword = (EditText) findViewById(R.id.EditPassword);
		this.editConfirmation = (EditText) findViewById(R.id.EditConfirmation);

		this.buttonEntry = (Button) findViewById(R.id.ButtonEntry);
		// This is the only registered button, so onClick does not check which view was clicked.
		this.buttonEntry.setOnClickListener(this);
	}

	public void onClick(View v) {

		// 入力チェック OK なら登録
		if (this.checkInputData()) insertTerminalDataByID();
	}

	// ログイン ID 、パスワード 、確認用パスワードの入力検査
	private boolean checkInputData() {

		// Holds the alert text for whichever check failed first; it is null only when every check
		// passes.
		String msg = null;
		boolean result = false;

		String strUserName = editLoginID.getText().toString();
		String strPassword = editPassword.getText().toString();
		String strConfirmation = editConfirmation.getText().toString();

		// 未入力チェック
		if ("".equals(strUserName) && "".equals(strPassword))
			msg = getString(R.string.dpm_message_empty_error_both);
		else if ("".equals(strUserName))
			msg = getString(R.string.dpm_message_empty_error_login_id);
		else if ("".equals(strPassword))
			msg = getString(R.string.dpm_message_empty_error_password);
		else if ("".equals(strConfirmation))
			msg = getString(R.string.dpm_message_empty_error_confirmation);
		else
			result = true;

		// 文字列長のチェック UTF-8
		if (result) {
			try {

				// Limits count UTF-8 bytes, not characters: 32 ASCII characters pass, but 11
				// three-byte characters make 33 bytes and are rejected.
				if (strUserName.getBytes("utf-8").length > 32) {

					result = false;
					msg = getString(R.string.dpm_message_length_error_login_id);

				} else if (strPassword.getBytes("utf-8").length > 16 || strConfirmation.getBytes("utf-8").length > 16) {
					result = false;
					msg = getString(R.string.dpm_message_length_error_password);
				}
			} catch (UnsupportedEncodingException ex) {
				result = false;
				msg = ex.getMessage();
			}
		}

		// パスワードと、確認用パスワードの一致を確かめる
		if (result && !strPassword.equals(strConfirmation)) {
			// Runs only after the empty and length checks pass, so those errors take priority over
			// a mismatch.
			result = false;
			msg = getString(R.string.dpm_message_mismatch_password_error);
		}

		// エラーの場合はメッセージダイアログを表示
		if (!result) DisasterPreventionMapUtil.showAlertDialogError(this, msg);

		// When this is false, the alert has already been shown.
		return result;
	}

	// 入力したユーザー情報をサーバーに登録
	private void insertTerminalDataByID() {

		// パスワードを暗号化
		byte[] bytepassword = null;	// パスワードを暗号化した値
		try {
			bytepassword = DisasterPreventionMapUtil.SecretKey(this.editPassword.getText().toString());
		} catch (Exception ex) {
			// アラートを表示
			DisasterPreventionMapUtil.showAlertDialogError(this, ex.getMessage());
		}

		// 送信データを作成
		MultipartEntity entity = null;

		try {

			// マルチパートフォームデータを作成
			entity = new MultipartEntity();

			// The encrypted bytes are turned into a String with the platform default charset, then
			// sent as UTF-8.
			entity.addPart("AndroidID", new StringBody(this.androidID));	// アプリ ID
			entity.addPart("Username", new StringBody(editLoginID
					.getText().toString(), Charset.forName("UTF-8")));				// ユーザー名
			entity.addPart("Password", new StringBody(new String(bytepassword), Charset.forName("UTF-8")));	// 暗号化したパスワード
			// A new account always starts with a previous position of zero.
			entity.addPart("PrevLatitude", new StringBody("0"));					// 直前の緯度
			entity.addPart("PrevLongitude", new StringBody("0"));				// 直前の経度

		} catch (Exception e) {
			// アラートを表示して処理を終了
			DisasterPreventionMapUtil.showAlertDialogError(this, e.getMessage());
			// Returning here, before the progress dialog is shown, leaves no dialog open.
			return;
		}

		// プログレスダイアログを表示
		DisasterPreventionMapUtil.showProgressDialog(this, getString(R.string.dpm_message_dialog_processing));

		// HTTP 通信用
		this.wParams = new WrapParams(); // レスポンスデータを受け取り、WebServerのinsert_terminal_dataを呼び出す

		// 別スレッドで実行してハンドラを設定
		HTTPHandler thread = new HTTPHandler(handler, this.wParams, DisasterPreventionMapUtil.REQUEST_INSERT_TERMINAL_DATA, entity);
		// The handler passed in is the way results get back to handleMessage on the thread that
		// created it.
		thread.start();
	}

	// 登録完了画面へ移動
	private void moveToNextView() {

		// 登録処理の結果を解析
		StringBuilder sb = new StringBuilder();
		BufferedReader bufReader = null;

		int result = 0;

		try {
			try {
				// Lines are joined with no separator, so a body of "1" plus a newline becomes "1".
				bufReader = new BufferedReader(new InputStreamReader(wParams.getInputStream(), "iso-8859-1"), 8);
				String strLine = null;
				while ((strLine = bufReader.readLine()) != null) sb.append(strLine);
				// An empty or non-numeric body throws, and the catch below shows the exception
				// text.
				result = Integer.valueOf(sb.toString());

			} catch (Exception ex) {
				// アラートを表示して処理を終了
				DisasterPreventionMapUtil.showAlertDialogError(this, ex.getMessage());
				// The finally block still runs after this return and closes the stream.
				return;
			}

		} finally {

			if (wParams != null) {
				try {
					// A failure to close shows an alert, and the return skips navigation even
					// after a successful parse.
					wParams.closeInputStream();
				} catch (IOException ex) {
					// アラートを表示して処理を終了
					DisasterPreventionMapUtil.showAlertDialogError(this, ex.getMessage());
					return;
				}
			}
		}

		// 登録処理の結果からアクティビティ遷移
		if (result == 1) {

			// 登録完了
			Intent intent = new Intent(this, ViewCompleated.class);
			// 遷移先のアクティビティを起動
			startActivity(intent);

			// 自アクティビティを閉じる
			finish();

		} else {
			// アラートを表示
			DisasterPreventionMapUtil.showAlertDialogError(this, getString(R.string.dpm_message_create_account_failed));
		}
	}
}
