/*
 * Shows a map's stored points as tappable pins and, on a tap, opens a detail dialog with update,
 * delete and close buttons. onTap reads the tapped item's title and "|"-separated snippet into
 * fields, then either builds the dialog at once or, for points with an image, first fetches the
 * image on an HTTPHandler thread. Requests share one Handler, which calls deleteData or setBinary
 * depending on the `processing` flag set just before each request's thread starts. The tapped
 * item's fields, wParams and processing are overwritten by each tap or request and read later by
 * button listeners and by the handler.
 */
package jp.co.dradeza.DisasterPreventionMap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import jp.co.dradeza.ICT.R;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class IconOverlay extends ItemizedOverlay<OverlayItem>
{
	/**
	 * Request code passed to startActivityForResult when opening ViewMapEntry, so the activity can
	 * recognise that result.
	 */
	private static final int REQUEST_VIEW_MAP_ENTRY = 0;

	private DBHelper helper = null;
	private String strMemo = null;
	private int intIcon = 0;
	private int intGPS = 0;
	private int intLatitude = 0;
	private int intLongitude = 0;
	private Context mContext = null;
	private Activity mActivity = null;
	/**
	 * Image bytes read by setBinary and decoded into the dialog's bitmap.
	 */
	private byte[] binary = null;
	/**
	 * Either "DELETE" or "GETIMAGE"; read by the handler to choose which method reads the response
	 * in wParams.
	 */
	private String processing = null;
	private String iconNow = null;
	private String categoryNow = null;
	/**
	 * A new wrapper is made for each request; HTTPHandler fills its input stream, and deleteData
	 * or setBinary reads and then closes it.
	 */
	protected WrapParams wParams = null;
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			// The progress dialog shown before the request is dismissed first, whatever the
			// message type.
			DisasterPreventionMapUtil.dismissProgress();

			switch (msg.what) {
				case DisasterPreventionMapUtil.MESSAGE_WHAT_ERROR:	// 通信エラーがあった
					String strErr = String.format("%s\n%s",
											      mContext.getString(R.string.dpm_message_connection_error),
											      msg.obj.toString());
					DisasterPreventionMapUtil.showAlertDialogError(mActivity, strErr);
					break;
					
				case DisasterPreventionMapUtil.MESSAGE_WHAT_SUCCESS: // 通信エラー無し
					// Any value other than "DELETE" is treated as an image fetch.
					if (processing.equals("DELETE")) {
						deleteData();
					}
					else { // GETIMAGE
						setBinary();
					}
					break;
			}
		}
	};
	
	//コンストラクタ
	public IconOverlay(Drawable defaultMarker, Context context, Activity activity,
			           String icon, String category)
	{
		// boundCenterBottom anchors the marker's bottom-centre on the point, so the tip of the pin
		// marks the location.
		super(boundCenterBottom(defaultMarker));
		this.mContext = context;
		this.mActivity = activity;
		this.iconNow = icon;
		this.categoryNow = category;
	}

	// オーバーレイとして設定した項目を作成して返す。
	@Override
	protected OverlayItem createItem(int i)
	{
		return mOverlays.get(i);
	}

	// オーバーレイとして登録しているアイテムの数を返す。
	@Override
	public int size()
	{
		return mOverlays.size();
	}

	// ユーザに登録させたピンをオーバーレイのリストに登録する。
	// 登録時にpopulate()を呼ぶ必要がある。
	public void addOverlay(OverlayItem overlay)
	{
		mOverlays.add(overlay);
		// populate makes ItemizedOverlay re-read size() and createItem(); without it the new item
		// is neither drawn nor tappable.
		populate();
	}

	// オーバーレイをタップしたときの処理
	@Override
	protected boolean onTap(int index) 
	{
		// index に対応するオーバレイ項目 OverlayItem を取り出す。
		OverlayItem item = mOverlays.get(index);
		// Kept in fields because the dialog buttons and the handler read these values after onTap
		// has returned.
		strMemo = item.getTitle();
		// The snippet must hold five integers separated by literal pipes (escaped because split
		// takes a regex), e.g. "12|1|35681000|139767000|3" gives GPS id 12, image flag 1, latitude
		// 35681000, longitude 139767000 and icon 3.
		String[] snippet = item.getSnippet().split("\\|");
		// 各要素の取得
		intGPS = Integer.parseInt(snippet[0]);
		int imageFlag = Integer.parseInt(snippet[1]);
		intLatitude = Integer.parseInt(snippet[2]);
		intLongitude = Integer.parseInt(snippet[3]);
		intIcon = Integer.parseInt(snippet[4]);

		// With flag 1 the dialog is not built here; setBinary builds it once the image response
		// arrives through the handler.
		if (imageFlag == 1) {
			// 画像のあるオーバレイがタップされた場合

			// 画像データの取得
			MultipartEntity entity = null;

			// 利用端末からGPSIDの送信
			// POST通信するためのデータを保持するインスタンスを生成
			try {
				entity = new MultipartEntity();
				entity.addPart("GPSID", new StringBody(Integer.toString(intGPS)));
			} catch (Exception e) {
				DisasterPreventionMapUtil.showAlertDialogError(mActivity, e.getMessage());
				// Returning false reports the tap as not handled.
				return false;
			}

			// 処理中のダイアログを表示する
			DisasterPreventionMapUtil.showProgressDialog(mActivity, mContext.getString(R.string.dpm_message_dialog_image_loading));

			// ラッパーの生成
			wParams = new WrapParams();
			// フラグ設定
			processing = "GETIMAGE";
			// POSTとレスポンスをする独自クラスのインスタンスを生成
			HTTPHandler thread = new HTTPHandler(handler, wParams, DisasterPreventionMapUtil.REQUEST_GET_IMAGE_DATA, entity);
			// The request runs off this thread; HTTPHandler reports through the handler, which
			// then calls setBinary.
			thread.start();
		}
		else { // 画像が無い場合
			
			AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
			
			// 情報詳細を表示するレイアウトをインフレートし、それをダイアログにセットする
			LayoutInflater inflater = LayoutInflater.from(mContext);
			View layout = inflater.inflate(R.layout.dpm_view_info, (ViewGroup)mActivity.findViewById(R.id.info_root));
			TextView text = (TextView)layout.findViewById(R.id.info_text);
			text.setText(" " + strMemo);
			dialog.setView(layout);

			dialog.setTitle(mContext.getString(R.string.dpm_dialog_title_show));
			
			// The dialog is created before the listeners are attached so each can capture `dia`
			// and dismiss it.
			final AlertDialog dia = dialog.create();
			
			// オーバーレイの更新ボタンがタップされた場合
			Button btn1 = (Button)layout.findViewById(R.id.info_btnupdate);
			btn1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// 情報更新画面へ遷移
					Intent intent = new Intent(mActivity, ViewMapEntry.class);
					intent.putExtra("Memo", strMemo);
					// The icon number from the snippet is passed minus one, so snippet icon 3 is
					// sent as 2.
					intent.putExtra("Icon", intIcon - 1);
					intent.putExtra("GPSID", intGPS);
					intent.putExtra("Latitude", intLatitude);
					intent.putExtra("Longitude", intLongitude);
					// The result returns to the activity's onActivityResult tagged with
					// REQUEST_VIEW_MAP_ENTRY.
					mActivity.startActivityForResult(intent, REQUEST_VIEW_MAP_ENTRY);
					dia.dismiss();
				}
			});

			// オーバーレイの削除ボタンがタップされた場合
			Button btn2 = (Button)layout.findViewById(R.id.info_btndelete);
			btn2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// 打刻情報のサーバからの削除
					DisasterPreventionMapUtil.showAlertDialogCheck(mActivity,
							mContext.getString(R.string.dpm_message_ask_delete),
							new DialogInterface.OnClickListener() {
								// Runs on confirmation: posts the GPS id, shows progress, marks
								// the request as "DELETE" and starts the thread; the handler then
								// calls deleteData.
								public void onClick(DialogInterface arg0, int arg1) {

									MultipartEntity entity = null;
									
									// POST通信する情報を保持するためのインスタンス
									try {
										entity = new MultipartEntity();
										// 利用端末からGPSIDの送信
										entity.addPart("GPSID", new StringBody(Integer.toString(intGPS)));
									} catch (Exception e) {
										DisasterPreventionMapUtil.showAlertDialogError(mActivity, e.getMessage());
									}
									
									// 登録メッセージ
									DisasterPreventionMapUtil.showProgressDialog(mActivity, mContext.getString(R.string.dpm_message_dialog_deleteprocessing));
									
									// ラッパーの生成
									wParams = new WrapParams();
									
									// フラグ設置
									processing = "DELETE";
									HTTPHandler thread = new HTTPHandler(handler, wParams, DisasterPreventionMapUtil.REQUEST_DELETE_MAP_DATA, entity);
									thread.start();
									
									dia.dismiss();
								}
					
							},
							null);
				}
			});
			
			// オーバーレイの閉じるボタンがタップされた場合
			Button btn3 = (Button)layout.findViewById(R.id.info_btnclose);
			btn3.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// ダイアログを閉じる
					dia.dismiss();
				}
			});
			
			dia.show();
		}
		// Returning true consumes the tap so the map does not handle it further.
		return true;
	}
	
	/**
	 * Reads the delete response, requires it to be an integer, then removes the point from the
	 * local DB, refreshes the icon data and redraws the pins.
	 */
	protected void deleteData()
	{
		String line = null;
		StringBuilder sb = new StringBuilder();	
		
		// 返り値を読み込むストリーム
		BufferedReader reader;
		try {
			// POST通信に対する返り値を読み込むストリームを生成
			reader = new BufferedReader(new InputStreamReader(wParams.getInputStream(), "iso-8859-1"), 8);
			while ((line = reader.readLine()) != null) {
				// Each line gets "\n" appended, which is stripped before parsing, e.g. "1\n"
				// becomes "1".
				sb.append(line + "\n");
			}
			line = sb.toString();
		} catch (Exception e) {
			DisasterPreventionMapUtil.showAlertDialogError(mActivity, e.getMessage());
			return;
		}
		finally {
			if (wParams != null) {
				try {
					wParams.closeInputStream(); // ストリームを閉じる
				} catch (IOException e) {
					DisasterPreventionMapUtil.showAlertDialogErrorAfterClose(mActivity, e.getMessage());
					return;
				}
			}
		}
		
		// バッファの文字列が数値として返されているか確認
		try {
			// 余計な文字列を除去
			Integer.valueOf(line.replace("\n", ""));
		} catch (NumberFormatException e) {
			DisasterPreventionMapUtil.showAlertDialogError(mActivity, mActivity.getString(R.string.dpm_message_delete_failure));
			return;
		}
			
		try {
			// ローカルのDBから削除する
			helper = new DBHelper(mContext);
			// Deleted locally only after the server reply passed the check above.
			helper.deleteGPS(intGPS);

			// 完了メッセージを表示
			DisasterPreventionMapUtil.showAlertDialogOK(mActivity, mActivity.getString(R.string.dpm_message_delete_compleated));
			// 選択されたドロップダウンリストのデータに更新
			DisasterPreventionMapUtil.setIconHashMap();
			// 本画面に表示されているオーバーレイの削除処理
			mOverlays.clear();
			// ICON画面の更新
			final MapView mapViewMain = (MapView)mActivity.findViewById(R.id.MapView);
			DisasterPreventionMapUtil.setIcon(mContext, mActivity, mapViewMain, iconNow, categoryNow);
		}
		catch (Exception ex) {
			DisasterPreventionMapUtil.showAlertDialogError(mActivity, ex.getMessage());
			return;
		}
		finally {
			// helper is only non-null once the DBHelper was created, so it is closed on both the
			// success and the error path.
			if (helper != null) {
				helper.close(); // DBとの接続を閉じる
			}
		}
	}
	
	/**
	 * Reads the image response one byte at a time into a list, copies it into `binary`, then
	 * builds the detail dialog with the decoded bitmap.
	 */
	protected void setBinary()
	{
		// ストリームで送信されてきたバイナリデータの読み込み
		ArrayList<Byte> arrByte = new ArrayList<Byte>();
		int read;
		try {
			while ((read = wParams.getInputStream().read()) != -1) {
				arrByte.add((byte)read);
			}

			// An empty response gives a zero-length array; decodeByteArray then returns null and
			// the ImageView shows nothing.
			this.binary = new byte[arrByte.size()];

			for (int i = 0; i < binary.length; i++) {
				binary[i] = arrByte.get(i);
			}
		}
		catch (Exception ex) {
			DisasterPreventionMapUtil.showAlertDialogErrorAfterClose(mActivity, ex.getMessage());
			DisasterPreventionMapDebug.printString(ex.getMessage());
			return;
		}
		finally {
			if (wParams.getInputStream() != null) {
				try {
					wParams.closeInputStream(); // ストリームを閉じる
				} catch (IOException ex) {
					DisasterPreventionMapUtil.showAlertDialogError(mActivity, ex.getMessage());
					return;
				}
			}
		}

		try {
			// タップされたオーバーレイの選択肢を表示するダイアログを表示
			AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
			
			// 情報詳細を表示するレイアウトをインフレートし、それをダイアログにセットする
			LayoutInflater inflater = LayoutInflater.from(mContext);
			View layout = inflater.inflate(R.layout.dpm_view_info, (ViewGroup)mActivity.findViewById(R.id.info_root));
			TextView text = (TextView)layout.findViewById(R.id.info_text);
			// 打刻に登録されたメモ部分の反映
			text.setText(" " + strMemo);
			
			// 画像データを取得
			ImageView imageview = (ImageView)layout.findViewById(R.id.info_image);
			// バイナリデータをBitmap形式に変換し、imageviewにセット
			BitmapFactory.Options bmOp = new BitmapFactory.Options();
			// Default options decode at full size; data that is not an image yields a null bitmap.
			final Bitmap bitmap = BitmapFactory.decodeByteArray(binary, 0, binary.length, bmOp);
			imageview.setImageBitmap(bitmap);

			dialog.setView(layout);
			dialog.setTitle(mContext.getString(R.string.dpm_dialog_title_show));
			
			final AlertDialog dia = dialog.create();
			
			// オーバーレイの更新ボタンがタップされた場合
			Button btn1 = (Button)layout.findViewById(R.id.info_btnupdate);
			btn1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// 情報更新画面へ遷移
					Intent intent = new Intent(mActivity, ViewMapEntry.class);
					intent.putExtra("Memo", strMemo);
					intent.putExtra("Icon", intIcon - 1);
					// Besides the extras used for points without an image, this path also passes
					// Image=1 and PATH.
					intent.putExtra("Image", 1);
					intent.putExtra("GPSID", intGPS);
					intent.putExtra("Latitude", intLatitude);
					intent.putExtra("Longitude", intLongitude);
					intent.putExtra("PATH", "image");	// 本画面からの遷移が分かるようサインをつける
					mActivity.startActivityForResult(intent, REQUEST_VIEW_MAP_ENTRY);
					dia.dismiss();
				}
			});
	
			// オーバーレイの削除ボタンがタップされた場合
			Button btn2 = (Button)layout.findViewById(R.id.info_btndelete);
			btn2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// 打刻情報のサーバからの削除
					DisasterPreventionMapUtil.showAlertDialogCheck(mActivity,
							mContext.getString(R.string.dpm_message_ask_delete),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {

									MultipartEntity entity = null;
									// POST通信する情報を保持するためのインスタンス
									try {
										// 利用端末からIDを取得
										entity = new MultipartEntity();
										// This delete also sends the device id from
										// TelephonyManager with the GPS id, and stops without a
										// request if building the entity fails.
										TelephonyManager telManager = (TelephonyManager)mActivity.getSystemService(Context.TELEPHONY_SERVICE);
										entity.addPart("AndroidID", new StringBody(telManager.getDeviceId()));
										// 利用端末からGPSIDの送信
										entity.addPart("GPSID", new StringBody(Integer.toString(intGPS)));
									} catch (Exception e) {
										DisasterPreventionMapUtil.showAlertDialogError(mActivity, e.getMessage());
										return;
									}
									
									// 登録メッセージ
									DisasterPreventionMapUtil.showProgressDialog(mActivity, mContext.getString(R.string.dpm_message_dialog_deleteprocessing));

									// ラッパーの生成
									wParams = new WrapParams();

									// フラグ設置
									processing = "DELETE";
									HTTPHandler thread = new HTTPHandler(handler, wParams, DisasterPreventionMapUtil.REQUEST_DELETE_MAP_DATA, entity);
									thread.start();
									
									dia.dismiss();
								}
					
							},
							null);
				}
			});
			
			// オーバーレイの閉じるボタンがタップされた場合
			Button btn3 = (Button)layout.findViewById(R.id.info_btnclose);
			btn3.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// ダイアログを閉じる
					dia.dismiss();
				}
			});
			
			dia.show();
		}
		catch (Exception ex1) {
			// Any failure while building or showing the dialog is reported in an error dialog
			// instead of propagating.
			DisasterPreventionMapUtil.showAlertDialogError(mActivity, ex1.getMessage());
			return;
		}
	}
}
