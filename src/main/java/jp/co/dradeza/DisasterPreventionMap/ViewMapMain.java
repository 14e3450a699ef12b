/*
 * Shows a map with point icons, keeps it centred on the device position when the toggle is on, and
 * loads point data from a server into the local database before redrawing the icons. onResume
 * registers a LocationManager listener and onPause removes it; GPS is preferred and the network
 * provider is the fallback. Two requests run on an HTTPHandler thread that shares handler and
 * wParams with this activity. The area request returns a zip that downLoadZip saves, unZip
 * extracts and getInfo reads as CSV rows. The real-time request returns JSON that RInsertGPS
 * parses. The processing field picks the result path, and iconNow and categoryNow hold the filter
 * passed to every setIcon redraw and stored at logout.
 */
package jp.co.dradeza.DisasterPreventionMap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jp.co.dradeza.ICT.R;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONObject;

/** 地図画面です。 */
public class ViewMapMain extends MapActivity implements LocationListener {
    
    /** 地図画面から登録画面へ。 */
    private static final int REQUEST_VIEW_MAP_ENTRY = 0;
    
    /** DBヘルパーです。 */
    private DBHelper helper = null;
    /** 通信結果処理切り替え用フラグです。 */
    private String processing = null;
    /** 「現在地」トグルボタンです。 */
    private ToggleButton togglePresentLocation = null;
    /** ボタン「つぶやき」です。 */
    private Button buttonTweet = null;
    /** ボタン「登録」です。 */
    private Button buttonEntry = null;
    /** ボタン「データ取得」です。 */
    private Button buttonDataLoad = null;
    /** ボタン「リアルタイム」です。 */
    private Button buttonRDataLoad = null;
    /** ボタン「ログアウト」です。 */
    private Button buttonLogout = null;
    /** ボタン「カテゴリ」です。 */
    private Button buttonCategory = null;
    /** MapViewです。 */
    private MapView mapViewMain = null;

    /** 通信データ。 */
    private WrapParams wParams = null;
    /** フォンマネージャー。 */
    private TelephonyManager telManager = null;
    /** Android ID。 */
    private String androidID = null;

    /** ロケーションマネージャー */
    private LocationManager locationManager = null;
    /** 位置情報プロバイダーです。 */
    private String strProvider = null;
    
    /** 現在地の座標。 */
    private GeoPoint gSrcPoint = null;
    /**
     * Written to and read from the instance-state bundle together with gSrcPoint, under its own
     * two keys.
     */
    private GeoPoint gDstPoint = null;
    
    /** 位置情報の取得間隔(ms)です。 */
    private long minTime = 10000L;
    /** 位置情報の取得最小距離(m)です。 */
    private float minDistance = 5.0f;
    
    /** 現在表示しているアイコン。 */
    private String iconNow = null;
    /** 現在設定しているカテゴリ。 */
    private String categoryNow = null;

    /** Messageハンドラです。 */
    private final Handler handler = new Handler() {
        /** Message受信処理です。 */
        @Override
        public void handleMessage(Message msg) {
            // The progress dialog opened in getMapData or getRMapData is closed first, so it goes
            // away on both success and error.
            DisasterPreventionMapUtil.dismissProgress();
            switch (msg.what) {
            case DisasterPreventionMapUtil.MESSAGE_WHAT_ERROR:
                // The generic connection-error text is followed on a new line by the text of
                // msg.obj. This assumes the error message always carries an object.
                String strErr = String.format("%s\n%s", getString(R.string.dpm_message_connection_error), msg.obj.toString());
                DisasterPreventionMapUtil.showAlertDialogError(ViewMapMain.this, strErr);
                break;
            case DisasterPreventionMapUtil.MESSAGE_WHAT_SUCCESS:
                // Both requests report success with the same what value, so the processing flag
                // set just before the thread started decides which result path runs.
                if ("getRMapData".equals(processing)) {
                    // リアルタイムデータ取得完了
                    RInsertGPS();

                } else {
                    // データ取得完了
                    getInfo();
                }
                
                break;
            }
        }
    };
    
    /** このActivityが最初に呼ばれるときに実行されます。 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // アイコン一覧
        DisasterPreventionMapUtil.setIconHashMap();
        
        // The layout must be set before any findViewById call below, or every view lookup would
        // return null.
        setContentView(R.layout.dpm_view_map_main);

        // ヘルパーの作成
        helper = new DBHelper(this);
        
        // Android端末ID
        telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // The device ID is sent as the AndroidID part of both server requests. Reading it needs
        // the phone-state permission.
        androidID = telManager.getDeviceId();
        
        // ロケーションマネージャーの準備
        strProvider = LocationManager.GPS_PROVIDER;
        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        // つぶやきボタン
        buttonTweet = (Button)(findViewById(R.id.ButtonTweet));
        // Opening the message screen also finishes this activity, so the map is rebuilt from
        // onCreate when the user comes back.
        buttonTweet.setOnClickListener(
            new Button.OnClickListener() {
                // つぶやき画面へ
                public void onClick(View v) {
                    Intent intent = new Intent(ViewMapMain.this, ViewTwitter.class);
                    startActivity(intent);
                    finish();
                }
            }
        );
        
        // 登録ボタン
        buttonEntry = (Button)(findViewById(R.id.ButtonEntry));
        buttonEntry.setOnClickListener(
            new Button.OnClickListener() {
                // 登録画面へ
                public void onClick(View v) {
                    // The current map centre goes to the entry screen in microdegrees, as two
                    // ints. onActivityResult redraws the icons when that screen returns RESULT_OK.
                    GeoPoint gPoint = mapViewMain.getMapCenter();
                    Intent intent = new Intent(ViewMapMain.this, ViewMapEntry.class);
                    intent.putExtra("Latitude", gPoint.getLatitudeE6());
                    intent.putExtra("Longitude", gPoint.getLongitudeE6());
                    startActivityForResult(intent, REQUEST_VIEW_MAP_ENTRY);
                }
            }
        );

        // ログアウトボタン
        buttonLogout = (Button)(findViewById(R.id.ButtonLogout));
        buttonLogout.setOnClickListener(
            new Button.OnClickListener() {
                // 確認後にログアウト
                public void onClick(View v) {
                    DisasterPreventionMapUtil.showAlertDialogCheck(ViewMapMain.this
                            , getString(R.string.dpm_message_confirm_logout)
                            , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    
                                    // The current icon and category filter are written to the
                                    // session before the activity closes. If that write throws, an
                                    // error is shown and the map stays open.
                                    try {
                                        // セッション情報の更新
                                        helper.updateSessionOUT(iconNow, categoryNow);
                                        finish();

                                    } catch (Exception ex) {
                                        DisasterPreventionMapUtil.showAlertDialogError(ViewMapMain.this, ex.getMessage());
                                    }
                                }
                            }
                            , null
                            );
                }
            }
        );

        // データ取得ボタン
        buttonDataLoad = (Button)(findViewById(R.id.ButtonDataLoad));
        buttonDataLoad.setOnClickListener(
            new Button.OnClickListener() {
                /** データ取得 */
                public void onClick(View v) {
                    getMapData();
                }
            }
        );
        
        // リアルタイムボタン
        buttonRDataLoad = (Button)(findViewById(R.id.ButtonRDataLoad));
        buttonRDataLoad.setOnClickListener(
            new Button.OnClickListener() {
                /** リアルタイムデータ取得 */
                public void onClick(View v) {
                    getRMapData();
                }
            }
        );

        // カテゴリボタン
        buttonCategory = (Button)(findViewById(R.id.ButtonCategory));
        buttonCategory.setOnClickListener(getCategoryListener());

        // 初期カテゴリの抽出
        Cursor cursor = helper.selectSession();
        // The stored session gives the starting filter. An empty string and a missing row both
        // become null, so later code needs only a null check for "no filter".
        if (cursor != null && cursor.moveToFirst()) {
            iconNow = cursor.getString(cursor.getColumnIndex("Icon"));
            categoryNow = cursor.getString(cursor.getColumnIndex("CCode"));
            
            if ("".equals(iconNow)) {
                iconNow = null;
            }
            if ("".equals(categoryNow)) {
                categoryNow = null;
            }
        } else {
            iconNow = null;
            categoryNow = null;
        }
        // The cursor is closed on every path, including an empty result.
        if (cursor != null) {
            cursor.close();
        }

        // 地図
        mapViewMain = (MapView)findViewById(R.id.MapView);
        mapViewMain.setEnabled(true);
        mapViewMain.setClickable(true);
        mapViewMain.setBuiltInZoomControls(true);
        // Zoom level 18 is a close street-level view. Its visible span also sets the area that the
        // data request asks for.
        mapViewMain.getController().setZoom(18);
        
        // This first draw needs both the icon table loaded by setIconHashMap at the top of
        // onCreate and the filter read from the session above.
        DisasterPreventionMapUtil.setIcon(ViewMapMain.this, ViewMapMain.this, mapViewMain, iconNow, categoryNow);

        // 現在地ボタン
        togglePresentLocation = (ToggleButton)findViewById(R.id.ToggleButtonPresentLocation);
        // Following the device position is on by default, so each new fix moves the map. Pressing
        // the toggle while it is on centres the map at once on the last known point, if there is
        // one.
        togglePresentLocation.setChecked(true);
        togglePresentLocation.setOnClickListener(
            new ToggleButton.OnClickListener() {
                public void onClick(View v) {
                    if (togglePresentLocation.isChecked() && gSrcPoint != null) {
                        mapViewMain.getController().animateTo(gSrcPoint);
                    }
                }
            }
        );
    }

    /** このActivityが再開されるときに実行されます。 */
    @Override
    public void onResume() {
        
        // GPS is tried before the network provider. If neither is enabled, no listener is
        // registered and the map only shows the position it already had.
        if (locationManager != null) {
            strProvider = null;

            // 位置情報の利用可能チェック
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                strProvider = LocationManager.GPS_PROVIDER;
            } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                strProvider = LocationManager.NETWORK_PROVIDER;
            }
            // Updates arrive at most every 10 s and only after a move of 5 m or more, set by
            // minTime and minDistance.
            if (strProvider != null) {
                // 位置情報リスナ登録
                locationManager.requestLocationUpdates(strProvider, minTime, minDistance, this);

                // 最新位置情報取得
                Location location = locationManager.getLastKnownLocation(strProvider);
                // The last known fix is applied at once, so the map centres without waiting up to
                // 10 s for the first update.
                if (location != null) {
                    onLocationChanged(location);
                }
            }
            
            mapViewMain.invalidate();
        }
        
        // The location listener is registered before super.onResume runs.
        super.onResume();
    }

    /** このActivityが他のアプリに切り替わるときに実行されます。 */
    @Override
    public void onPause() {
        
        if (locationManager != null) {
            // Removing the listener here pairs with the registration in onResume, so no location
            // callbacks reach a paused activity.
            locationManager.removeUpdates(this);

        }
        super.onPause();
    }

    /** このActivityが終了するときに実行されます。 */
    @Override
    public void onDestroy() {
        // The database helper is closed only after the superclass has torn down the activity.
        super.onDestroy();
        
        if (helper != null) {
            helper.close();
        }
    }

    /** ルートを表示しないためfalseを返します。 */
    @Override
    protected boolean isRouteDisplayed() {
        // MapActivity requires this answer. No route is drawn on this map.
        return false;
    }
    
    /** 位置情報変化時に実行されます。 */
    public void onLocationChanged(Location location) {
        // Degrees become integer microdegrees by multiplying by 1E6 and dropping the fraction. For
        // example, 35.6812345 gives 35681234.
        gSrcPoint = new GeoPoint((int)(location.getLatitude() * 1E6), (int)(location.getLongitude() * 1E6));
        
        // The map follows the position only while the toggle is on. The point is still stored
        // either way, so switching the toggle on can jump straight to it.
        if (togglePresentLocation.isChecked() && gSrcPoint != null) {
            mapViewMain.getController().animateTo(gSrcPoint);
        }

        mapViewMain.invalidate();
    }
    
    /** 位置情報プロバイダーが無効になったときに実行されます。 */
    public void onProviderDisabled(String provider) {
        String message = "LocationListener#onProviderDisabled : provider=" + provider;
        
        String oldProvider = strProvider;
        
        // Only the loss of the provider now in use matters. Losing GPS moves the listener to the
        // network provider if it is enabled. Losing the network provider leaves strProvider null
        // with no listener.
        if (provider.equals(strProvider)) {

            // リスナ削除
            locationManager.removeUpdates(this);
            strProvider = null;
            
            // 代替プロバイダーが利用可能か
            if (oldProvider.equals(LocationManager.GPS_PROVIDER)
                && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                strProvider = LocationManager.NETWORK_PROVIDER;
            }
            
            if (strProvider != null) {
                // 位置情報リスナ登録
                locationManager.requestLocationUpdates(strProvider, minTime, minDistance, this);
                message += ", change to NETWORK_PROVIDER";
            }
        }
    }

    /** 位置情報プロパイダーが再度選択可能になったときに実行されます。 */
    public void onProviderEnabled(String provider) {
        String message = "LocationListener#onProviderEnabled : provider=" + provider;
        
        // With no provider in use, any enabled one is taken, GPS first. This does not depend on
        // which provider triggered the callback.
        if (strProvider == null) {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                strProvider = LocationManager.GPS_PROVIDER;
                message += ", enable to GPS_PROVIDER";
            } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                strProvider = LocationManager.NETWORK_PROVIDER;
                message += ", enable to NETWORK_PROVIDER";
            }
            
            if (strProvider != null) {
                // 位置情報リスナ登録
                locationManager.requestLocationUpdates(strProvider, minTime, minDistance, this);
            }
            
        } else {
            // While running on the network provider, GPS coming back switches the listener back to
            // GPS. Other enable events change nothing.
            if (provider.equals(LocationManager.GPS_PROVIDER) && strProvider.equals(LocationManager.NETWORK_PROVIDER)) {
                // リスナ削除
                locationManager.removeUpdates(this);
                strProvider = null;
                // リスナ登録
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    strProvider = LocationManager.GPS_PROVIDER;
                }
                
                if (strProvider != null) {
                    // 位置情報リスナ登録
                    locationManager.requestLocationUpdates(strProvider, minTime, minDistance, this);
                    message += ", change to GPS_PROVIDER";
                }
            }
        }
    }

    /** プロパイダーの状態が変化したときに実行されます。 */
    public void onStatusChanged(String provider, int status, Bundle extras) {
        String message = "LocationListener#onStatusChanged : provider=" + provider;
        switch (status) {
        case LocationProvider.OUT_OF_SERVICE:
            message += ", status=OUT_OF_SERVICE";
            break;
        case LocationProvider.AVAILABLE:
            message += ", status=AVAILABLE";
            break;
        case LocationProvider.TEMPORARILY_UNAVAILABLE:
            message += ", status=TEMPORARILY_UNAVAILABLE";
            break;
        }
        
        // Any status change re-centres the map on the last fix while the toggle is on, whatever
        // status was reported.
        if (togglePresentLocation.isChecked() && gSrcPoint != null) {
            mapViewMain.getController().animateTo(gSrcPoint);
        }
    }
    
    /** データを保存します。 */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Points are stored as microdegree ints. A point that was never set is left out, so it
        // stays absent when restored.
        if (gSrcPoint != null) {
            outState.putInt("gSrcPointLatitude", gSrcPoint.getLatitudeE6());
            outState.putInt("gSrcPointLongitude", gSrcPoint.getLongitudeE6());
        }
        
        if (gDstPoint != null) {
            outState.putInt("gDstPointLatitude", gDstPoint.getLatitudeE6());
            outState.putInt("gDstPointLongitude", gDstPoint.getLongitudeE6());
        }
    }
    
    /** 保存したデータを復元します。 */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        int latitude = -1;
        int longitude = -1;
        
        // A missing key reads as -1. A point is rebuilt only when both of its values are zero or
        // more.
        latitude = savedInstanceState.getInt("gSrcPointLatitude", -1);
        longitude = savedInstanceState.getInt("gSrcPointLongitude", -1);
        
        if (latitude >= 0 && longitude >= 0) {
            gSrcPoint = new GeoPoint(latitude, longitude);
        }

        latitude = savedInstanceState.getInt("gDstPointLatitude", -1);
        longitude = savedInstanceState.getInt("gDstPointLongitude", -1);
        
        if (latitude >= 0 && longitude >= 0) {
            gDstPoint = new GeoPoint(latitude, longitude);
        }
    }

    /** getMapData内でポストするデータを作成します。 */
    private MultipartEntity getEntity(GeoPoint center, int lat, int lon) {
        MultipartEntity rentity = null;
        
        // The area sent is the visible box around the centre, half the span on each side, in
        // microdegrees. For example, centre latitude 35,000,000 with span 10,000 gives 34,995,000
        // to 35,005,000. An odd span loses one unit to integer division.
        int iSrtLatitude = center.getLatitudeE6() - lat / 2;
        int iEndLatitude = center.getLatitudeE6() + lat / 2;
        int iSrtLongitude = center.getLongitudeE6() - lon / 2;
        int iEndLongitude = center.getLongitudeE6() + lon / 2;
        
        try {
            // 内部変数からのポスト。
            rentity = new MultipartEntity();
            // All five parts are plain text fields. Any failure while building them makes this
            // method return null instead of throwing.
            rentity.addPart("AndroidID", new StringBody(androidID));
            rentity.addPart("SrtLatitude", new StringBody(String.valueOf(iSrtLatitude)));
            rentity.addPart("EndLatitude", new StringBody(String.valueOf(iEndLatitude)));
            rentity.addPart("SrtLongitude", new StringBody(String.valueOf(iSrtLongitude)));
            rentity.addPart("EndLongitude", new StringBody(String.valueOf(iEndLongitude)));
        } catch (Exception e) {
            rentity = null;
        }
        
        return rentity;
    }
    
    /** 地図データの取得を行います。 */
    private void getMapData() {
        // The request covers exactly what is on screen now, so zooming or panning before pressing
        // the button changes the area fetched.
        GeoPoint centerPoint = mapViewMain.getMapCenter();
        int latitudeSpan = mapViewMain.getLatitudeSpan();
        int longitudeSpan = mapViewMain.getLongitudeSpan();

        MultipartEntity entity;
        try {
            // If building a part fails, getEntity returns null rather than throwing, so the entity
            // handed to the request thread can be null.
            entity = getEntity(centerPoint, latitudeSpan, longitudeSpan);
        } catch (Exception ex) {
            DisasterPreventionMapUtil.showAlertDialogError(this, ex.getMessage());
            return;
        }
        DisasterPreventionMapUtil.showProgressDialog(this, getString(R.string.dpm_message_dialog_processing));
        // 通信準備
        wParams = new WrapParams();
        // Any value other than "getRMapData" sends the success message to getInfo. Here the dialog
        // text is used as that value.
        processing = getString(R.string.dpm_message_dialog_processing);
        // A fresh WrapParams is made for each request. The result handlers later read the response
        // from it, on the main thread, after the success message arrives.
        HTTPHandler thread = new HTTPHandler(handler, wParams, DisasterPreventionMapUtil.REQUEST_DOWNLOAD_MAP_DATA, entity);
        // 送信処理の開始。
        thread.start();
    }
        
    /** 地図情報を挿入します。 */
    private void getInfo() {
        // ZIPファイルのダウンロード
        String zipName = downLoadZip();

        // ZIPファイルからCSVファイルを作成
        String unzipName = null;
        // Each step runs only if the one before gave a name. A null means that step has already
        // shown its own dialog.
        if (zipName != null) {
            unzipName = unZip(zipName);
        }

        // マップ情報を取り込む。
        if (unzipName != null) {
            try {
                // unzipName already holds the subfolder and entry name, so it is resolved against
                // the data folder.
                File file = new File(getDataPath(), unzipName);
                // ファイルを開く。
                FileInputStream fis = new FileInputStream(file);
    
                // The file is read as UTF-8, one record per line.
                BufferedReader br = new BufferedReader(new InputStreamReader(fis, "utf-8"));
                String line = null;
                while ((line = br.readLine()) != null) {
                    // Fields are split on every comma and none are quoted, so a comma inside a
                    // value shifts the columns after it. Columns 1, 3, 4, 10 and 11 must be
                    // integers; column 8 has each "<br>" turned back into a newline.
                    String[] values = line.split(",");
                    helper.registerGPS(
                            Integer.valueOf(values[1])
                            , Integer.valueOf(values[3])
                            , Integer.valueOf(values[4])
                            , values[8].replace("<br>", "\n")
                            , values[9]
                            , Integer.valueOf(values[10])
                            , Integer.valueOf(values[11]));
                }
                
                // The done dialog and the redraw happen only when every line has been read without
                // error.
                DisasterPreventionMapUtil.showAlertDialogOK(this, getString(R.string.dpm_message_import_data_end));
                DisasterPreventionMapUtil.setIcon(ViewMapMain.this, ViewMapMain.this, mapViewMain, iconNow, categoryNow);

            } catch (Exception ex) {
                // A short line or a non-numeric field stops the import here. Rows already
                // registered before that line stay in the database.
                DisasterPreventionMapUtil.showAlertDialogError(ViewMapMain.this, ex.getMessage());
            }
        }
    }
    
    /** 地図データ(リアルタイム)の取得を行います。 */
    private void getRMapData() {
        MultipartEntity entity;

        // エンティティ作成
        try {
            // 内部変数からのポスト。
            entity = new MultipartEntity();
            entity.addPart("AndroidID", new StringBody(androidID));
        } catch (Exception e) {
            DisasterPreventionMapUtil.showAlertDialogError(this, e.getMessage());
            return;
        }

        // 通信準備
        DisasterPreventionMapUtil.showProgressDialog(this, getString(R.string.dpm_message_dialog_processing));
        wParams = new WrapParams();
        // This exact value sends the success message to RInsertGPS instead of getInfo.
        processing = "getRMapData";
        HTTPHandler thread = new HTTPHandler(handler
                , wParams
                , DisasterPreventionMapUtil.REQUEST_RDOWNLOAD_MAP_DATA
                , entity);
        // 送信処理の開始。
        thread.start();
    }
        
    /** サーバから取得した地図データ(リアルタイム)をDBへ登録します。 */
    private void RInsertGPS() {

        // 戻りデータを読み込む
        String strJSON = null;
        StringBuilder sb = new StringBuilder();
        try {
            // The body is read as UTF-8 and each line gets "\n" back. A read failure leaves
            // strJSON null, so no parse is attempted. The stream is closed in every case.
            BufferedReader br = new BufferedReader(new InputStreamReader(wParams.getInputStream(), "utf-8"));
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line + "\n");
            }
            strJSON = sb.toString();
            
        } catch (Exception ex) {
            DisasterPreventionMapUtil.showAlertDialogError(this, ex.getMessage());
            
        } finally {
            if (wParams != null) {
                try {
                    wParams.closeInputStream();
                } catch (IOException ex) {
                    DisasterPreventionMapUtil.showAlertDialogError(this, ex.getMessage());
                }
            }
        }

        // An empty response or a failed read skips parsing. No dialog is shown for an empty body.
        if (strJSON != null && !"".equals(strJSON)) {
            try {
                // JSONデータを読み込む。
                JSONArray jArray = new JSONArray(strJSON);

                // GPSデータ一覧
                ArrayList<ArrayList<String>> listEntries =
                        new ArrayList<ArrayList<String>>();

                // 一覧をセット
                for (int i = 0; i < jArray.length(); i++) {
                    // オブジェクトから、値を取り出す。
                    JSONObject jObject = jArray.getJSONObject(i);
                    // Each row is a list of six strings in a fixed order: GPSID, Latitude,
                    // Longitude, icon, memo and image_flg. helper.RInsertGPS receives them in that
                    // order. If any object lacks one of these keys, the whole batch is dropped
                    // before anything is stored.
                    ArrayList<String> item = new ArrayList<String>();
                    item.add(jObject.getString("GPSID"));
                    item.add(jObject.getString("Latitude"));
                    item.add(jObject.getString("Longitude"));
                    item.add(jObject.getString("icon"));
                    item.add(jObject.getString("memo"));
                    item.add(jObject.getString("image_flg"));
                    listEntries.add(item);
                }
                // An empty array stores nothing and leaves the icons as they are.
                if (!listEntries.isEmpty()) {
                    // データ登録
                    helper.RInsertGPS(listEntries);
                    DisasterPreventionMapUtil.setIcon(this, this, mapViewMain, iconNow, categoryNow);
                    mapViewMain.invalidate();
                }
                
            } catch (Exception e) {
                DisasterPreventionMapUtil.showAlertDialogError(this, e.getMessage());
            }
        }
    }

    /** データ格納先フォルダのパスを取得します。 */
    private String getDataPath() {
        // External storage is used when mounted, otherwise the device data directory. The state is
        // checked again on every call, so the folder can change between calls.
        File file = Environment.getDataDirectory();
        // 外部ストレージチェック
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // 外部ストレージがマウントされている場合はSDカードのパスを返す
            file = Environment.getExternalStorageDirectory();
        }
        // The folder is "<storage root>/data/" followed by the fully qualified class name, created
        // on first use.
        file = new File(file.getAbsolutePath() + "/data/" + ViewMapMain.class.getName());
        if (!file.exists()) {
            file.mkdirs();
        }
        
        return file.getAbsolutePath();
    }

    /** ZIPファイルのダウンロードを行います。 */
    private String downLoadZip() {
        // The response body is saved under the fixed name Dummy.zip, replacing the previous
        // download each time.
        FileOutputStream fos = null;
        InputStream is = null;

        // ZIPファイルを保存。
        String zipName = "Dummy.zip";
            
        try {
            // ZIPファイルを作成。
            File zipFile = new File(getDataPath(), zipName);
        
            // ファイルを開く。
            fos = new FileOutputStream(zipFile);
            
            // 受信パケットを取得する為のバイトバッファを作成する。
            byte[] buf = new byte[1024];
            // The body is copied 1 KB at a time until read returns -1.
            int size = -1;
            is = wParams.getInputStream();
            do {
                size = is.read(buf);
                if (size != -1) {
                    fos.write(buf, 0, size);
                } else {
                    break;
                }
            } while (true);
            
            // 最後に読んだバッファの内容で戻りコードを判定する
            String strRtn = zipFile.length() == 0 ? "" : new String(buf, "utf-8");
            // The last read that returned data leaves its bytes in buf, because the final -1 read
            // does not change it. A short text reply therefore sits at the start of buf. An empty
            // body or one starting with rtn0 shows the data-not-found message; rtn1000 shows the
            // too-much-data message. Both return null.
            if (strRtn.startsWith("rtn0") || "".equals(strRtn)) {
                zipName = null;
                DisasterPreventionMapUtil.showAlertDialogOK(this, getString(R.string.dpm_message_data_not_found));

            } else if (strRtn.startsWith("rtn1000")) {
                zipName = null;
                DisasterPreventionMapUtil.showAlertDialogOK(this, getString(R.string.dpm_message_data_too_much));
            }
        } catch (Exception ex) {
            // Any failure while saving returns null, so getInfo does not try to unzip.
            zipName = null;
            DisasterPreventionMapUtil.showAlertDialogError(this, ex.getMessage());

        } finally {
            // Both streams are closed whether or not the copy succeeded. A failure to close also
            // discards the result.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    zipName = null;
                    DisasterPreventionMapUtil.showAlertDialogError(this, ex.getMessage());
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    zipName = null;
                    DisasterPreventionMapUtil.showAlertDialogError(this, ex.getMessage());
                }
            }
        }
        
        return zipName;
    }
    
    /** ZIPファイルの解凍を行います。 */
    private String unZip(String zipName) {
        // Returns null when the zip file is missing or any step fails. After a normal run it holds
        // the path of the last entry written.
        String unzipName = null;
        
        try {
            File zipFile = new File(getDataPath(), zipName);
            if (zipFile.isFile()) {
                // The subfolder takes the zip name without its extension, so Dummy.zip extracts
                // into Dummy. A name with no dot would throw here and return null.
                unzipName = zipName.substring(0, zipName.lastIndexOf("."));
                
                File file = new File(getDataPath(), unzipName);
                if (!file.exists()) {
                    file.mkdirs();
                }
                File baseDir = file;
    
                // ZIPファイルの展開
                ZipFile zf = new ZipFile(zipFile);
                // Entries are written in the order the zip lists them. If there are none, the
                // result stays the bare folder name.
                Enumeration<? extends ZipEntry> enume = zf.entries();
                while (enume.hasMoreElements()) {
                    ZipEntry entry = enume.nextElement();
                    // Entry names may contain directory parts. Each one is resolved under the
                    // extraction folder before it is checked.
                    file = new File(baseDir, entry.getName());
                    // An entry whose resolved path leaves the extraction folder, such as
                    // "../a.csv", stops the whole extraction. Entries written before it stay on
                    // disk.
                    if (!isInsideDirectory(baseDir, file)) {
                        throw new IOException("Invalid zip entry: " + entry.getName());
                    }
                    FileOutputStream fos = null;
                    InputStream is = null;
    
                    // The returned name is relative to getDataPath, so getInfo can open the last
                    // extracted entry, for example "Dummy/data.csv", with new File(getDataPath(),
                    // name).
                    unzipName = baseDir.getName() + "/" + entry.getName();

                    try {
                        // ファイルを開く。
                        fos = new FileOutputStream(file);
                        is = zf.getInputStream(entry);
    
                        // 受信パケットを取得する為のバイトバッファを作成する。
                        byte[] buf = new byte[1024];
                        int size = -1;
                        do {
                            size = is.read(buf);
                            if (size != -1) {
                                fos.write(buf, 0, size);
                            } else {
                                break;
                            }
                        } while (true);
                    
                    } finally {
                        // Both streams are closed even when the copy throws. The exception still
                        // reaches the outer catch.
                        if (fos != null) {
                            fos.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                    }
                }
                // The zip file is closed only after every entry succeeds.
                zf.close();
            }
        } catch (Exception ex) {
            // Any failure, including a rejected entry name, shows an error dialog and returns
            // null.
            unzipName = null;
            DisasterPreventionMapUtil.showAlertDialogError(ViewMapMain.this, ex.getMessage());
        }

        return unzipName;
    }
    
    /** ファイルが指定フォルダ配下にあるかを判定します。 */
    private static boolean isInsideDirectory(File dir, File target) throws IOException {
        // Both paths are made canonical, so ".." and links are resolved first. The separator is
        // added so that a sibling such as "/x/Dummy2/a" does not count as being under "/x/Dummy".
        String dirPath = dir.getCanonicalPath() + File.separator;
        return target.getCanonicalPath().startsWith(dirPath);
    }

    /** 登録画面から戻ったときに実行されます。 */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The icons are redrawn only after a successful entry, with the current filter, so the new
        // point appears if it matches.
        if (requestCode == REQUEST_VIEW_MAP_ENTRY && resultCode == RESULT_OK) {
            DisasterPreventionMapUtil.setIcon(ViewMapMain.this, ViewMapMain.this, mapViewMain, iconNow, categoryNow);
        }
    }

    /** カテゴリボタンです。 */
    private View.OnClickListener getCategoryListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                // The list has three kinds of rows in order: "すべて表示" first, then one row per
                // category as "カテゴリ<Code>:<Name>", then one row per icon display name. The click
                // handler tells them apart only by their text.
                ArrayList<String> listItems = new ArrayList<String>();
                listItems.add("すべて表示");

                // カテゴリ一覧
                Cursor csCategory = helper.selectCategoryMaster();
                // The database is queried each time the dialog opens, so the list reflects the
                // current master tables.
                if (csCategory != null) {
                    String line;
                    while (csCategory.moveToNext()) {
                        line = String.format("カテゴリ%s:%s"
                                , csCategory.getString(csCategory.getColumnIndex("Code"))
                                , csCategory.getString(csCategory.getColumnIndex("Name")));

                        listItems.add(line);
                    }
                    csCategory.close();
                }

                // アイコン一覧
                Cursor csIcon = helper.selectIconMaster();
                if (csIcon != null) {
                    while (csIcon.moveToNext()) {
                        listItems.add(csIcon.getString(csIcon.getColumnIndex("Dispname")));
                    }
                    csIcon.close();
                }
                
                // The array is final so the click listener can map the chosen position back to its
                // row text.
                final String items[] = listItems.toArray(new String[0]);
                AlertDialog.Builder builder = new AlertDialog.Builder(ViewMapMain.this);
                builder.setTitle(getString(R.string.dpm_dialog_title_category));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        
                        String line = items[item];

                        // カテゴリ名か
                        Pattern pattern = Pattern.compile("^カテゴリ(\\d{3}):.+");
                        // Only a category code of exactly three digits is recognised. For example,
                        // "カテゴリ012:X" sets categoryNow to "012" and clears iconNow. Other codes
                        // fall through to the icon lookup. An icon name that fits this pattern
                        // would also be read as a category.
                        Matcher matcher = pattern.matcher(line);
                        if (matcher.find()) {
                            iconNow = null;
                            categoryNow = matcher.group(1);
                            
                        } else if ("すべて表示".equals(line)) {
                            iconNow = null;
                            categoryNow = null;

                        } else {
                            // The icon is looked up by its display name. If no row matches, both
                            // filters keep their previous values.
                            Cursor cursor = helper.selectIconMaster(line);
                            if (cursor != null && cursor.moveToFirst()) {
                                iconNow = cursor.getString(cursor.getColumnIndex("Icon"));
                                categoryNow = null;
                            }
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                        
                        // Icon and category filters exclude each other: each choice clears the
                        // other field before this redraw.
                        DisasterPreventionMapUtil.setIcon(ViewMapMain.this, ViewMapMain.this, mapViewMain, iconNow, categoryNow);
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        };
    }
}
