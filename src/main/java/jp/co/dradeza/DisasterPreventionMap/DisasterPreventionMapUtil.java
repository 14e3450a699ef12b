/*
 * Shared static helpers for the map screens. getHTTPRequest sends a POST to a PHP script named by
 * one of the REQUEST_ constants, building the address with getRequestURL, and HTTPHandler runs it
 * off the UI thread. setIcon rebuilds a MapView's overlays from two DBHelper queries: it turns
 * each point's icon ID into a file name, then into a drawable through the icon map filled by
 * setIconHashMap, so setIconHashMap must run first. The dialog helpers share one static builder
 * and one static progress dialog, and each call replaces them. The remaining methods encrypt a
 * string, format the current time and locate the camera folder.
 */
package jp.co.dradeza.DisasterPreventionMap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.File;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import jp.co.dradeza.ICT.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * 防災マップ共通ユーティリティクラス.
 */
public class DisasterPreventionMapUtil {

    /**
     * HTTPサーバの定数.
     */
    // アクセス先URL
    public static final String SERVER = "http://www.mapserver.example/";
    // アクセスフォルダPath
    public static final String FOLDER_PATH = "demo/bio_ict/";

    // サーバへのリクエスト名
    public static final String REQUEST_GET_TERMINAL_DATA = "get_terminal_data";
    /**
     * Each REQUEST_ value is a script name for getRequestURL and getHTTPRequest, which put it
     * under SERVER and FOLDER_PATH with a .php suffix.
     */
    public static final String REQUEST_UPDATE_TERMINAL_DATA = "update_terminal_data";
    public static final String REQUEST_INSERT_TERMINAL_DATA = "insert_terminal_data";
    public static final String REQUEST_INSERT_MAP_DATA = "insert_map_data";
    public static final String REQUEST_DOWNLOAD_MAP_DATA = "download_map_data";
    public static final String REQUEST_DELETE_MAP_DATA = "delete_map_data";
    public static final String REQUEST_GET_ICON_MASTER_DATA = "get_icon_master_data";
    public static final String REQUEST_GET_IMAGE_DATA = "get_image_data";
    public static final String REQUEST_GET_CATEGORY_MASTER_DATA = "get_category_master_data";
    public static final String REQUEST_RDOWNLOAD_MAP_DATA = "rdownload_map_data";
    public static final String REQUEST_GET_COUNT_MAP_DATA = "get_count_map_data";

    // アイコン
    static final HashMap<String,Integer> icon = new HashMap<String,Integer>();

    /**
     * Values for Message.what set by HTTPHandler: 1 when the server answered with status 200, 0
     * for any other status or an exception.
     */
    public static final int MESSAGE_WHAT_SUCCESS = 1;
    public static final int MESSAGE_WHAT_ERROR = 0;
	
	/**
	 * HTTPリクエストを生成する.
	 * @param requestURL リクエスト名
	 * @param entity　MultipartEntity
	 * @throws Exception
	 * @return HttpResponse
	 */
	public static HttpResponse getHTTPRequest(String requestURL, MultipartEntity entity)
		throws Exception
	{
		HttpResponse response;

		try {
	        HttpClient httpClient = new DefaultHttpClient();
	        // Limits only the time to establish the connection, to sessionTime (60,000 ms); no
	        // limit on reading the response is set here.
	        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), sessionTime);
			HttpPost httppost = new HttpPost(getRequestURL(requestURL));
			// A null entity sends a POST with no body.
			if (entity != null)
				httppost.setEntity(entity);
			response = httpClient.execute(httppost);
		} catch (Exception ex) {
			// Failures reach the caller unchanged; HTTPHandler turns them into an error message.
			throw ex;
		}
		
		return response;
	}
	
	/**
	 * リクエストURLを生成する.
	 * @param className 接続クラス名
	 * @return リクエストURL
	 */
	// HTTP Request URLの設定
	public static String getRequestURL(String className)
	{
		// For example, REQUEST_GET_TERMINAL_DATA gives SERVER followed by
		// demo/bio_ict/get_terminal_data.php; className is inserted as is, with no encoding.
		String BaseURL = String.format("%s%s%s.php", SERVER, FOLDER_PATH, className);
		return BaseURL;
	}

	/**
	 * セッションタイムアウト時間.
	 */
	private static final int sessionTime = 60*1000;

	/**
	 * 定数について.
	 */
	// アラートダイアログのタイトル(OK)
	private static final String alertTitleOK = "ＯＫ";
	// アラートダイアログのタイトル(Check)
	private static final String alertTitleCheck = "確認";
	// アラートダイアログのボタンテキスト(OK)
	private static final String buttonTextOK = "OK";
	// アラートダイアログのボタンテキスト(Cancel)
	private static final String buttonTextCancel = "Cancel";
	// アラートダイアログのタイトル(Error)
	private static final String alertTitleError = "エラー";


	/**
	 * 共有ダイアログ.
	 */
	private static AlertDialog.Builder alertDialog = null;
	/**
	 * Holds only the last dialog from showProgressDialog, and dismissProgress acts on it. It
	 * starts null, so a dialog must be shown before it is dismissed, and showing a second one
	 * loses the reference to the first.
	 */
	private static ProgressDialog progressDialog = null;

	/**
	 * アイコンマスタを HashMapへ設定する.
	 */
	public static void setIconHashMap()
	{
		// Clearing first makes repeated calls rebuild the same ten entries. Keys are the File
		// names stored in the icon master; setIcon unboxes icon.get(File) into a resource id, so
		// every File value reached by a GPS row needs an entry here.
		icon.clear();
		  
		icon.put("kakekomi110", R.drawable.kakekomi110);
		icon.put("hittakuri", R.drawable.hittakuri);
		icon.put("akisu", R.drawable.akisu);
		icon.put("syazyo", R.drawable.syazyo);
		icon.put("fireextinguisher", R.drawable.fireextinguisher);
		icon.put("flooding", R.drawable.flooding);
		icon.put("mudslide", R.drawable.mudslide);
		icon.put("shelter", R.drawable.shelter);
		icon.put("kidnapping", R.drawable.kidnapping);
		icon.put("suspectedperson", R.drawable.suspectedperson);
		  
	}
	
	/**
	 * マッピング処理.
	 * @param context Context.
	 * @param activity Activity.
	 * @param mapview MapView.
	 * @param strIcon String.
	 * @param strCategory String.
	 */
	public static void setIcon(Context context, Activity activity, MapView mapview, String strIcon, String strCategory)
	{
		Drawable  drawable;
		List<Overlay> mapOverlays = null;
		DBHelper helper = new DBHelper(context);

		mapOverlays = mapview.getOverlays();

		Cursor cursor = null;
		HashMap<String,String> iconmap = new HashMap<String,String>();
		
		// First pass: builds a map from icon ID to file name out of the icon master rows.
		cursor = helper.selectIconMaster();
		
		// Drops every existing overlay, including an earlier CenterOverlay, before rebuilding.
		mapOverlays.clear();

		if(cursor != null){
			//２.カーソルを回す
			while (cursor.moveToNext()) {
				iconmap.put(cursor.getString(cursor.getColumnIndex("Icon")), cursor.getString(cursor.getColumnIndex("File")));
			}
			
			//３.カーソルを閉じる
			cursor.close();
			cursor = null;
			
		}
		
		cursor = null;
		try{
			// If this query throws, the map keeps its cleared state with no markers and no centre
			// overlay. It is redrawn and the helper is closed before returning.
			cursor = helper.selectGPS(strIcon,strCategory);
		}catch (Exception ex) {
			mapview.invalidate();
			//In the case of error, terminate this function, continuing processing as an exception.
			DisasterPreventionMapDebug.printString(ex.getMessage());
			helper.close();
			return;
		}
		
		if(cursor != null){
			
			//２.カーソルを回す
			while (cursor.moveToNext()) {
				String iconID = cursor.getString(cursor.getColumnIndex("Icon"));

				String Filename = iconmap.get(iconID);
				
				// Rows whose icon ID has no icon master entry are skipped, not drawn.
				if(Filename == null){
					continue;
				}

				//マーカーを取得
				//レジストリのDrawableからイメージを取得
				drawable = activity.getResources().getDrawable(icon.get(Filename));

				//オーバレイアイテムを作成
				//カスタム・マーカー用のIconOverlayクラスを使う
				IconOverlay iconoverlay = new IconOverlay(drawable, context, activity, strIcon, strCategory);
				
				//主問い合わせの情報をオーバーレイに追加する
				
				GeoPoint point = new GeoPoint(cursor.getInt(cursor.getColumnIndex("Latitude")), cursor.getInt(cursor.getColumnIndex("Longitude")));

				// Each row gets its own IconOverlay holding one item. Latitude and Longitude are
				// read as integers, in GeoPoint's microdegrees. The title is Memo, and the snippet
				// joins six fields as GPSID|Image_FLG|Latitude|Longitude|Icon|Code. For example,
				// GPSID 5, flag 1, coordinates 35000000 and 139000000, icon 3 and code 7 give
				// 5|1|35000000|139000000|3|7, so readers must split on | in this order.
				OverlayItem overlayitem = new OverlayItem(point, cursor.getString(cursor.getColumnIndex("Memo")), cursor.getString(cursor.getColumnIndex("GPSID")) + "|" + 
						cursor.getString(cursor.getColumnIndex("Image_FLG")) + "|" + 
						cursor.getString(cursor.getColumnIndex("Latitude")) + "|" + 
						cursor.getString(cursor.getColumnIndex("Longitude")) + "|" + 
						cursor.getString(cursor.getColumnIndex("Icon")) + "|" + 
						cursor.getString(cursor.getColumnIndex("Code")));

				iconoverlay.addOverlay(overlayitem);
				mapOverlays.add(iconoverlay);
			}
			
			//３.カーソルを閉じる
			cursor.close();
			cursor = null;
		}else{
			mapOverlays.clear();
		}
		
		if(helper!=null)
		{
			helper.close();
		}
		
		// Added last, after the markers, so it is drawn above them. When the GPS cursor is null it
		// is the only overlay on the map.
		mapview.getOverlays().add(new CenterOverlay(BitmapFactory.decodeResource(activity.getResources(), R.drawable.center)));
		
		mapview.invalidate();
	}

	/**
	 * 文字列を暗号化する.
	 * @param strpswd 入力文字列.
	 * @return 暗号化された値をバイト配列で返す.
	 * @throws Exception
	 */
	public static byte[] SecretKey(String strpswd) throws Exception{

		try{
			// The key bytes are hashed with MD5 into a 16-byte digest, and DESKeySpec takes its
			// first 8 bytes as the DES key. The cipher then uses the provider's default mode and
			// padding for "DES".
			byte[]   key = "YOUR_SECRET_KEY".getBytes();

			// ハッシュ関数にMD5を指定して、MessageDigestのインスタンスを
			// 取得する
			MessageDigest md = MessageDigest.getInstance("MD5");
			// バイト配列の内容をハッシュ値の計算対象に追加する
			md.update(key);
			// バイト配列の内容を消去する
			Arrays.fill(key, (byte) 0);
			// バイト配列のハッシュ値を計算する
			byte[] pssKey = md.digest();

			// バイト列から秘密鍵を作成する
			DESKeySpec desKeySpec = new DESKeySpec(pssKey);

			// DES 用の秘密鍵生成器を生成
			SecretKeyFactory desKeyFac = SecretKeyFactory.getInstance("DES");
			// バイト列から秘密鍵オブジェクトを作成
			SecretKey desKey = desKeyFac.generateSecret(desKeySpec);

			// 渡された情報を暗号化する暗号化器を生成する
			Cipher cipher = Cipher.getInstance("DES");

			// DESアルゴリズムを行う暗号化器を暗号化モードで初期化する
			cipher.init(Cipher.ENCRYPT_MODE, desKey);

			// 文字列を処理対称のバイト列に格納する
			byte[] input = strpswd.getBytes();

			// バイト列を暗号化する
			byte[] encrypted = cipher.doFinal(input);

			// Returns raw cipher bytes. The input was converted with the platform default charset,
			// so callers that compare results need the same charset.
			return encrypted;
		}
		catch(Exception ex){
			throw ex;
		}
	}

	/**
	 * アラートダイアログを表示する.
	 * @param activity Activity.
	 * @param message　表示メッセージ.
	 */
	public static void showAlertDialogOK(final Activity activity, String message) {

		// ダイアログを作成－－－－－－－－－－－－－－－－－－－－－－－
		alertDialog = new AlertDialog.Builder(activity);
		// Every dialog helper replaces the shared alertDialog builder. show() on the builder
		// creates and displays the dialog, and this OK button only dismisses it.
		alertDialog.setTitle(alertTitleOK);
		alertDialog.setMessage(message);
		alertDialog.setPositiveButton(buttonTextOK, new DialogInterface.OnClickListener() {
			// OKの処理
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alertDialog.show();
	}

	/**
	 * アラートダイアログ表示後、Activityに遷移する.
	 * @param activity Activity.
	 * @param message　表示メッセージ.
	 * @param nextActivity　遷移先Activity.
	 */
	public static void showAlertDialogOKNextActivity(final Activity activity, String message, final Class<?> nextActivity) {

		// ダイアログを作成－－－－－－－－－－－－－－－－－－－－－－－
		alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setTitle(alertTitleOK);
		alertDialog.setMessage(message);
		alertDialog.setPositiveButton(buttonTextOK, new DialogInterface .OnClickListener() {
			// OKの処理
			public void onClick(DialogInterface dialog, int whichButton) {
				// The current activity is not finished, so it stays on the back stack below
				// nextActivity.
				Intent intent = new Intent(activity, nextActivity);
				activity.startActivity(intent);
			}

		});
		alertDialog.show();
	}

	/**
	 * アラートダイアログを表示する.
	 * @param activity Activity.
	 * @param message　表示メッセージ.
	 * @param onOK　引数付のOKボタンを押す.
	 */
	public static void showAlertDialogOK(final Activity activity, String message, DialogInterface.OnClickListener onOK) {

		// ダイアログを作成－－－－－－－－－－－－－－－－－－－－－－－
		alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setTitle(alertTitleOK);
		alertDialog.setMessage(message);
		// The dialog still closes on OK; onOK runs as that button's click handler and may be null.
		alertDialog.setPositiveButton(buttonTextOK, onOK);
		alertDialog.show();
	}

	/**
	 * アラートダイアログ(確認用)を表示する.
	 * @param activity Activity.
	 * @param message　表示メッセージ.
	  */
	public static void showAlertDialogCheck(final Activity activity
			, String message
			, DialogInterface.OnClickListener positive
			, DialogInterface.OnClickListener negative) {

		alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setTitle(alertTitleCheck);
		alertDialog.setMessage(message);
		//OKボタンの設定
		alertDialog.setPositiveButton(buttonTextOK, positive);
		//Cancelボタンの設定
		alertDialog.setNegativeButton(buttonTextCancel, negative);
		//falseに設定したらダイアログ以外をタッチしてもキャンセルされない
		alertDialog.setCancelable(true);
		//Dialog生成（設定を利用してダイアログを生成します）
		AlertDialog alert_dialog = alertDialog.create();
		//AlertDialogを表示
		alert_dialog.show();
	}

	/**
	 * エラーメッセージを表示する.
	 * @param message　ErrorMessage.
	 */
	public static void showAlertDialogError(final Activity activity, String message) {

		// ダイアログを作成－－－－－－－－－－－－－－－－－－－－－－－
		alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setTitle(alertTitleError);
		alertDialog.setMessage(message);
		alertDialog.setPositiveButton(buttonTextOK, new DialogInterface .OnClickListener() {
			// OKの処理
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alertDialog.show();
	}

	/**
	 * エラーメッセージを表示する.
	 * @param message　ErrorMessage.
	 */
	public static void showAlertDialogErrorAfterClose(final Activity activity, String message) {

		// ダイアログを作成－－－－－－－－－－－－－－－－－－－－－－－
		alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setTitle(alertTitleError);
		alertDialog.setMessage(message);
		alertDialog.setPositiveButton(buttonTextOK, new DialogInterface .OnClickListener() {
			// OKの処理
			public void onClick(DialogInterface dialog, int whichButton) {
				// Ends the calling activity once the user acknowledges the error.
				activity.finish();
			}
		});
		alertDialog.show();
	}

	/**
	 * プログレスダイアログを表示する.
	 */
	public static ProgressDialog showProgressDialog(Activity activity, String message)
	{
		progressDialog = new ProgressDialog(activity);

		// Shows an indeterminate spinner with no progress value. The caller can keep the returned
		// dialog or close it later with dismissProgress.
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(message);
		progressDialog.show();
		return progressDialog;
	}

	/**
	 * プログレスダイアログを解放する.
	 */
	public static void dismissProgress()
	{
		progressDialog.dismiss();
	}

	/**
	 * 日付フォーマットを編集し、取得する.
	 * @return Date文字列
	 */
	public static String getDateTimeString()
	{
		Date date = new Date(System.currentTimeMillis());
		// Uses local time on a 24-hour clock, zero-padded: eight date digits, an underscore and
		// six time digits. The 15-character result sorts in time order.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		return sdf.format(date);
	}

	/**
	 * フォルダPathの絶対パスを取得する.
	 * @return カメラフォルダの絶対パス.
	 */
	public static String getDataPath()
	{
		// Starts from the internal data directory and switches to external storage only when that
		// is mounted read-write.
		File fPath = Environment.getDataDirectory();
		// SDカードのStateを取得
		if (Environment.getExternalStorageState()
		    .equals(Environment.MEDIA_MOUNTED)) {
			fPath = Environment.getExternalStorageDirectory();			    
		}

		// ファイルパス設定
		File cameraPath = new File(fPath.getAbsolutePath() + "/DCIM/Camera");

		// ファイルが存在しなければ作成
		if (!cameraPath.exists()) {
		    // The path is returned whether or not mkdirs succeeds.
		    cameraPath.mkdirs();
		}
		return cameraPath.getAbsolutePath();
	}
}
