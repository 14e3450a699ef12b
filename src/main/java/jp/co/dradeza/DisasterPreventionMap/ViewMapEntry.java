/*
 * Screen where the user picks an icon, writes a memo and optionally attaches a photo for one map
 * point, then registers it on the server and in the local database. onCreate restores the icon
 * position, memo, coordinates, GPSID and photo path from the launching intent. When the "Image"
 * extra is 1, it also starts a background download of the stored image. Every server call runs on
 * an HTTPHandler thread that fills a fresh wParams and reports back through handler. The
 * processing field tells handler whether to show the downloaded thumbnail (setThumbnail) or finish
 * a registration (nextProgress).
 */
package jp.co.dradeza.DisasterPreventionMap;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.dradeza.ICT.R;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
*
*	撮影～登録画面
*
*/
public class ViewMapEntry extends Activity implements View.OnClickListener {
	/**
	 * Opened in onCreate and closed in onDestroy; serves icon-master lookups for the spinner and
	 * the local GPS record insert and delete.
	 */
	private DBHelper helper = null;
	/**
	 * Device ID from telManager, sent as the AndroidID part of every registration.
	 */
	private String androidID = null;
	private TelephonyManager telManager = null;
	/**
	 * Zero means a new point; any other value makes nextProgress delete the local row before
	 * inserting it again.
	 */
	private int gpsID = 0;
	
	private Button buttonCamera = null;
	private Button buttonEntry = null;
	private Button buttonClear = null;
	private ImageView imageIcon = null;
	private Spinner spinnerIconSelect = null;
	/**
	 * Maps the icon master's "File" column to a drawable ID; the spinner listener looks up the
	 * preview image here.
	 */
	private final HashMap<String, Integer> icon = new HashMap<String, Integer>();
	/**
	 * Comes from the intent "PATH" extra or from the camera result; "" and "image" are never
	 * uploaded, while any non-empty value marks the local row as having an image.
	 */
	private String picturePath = null;
	private ImageView imageThumbnail = null;
	private int latitude = 0;
	private int longitude = 0;
	private EditText editMemo = null;
	/**
	 * Replaced before each request; HTTPHandler stores the response stream here and setThumbnail
	 * or nextProgress reads and closes it.
	 */
	private WrapParams wParams = null;
	private String strIcon = null;
	private String strMemo = null;
	/**
	 * "GETIMAGE" or "EXECUTE", set before each thread starts so handler knows which follow-up to
	 * run on success.
	 */
	private String processing = null;
	
	//撮影画面からの戻り値確認用
	private static final int REQUEST_TAKE_PICTURE = 0;
	/**
	 * Sent as the intent type; ViewTakePicture compares it to decide to return the photo path with
	 * setResult.
	 */
	private static final String INTETNT_SET_TYPE = "ViewMapEntry";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// アイコンリストの登録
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
		
		setContentView(R.layout.dpm_view_map_entry);
		// Stays CANCELED unless the success dialog in nextProgress replaces it with RESULT_OK.
		setResult(Activity.RESULT_CANCELED);
		
		Intent intent = getIntent();
		helper = new DBHelper(this);
		telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		androidID = telManager.getDeviceId();
		spinnerIconSelect = (Spinner)findViewById(R.id.SpinnerIconSelect);
		imageIcon = (ImageView)findViewById(R.id.ImageIcon);
		buttonCamera = (Button)findViewById(R.id.ButtonCamera);
		buttonCamera.setOnClickListener(this);
		imageThumbnail = (ImageView)findViewById(R.id.ImageThumbnail);
		//前の画面で入力したメモの引き継ぎ
		editMemo = (EditText)findViewById(R.id.EditMemo);
		// Extras carry the form state from the launching screen; a missing memo leaves the field
		// empty and missing numbers default to 0.
		editMemo.setText(intent.getStringExtra("Memo"));
		//前の画面で選択したアイコンの引き継ぎ
		setSpinner(intent.getIntExtra("Icon", 0));
		//緯度・経度の引き継ぎ
		latitude = intent.getIntExtra("Latitude", 0);
		longitude = intent.getIntExtra("Longitude", 0);
		//GPSIDの引き継ぎ
		gpsID = intent.getIntExtra("GPSID", 0);
		//画像パスの引き継ぎ
		picturePath = intent.getStringExtra("PATH");
		buttonEntry = (Button)findViewById(R.id.ButtonEntry);
		buttonEntry.setOnClickListener(this);
		buttonClear = (Button)findViewById(R.id.ButtonClear);
		buttonClear.setOnClickListener(this);
		// An "Image" value of 1 means the server already holds a photo for this GPSID, so only
		// GPSID is posted to fetch it.
		if(intent.getIntExtra("Image", 0)==1){
			MultipartEntity entity = null;
			try{
				entity = new MultipartEntity();
				entity.addPart("GPSID", new StringBody(Integer.toString(gpsID)));
			}catch(Exception e){
				DisasterPreventionMapUtil.showAlertDialogError(this, e.getMessage());
			}
			DisasterPreventionMapUtil.showProgressDialog(this, getString(R.string.dpm_message_dialog_image_loading));
			wParams = new WrapParams();
			//次の処理の判定を格納
			processing = "GETIMAGE";
			HTTPHandler thread = new HTTPHandler(handler, wParams, DisasterPreventionMapUtil.REQUEST_GET_IMAGE_DATA, entity);
			thread.start();
		}
	}
	
	//ハンドラ
	private final Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			//ダイアログのキャンセル
			DisasterPreventionMapUtil.dismissProgress();
			switch(msg.what){
				//通信エラー
				case DisasterPreventionMapUtil.MESSAGE_WHAT_ERROR:
				{
					// msg.obj carries the error detail, appended on a new line below the fixed
					// connection-error text.
					String strErr = String.format("%s\n%s", getString(R.string.dpm_message_connection_error), msg.obj.toString());
					DisasterPreventionMapUtil.showAlertDialogError(ViewMapEntry.this,strErr);
					break;
				}
				//通信成功
				case DisasterPreventionMapUtil.MESSAGE_WHAT_SUCCESS:
				{
					// processing is assigned before every thread start, so it is not null here.
					if(processing.equals("GETIMAGE")){
						setThumbnail();
					}else{
						nextProgress();
					}
					break;
				}
				default:
					break;
			}
		}
	};
	
	public void onDestroy(){
		super.onDestroy();
		if(helper!=null){
			helper.close();
		}
	}
	
	//クリック判定
	public void onClick(View v) {
		if(v==buttonEntry){
			serverEntry();
		}else if(v==buttonCamera){
			// Passes the current form state to the camera screen; only the new path comes back,
			// through onActivityResult.
			Intent intent = new Intent(this, ViewTakePicture.class);
			//アイコン・写真・メモ・GPSIDを設定
			//アイコン
			intent.putExtra("Icon", spinnerIconSelect.getSelectedItemPosition());
			//メモ
			intent.putExtra("Memo", editMemo.getText().toString());
			//GPSID
			intent.putExtra("GPSID", gpsID);
			//緯度経度
			intent.putExtra("Latitude", latitude);
			intent.putExtra("Longitude", longitude);
			//撮影画面の切り替え条件タイプ
			intent.setType(INTETNT_SET_TYPE);
			// REQUEST_TAKE_PICTURE lets onActivityResult ignore results from any other request.
			startActivityForResult(intent, REQUEST_TAKE_PICTURE);
		}else if(v==buttonClear){
			clearEntry();
		}
	}
	
	// 撮影後戻るキーをクリックしたときの処理
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Deletes the photo before default handling closes the screen, so an unregistered shot
		// does not stay on storage.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
			deletePicture();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	// スピナーの表示選択肢を取得
	private void setSpinner(int initIconPosition){
		// Adapter items follow the cursor's row order, so initIconPosition is a row index in the
		// icon master's ordering.
		Cursor cursor = helper.selectIconMaster();
		if(cursor!=null){
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			while(cursor.moveToNext()){
				adapter.add(cursor.getString(cursor.getColumnIndex("Dispname")));
			}
			if(cursor!=null){
				cursor.close();
			}
			spinnerIconSelect.setAdapter(adapter);
			//アイコン表示イベントの追加
			spinnerIconSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				// Looks the row up again by its display name and shows the drawable found under
				// its "File" value.
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
					try{
						Spinner spinner = (Spinner)parent;
						String dispname = (String)spinner.getSelectedItem();
						Cursor cursor = helper.selectIconMaster(dispname);
						if(cursor!=null){
							if(cursor.moveToFirst()){
								imageIcon.setImageResource(icon.get(cursor.getString(cursor.getColumnIndex("File"))));
								cursor.close();
							}
						}
					}catch(Exception e){
						DisasterPreventionMapUtil.showAlertDialogError(ViewMapEntry.this, e.getMessage());
					}
				}
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			//選択アイコンの設定
			spinnerIconSelect.setSelection(initIconPosition);
		}else{
			DisasterPreventionMapUtil.showAlertDialogError(this, getString(R.string.dpm_message_icon_master_not_exist));
		}
	}
	
	//サムネイルの設定
	private void setThumbnail(){
		try{
			// Reads the response one byte at a time until -1, then copies the list into an array.
			// For example, 3 bytes then -1 yield a 3-byte array. An empty stream gives a 0-length
			// array, which decodeByteArray cannot decode, so it returns null and the thumbnail is
			// cleared.
			ArrayList<Byte> arrByte = new ArrayList<Byte>();
			int ch;
			byte[] binary = null;
			BitmapFactory.Options bmOp = null; 
			try{
				do{
					ch = wParams.getInputStream().read();
					if(ch==-1) {
						binary = new byte[arrByte.size()];
						for(int i=0;i<binary.length;i++){
							binary[i] = arrByte.get(i);
						}
						bmOp = new BitmapFactory.Options();
						break;
					}
					arrByte.add((byte)ch);
				}while(ch!=-1);
				imageThumbnail.setImageBitmap(BitmapFactory.decodeByteArray(binary, 0, binary.length,bmOp));
			}catch(Exception e){
				DisasterPreventionMapUtil.showAlertDialogErrorAfterClose(this,e.getMessage());
				DisasterPreventionMapDebug.printString(e.getMessage());
			}
		}finally{
			// The stream is closed here even when decoding fails.
			try{
				//入力ストリームのクローズ
				if(wParams.getInputStream()!=null){
					wParams.closeInputStream();
				}
			}catch(IOException e){
				DisasterPreventionMapUtil.showAlertDialogError(ViewMapEntry.this,e.getMessage());
			}
		}
	}
	
	// サーバーへの登録・修正
	// 主処理は次のSwitchCaseで処理、Threadは待ち受け
	private void serverEntry(){
		//strMemoにメモを設定
		strMemo = editMemo.getText().toString();
		// Checks run in this order: empty, over 256 bytes in the default encoding, a comma, then
		// "<br>". For example, 100 three-byte characters make 300 bytes and are rejected.
		if("".equals(strMemo)){
			DisasterPreventionMapUtil.showAlertDialogError(this,getString(R.string.dpm_message_empty_error_edit_memo));
		}else if(strMemo.getBytes().length>256){
			DisasterPreventionMapUtil.showAlertDialogError(this,getString(R.string.dpm_message_length_error_edit_memo));
		}else if(strMemo.indexOf(",")!=-1){
			DisasterPreventionMapUtil.showAlertDialogError(this,getString(R.string.dpm_message_error_invalid_char) + "\n" + "カンマ(\",\")");
		}else if(strMemo.indexOf("<br>")!=-1){
			DisasterPreventionMapUtil.showAlertDialogError(this,getString(R.string.dpm_message_error_invalid_char) + "\n" + "改行タグ\"<br>\"");
		}else{
			//入力チェックエラーなし
			strIcon = null;
			try{
				//strIconにDB内でのアイコン名を格納
				String dispname = (String)spinnerIconSelect.getSelectedItem(); //表示用アイコン名を取得
				Cursor cursor = helper.selectIconMaster(dispname);
				if(cursor!=null){
					if(cursor.moveToFirst()){
						strIcon = cursor.getString(cursor.getColumnIndex("Icon"));
						cursor.close();
					}
				}
			}catch(Exception e){
				DisasterPreventionMapUtil.showAlertDialogError(this,e.getMessage());
				return;
			}
			
			//HTTP POSTでパラメータ送信
			MultipartEntity entity = null;
			try{
				entity = new MultipartEntity();
				entity.addPart("AndroidID", new StringBody(androidID));
				entity.addPart("Latitude", new StringBody(String.valueOf(latitude)));
				entity.addPart("Longitude", new StringBody(String.valueOf(longitude)));
				// Only the memo sets UTF-8 explicitly, since it is the one free-text part.
				entity.addPart("Memo", new StringBody(strMemo, Charset.forName("UTF-8")));
				entity.addPart("Icon", new StringBody(strIcon));
				entity.addPart("GPSID", new StringBody(String.valueOf(gpsID)));
				if(picturePath!=null){
					// "image" is excluded along with the empty string, so no file part is attached
					// for it.
					if(!"".equals(picturePath) && !"image".equals(picturePath)){
						entity.addPart("Image", new FileBody(new File(picturePath)));
					}
				}
			}catch(Exception e){
				DisasterPreventionMapUtil.showAlertDialogError(this,e.getMessage());
				return;
			}
			
			DisasterPreventionMapUtil.showProgressDialog(this,getString(R.string.dpm_message_dialog_saving));
			wParams = new WrapParams();
			processing = "EXECUTE";
			//HTTPスレッド宣言
			HTTPHandler thread = new HTTPHandler(handler, wParams, DisasterPreventionMapUtil.REQUEST_INSERT_MAP_DATA, entity);
			thread.start();
		}
	}
	
	// サーバーへの登録・修正が終了したときの処理 
	private void nextProgress(){
		// Expects the server reply to be the registered point's GPSID. For example, the reply
		// "42\n" is read as "42\n", newlines are stripped, and 42 is parsed. A non-numeric reply
		// is shown as the error text.
		StringBuilder sb = new StringBuilder();
		String line = null;
		try{
			//UTF-8文字に注意
			BufferedReader reader = new BufferedReader(new InputStreamReader(wParams.getInputStream(),"iso-8859-1"), 8);
	        while ( (line = reader.readLine()) != null) sb.append(line + "\n");
	        line = sb.toString();
		}catch(Exception e){
			DisasterPreventionMapUtil.showAlertDialogErrorAfterClose(this,e.getMessage());
			line = null;
		}finally{
			if(wParams!=null){
				try{
					//入力ストリームのクローズ
					wParams.closeInputStream();
				}catch(IOException e){
					DisasterPreventionMapUtil.showAlertDialogErrorAfterClose(this,e.getMessage());
					line = null;
				}
			}
		}
		//読み込みまたはクローズに失敗した場合は中断
		if(line==null){
			return;
		}
	    int GPSID = 0;
		try{
			GPSID = Integer.valueOf(line.replace("\n", ""));
		}catch(NumberFormatException e){
			//修正に失敗した場合
			DisasterPreventionMapUtil.showAlertDialogError(this,line);
			return;
		}
		
		// When editing, the existing local row is removed by the ID the server returned before
		// being inserted again.
		if(gpsID!=0){
			//データ修正を行う場合は、一度削除
			localDelete(GPSID);
		}
		//データベースの登録
		localEntry(GPSID);
		//写真の削除
		deletePicture();
		//正常終了であることをReturnCodeで呼び出し元に伝え、インテントをクローズ
		DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				// The result becomes OK only when the user dismisses the success dialog.
				setResult(RESULT_OK, new Intent(ViewMapEntry.this, ViewMapMain.class));
				finish();
			}
		};
		DisasterPreventionMapUtil.showAlertDialogOK(ViewMapEntry.this,getString(R.string.dpm_message_dialog_ok), exitListener);
	}
	
	// ローカルデータベースへの登録処理
	private void localEntry(int GPSID){
		// Any non-empty path, including "image", records a flag of 1.
		int imgFlg = 0;
		if(picturePath!=null && !"".equals(picturePath)){
			imgFlg = 1;
		}
		try{
			helper.registerGPS(GPSID, latitude, longitude, strMemo, strIcon, imgFlg, 0);
		}catch(SQLException e){
			DisasterPreventionMapUtil.showAlertDialogError(this,e.getMessage());
		}
	}
	
	// ローカルデータベースの削除処理
	private void localDelete(int GPSID){
		try{
			helper.deleteGPS(GPSID);
		}catch(SQLException e){
			DisasterPreventionMapUtil.showAlertDialogError(this,e.getMessage());
		}
	}
	
	// 写真の削除
	private void deletePicture(){
		// A null or empty path means there is no file to remove.
		if(picturePath!=null && !"".equals(picturePath)){
			try{
				File f = new File(picturePath);
				if(f.exists()){
					f.delete();
				}
			}catch(Exception e){
				DisasterPreventionMapUtil.showAlertDialogError(this,e.getMessage());
			}
		}
	}
	
	// 画面戻ってきた時の処理
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
		// On RESULT_OK, ViewTakePicture always supplies an intent carrying "PATH", and that path
		// replaces any earlier one.
		if(requestCode==REQUEST_TAKE_PICTURE && resultCode==RESULT_OK){
			//返答があった場合
			picturePath = intent.getExtras().getString("PATH");
			//picturePathに撮影した写真のパスが格納される
			if (picturePath != null) {
				try{
					File f = new File(picturePath);
					BitmapFactory.Options bmOp = new BitmapFactory.Options();
					imageThumbnail.setImageBitmap(BitmapFactory.decodeFile(f.getPath(), bmOp));
				}catch(Exception e){
					DisasterPreventionMapUtil.showAlertDialogError(this,e.getMessage());
				}
			}
		}
	}
	
	// 新規登録画面のクリア
	private void clearEntry(){
		// Resetting picturePath to null also means the next registration sends no Image part and
		// stores an image flag of 0.
		setSpinner(0);
		deletePicture();
		picturePath = null;
		imageThumbnail.setImageBitmap(null);
		editMemo.setText("");
	}
}
