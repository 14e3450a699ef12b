/*
 * Watches the accelerometer for a sudden jolt and, after a cancellable countdown, emails the
 * current location to up to two stored addresses; it can also mail the location on a fixed
 * interval inside a daily time window. onResume reloads settings through getParameter and then
 * either offers the settings screen or starts the sensor, location updates and two scheduled
 * executors. One executor posts the periodic send to the UI thread. The other recomputes isInTime
 * every minute and shuts the mail executor down once the window has passed. Location fixes from
 * the LocationListener callbacks land in the shared location field, which both send methods read,
 * and onPause and onDestroy stop the sensor, location updates and executors.
 */
package jp.co.dradeza.ScentKidnap;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.dradeza.ICT.R;

public class ScentKidnap extends CommonActivity implements SensorEventListener,LocationListener {
	/** センサー関連 */
	protected SensorManager sensorManager = null; 	//センサマネージャ
	/**
	 * Holds the first accelerometer the SensorManager lists, or null when the device has none, in
	 * which case startSensorProcess registers nothing.
	 */
	protected Sensor accelerometer = null;			//センサインスタンス
	protected TextView textSensor;
	protected Button buttonSetting;
	
	/**
	 * tmp* keep a low-pass estimate of the slowly changing part of each axis, and acctmp* keep the
	 * raw reading minus that estimate, so only sudden changes show in acctmp*.
	 */
	protected float tmpX=0.0f, tmpY=0.0f, tmpZ=0.0f,			//センサ値一時記憶用
			 acctmpX=0.0f, acctmpY=0.0f, acctmpZ=0.0f;
	
	protected DBHelper helper = null;
	protected String user = null;
	protected String pass = null;
	protected String name1 = null;
	protected String mail1 = null;
	protected String name2 = null;
	protected String mail2 = null;
	protected String startedAt = null;
	protected String finishedAt = null;
	/**
	 * Minutes between periodic mails; the executor period is interval*60*1000 ms, so 5 gives
	 * 300000 ms.
	 */
	protected long interval = 0;
	protected boolean isSendMail = false;
	
	protected LocationManager location_m;
	protected String m_Provider = LocationManager.GPS_PROVIDER;
	protected Location location;
	protected double latitudeNow = 0.0;
	protected double longitudeNow = 0.0;
	protected ArrayList<Double> latitudeList = null;
	protected ArrayList<Double> longitudeList = null;
	
	protected Timer timer = null;
	private ScheduledExecutorService serviceMail;
	private ScheduledExecutorService serviceClock;
	// Set by the clock task: true while now lies inside the periodic mail's window.
	private volatile boolean isInTime = false;
    /**
     * Created on the UI thread with the activity, so runnables posted from executor threads run on
     * the UI thread, where dialogs may be touched.
     */
    private Handler handler = new Handler();
    
    /**
     * Date captured on each onResume; the clock task builds the window's start and end on this
     * date, so the window stays tied to the day the screen was entered rather than the current
     * day.
     */
    private int nowCalY = 0;
    private int nowCalM = 0;
    private int nowCalD = 0;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sk_view_main);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        //位置情報取得のためのマネージャー
        location_m = (LocationManager)getSystemService(LOCATION_SERVICE);
        
        textSensor = (TextView)findViewById(R.id.textSensor);
        buttonSetting = (Button)findViewById(R.id.ButtonSetting);
        buttonSetting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(ScentKidnap.this, ViewSetting.class));
			}
		});
        
        //センサー取得及びインスタンス取得
        sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if(0 < list.size()){
        	accelerometer = list.get(0);
        }
        
        //DBヘルパーを生成する
        helper = new DBHelper(this);
    }
	
	/**
	 * 画面に入った際の処理
	 */
    @Override
	public void onResume() {
		super.onResume();
	
		// Settings must be loaded first, because checkParameterInit and checkParameter only test
		// these fields.
		getParameter();
		
		// 現在のDateTimeを取得(画面に入った時点の日付を使う)
    	Calendar calNow = Calendar.getInstance();
    	nowCalY = calNow.get(Calendar.YEAR);
    	nowCalM = calNow.get(Calendar.MONTH);
    	nowCalD = calNow.get(Calendar.DAY_OF_MONTH);
		
		// True only when nothing at all is stored; monitoring is then stopped and a welcome dialog
		// offers to open the settings screen, while its other button just closes the dialog.
		if(checkParameterInit()){
			//未設定の場合、無視する場合は何もせず、設定リンクまたはボタンが押された場合は設定画面に遷移する
			stopSensorProcess();
			showAlertDialogCheck(getString(R.string.sk_message_welcome),
					new DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dialog, int whichButton) {
				    		startActivity(new Intent(ScentKidnap.this, ViewSetting.class));
				    	}
			    	},
			    	new DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dialog, int whichButton) {
				    		//このボタンの場合、何もする必要はない
				    	}
			    	}
			    );
		}else{
			//設定されている場合は、普通に動作する
			if(checkParameter()){
				//センサ処理開始
				startSensorProcess();
				// Zero minimum time and distance ask for every fix, and the last known fix seeds
				// location so a send before the first new fix can still use a cached position.
				location_m.requestLocationUpdates(LocationManager.GPS_PROVIDER,0,0,this);
				location = location_m.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				//一定間隔でメールを送信する旨が設定されている場合
				if(isSendMail){
					Log.e(ScentKidnapUtil.TAG, "Timer start.");
					serviceMail = Executors.newSingleThreadScheduledExecutor();
					// The first run waits one full interval, so the first periodic mail goes out
					// one interval after resume; the task only posts to the UI thread, where
					// isInTime decides whether SendMail2 runs.
					serviceMail.scheduleAtFixedRate(new Runnable() {
						public void run() {
							// Handlerを通じてUI Threadへ処理をキューイング
							handler.post(new Runnable() {
								public void run() {
									if(isInTime){
										SendMail2();
									}
								}
							});
						}
					}, interval*60*1000, interval*60*1000, TimeUnit.MILLISECONDS);
					
					//実際の日時を見て、時間外の場合は、メール送信処理が動いている場合は止める
					serviceClock = Executors.newSingleThreadScheduledExecutor();
					// Runs at once and then every 60000 ms, so isInTime is set before the first
					// periodic mail is due.
					serviceClock.scheduleAtFixedRate(new Runnable() {
						public void run() {
							Calendar calNow = Calendar.getInstance();
					    	Calendar calStr = Calendar.getInstance();
							calStr.set(Calendar.YEAR, nowCalY);
							calStr.set(Calendar.MONTH, nowCalM);
							calStr.set(Calendar.DAY_OF_MONTH, nowCalD);
							// startedAt and finishedAt are parsed as hour and minute split at ':',
							// so "08:30" gives hour 8 and minute 30.
							calStr.set(Calendar.HOUR_OF_DAY, Integer.valueOf(startedAt.split(":")[0]));
							calStr.set(Calendar.MINUTE, Integer.valueOf(startedAt.split(":")[1]));
							calStr.set(Calendar.SECOND, 0);
					    	Calendar calEnd = Calendar.getInstance();
					    	calEnd.set(Calendar.YEAR, nowCalY);
							calEnd.set(Calendar.MONTH, nowCalM);
							calEnd.set(Calendar.DAY_OF_MONTH, nowCalD);
							calEnd.set(Calendar.HOUR_OF_DAY, Integer.valueOf(finishedAt.split(":")[0]));
							calEnd.set(Calendar.MINUTE, Integer.valueOf(finishedAt.split(":")[1]));
							calEnd.set(Calendar.SECOND, 0);
							// An end time earlier than the start means the window crosses
							// midnight, so the end moves to the next day: start 22:00, end 06:00
							// gives end 06:00 tomorrow. Before 06:00 the window is the one that
							// started at 22:00 the day before.
							if(calEnd.before(calStr)){
								if(calNow.before(calEnd)){
									calStr.add(Calendar.DAY_OF_MONTH, -1);
								}else{
									calEnd.add(Calendar.DAY_OF_MONTH, 1);
								}
							}
							
							ScentKidnapUtil.printTime(calNow);//現在のDatetimeを出力
							ScentKidnapUtil.printTime(calStr);//設定の開始時間を出力
							ScentKidnapUtil.printTime(calEnd);//設定の終了時間を出力
							
							// Both ends are inclusive: isInTime is true when start <= now <= end.
							isInTime = !calNow.before(calStr) && !calNow.after(calEnd);
							// Past the end, the mail executor is shut down and cleared while the
							// clock task keeps running, so periodic mails do not resume until the
							// next onResume creates a new executor.
							if(calNow.after(calEnd)){
								//終了時間を過ぎている場合は終了する
								if(serviceMail != null){
									serviceMail.shutdown();
									serviceMail = null;
								}
								Log.e(ScentKidnapUtil.TAG, "IN TIME: service shutdowned.");
							}
						}
					}
					, 0, 60000, TimeUnit.MILLISECONDS);
				}else{
					Log.e(ScentKidnapUtil.TAG, "Timer is not setted.");
				}
			}
		}
		
		// Runs whether or not settings are complete: it chooses GPS if enabled, else network, else
		// none, and records the choice in m_Provider, which the provider callbacks use to switch
		// sources.
		if(location_m != null){
			// prefer provider
	        m_Provider = null;
			if(location_m.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				m_Provider = LocationManager.GPS_PROVIDER;
			}else{
				if(location_m.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
					m_Provider = LocationManager.NETWORK_PROVIDER;
				}
			}
			// get location provider
	        if(m_Provider != null){
	        	location_m.requestLocationUpdates(m_Provider, 0, 0, this);
	        	location = location_m.getLastKnownLocation(m_Provider);
	        }
		}

	}
    
    /**
	 * 画面から離れた際の処理
	 */
	@Override
	public void onPause() {
		super.onPause();
		stopSensorProcess();
		location_m.removeUpdates(this);
		//メール送信サービスを停止する
		if(serviceMail != null){
			// shutdown stops further runs; onResume builds new executors, so the old ones are not
			// reused.
			serviceMail.shutdown();
		}
		if(serviceClock != null){
			serviceClock.shutdown();
		}
		Log.e(ScentKidnapUtil.TAG, "Service shutdown.");
	}
	
	//画面を終了した時の処理
	@Override
	protected void onDestroy(){
		super.onDestroy();
		stopSensorProcess();
		//位置取得の処理を止める
		location_m.removeUpdates(this);
		//メール送信サービスを停止する
		if(serviceMail != null){
			serviceMail.shutdown();
		}
		if(serviceClock != null){
			serviceClock.shutdown();
		}	
		// Cancels any impact countdown still running so it cannot send after the screen is gone.
		if(timer != null){
			timer.cancel();
		}
		//DB上の位置情報を削除する
		helper.removeAllLocation();
		if(helper != null){
			helper.close();
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onSensorChanged(SensorEvent event) {
		if(event.sensor.equals(accelerometer)){
			//ローパスフィルタで加速度の一時記憶用変数に値を入れる
			tmpX = (event.values[0] * 0.1f) + (tmpX * (1.0f - 0.1f));
			tmpY = (event.values[1] * 0.1f) + (tmpY * (1.0f - 0.1f));
			tmpZ = (event.values[2] * 0.1f) + (tmpZ * (1.0f - 0.1f));
			//補正値をセット
			acctmpX = event.values[0] - tmpX;
			acctmpY = event.values[1] - tmpY;
			acctmpZ = event.values[2] - tmpZ;
			
			//3軸いずれかに大きい数値の加速がみられた場合
			if(Math.abs(acctmpX)+Math.abs(acctmpY)+Math.abs(acctmpZ) > ScentKidnapUtil.IMPACTVALUE){
				//センサを停止させる
				stopSensorProcess();
				//強い衝撃を感知しました。表示して終了
				//カウントダウン後に作動するようにする
				showCountDownProgressDialog(getString(R.string.sk_message_impact),
						new DialogInterface.OnClickListener() {
			            // The cancel button stops the countdown before it sends and resumes
			            // monitoring.
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	//中止する旨が押された場合は、タイマーを停止する
			            	if(timer != null){
			            		timer.cancel();
			            		Log.e(ScentKidnapUtil.TAG, "TIMER : canceled in progress dialog.");
			            	}
			            	//引き続きセンサー値の取得を開始
			            	startSensorProcess();
			            	progressDialogCountDown.dismiss();
			            }
					});
				// A daemon timer whose task first fires after 1000 ms and then every 1000 ms,
				// counting count down and sending when it reaches zero.
				timer = new Timer(true);
		    	timer.schedule(getTimerTask(getString(R.string.sk_message_impact)), 1000, 1000);
			}
		}
	}


	/**
	 * センサー機能を有効化する処理
	 */
	private void startSensorProcess(){
		// Without an accelerometer nothing is registered and the status label keeps its text.
		if(accelerometer != null){
    		Log.e(ScentKidnapUtil.TAG, "SENSOR : str." );
    		sensorManager.registerListener(this, accelerometer,SensorManager.SENSOR_DELAY_NORMAL);
    		textSensor.setText("センサー起動中");
    	}
	}
	/**
	 * センサー機能を無効化する処理
	 */
	private void stopSensorProcess(){
		Log.e(ScentKidnapUtil.TAG, "SENSOR : end." );
		sensorManager.unregisterListener(this);
		textSensor.setText("センサー停止中");
	}
	
	/**
	 * Builds one countdown tick. The Handler is made on the calling thread so each tick's work is
	 * posted there and can touch the dialog. Each tick with count above zero decrements it and
	 * shows the message followed by the new value; at zero it dismisses the dialog, cancels the
	 * timer and calls SendMail. With count 3 the ticks show 2, 1 and 0, and the fourth tick sends.
	 */
	protected TimerTask getTimerTask(String message){
		final Handler handler = new Handler();
		final String MESSAGE = message;
		TimerTask timertask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						if(count > 0){
							count--;
							Log.e(ScentKidnapUtil.TAG, "COUNT : " + String.valueOf(count));
							StringBuffer buff = new StringBuffer();
							buff.append(MESSAGE);
							buff.append(count);
							progressDialogCountDown.setMessage(buff.toString());
						}else{
							//終了するときの処理
							progressDialogCountDown.dismiss();
							timer.cancel();
							SendMail();
						}
					}
				});
			}
		};
		return timertask;
	}

	// LocationListener
    public void onLocationChanged(Location location){
    	// The newest fix replaces the old one; both send methods read this field at send time.
    	this.location = location;
    }

    public void onProviderDisabled(String provider){
        // GPS_PROVIDERやNETWORK_PROVIDERが利用できない場合。
        String message = "LocationListener#onProviderDisabled : provider=" + provider;
        String oldProvider = m_Provider;
		// Reacts only when the disabled provider is the one in use: after GPS goes off it falls
		// back to network if that is enabled, and when network was in use m_Provider stays null
		// and no updates are requested.
		if(provider.equals(m_Provider)){
			location_m.removeUpdates(this);
			m_Provider = null;
        	if(oldProvider.equals(LocationManager.GPS_PROVIDER)){
        		if(location_m.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
        			m_Provider = LocationManager.NETWORK_PROVIDER;
        		}
        	}
        	if(m_Provider != null){
        		location_m.requestLocationUpdates(m_Provider,0,0,this);
				message += ", change to NETWORK_PROVIDER";
        	}
		}
    }

    public void onProviderEnabled(String provider){
        // GPS_PROVIDERやNETWORK_PROVIDERが利用できるようになった場合。
        String message = "LocationListener#onProviderEnabled : provider=" + provider;
    	// With no provider in use, picks GPS first and network second, as onResume does.
    	if(m_Provider == null){
    		// アプリ起動後、初めにlocationを有効化された場合
    		if(location_m.isProviderEnabled(LocationManager.GPS_PROVIDER)){
    			m_Provider = LocationManager.GPS_PROVIDER;
    			message += ", enable to GPS_PROVIDER";
    		}else{
    			if(location_m.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
        			m_Provider = LocationManager.NETWORK_PROVIDER;
        			message += ", enable to NETWORK_PROVIDER";
        		}
    		}
        	if(m_Provider != null){
        		location_m.requestLocationUpdates(m_Provider,0,0,this);
        	}
    	}else{
    		// 前の位置情報取得関連がNETWORK_PROVIDERで、有効化された際にGPSを利用可能な場合は変更する
        	if(provider.equals(LocationManager.GPS_PROVIDER)){
        		if(m_Provider.equals(LocationManager.NETWORK_PROVIDER)){
        			location_m.removeUpdates(this);
        			m_Provider = null;
                	if(location_m.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                		m_Provider = LocationManager.GPS_PROVIDER;
                	}
                	if(m_Provider != null){
                		location_m.requestLocationUpdates(m_Provider,0,0,this);
                		message += ", change to GPS_PROVIDER";
                	}
        		}
        	}
    	}
    }

    public void onStatusChanged(String provider, int status, Bundle extras){
        // GPS_PROVIDERやNETWORK_PROVIDERの状態が変化した場合。
        String message = "LocationListener#onStatusChanged : provider=" + provider;
        switch(status){
        case LocationProvider.OUT_OF_SERVICE:
        	message += ", status=OUT_OF_SERVICE";
        	break;
        case LocationProvider.TEMPORARILY_UNAVAILABLE:
        	message += ", status=TEMPORARILY_UNAVAILABLE";
        	break;
        case LocationProvider.AVAILABLE:
        	message += ", status=AVAILABLE";
        	break;
        }
    }
    
    /**
     * ユーザの各種設定が何も無い状態を判断する関数
     * */
    protected boolean checkParameterInit(){
    	// A partly filled configuration returns false here and is then judged by checkParameter.
    	return (user == null && pass == null && 
    			startedAt == null && finishedAt == null && interval == 0 && 
    			name1 == null && mail1 == null && name2 == null && mail2 == null);
    }
    
    /**
     * ユーザの各種設定に不備がないかを判断する関数
     * */
    protected boolean checkParameter(){
    	// Names and the clock settings are not checked; one non-empty address of the two is
    	// enough.
    	return (user != null && !user.equals("") && pass != null && !pass.equals("") &&
    			((mail1 != null && !mail1.equals("")) || (mail2 != null && !mail2.equals(""))));
    }
    
    /**
	 * 設定されたユーザとメールアドレスを取得する処理
	 */
	protected void getParameter(){
		Cursor cursorAccount = helper.selectAccount();
		Cursor cursorEmail = helper.selectEmail();
		Cursor cursorClock = helper.selectClock();
		
		// Only the first account row is read; an empty result clears user and pass.
		if(cursorAccount != null && cursorAccount.moveToFirst()){
			user = cursorAccount.getString(cursorAccount.getColumnIndex("user"));
			pass = cursorAccount.getString(cursorAccount.getColumnIndex("pass"));
			cursorAccount.close();
		}else{
			user = null;
			pass = null;
		}
		
		//メールアドレス
		if(cursorEmail != null && cursorEmail.moveToFirst()){
			name1 = cursorEmail.getString(cursorEmail.getColumnIndex("name"));
			mail1 = cursorEmail.getString(cursorEmail.getColumnIndex("address"));
			// A second email row, if present, becomes contact 2; rows after the second are
			// ignored.
			if(cursorEmail.moveToNext()){
				name2 = cursorEmail.getString(cursorEmail.getColumnIndex("name"));
				mail2 = cursorEmail.getString(cursorEmail.getColumnIndex("address"));
			}else{
				name2 = null;
				mail2 = null;
			}
			
			cursorEmail.close();
		}else{
			name1 = null;
			mail1 = null;
			name2 = null;
			mail2 = null;
		}
		
		//時系列(自動配信設定)
		if(cursorClock != null && cursorClock.moveToFirst()){
			startedAt = cursorClock.getString(cursorClock.getColumnIndex("started_at"));
			finishedAt = cursorClock.getString(cursorClock.getColumnIndex("finished_at"));
			// A send_mail value of 1 turns periodic mailing on; any other value leaves it off.
			isSendMail = (cursorClock.getInt(cursorClock.getColumnIndex("send_mail")) == 1);
			interval = (int)cursorClock.getLong(cursorClock.getColumnIndex("interval"));
			cursorClock.close();
		}else{
			startedAt = null;
			finishedAt = null;
			isSendMail = false;
			interval = 0;
		}
	}
	
	/**
	 * メール送信の処理
	 */
	private void SendMail(){
		Log.e(ScentKidnapUtil.TAG, "SENDMAIL : str.");
		// Built on the UI thread to receive SendMailThread's result; it dismisses the progress
		// dialog and restarts the sensor whatever the outcome, and shows an alert only for
		// MESSAGE_WHAT_ERROR.
		Handler mailHandler = new Handler() {
			public void handleMessage(Message msg) {
				progressDialog.dismiss();
				startSensorProcess();
				switch(msg.what ) {
					case ScentKidnapUtil.MESSAGE_WHAT_SUCCESS:
						//NOP
						break;
					case ScentKidnapUtil.MESSAGE_WHAT_ERROR:
						String strMsg = getString(R.string.sk_message_mail_send_ng);
						showAlertDialogError(strMsg);
						break;
					default:
						break;
			    }
			}
		};
		try {
			// With no fix yet, the failure is reported and the sensor restarted, so monitoring
			// continues after the impact.
			if(location == null){
				Log.e(ScentKidnapUtil.TAG, "location is null.");
				showAlertDialogError(getString(R.string.sk_message_get_address_failed));
				startSensorProcess();
				return;
			}
			latitudeNow = location.getLatitude();
			longitudeNow = location.getLongitude();
			
			String mail = getMailAddress();
			StringBuilder body = new StringBuilder();
			body.append("強い衝撃を感知しました。\r\n\r\n");
			body.append(getString(R.string.sk_text_current_place));
			body.append(":");
			// A geocoding failure aborts the send with the address-failure message instead of the
			// exception text that the outer catch would show.
			try{
				body.append(getAddress(latitudeNow, longitudeNow));
			}catch(Exception ex){
				Log.e(ScentKidnapUtil.TAG, "location is not correct.");
				showAlertDialogError(getString(R.string.sk_message_get_address_failed));
				startSensorProcess();
				return;
			}
			body.append("\r\n");
			//動的地図APIのURL
			String dynamicMapURL = String.format("http://maps.google.co.jp/maps?f=q&source=s_q&hl=ja&geocode=&q=%.6f,%.6f",latitudeNow,longitudeNow);
			body.append(dynamicMapURL);
			
			// メール送信を行う。
			showProgressDialog(getString(R.string.sk_message_sendmail));
			SendMailThread thread = new SendMailThread(this, mailHandler, user, pass, mail, body.toString(),ScentKidnapUtil.MESSAGE_WHAT_SUCCESS);
			thread.start();
		} catch(Exception ex) {
			//メール送信開始時に失敗の場合の処理
			showAlertDialogError(ex.getMessage());
			// The sensor is restarted on every early exit because onSensorChanged stopped it
			// before the countdown.
			startSensorProcess();
		}
		Log.e(ScentKidnapUtil.TAG, "SENDMAIL : end." );
	}
	
	/**
	 * メール送信の処理(自動配信用,センサ系は停止しない)
	 */
	private void SendMail2(){
		Log.e(ScentKidnapUtil.TAG, "SENDMAIL2 : str.");
		// Unlike SendMail, this handler does not restart the sensor, because a periodic send never
		// stops it.
		Handler mailHandler = new Handler() {
			public void handleMessage(Message msg) {
				progressDialog.dismiss();
				switch(msg.what ) {
					case ScentKidnapUtil.MESSAGE_WHAT_SUCCESS:
						//NOP
						break;
					case ScentKidnapUtil.MESSAGE_WHAT_ERROR:
						String strMsg = getString(R.string.sk_message_mail_send_ng);
						showAlertDialogError(strMsg);
						break;
					default:
						break;
			    }
			}
		};
		try {
			// The lists are rebuilt on each send, so points from earlier sends are not added
			// twice.
			latitudeList = new ArrayList<Double>();
			longitudeList = new ArrayList<Double>();
			
			if(location == null){
				Log.e(ScentKidnapUtil.TAG, "location is null.");
				showAlertDialogError(getString(R.string.sk_message_get_address_failed));
				return;
			}
			latitudeNow = location.getLatitude();
			longitudeNow = location.getLongitude();
			
			//位置情報の保存と履歴の取得
			helper.updateLocation(latitudeNow, longitudeNow);
			Cursor cursor = helper.selectLocation();
			if(cursor != null){
				while(cursor.moveToNext()){
					latitudeList.add(cursor.getDouble(cursor.getColumnIndex("latitude")));
					longitudeList.add(cursor.getDouble(cursor.getColumnIndex("longitude")));
				}
				cursor.close();
			}
			
			String mail = getMailAddress();
			StringBuilder body = new StringBuilder();
			body.append(getString(R.string.sk_text_current_place));
			body.append(":");
			try{
				body.append(getAddress(latitudeNow, longitudeNow));
			}catch(Exception ex){
				Log.e(ScentKidnapUtil.TAG, "location is not correct.");
				showAlertDialogError(getString(R.string.sk_message_get_address_failed));
				return;
			}
			body.append("\r\n");
			//静的地図APIのURL
			StringBuilder http = new StringBuilder();
			http.append(getString(R.string.sk_http_staticgooglemap));
			// Each point is appended as latitude, longitude, colour and index, then %7C
			// (URL-encoded '|'); the last point is red and earlier ones blue, numbered from 1, so
			// two points give "a,b,blue1%7Cc,d,red2%7C".
			for(int i=0;i<latitudeList.size();i++){
				http.append(latitudeList.get(i));
				http.append(",");
				http.append(longitudeList.get(i));
				if(i == (latitudeList.size() - 1)){
					http.append(",red");
				}else{
					http.append(",blue");
				}
				http.append(i+1);
				http.append("%7C");
			}
			body.append(http.toString());
			body.append(" ");
			//動的地図APIのURL
			body.append("\r\n\r\n");
			String dynamicMapURL = String.format("http://maps.google.co.jp/maps?f=q&source=s_q&hl=ja&geocode=&q=%.6f,%.6f",latitudeNow,longitudeNow);
			body.append(dynamicMapURL);
			
			// メール送信を行う。
			showProgressDialog(getString(R.string.sk_message_sendmail));
			SendMailThread thread = new SendMailThread(this, mailHandler, user, pass, mail, body.toString(),ScentKidnapUtil.MESSAGE_WHAT_SUCCESS);
			thread.start();
		} catch(Exception ex) {
			//メール送信開始時に失敗の場合の処理
			showAlertDialogError(ex.getMessage());
		}
		Log.e(ScentKidnapUtil.TAG, "SENDMAIL2 : end.");
	}
	
	/**
	 * メールアドレスの取得の処理
	 */
	private String getMailAddress(){
		String address = null;
		//必要であれば出し分け
		getParameter();
		// Both addresses present give "mail1, mail2", which InternetAddress.parse splits into two
		// recipients; one gives that address alone; neither gives null.
		if(mail1 != null && !"".equals(mail1)){
			if(mail2 != null && !"".equals(mail2)){
				address = String.format("%s, %s",mail1,mail2);
			}else{
				address = mail1;
			}
		}else{
			if(mail2 != null && !"".equals(mail2)){
				Log.e(ScentKidnapUtil.TAG, "return mail address only #2.");
				address = mail2;
			}
		}
		return address;
	}

	/**
	 * アドレスの取得の処理
	 */
	private String getAddress(double latitude, double longitude) throws Exception{
		String value = "";
		Geocoder geocoder = new Geocoder(getBaseContext(), Locale.getDefault());
		List<Address> addressList = geocoder.getFromLocation(
				latitude, // 緯度
				longitude, // 経度
				10); // 最大値
		// Address
		if (addressList != null && !addressList.isEmpty()) {
			// 最も長い住所を採用する
			for (Address address : addressList) {
				// Takes the last address line of each result and keeps the longest across up to 10
				// results; no results yields "".
				String str = address.getAddressLine(address.getMaxAddressLineIndex());
				if (str.length() > value.length()) {
					value = str;
				}
			}
		} else {
			value = "";
		}
		return value;
	}
}
