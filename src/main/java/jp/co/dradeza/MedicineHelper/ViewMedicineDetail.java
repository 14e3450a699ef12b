/*
 * Shows registered medicines one at a time from BeanAllMedicine, stepping through them with Next
 * and Prev by the 1-based nSelectedNo. A non-null Intent type turns the screen into an alarm
 * confirmation. In that mode onCreate keeps the screen on and starts the ringtone and vibration as
 * the ringer mode allows. onResume loads only that alarm's medicines, and back and menu navigation
 * are refused with a message. The last Next press subtracts each dose from stock and saves it.
 * onPause closes the DBHelper and stops sound and vibration, so each resume reloads the data but
 * keeps the current position.
 */
package jp.co.dradeza.MedicineHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.dradeza.ICT.R;

/**
 * 
 * 薬詳細確認画面
 * 
 */
public class ViewMedicineDetail extends Activity implements View.OnClickListener,MediaPlayer.OnCompletionListener
{
    protected DBHelper helper = null;
    protected AlertDialog.Builder alartDialog = null;

    /**
     * 1-based position; the list index is nSelectedNo-1, Prev is disabled at 1, and the value
     * survives pause/resume because only AllMedicine is rebuilt.
     */
    protected int nSelectedNo = 1;//MedicineNo:MedicineNoは１始まり
    
    protected Button BtnNext = null;
    protected Button BtnPrev = null;
    protected TextView TextMedicineName = null;
    protected TextView TextAmount = null;
    protected ImageView ImageMedicine = null;
    
    /**
     * Created once in onCreate and released in onDestroy; onCompletion restarts it so the ringtone
     * loops until the alarm limit passes.
     */
    protected MediaPlayer mMp = null;
    protected Vibrator vibrator = null;
    
    //2分のタイマーチェック用
    protected Calendar calStart = null;
    
    //アラームから呼び出されたときの薬のチェックのため
    protected String sCalledAlarm = null;
    
    /**
     * Rebuilt by onResume whenever helper is null, which is the first resume and every resume
     * after onPause.
     */
    protected BeanAllMedicine AllMedicine = null;
    
    /**
     * The image currently shown; it is recycled before each new image is loaded and again in
     * onDestroy.
     */
    Bitmap bmp = null;

    // 画面作成
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mh_view_medicine_detail);
        
        //サウンド準備
        mMp = MediaPlayer.create(this, Uri.parse("content://settings/system/ringtone"));
        mMp.setOnCompletionListener(this);
        
        vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        
        // コントロール定数初期化
        BtnNext = (Button)findViewById(R.id.BtnNext);
        BtnNext.setOnClickListener(this);
        BtnPrev = (Button)findViewById(R.id.BtnPrev);
        BtnPrev.setOnClickListener(this);
        TextMedicineName = (TextView)findViewById(R.id.TextMedicineName);
        TextAmount = (TextView)findViewById(R.id.TextAmount);
        ImageMedicine = (ImageView)findViewById(R.id.ImageMedicine);
        
        //アラームからの呼び出しかチェック
        Intent intent = getIntent();
        // The Intent type is the alarm marker: null means the screen was opened from the app,
        // non-null means an alarm launched it, and its last character is later parsed as the alarm
        // number.
        sCalledAlarm = intent.getType();

        //アラームからの場合には、チェック画面を起動させる
        if( sCalledAlarm != null)
        {
            boolean soundflg = true;//サウンド通知するかどうか
            boolean vib = true;//バイブレーション通知するかどうか//デフォルトはtrue
            
            //サイレントモードのときの前処理
            //画面をつける
            Window window = getWindow();
            if(window!=null)
            {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            
            //マナーモードのチェック
            AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            if(am!=null)
            {
                // Silent mode turns off both sound and vibration, vibrate mode turns off only
                // sound, and normal mode (or no AudioManager) keeps both.
                if(am.getRingerMode() == AudioManager.RINGER_MODE_SILENT)//サイレントモードの場合
                {
                    soundflg = false;
                    vib = false;
                }
                else if( AudioManager.RINGER_MODE_VIBRATE == am.getRingerMode())//バイブレーションのみの場合
                {
                    soundflg = false;
                }
            }
            if(soundflg == true)//サウンド通知するモードだけ
            {
                soundON();
            }
            
            // Reference time for the cutoff in onCompletion; it is set only on the alarm path, the
            // same path that starts the sound.
            calStart = Calendar.getInstance();//アラーム開始時刻
            
            // vib is false only in silent mode, where sound is off too, so the stop timer is
            // scheduled whenever any alert was started.
            if( vib == true)//バイブレーションが有効なとき
            {
                vibratorON();
                
                //2分のうちに処理が終わらなかったら、バイブも音も終了
                Timer timer = new Timer(true);
                final Handler handler = new Handler();
                
                timer.schedule(new TimerTask(){
                    @Override
                    public void run()
                    {
                        //発行されたときにこの中の処理をする
                        handler.post(new Runnable(){
                            public void run()
                            {
                                soundOFF();
                                vibratorOFF();
                            }
                        });
                    }
                },Util.ALARM_LIMIT);//アラーム時間後に発行
            }    
        }
    }

    // 画面破棄
    @Override
    protected void onPause()
    {
        // Nulling helper makes onResume create a new DBHelper and reload the medicine list.
        if (helper != null)
        {
            helper.close();
            helper = null;
        }
        
        // Leaving the screen silences any running alarm.
        soundOFF();
        vibratorOFF();
        super.onPause();
    }

    // 画面破棄
    @Override
    protected void onDestroy()
    {
        //画像削除
        if( bmp != null && bmp.isRecycled() == false)
        {
            bmp.recycle();
        }
        if( mMp != null)
        {
            mMp.release();
            mMp = null;
        }
        
        super.onDestroy();
        
    }

    // クリックリスナー
    public void onClick(View v)
    {
        if( v == BtnNext)
        {
            showNext(); 
        }
        else if( v == BtnPrev)
        {
            showPrev();
        }
    }

    // 画面復帰
    @Override
    public void onResume()
    {
        // Loads data only when there is no open helper, so a resume after onPause reloads from the
        // database.
        if (helper == null)
        {
            helper = new DBHelper(this);
            AllMedicine = new BeanAllMedicine(helper);
            
            // Direct mode loads every medicine; alarm mode loads only those set for today's alarm
            // named by sCalledAlarm.
            if(sCalledAlarm == null)//薬詳細から直に呼び出されたとき
            {
                AllMedicine.getAllMedicineFromDB();                
            }
            else
            {
                //本日の該当アラームの自動設定されている薬をDBから取得する
                AllMedicine.getAlarmCheckedMedicineFromDB(sCalledAlarm);
            }
        }

        //詳細表示画面に表示する薬を決定する
        showViewSetMedicineDetail();
        
        super.onResume();
    }
    
    //メニュー用を作成
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_common, menu);
        return true;
    }   

    //MenuItem押下処理
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean bResult = false;
        
        Intent intent = null;
        
        switch (item.getItemId())
        {
            case R.id.menu_back:
                // In alarm mode the user must step through to the confirm button; back is refused
                // but still reported as handled.
                if( sCalledAlarm == null)
                {
                    finish();//バックする
                    bResult = true;
                    break;               
                }
                else
                {
                    //メッセージ表示
                    Util.showAlertDialogError(this, getString(R.string.mh_message_error_confirmMedicine));
                    bResult = true;
                    break;
                }
            case R.id.menu_home:
                // Home starts the main menu activity and closes this one, again only outside alarm
                // mode.
                if( sCalledAlarm == null)
                {
                    intent = new Intent(this, MedicineHelper.class);
                    startActivity(intent);
                    finish();
                    bResult = true;
                    break;
                }
                else
                {
                    //メッセージ表示
                    Util.showAlertDialogError(this, getString(R.string.mh_message_error_confirmMedicine));
                    bResult = true;
                    break;
                }
            default:
                bResult = super.onOptionsItemSelected(item);
                break;
        }
        
        return bResult;
    }

    //キー押下処理
    @Override
    public boolean onKeyDown(int iKeyCode, KeyEvent oKeyEvent)
    {
        if (oKeyEvent.getAction() == KeyEvent.ACTION_DOWN)
        {
            if (iKeyCode == KeyEvent.KEYCODE_BACK)
            {
                // Direct mode finishes and still passes the event to super; alarm mode consumes
                // the key so the screen stays open.
                if( sCalledAlarm == null)
                {
                    finish();//バックする
                }
                else
                {
                    //メッセージ表示
                    Util.showAlertDialogError(this, getString(R.string.mh_message_error_confirmMedicine));
                    return true;
                }
            }
        }
        return super.onKeyDown(iKeyCode, oKeyEvent);
    }
    
    protected void soundON()
    {
        try
        {
            if(mMp!=null)
            {
                mMp.start();
            }
        }
        catch(Exception e)
        {
            Util.showAlertDialogError(this, e.getMessage());            
        }
    }
    
    protected void soundOFF()
    {
        try
        {
            if(mMp!=null)
            {
                // stop() must be followed by prepare() before the player can start again, so this
                // leaves it ready for the next soundON.
                mMp.stop();
                mMp.prepare();
            }
        }
        catch(Exception e)
        {
            Util.showAlertDialogError(this, e.getMessage());            
        }
    }    
    
    /**
     * When the ringtone finishes, it is replayed if now is still before calStart plus ALARM_LIMIT;
     * otherwise vibration is stopped and the sound is left off.
     */
    public void onCompletion(MediaPlayer mp)
    {//音終了時や停止時のコールバック処理
        Calendar calNow = null;//現在時刻
        
        calNow = Calendar.getInstance();
        
        Calendar calEnd = Calendar.getInstance();//終了時刻
        calEnd.setTimeInMillis(calStart.getTimeInMillis() );
        calEnd.add( Calendar.MILLISECOND, Util.ALARM_LIMIT);
        
        if(calNow.after(calEnd))
        {//終了時刻を過ぎた場合
            vibratorOFF();
        }
        else
        {
            soundON();//終了時刻前なら、ループさせる
        }
    }    
    
    protected void vibratorON()
    {//バイブ開始
        // Slot 0 stays 0 (no delay), then 1500 slots of 1000 ms alternate on and off: 750 on/off
        // cycles, 1500 seconds in all, played once since repeat is -1.
        long pattern[] = new long[1501];
        
        for(int i=1;i<pattern.length;i++)
        {
            pattern[i] = 1000;
        }
        
        if(vibrator!=null)
        {
            vibrator.vibrate(pattern, -1);
        }
    }
    
    protected void vibratorOFF()
    {//バイブ終了
        if(vibrator!=null)
        {
            vibrator.cancel();
        }
    }
    
    /**
     * 
     * 薬画面詳細表示
     * 
     */    
    protected void showViewSetMedicineDetail()
    {
        // Frees the previous medicine's bitmap before a new one replaces it.
        if( bmp != null)
        {
            bmp.recycle();
            bmp = null;
        }
        
        try
        {
            //前へボタンの表示
            if( 1 == nSelectedNo )
            {
                //表示不能
                BtnPrev.setEnabled(false);
            }
            else
            {
                //表示可能
                BtnPrev.setEnabled(true);
            }
            
            //次へボタンの表示
            if( AllMedicine.size() <= nSelectedNo)
            {
                // Example: with 3 medicines and nSelectedNo 3, direct mode disables Next. Alarm
                // mode relabels it as the confirm button, which showNext treats as "save and
                // close".
                if(sCalledAlarm == null )
                {
                    //表示不能
                    BtnNext.setEnabled(false);                    
                }
                else
                {
                    BtnNext.setText(R.string.mh_BtnConfirm);//確定に変更
                }
            }
            else
            {
                //表示可能
                BtnNext.setEnabled(true);
                // Restores the Next label when stepping back from the confirm position.
                BtnNext.setText(R.string.mh_BtnNext);
            }
            
            String sMedicineName = "";
            String sAmount = "";
            
            // With an empty list nSelectedNo is 1, so Prev is disabled and Next is disabled
            // (direct) or becomes confirm (alarm).
            if( AllMedicine.size() == 0 )
            {//薬が登録されていない場合
                sMedicineName = getString(R.string.mh_TextNoMedicine);
                sAmount = "";
                bmp = BitmapFactory.decodeResource(getResources(), R.drawable.nomedicineimage);
                ImageMedicine.setImageBitmap(bmp);                
            }
            else
            {//薬が登録されている場合
                BeanOneMedicine OneMedicine = null;
                // Converts the 1-based position to the 0-based list index.
                OneMedicine = AllMedicine.get(nSelectedNo-1);//薬No(1始まり)→インデックス(0始まり)
                
                //薬画像
                bmp = Util.data2bmp(OneMedicine.getIMAGE());
                ImageMedicine.setImageBitmap(bmp);                
                
                sMedicineName = OneMedicine.getNAME();
                
                if(sCalledAlarm == null)
                {                
                    int nMedicineAmount = OneMedicine.getCOUNT();//残量
                    
                    // Direct mode shows the remaining tablet count, with the limit text appended
                    // only when calculationTimeLimit returns a non-empty string.
                    sAmount= "残り " + nMedicineAmount + " 錠 ";
                    
                    //time_limitから経過時間を計算
                    String strTime = OneMedicine.calculationTimeLimit();
                    if (!"".equals(strTime))
                    {
                        sAmount += strTime + " まで";
                    }
                }
                else
                {                    
                    // Only the final character is read as the alarm number: a type ending in "2"
                    // gives AlarmNo 2 and dose slot getUSECOUNT(1).
                    int AlarmNo = Integer.parseInt( sCalledAlarm.substring(sCalledAlarm.length()-1) );
                    sAmount = OneMedicine.getUSECOUNT(AlarmNo-1) + " 錠服用してください。";
                }
            }
            
            TextMedicineName.setText(sMedicineName);
            TextAmount.setText(sAmount);            
        }
        catch (Exception e)
        {   
            Util.showAlertDialogError(this, e.getMessage());
        }
    }
        
    /**
     * 
     * アラームからの要求で呼ばれているとき残数量を更新する
     * 
     */
    public void updateMedicineCount()
    {
        try
        {
            // Same single-character alarm number as in showViewSetMedicineDetail, mapped to a
            // 0-based dose slot below.
            int AlarmNo = Integer.parseInt( sCalledAlarm.substring(sCalledAlarm.length()-1) );
            
            for(int i=0;i<AllMedicine.size();i++)
            {
                BeanOneMedicine OneMedicine = AllMedicine.get(i);
                int nMedicineAmount = OneMedicine.getCOUNT();//残量
                int nSetAmount = OneMedicine.getUSECOUNT(AlarmNo-1);//服用量
                //結果が０より大きい場合はそのまま、それ以下の場合は０を代入
                OneMedicine.setCOUNT(nMedicineAmount-nSetAmount > 0 ? nMedicineAmount-nSetAmount : 0);
            }
            // Writes every adjusted count back in one call after the loop.
            AllMedicine.registAllMedicine();
        }
        catch (Exception e)
        {   
            Util.showAlertDialogError(this, e.getMessage());
        }
    }
    
    /**
     * 
     * 「次」ボタンを押したとき
     * 
     */
    protected void showNext()
    {
        try
        {
            // Any Next press stops the alarm sound and vibration.
            soundOFF();
            vibratorOFF();
            
            //最後の薬のとき画面を終了する
            if( AllMedicine.size() <= nSelectedNo)
            {
                // Counts are deducted only on the alarm path and only once, on leaving from the
                // last medicine.
                if (sCalledAlarm != null)
                {//アラーム呼び出しのときは、DBを更新する
                    updateMedicineCount();
                }
                finish();//バックする
                return;
            }
            else
            {
                // Advances, and the redraw below updates both buttons for the new position.
                nSelectedNo++;//インクリメント
                
                showViewSetMedicineDetail();//薬を設定
                return;
            }
        }
        catch (Exception e)
        {   
            Util.showAlertDialogError(this, e.getMessage());
        }
    }
    
    /**
     * 
     * 「前」ボタンが押されたとき
     * 
     */
    protected void showPrev()
    {
        // No lower-bound check here; showViewSetMedicineDetail disables Prev at position 1, so
        // this is not reached from there.
        nSelectedNo--;
        showViewSetMedicineDetail();//薬を設定
        return;
    }
    
}
