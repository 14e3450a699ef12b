/*
 * Shows one medicine slot at a time so it can be edited, and sets or cancels the daily alarms tied
 * to the five alarm times. Previous and next buttons step through the slot numbers. Each onResume
 * opens a DBHelper and loads every medicine into a BeanAllMedicine cache. It then either redraws
 * the whole form with showViewMedicineOne or, when a camera result is waiting in extras, swaps
 * only the picture with changeImage. The Next and Prev dialogs may call registerMedicine before
 * moving nSelectedNo, and Remove calls deleteMedicine. The five alarm rows are handled by index
 * through three getters that return parallel arrays of views.
 */
package jp.co.dradeza.MedicineHelper;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

import jp.co.dradeza.ICT.R;

/*-------------------*/
/* [概要]			*/
/* 1つの薬を登録する画面	*/
/*-------------------*/
public class ViewMedicineOne extends Activity implements View.OnClickListener {
	
	/**
	 * Set to this activity in onClick so the dialog callbacks can cast it to Activity when showing
	 * an error.
	 */
	protected Context		context = null;
	/**
	 * Opened in onResume and closed and nulled in onPause, so the cache is rebuilt from the
	 * database on every resume.
	 */
	protected DBHelper		helper = null;
	/**
	 * The medicine ID shown on screen, starting at 1; slot 1 disables Prev and Util.MAX_MEDINE_NUM
	 * disables Next.
	 */
	protected int			nSelectedNo = 1;		// 選択された薬No

	protected Button		BtnNext = null;			// 次へ登録
	protected Button		BtnRemove = null;		// 削除
	protected Button		BtnPrev = null;			// 前へ登録
	protected EditText		EditMedicineName = null;// 薬名
	protected TextView		TextRemainder = null;	// (錠)残り錠数
	protected EditText		EditRemainder = null;	// 残り錠数
	protected Button		TakeAPic = null;		// 写真を撮る
	protected ImageView		ImageMedicine = null;	// 薬画像
	protected TextView		TextTaniKosu = null;	// アラーム番号で得られる「(錠)単位タイトル」
	// アラーム時刻、アラームチェックボックス、ＩＤ薬より何錠飲むかEditText、いずれも番号は1～5
	protected TextView		Text_Alarm1 = null;		// アラーム時刻 1
	protected CheckBox		ChkBx_Alarm1 = null;	// アラーム 1
	protected EditText		EditText_Num1 = null;	// 何錠飲むか 1
	protected TextView		Text_Alarm2 = null;		// アラーム時刻 2
	protected CheckBox		ChkBx_Alarm2 = null;	// アラーム 2
	protected EditText		EditText_Num2 = null;	// 何錠飲むか 2
	protected TextView		Text_Alarm3 = null;		// アラーム時刻 3
	protected CheckBox		ChkBx_Alarm3 = null;	// アラーム 3
	protected EditText		EditText_Num3 = null;	// 何錠飲むか 3
	protected TextView		Text_Alarm4 = null;		// アラーム時刻 4
	protected CheckBox		ChkBx_Alarm4 = null;	// アラーム 4
	protected EditText		EditText_Num4 = null;	// 何錠飲むか 4
	protected TextView		Text_Alarm5 = null;		// アラーム時刻 5
	protected CheckBox		ChkBx_Alarm5 = null;	// アラーム 5
	protected EditText		EditText_Num5 = null;	// 何錠飲むか 5

	/**
	 * Non-null only between onActivityResult and the next onResume, where it acts as the flag that
	 * picks changeImage over a full redraw.
	 */
	protected Bundle					extras = null;
	/**
	 * Medicines loaded from the database; IDindexOf maps a medicine ID to a list index, or -1 when
	 * no medicine has that ID.
	 */
	protected BeanAllMedicine			AllMedicine = null;
	/**
	 * Request code matched in onActivityResult to recognise the return from ViewTakePhoto.
	 */
	private static final int			REQUEST_TAKE_PICTURE = 0;
	/**
	 * Bitmap currently shown in ImageMedicine; it is recycled before each replacement and in
	 * onDestroy.
	 */
	Bitmap bmp = null;
	
	/**
	 *	生成時に呼ばれる。
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {

		// Any failure while looking up views or installing the handler is shown in an error dialog
		// rather than ending the activity.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.mh_view_medicine_one);

			this.BtnNext = (Button)findViewById(R.id.BtnNext);
			this.BtnNext.setOnClickListener(this);
			this.BtnRemove = (Button)findViewById(R.id.BtnRemove);
			this.BtnRemove.setOnClickListener(this);
			this.BtnPrev = (Button)findViewById(R.id.BtnPrev);
			this.BtnPrev.setOnClickListener(this);
			this.EditMedicineName = (EditText)findViewById(R.id.EditMedicineName);
			this.TextRemainder = (TextView)findViewById(R.id.TextRemainder);
			this.EditRemainder = (EditText)findViewById(R.id.EditRemainder);
			this.TakeAPic = (Button)findViewById(R.id.TakeAPic);
			this.TakeAPic.setOnClickListener(this);
			this.ImageMedicine = (ImageView)findViewById(R.id.ImageMedicine);

			this.Text_Alarm1 = (TextView)findViewById(R.id.Text_Alarm1);
			this.ChkBx_Alarm1 = (CheckBox)findViewById(R.id.ChkBx_Alarm1);
			this.EditText_Num1 = (EditText)findViewById(R.id.EditText_Num1);
			this.Text_Alarm2 = (TextView)findViewById(R.id.Text_Alarm2);
			this.ChkBx_Alarm2 = (CheckBox)findViewById(R.id.ChkBx_Alarm2);
			this.EditText_Num2 = (EditText)findViewById(R.id.EditText_Num2);
			this.Text_Alarm3 = (TextView)findViewById(R.id.Text_Alarm3);
			this.ChkBx_Alarm3 = (CheckBox)findViewById(R.id.ChkBx_Alarm3);
			this.EditText_Num3 = (EditText)findViewById(R.id.EditText_Num3);
			this.Text_Alarm4 = (TextView)findViewById(R.id.Text_Alarm4);
			this.ChkBx_Alarm4 = (CheckBox)findViewById(R.id.ChkBx_Alarm4);
			this.EditText_Num4 = (EditText)findViewById(R.id.EditText_Num4);
			this.Text_Alarm5 = (TextView)findViewById(R.id.Text_Alarm5);
			this.ChkBx_Alarm5 = (CheckBox)findViewById(R.id.ChkBx_Alarm5);
			this.EditText_Num5 = (EditText)findViewById(R.id.EditText_Num5);
			
			/* UncaughtExceptionHandlerをセットする */
	        Context context = this.getApplicationContext();
	        // Replaces the process-wide default handler for uncaught exceptions; onStart then
	        // passes this activity to CsUncaughtExceptionHandler.SendBugReport.
	        Thread.setDefaultUncaughtExceptionHandler( new CsUncaughtExceptionHandler(context) );
		} catch (Exception ex) {
			Util.showAlertDialogError(this, ex.getMessage());
		}
    }
    
    /*
     * Pause時の動作
     */
    @Override
    protected void onPause() {
    	/*	Helperを閉じる	*/
    	if(this.helper != null){
	    	// Nulling the helper makes the next onResume reopen it and reload AllMedicine, so
	    	// changes saved elsewhere show up.
	    	this.helper.close();
	    	this.helper = null;
    	}
    	
    	super.onPause();
    }

    /**
     * Destroy時の動作
     */
    @Override
    protected void onDestroy() {
		/*	表示中の画像を破棄	*/
		if( this.bmp != null && ! this.bmp.isRecycled() ) {
			// The isRecycled guard covers a bitmap that was already released, since recycling one
			// twice is not allowed.
			this.bmp.recycle();
		}
		super.onDestroy();
    }
    
    /*
     * クラッシュ時のバグレポートを送信する
     */
    @Override
    protected void onStart() {
    	super.onStart();
    	CsUncaughtExceptionHandler.SendBugReport(this);
    }

    @Override
    public void onResume() {
		try{
			// onPause always nulls helper, so this block runs on every resume, not only the first.
			if(this.helper == null){
				this.helper = new DBHelper(this);
				this.AllMedicine = new BeanAllMedicine(this.helper);
				this.AllMedicine.getAllMedicineFromDB();
			}
			if( this.extras == null ) {
				//カメラ起動で使われており、カメラアプリからの復帰時にここを通過する場合
				//extrasがnullでないので、ここを通過しない。
				showViewMedicineOne();
			} else {
				//カメラで写真を撮っている途中に呼ばれるので、
				//showViewMedicineOneを呼んでしまうと、撮った写真が反映されない。
				//そのため、ここで画像だけ張替える。
				this.changeImage();
			}
			super.onResume();
		} catch (Exception ex) {
			Util.showAlertDialogError(this, ex.getMessage());
		}
    }
    
    @Override
    public void onClick(View v) {
    	// The anonymous dialog listeners read this field as their Activity for error dialogs.
    	this.context = this;
		try {
			if( v == this.BtnNext ) {
				// 問合せをして次へ
				//「この薬を登録しますか？」
				new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.mh_dialog_title_registMedicine)
					.setMessage(R.string.mh_message_ask_registMedicine)
					.setPositiveButton(
						R.string.mh_dialog_button_regist, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								//薬名が入力されている場合のみ「はい」で登録、それ以外はエラー。
								if( ViewMedicineOne.this.EditMedicineName.getText().toString() != null &&
									1 <= ViewMedicineOne.this.EditMedicineName.getText().toString().length() ) {
									//入力データの正当性チェックをし、入力あり。
									registerMedicine();
									// The form is saved under the current ID before the ID moves,
									// e.g. Yes on slot 3 stores slot 3 and then shows slot 4.
									ViewMedicineOne.this.nSelectedNo++;
									showViewMedicineOne();
								} else {
									//「薬名が入力されていません」
									Util.showAlertDialogError((Activity)context,
										getString(R.string.mh_message_error_noInputMedicineName));
								}
							}
						} )
					.setNegativeButton(
						R.string.mh_dialog_button_notregist, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								try{
									// Choosing not to save: if the current ID has no stored
									// medicine, the same slot is redrawn blank, which throws the
									// typed input away; otherwise the form moves on to the next
									// ID.
									int index = ViewMedicineOne.this.
												 AllMedicine.IDindexOf( ViewMedicineOne.this.nSelectedNo );
									if( -1 == index ) {
									 //現在の薬IDが、薬IDリストは存在しない→最終薬ID→これ以上次がないので、登録しないで終わる
									 showViewMedicineOne();
									} else {
										// Advances without saving, so edits to the stored medicine
										// are replaced by its saved values on the next slot.
										ViewMedicineOne.this.nSelectedNo++;
										showViewMedicineOne();
									}
								}catch(Exception e) {
									Util.showAlertDialogError((Activity)context, e.getMessage());
								}
							}
						} )
					.show();
			} else if( v == this.BtnRemove ) {
				//「この薬を削除しますか？」

				new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.mh_dialog_title_deleteMedicine)
					.setMessage(R.string.mh_message_ask_deleteMedicine)
					.setPositiveButton(
						R.string.mh_dialog_button_delete, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								//データを削除する
								deleteMedicine();
								// The form is redrawn for the same ID after the delete.
								showViewMedicineOne();
							}
						} )
					.setNegativeButton(
						R.string.mh_dialog_button_notdelete, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Redrawing reloads the saved values for this slot, dropping any
								// unsaved edits.
								showViewMedicineOne();
							}
						} )
					.show();
			} else if( v == this.BtnPrev ) {
				// 前へのときの問合せ処理
				//「この薬を登録しますか？」
				new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.mh_dialog_title_registMedicine)
					.setMessage(R.string.mh_message_ask_registMedicine)
					.setPositiveButton(
						R.string.mh_dialog_button_regist, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								//薬名が入力されている場合のみ「はい」で登録、それ以外はエラー。
								if( ViewMedicineOne.this.EditMedicineName.getText().toString() != null &&
									1 <= ViewMedicineOne.this.EditMedicineName.getText().toString().length() ) {
									//入力データの正当性チェックをし、入力あり。
									registerMedicine();
									// Prev is disabled at slot 1, so stepping back through this
									// button keeps nSelectedNo at 1 or above.
									ViewMedicineOne.this.nSelectedNo--;
									showViewMedicineOne();
								} else {
									//「薬名が入力されていません」
									Util.showAlertDialogError((Activity)context,
										getString(R.string.mh_message_error_noInputMedicineName));
								}
							}
						} )
					.setNegativeButton(
						R.string.mh_dialog_button_notregist, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Unlike Next's No, this steps back without checking whether the
								// current slot exists.
								ViewMedicineOne.this.nSelectedNo--;
								showViewMedicineOne();
							}
						} )
					.show();
			} else if( v == this.TakeAPic ) {
				//写真を撮る
				// Intentスタート
				Intent intent = new Intent(this, ViewTakePhoto.class);
				// ViewTakePhoto's result arrives in onActivityResult, which runs before the
				// onResume that then shows the new picture.
				startActivityForResult(intent, REQUEST_TAKE_PICTURE);
			}
		} catch (Exception ex) {
			Util.showAlertDialogError(this, ex.getMessage());
		}
    }

	/*	メニュー	*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_common, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// True for the two items handled here; other items take the result of the superclass.
		boolean result = true;

		switch(item.getItemId()) {
			// 前の画面へ戻る
			case R.id.menu_back:
				finish();
				break;
			// ホーム画面へ戻る
			case R.id.menu_home:
				// Opens the home activity and finishes this one, so Back from home does not return
				// to this screen.
				Intent intent = new Intent(this, MedicineHelper.class);
				startActivity(intent);
				finish();
				break;
			// どれにも該当しない場合は親クラスのメソッドに任す
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	// 戻るキーを押した場合のみ独自処理を利用
	public boolean onKeyDown(int iKeyCode, KeyEvent oKeyEvent) {
		// The activity is finished on Back, and the default key handling still runs afterwards.
		if( oKeyEvent.getAction()== KeyEvent.ACTION_DOWN && iKeyCode == KeyEvent.KEYCODE_BACK ){
			//「戻る」ボタンが押された場合の独自処理
			finish();
		}
		return super.onKeyDown(iKeyCode, oKeyEvent);
	}

    /**
     * 1つの薬を表示する
     */
	public void showViewMedicineOne() {
		Cursor cs = null;
		BeanOneMedicine OneMedicine = null;
		// The previous bitmap is released before a new one is decoded, so only one is held at a
		// time.
		if( this.bmp != null && ! this.bmp.isRecycled() ) {
			this.bmp.recycle();
			this.bmp = null;
		}
		try {
			//次へ、削除、前ボタンのEnable/Disableを設定
			if( 1 == this.nSelectedNo ) {
				this.BtnPrev.setEnabled(false);
			} else {
				this.BtnPrev.setEnabled(true);
			}
			// MAX_MEDINE_NUM (10) is the highest number this screen steps to, so Next stops there.
			if( Util.MAX_MEDINE_NUM == this.nSelectedNo ) {
				this.BtnNext.setEnabled(false);
			} else {
				this.BtnNext.setEnabled(true);
			}
			//DBからAlarm時刻を取得
			cs = this.helper.selectAllAlarms();
			// With no alarm cursor, every time view shows the placeholder string instead of a
			// time.
			if( cs == null ){
				// アラームの数だけループし、それぞれのアラームに「--:--」を設定
				for(int i=0; i<this.getTxtAlarms().length; i++)
					this.getTxtAlarms()[i].setText(R.string.mh_TextNothing);
			} else {
				// アラームの数だけループし、それぞれのアラームにセット
				cs.moveToFirst();
				// Row i of the cursor fills alarm view i, so the row order returned by
				// selectAllAlarms decides which time lands in which row.
				for(int i=0; i<this.getTxtAlarms().length; i++) {
					this.getTxtAlarms()[i].setText(cs.getString(cs.getColumnIndex("clock")));
					cs.moveToNext();
				}
				cs.close();
			}
			//表示エリアに薬を表示
			if( (0 == this.AllMedicine.size()) ||
				( -1 == this.AllMedicine.IDindexOf(this.nSelectedNo)) ) {
				// A blank form is shown when the cache is empty or has no medicine with this ID;
				// Remove is disabled because there is nothing to delete.
				this.BtnRemove.setEnabled(false);
				//表示する薬がないときは、すべてブランク・0
				this.EditMedicineName.setText("");
				this.EditRemainder.setText("0");
				// The placeholder image is held in bmp like any other picture, so it is recycled
				// on the next redraw.
				bmp = BitmapFactory.decodeResource(getResources(), R.drawable.nomedicineimage);
				this.ImageMedicine.setImageBitmap(bmp);
				// All three getter arrays have five entries, so the length of the time-view array
				// also bounds the checkbox and count arrays.
				for(int i=0; i < this.getTxtAlarms().length; i++) {
					this.getChkbxAlarms()[i].setChecked(false);
					this.getEdtNums()[i].setText("0");
				}
			} else {
				//表示する薬IDの薬が存在する場合
				this.BtnRemove.setEnabled(true);
				//選択された薬を、全トランザクション薬idリストから抽出
				OneMedicine = this.AllMedicine.get(this.AllMedicine.IDindexOf(this.nSelectedNo));
				//表示エリアの内容を更新
				this.EditMedicineName.setText(OneMedicine.getNAME());
				this.EditRemainder.setText(Integer.toString(OneMedicine.getCOUNT()));
				// The stored image bytes are decoded with Util.data2bmp and kept in bmp for later
				// recycling.
				this.bmp = Util.data2bmp(OneMedicine.getIMAGE());
				this.ImageMedicine.setImageBitmap(this.bmp);
				this.ChkBx_Alarm1.setChecked(OneMedicine.isChecked1());
				this.EditText_Num1.setText(Integer.toString(OneMedicine.getUSECOUNT1()));
				this.ChkBx_Alarm2.setChecked(OneMedicine.isChecked2());
				this.EditText_Num2.setText(Integer.toString(OneMedicine.getUSECOUNT2()));
				this.ChkBx_Alarm3.setChecked(OneMedicine.isChecked3());
				this.EditText_Num3.setText(Integer.toString(OneMedicine.getUSECOUNT3()));
				this.ChkBx_Alarm4.setChecked(OneMedicine.isChecked4());
				this.EditText_Num4.setText(Integer.toString(OneMedicine.getUSECOUNT4()));
				this.ChkBx_Alarm5.setChecked(OneMedicine.isChecked5());
				this.EditText_Num5.setText(Integer.toString(OneMedicine.getUSECOUNT5()));
			}
			//カーソルの配置を設定
			this.EditMedicineName.setSelection(this.EditMedicineName.getText().toString().length());
			// Each text field puts its cursor after the last character, e.g. "12" gets selection
			// 2.
			this.EditRemainder.setSelection(this.EditRemainder.getText().toString().length());
			this.EditText_Num1.setSelection(this.EditText_Num1.getText().toString().length());
			this.EditText_Num2.setSelection(this.EditText_Num2.getText().toString().length());
			this.EditText_Num3.setSelection(this.EditText_Num3.getText().toString().length());
			this.EditText_Num4.setSelection(this.EditText_Num4.getText().toString().length());
			this.EditText_Num5.setSelection(this.EditText_Num5.getText().toString().length());
		} catch (Exception ex) {
			Util.showAlertDialogError(this, ex.getMessage());
		} finally {
			// Closes the cursor when an exception hit before the close inside the try block.
			if( cs != null )
				cs.close();
		}
	}
    
    /**
     * 薬を削除して表示
     */
	public void deleteMedicine() {
		Cursor cs = null;

		try {
			// Alarm numbers are 1-based, so index i in the view arrays matches alarm i+1 in the
			// database.
			for(int i=0; i<this.getTxtAlarms().length; i++) {
				cs = this.helper.selectAlarm(i+1);
				if( cs == null ){
					continue;
				}else{
					cs.moveToFirst();
					String strClock = cs.getString(cs.getColumnIndex("clock"));
					// Only alarms stored as checked ("1") with a real time go on; unchecked rows
					// and "--:--" rows are skipped.
					boolean bChecked = "1".equals(
						cs.getString(cs.getColumnIndex("checked")));
					cs.close();
					if( bChecked == true ){
						if( "--:--".equals(strClock) ) continue;
					}else continue;
				}
				
				// The type "checked"+n keeps the five PendingIntents apart, because intent
				// matching compares type. Rebuilding the same intent here yields the PendingIntent
				// that registerMedicine scheduled, which is what lets cancel find it.
				Intent intent = new Intent( this.getApplicationContext(), ViewMedicineDetail.class );
				
				intent.setType("checked" + String.valueOf(i+1));
	
				AlarmManager am = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
				
				PendingIntent operation = PendingIntent.getActivity(this, 0, intent, 0);						
	
				//check1〜5カラム毎に該当アラーム削除処理を行う
				if( this.getChkbxAlarms()[i].isChecked() == true ){
					String sColunnIndex = "checked"+Integer.toString(i+1);
					
					// If selectMedicineWithArarmNotAndID returns null for column checkedN and this
					// ID, the alarm is cancelled; a non-null result leaves it scheduled.
					Cursor cs2 = this.helper.selectMedicineWithArarmNotAndID(
						sColunnIndex, this.nSelectedNo);						
	
					if( cs2 == null ){
						am.cancel(operation);
					}else{
						cs2.close();
					}					
				}
			}

			//データ削除
			this.AllMedicine.deleteMedicine(this.nSelectedNo);				
		} catch (Exception ex) {
			Util.showAlertDialogError(this, ex.getMessage());
		} finally {
			if( cs != null )
				cs.close();
		}
	}
    
    /*
     * 画像を変更する
     */
    public void changeImage() {
    	// Must only be called while extras is non-null; onResume guarantees that.
    	byte[] ImageData = this.extras.getByteArray("ImageMedicine");
    	
    	// On the cancelled-photo path the array is null, so the current picture stays.
    	if( ImageData != null ) {
    		/* 写真を撮っていたら表示 */
			if( this.bmp != null && ! this.bmp.isRecycled() ) {
				this.bmp.recycle();
				this.bmp = null;
			}
    		// The picture is decoded from a copy of the bytes rather than the array held by
    		// extras.
    		byte[] tmp = ImageData.clone();
    		this.bmp = Util.data2bmp(tmp);
    		this.ImageMedicine.setImageBitmap(this.bmp);
			// registerMedicine reads the picture back from this view's drawing cache, so the cache
			// is switched on here.
			this.ImageMedicine.setDrawingCacheEnabled(true);
    	}
		// Clearing and nulling extras makes the next onResume do a full redraw again.
		this.extras.clear();
		this.extras = null;
    }
    
    /*
     * 薬、アラームを登録する
     */
    public void registerMedicine(){
		Cursor cs = null;
		Cursor cs2 = null;
		Bitmap tmpBmp = null;
		
		try {
			//表示中の画像をドローイングキャッシュから取得する
			this.ImageMedicine.setDrawingCacheEnabled(true);
			// The saved image is whatever ImageMedicine currently draws, taken from its drawing
			// cache and stored as PNG at quality 100. Each empty count field is saved as 0, and
			// text that is not an integer throws NumberFormatException, which the catch turns into
			// an error dialog.
			tmpBmp = this.ImageMedicine.getDrawingCache();
			/* 薬をDBの該当ID(nSelectedNo)に登録する */
			this.AllMedicine.registMedicine(
				this.nSelectedNo,
				this.EditMedicineName.getText().toString(),
				Util.bmp2data(tmpBmp, Bitmap.CompressFormat.PNG, 100),
				Integer.parseInt(this.EditRemainder.getText().toString().length() > 0 ? 
					this.EditRemainder.getText().toString() : "0"),
				this.ChkBx_Alarm1.isChecked(),
				Integer.parseInt(this.EditText_Num1.getText().toString().length() > 0 ? 
					this.EditText_Num1.getText().toString() : "0"),
				this.ChkBx_Alarm2.isChecked(),
				Integer.parseInt(this.EditText_Num2.getText().toString().length() > 0 ? 
					this.EditText_Num2.getText().toString() : "0"),
				this.ChkBx_Alarm3.isChecked(),
				Integer.parseInt(this.EditText_Num3.getText().toString().length() > 0 ? 
					this.EditText_Num3.getText().toString() : "0"),
				this.ChkBx_Alarm4.isChecked(),
				Integer.parseInt(this.EditText_Num4.getText().toString().length() > 0 ? 
					this.EditText_Num4.getText().toString() : "0"),
				this.ChkBx_Alarm5.isChecked(),
				Integer.parseInt(this.EditText_Num5.getText().toString().length() > 0 ? 
					this.EditText_Num5.getText().toString() : "0")
			);
			// After saving, each of the five alarms is scheduled or cancelled to match the
			// checkboxes.
			for(int i=0; i<this.getTxtAlarms().length; i++) {
				cs = this.helper.selectAlarm(i+1);
				if( cs == null ){
					continue;
				}else{
					cs.moveToFirst();
					String strClock = cs.getString(cs.getColumnIndex("clock"));
					boolean bChecked = "1".equals(
						cs.getString(cs.getColumnIndex("checked")));
					cs.close();
					if( bChecked == true ){
						if( "--:--".equals(strClock) ) continue;
					}else continue;
				}
				
				Intent intent = new Intent( this.getApplicationContext(), ViewMedicineDetail.class );
				
				intent.setType("checked" + String.valueOf(i+1));
	
				AlarmManager am = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
				
				PendingIntent operation = PendingIntent.getActivity(this, 0, intent, 0);	
				
				if( this.getChkbxAlarms()[i].isChecked() == true ){
					// The time shown in the view is split at ':' into hour and minute, e.g.
					// "07:30" gives hour 7 and minute 30.
					String[] times = this.getTxtAlarms()[i].getText().toString().split(":");
					Calendar cal = Calendar.getInstance();
					 cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(times[0]));
					 cal.set(Calendar.MINUTE, Integer.valueOf(times[1]));
					 // Seconds are zeroed, while milliseconds keep the current value from
					 // Calendar.getInstance.
					 cal.set(Calendar.SECOND, 0);

					 // 過去の時刻の場合は翌日の時刻で設定する
					 Calendar calNow = Calendar.getInstance();
					 // A time already past today moves to tomorrow, e.g. at 21:00 an alarm of
					 // 07:30 is first set for 07:30 the next day.
					 if(cal.before(calNow)) {
						 cal.add(Calendar.DATE, 1);
					 }
					// The first trigger time in epoch milliseconds; the alarm then repeats every
					// INTERVAL_DAY.
					long tmNext = cal.getTimeInMillis();
					// RTC_WAKEUP wakes the device when the alarm comes due.
					am.setRepeating(AlarmManager.RTC_WAKEUP, tmNext,
						AlarmManager.INTERVAL_DAY, operation);
				}else{
					// An unticked box follows the same cancel rule as deleteMedicine.
					String sColunnIndex = "checked"+Integer.toString(i+1);
					
					cs2 = this.helper.selectMedicineWithArarmNotAndID(
						sColunnIndex, this.nSelectedNo);						

					if( cs2 == null ){
						am.cancel(operation);
					}else{
						cs2.close();
					}
				}
			}
		} catch (Exception ex) {
			Util.showAlertDialogError(this, ex.getMessage());
		} finally {
			// The drawing cache is switched off again and the captured bitmap is recycled once its
			// bytes have been taken.
			this.ImageMedicine.setDrawingCacheEnabled(false);
			if( cs != null ) cs.close();
			if( cs2 != null ) cs2.close();
			if( tmpBmp != null ) {
				tmpBmp.recycle();
			}
		}
    }
    
    /*--アラーム時刻TextViewへの参照を返す--*/
    protected TextView[] getTxtAlarms(){
		// A new array is built on each call, ordered 1 to 5 to match alarm number i+1.
		TextView[] txtAlarms = {
			Text_Alarm1, Text_Alarm2, Text_Alarm3, Text_Alarm4, Text_Alarm5
		};
		return txtAlarms;
    }
    
    /*--アラームチェックボックスへの参照を返す--*/
    protected CheckBox[] getChkbxAlarms(){
		CheckBox[] chkbxAlarms = {
			ChkBx_Alarm1, ChkBx_Alarm2, ChkBx_Alarm3, ChkBx_Alarm4, ChkBx_Alarm5
		};
		return chkbxAlarms;
    }
    
    /*--何錠飲むかEditTextへの参照を返す--*/
    protected EditText[] getEdtNums(){
		EditText[] edtNums = {
			EditText_Num1, EditText_Num2, EditText_Num3, EditText_Num4, EditText_Num5
		};
		return edtNums;
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results for other request codes are ignored.
		if( requestCode == REQUEST_TAKE_PICTURE ) {
			//カメラで写真を撮る画面からの復帰時のみチェック
			if( RESULT_OK == resultCode ) {
				//撮影成功時は結果のEXTRAを取得
				this.extras = intent.getExtras();
			}else{
				//撮影キャンセル時は、画像なしのダミーEXTRAデータを作成する。
				Intent dummyIntent = new Intent();
				// A cancelled photo still sets a non-null extras, holding a null image. This sends
				// onResume to changeImage, which keeps the picture, instead of
				// showViewMedicineOne, which would reload the saved values and drop unsaved edits.
				dummyIntent.putExtra("ImageMedicine",(byte[])null);
				this.extras = dummyIntent.getExtras();
			}
		}
	}
}
