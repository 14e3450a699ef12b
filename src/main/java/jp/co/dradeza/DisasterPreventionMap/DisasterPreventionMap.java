/*
 * Decides at startup whether to skip straight to the map or to run first-time setup, based on the
 * session row read through DBHelper. Setup is a chain of three HTTP requests (icon master, then
 * category master, then terminal data), each run on an HTTPHandler thread that writes the response
 * into a fresh WrapParams and posts the result to the shared handler. The handler uses the
 * processing field to tell which request just finished, stores its data and starts the next step
 * only if storing succeeded. androidID, wParams and processing are shared across these steps, so
 * each request must finish before the next one starts.
 */
package jp.co.dradeza.DisasterPreventionMap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import jp.co.dradeza.ICT.R;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 初期処理
 *
 */
public class DisasterPreventionMap extends Activity {
    /** android端末ID */
    private String androidID = null;
    /** 処理判別 */
    private String processing = null;
    /** ヘルパークラス */
    private DBHelper helper = null;
    /** TelephonyManagerクラス */
    private TelephonyManager telManager = null;
    /** WrapParamsクラス */
    private WrapParams wParams = null;
    /** 処理判別用文字列(アイコンマスタデータの取得、登録) */
    private final String PROCESS_Icon = "getIconMaster";
    /** 処理判別用文字列(カテゴリマスタデータの取得、登録) */
    private final String PROCESS_Category = "getCategoryMaster";
    /**
     * A null cursor means no session row exists yet, so one is registered before setup. When a row
     * exists, only a Session value of 1 skips setup; any other value runs the same setup chain as
     * a first launch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Activityの生成
        super.onCreate(savedInstanceState);

        // Helperクラスのインスタンス化
        helper = new DBHelper(this);

        // セッション情報を取得する
        Cursor cursor = helper.selectSession();

        // First launch: register the session row, read the device ID and start the download chain
        // with the icon master.
        if(cursor == null) {
            // セッション情報の登録
            helper.registerSession();

            // AndroidIDの取得
            telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            // androidID must be set here, before the chain reaches getTerminalData and
            // moveToNextView. Both use it, in the request body and in the match check.
            androidID = telManager.getDeviceId();

            // アイコンマスタデータの取得・登録
            getIconMasterData();
        } else {
            // データの先頭に移動
            cursor.moveToFirst();
            // Reads only the first row of the session cursor.
            if(cursor.getInt(cursor.getColumnIndex("Session")) == 1) {
                // セッションの情報がログインの状態の場合、地図画面へ遷移する
                startActivity(new Intent(this, ViewMapMain.class));
                // Finishing removes this activity from the back stack, so Back from the map does
                // not return to the startup screen.
                finish();
            }
            else {
                // AndroidIDの取得
                telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                androidID = telManager.getDeviceId();

                // アイコンマスタデータの取得・登録
                getIconMasterData();
            }
        }
        // cursorが開いている場合、閉じる
        if(cursor != null) {
            // Runs on every branch, including after finish(), so the cursor is never left open.
            cursor.close();
        }
    }

    @Override
    public void onDestroy() {
        // Activityの終了
        super.onDestroy();
        // ヘルパーが開かれている場合、閉じる
        if(helper != null) {
            // Closing the helper here means any handler callback that arrives after destruction
            // would use a closed helper.
            helper.close();
        }
    }

    /**
     * 端末データを取得する
     */
    private void getTerminalData() {
        // Last step of the chain, reached only after both master tables were stored successfully.
        MultipartEntity reqEntity = null;

        try
        {
            // リクエストパラメータの設定
            reqEntity = new MultipartEntity();
            // If building the body throws, an error dialog is shown and no request is sent, so the
            // chain stops here.
            reqEntity.addPart("AndroidID", new StringBody(androidID));
        }
        catch (Exception e) {
            // リクエストパラメータの設定に失敗した場合(エラーメッセージの表示)
            DisasterPreventionMapUtil.showAlertDialogErrorAfterClose(DisasterPreventionMap.this, e.getMessage());
            // 処理の終了
            return;
        }

        // ProgressDialogの表示
        DisasterPreventionMapUtil.showProgressDialog(DisasterPreventionMap.this, getString(R.string.dpm_message_dialog_starting));
        // A fresh WrapParams per request makes sure the handler reads this request's response, not
        // the previous one.
        wParams = new WrapParams();
        // processing now holds neither PROCESS_Icon nor PROCESS_Category, so the handler's final
        // else branch treats the reply as terminal data.
        processing = getString(R.string.dpm_message_dialog_processing);

        // HTTP処理を別スレッドで行う
        // パラメータは処理名とリクエストパラメータ
        HTTPHandler thread = new HTTPHandler(handler, wParams, DisasterPreventionMapUtil.REQUEST_GET_TERMINAL_DATA, reqEntity);
        // 別スレッドの開始
        thread.start();
    }

    /** ハンドラ */
    private final Handler handler = new Handler() {
        // Runs on the thread that created the handler, here the UI thread, so it may show dialogs
        // and start activities. The progress dialog is dismissed first, whatever the outcome.
        @Override
        public void handleMessage(Message msg) {
            // ProgressDialogの非表示
            DisasterPreventionMapUtil.dismissProgress();
            switch(msg.what) {
            // On error, the server message in msg.obj is appended to the connection-error text,
            // and the chain stops.
            case DisasterPreventionMapUtil.MESSAGE_WHAT_ERROR:
                // 通信エラー
                String strErr = String.format("%s\n%s"
                                             ,getString(R.string.dpm_message_connection_error)
                                             ,msg.obj.toString()
                                             );
                DisasterPreventionMapUtil.showAlertDialogErrorAfterClose(DisasterPreventionMap.this, strErr);
                break;
            // On success, the step is chosen by processing. Each store method returns false after
            // showing its own error, which stops the chain at that point.
            case DisasterPreventionMapUtil.MESSAGE_WHAT_SUCCESS:
                // 通信成功
                if(PROCESS_Icon.equals(processing)) {
                    // 処理が"getIconMaster"(アイコンマスタデータの取得に成功)

                    // アイコンマスタデータの登録
                    if(registerIconMaster())
                    {
                        // カテゴリマスタデータの取得
                        getCategoryMasterData();
                    }
                } else if(PROCESS_Category.equals(processing)) {
                    // 処理が"getCategoryMaster"(カテゴリマスタデータの取得に成功)

                    // カテゴリマスタデータの登録
                    if(registerCategoryMaster())
                    {
                        // 端末データの取得
                        getTerminalData();
                    }
                } else {
                    // 処理がその他(端末データの取得)

                    // 次の画面へ移動する
                    moveToNextView();
                }
                break;
            // Unknown message codes are ignored, but the progress dialog has already been
            // dismissed.
            default:
                // 何もしない
                break;
            }
        }
    };

    /**
     * 取得した端末情報から画面遷移を行う
     */
    private void moveToNextView() {
        // Reads the terminal-data reply and picks the next screen: login if the server returns
        // exactly one record whose AndroidID matches this device, otherwise account creation.
        StringBuilder sb = null;
        BufferedReader br = null;
        Intent intent = null;
        String strJSON = "";
        // 戻り値をString型で取得
        sb = new StringBuilder();
        try {
            String line;
            // Reads the whole response as UTF-8 line by line, re-adding a newline after each line.
            // The 8 is the reader's buffer size in characters.
            br = new BufferedReader(new InputStreamReader(wParams.getInputStream(), "utf-8"), 8);
            while((line = br.readLine()) != null ) {
                sb.append(line + "\n");
            }
            strJSON = sb.toString();
        } catch(Exception e) {
            DisasterPreventionMapUtil.showAlertDialogErrorAfterClose(DisasterPreventionMap.this, e.getMessage());
            return;
        } finally {
            // The stream is closed even when reading failed. A close failure also shows an error
            // and abandons navigation.
            if(wParams != null) {
                try {
                    wParams.closeInputStream();
                } catch (IOException e) {
                    DisasterPreventionMapUtil.showAlertDialogErrorAfterClose(DisasterPreventionMap.this, e.getMessage());
                    return;
                }
            }
        }

        try {
            // 取得したJSON情報をParseする
            JSONArray jArary = new JSONArray(strJSON);

            // A reply with zero records or with several records is treated as an unknown device.
            // For example, "[]" has length 0 and leads to account creation.
            if(jArary.length() != 1) {
                // 戻り値が1件でない場合、アカウント作成画面へ遷移する
                intent = new Intent(this, ViewCreateAccount.class);
                // アカウント作成画面へAndroidIDを送る
                intent.putExtra("AndroidID", androidID);
            }
            else {
                JSONObject jObj = jArary.getJSONObject(0);
                // A null androidID or a missing key throws here, and the catch below also falls
                // back to account creation.
                if(jObj != null && androidID.equals(jObj.getString("AndroidID"))) {
                    // AndroidIDが一致する場合、ログイン画面へ遷移
                    intent = new Intent(this, ViewLogin.class);
                    // ログイン画面へ下記の情報を送る
                    intent.putExtra("AndroidID", jObj.getString("AndroidID"));
                    intent.putExtra("Username", jObj.getString("Username"));
                    intent.putExtra("Password", jObj.getString("Password"));
                    // The previous position is passed as integers, read with getInt.
                    intent.putExtra("PrevLatitude", jObj.getInt("PrevLatitude"));
                    intent.putExtra("PrevLongitude", jObj.getInt("PrevLongitude"));
                }
                else {
                    // AndroidIDが一致しないか、nullの場合、アカウント作成画面へ遷移
                    intent = new Intent(this, ViewCreateAccount.class);
                    // アカウント作成画面へAndroidIDを送る
                    intent.putExtra("AndroidID", androidID);
                }
            }
        } catch(Exception e) {
            // 例外発生時はアカウント作成画面へ遷移
            intent = new Intent(this, ViewCreateAccount.class);
            // アカウント作成画面へAndroidIDを送る
            intent.putExtra("AndroidID", androidID);
        }

        // 遷移実行
        startActivity(intent);
        // Activityの終了
        finish();
    }

    /**
     * アイコンマスタデータを取得する
     */
    private void getIconMasterData() {
        // 処理をアイコンマスタデータ取得に設定
        processing = PROCESS_Icon;
        // ProgressDialogの表示
        DisasterPreventionMapUtil.showProgressDialog(DisasterPreventionMap.this, getString(R.string.dpm_message_dialog_db_setting));
        // WrapParamsのインスタンスを生成
        wParams = new WrapParams();
        // HTTP処理を別スレッドで行う
        // パラメータは処理名とリクエストパラメータ
        HTTPHandler thread = new HTTPHandler(handler, wParams, DisasterPreventionMapUtil.REQUEST_GET_ICON_MASTER_DATA, null);
        // 別スレッドの開始
        thread.start();
    }

    /**
     * アイコンマスタデータの登録
     *
     * @return true:成功 false:失敗
     */
    private boolean registerIconMaster() {
        // Reads the icon-master reply from the wParams filled by getIconMasterData. It returns
        // false, after showing an error, if reading, parsing or the database write fails.
        StringBuilder sb = null;
        BufferedReader br = null;
        String strJSON = "";
        // 戻り値をString型で取得
        sb = new StringBuilder();
        try {
            String line;
            br = new BufferedReader(new InputStreamReader(wParams.getInputStream(), "utf-8"), 8);
            while((line = br.readLine()) != null ) {
                sb.append(line + "\n");
            }
            strJSON = sb.toString();
        } catch(Exception e) {
            DisasterPreventionMapUtil.showAlertDialogErrorAfterClose(DisasterPreventionMap.this, e.getMessage());
            return false;
        } finally {
            if(wParams != null) {
                try {
                    wParams.closeInputStream();
                } catch (IOException e) {
                    DisasterPreventionMapUtil.showAlertDialogErrorAfterClose(DisasterPreventionMap.this, e.getMessage());
                    return false;
                }
            }
        }

        try {
            // 取得したJSON情報をParseする
            ArrayList<String> list = null;
            // Every element must have Icon, CCode, File and Dispname. One missing key throws
            // before anything is written, because rows are written only after the whole loop has
            // finished.
            JSONArray jArary = new JSONArray(strJSON);
            // Each row keeps the fixed column order Icon, CCode, File, Dispname expected by
            // DBHelper.registerIconMaster.
            ArrayList<ArrayList<String>> buffer = new ArrayList<ArrayList<String>>();

            for(int i = 0; i < jArary.length(); i++) {
                JSONObject jObj = jArary.getJSONObject(i);
                list = new ArrayList<String>();
                list.add(jObj.getString("Icon"));
                list.add(jObj.getString("CCode"));
                list.add(jObj.getString("File"));
                list.add(jObj.getString("Dispname"));
                buffer.add(list);
            }
            // DBに登録
            if(!buffer.isEmpty()) {
                helper.registerIconMaster(buffer);
            }
        } catch(Exception e) {
            DisasterPreventionMapUtil.showAlertDialogErrorAfterClose(DisasterPreventionMap.this, e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * カテゴリーマスタデータを取得する
     */
    private void getCategoryMasterData() {
        // 処理をカテゴリーマスタデータ取得に設定
        processing = PROCESS_Category;
        // ProgressDialogの表示
        DisasterPreventionMapUtil.showProgressDialog(DisasterPreventionMap.this, getString(R.string.dpm_message_dialog_db_setting));
        // WrapParamsのインスタンスを生成
        wParams = new WrapParams();
        // HTTP処理を別スレッドで行う
        // パラメータは処理名とリクエストパラメータ
        HTTPHandler thread = new HTTPHandler(handler, wParams, DisasterPreventionMapUtil.REQUEST_GET_CATEGORY_MASTER_DATA, null);
        // 別スレッドの開始
        thread.start();
    }

    /**
     * カテゴリーマスタデータの登録
     *
     * @return true:成功 false:失敗
     */
    private boolean registerCategoryMaster() {
        // Same flow as registerIconMaster, applied to the category-master reply.
        StringBuilder sb = null;
        BufferedReader br = null;
        String strJSON = "";
        // 戻り値をString型で取得
        sb = new StringBuilder();
        try {
            String line;
            br = new BufferedReader(new InputStreamReader(wParams.getInputStream(), "utf-8"), 8);
            while((line = br.readLine()) != null ) {
                sb.append(line + "\n");
            }
            strJSON = sb.toString();
        } catch(Exception e) {
            DisasterPreventionMapUtil.showAlertDialogErrorAfterClose(DisasterPreventionMap.this, e.getMessage());
            return false;
        } finally {
            if(wParams != null) {
                try {
                    wParams.closeInputStream();
                } catch (IOException e) {
                    DisasterPreventionMapUtil.showAlertDialogErrorAfterClose(DisasterPreventionMap.this, e.getMessage());
                    return false;
                }
            }
        }

        try {
            // 取得したJSON情報をParseする
            ArrayList<String> list = null;
            // Each element must have Code and Name. Rows are buffered in that order and written in
            // a single call after the loop.
            JSONArray jArary = new JSONArray(strJSON);
            ArrayList<ArrayList<String>> buffer = new ArrayList<ArrayList<String>>();

            for(int i = 0; i < jArary.length(); i++) {
                JSONObject jObj = jArary.getJSONObject(i);
                list = new ArrayList<String>();
                list.add(jObj.getString("Code"));
                list.add(jObj.getString("Name"));
                buffer.add(list);
            }
            // DBへ登録
            if(!buffer.isEmpty()) {
                helper.registerCategoryMaster(buffer);
            }
        } catch(Exception e) {
            DisasterPreventionMapUtil.showAlertDialogErrorAfterClose(DisasterPreventionMap.this, e.getMessage());
            return false;
        }

        return true;
    }
}
