/*
 * Holds one medicine's stored values: ID, name, image bytes, remaining COUNT and five dose slots.
 * Each slot is a checked flag with a per-dose USECOUNT. Flags are kept as ints in which only 1
 * means checked; the int setters store values as given, and the boolean setters store 1 or 0. The
 * index accessors map slots 0 to 4 onto fields 1 to 5, and calculationTimeLimit combines those
 * slots with alarm rows read through DBh to estimate the date the supply runs out.
 */
package jp.co.dradeza.MedicineHelper;

import android.content.Context;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BeanOneMedicine {
	protected Context context = null;
	protected DBHelper DBh = null;
	protected int ID = 0;
	protected String NAME = "";
	protected byte[] IMAGE=null;
	protected int COUNT=0;
	protected int checked1=0;
	protected int USECOUNT1=0;
	protected int checked2=0;
	protected int USECOUNT2=0;
	protected int checked3=0;
	protected int USECOUNT3=0;
	protected int checked4=0;
	protected int USECOUNT4=0;
	protected int checked5=0;
	protected int USECOUNT5=0;

	public BeanOneMedicine(DBHelper DBh) {
		this.DBh = DBh;
	}
	
	/**
	 * Overloads rather than overrides equals(Object), so it applies only when the argument's
	 * static type is BeanOneMedicine, as in BeanAllMedicine.IDindexOf. It compares IDs alone.
	 */
	public boolean equals(BeanOneMedicine OneMedicine){
		return getID() == OneMedicine.getID();
	}

	public int getID() {
		return ID;
	}
	public void setID(int iD) {
		ID = iD;
	}
	public String getNAME() {
		return NAME;
	}
	public void setNAME(String nAME) {
		NAME = nAME;
	}
	public byte[] getIMAGE() {
		return IMAGE;
	}
	public void setIMAGE(byte[] iMAGE) {
		IMAGE = iMAGE;
	}
	public int getCOUNT() {
		return COUNT;
	}
	public void setCOUNT(int cOUNT) {
		COUNT = cOUNT;
	}

	public int getChecked1() {
		return checked1;
	}
	/**
	 * Only exactly 1 counts as checked; 0 or any other stored value gives false.
	 */
	public boolean isChecked1() {
		return (1==getChecked1());
	}
	
	public void setChecked1(int checked1) {
		this.checked1 = checked1;
	}
	public void setChecked1(boolean checked1) {
		this.checked1 = (checked1)?1:0;
	}
	public int getUSECOUNT1() {
		return USECOUNT1;
	}
	public void setUSECOUNT1(int uSECOUNT1) {
		USECOUNT1 = uSECOUNT1;
	}
	public int getChecked2() {
		return checked2;
	}

	public void setChecked2(boolean checked2) {
		this.checked2 = (checked2)?1:0;
	}
	public boolean isChecked2() {
		return (1==getChecked2());
	}
	
	public void setChecked2(int checked2) {
		this.checked2 = checked2;
	}

	public int getUSECOUNT2() {
		return USECOUNT2;
	}
	public void setUSECOUNT2(int uSECOUNT2) {
		USECOUNT2 = uSECOUNT2;
	}
	public int getChecked3() {
		return checked3;
	}
	public boolean isChecked3() {
		return (1==getChecked3());
	}
	public void setChecked3(int checked3) {
		this.checked3 = checked3;
	}
	
	public void setChecked3(boolean checked3) {
		this.checked3 = (checked3)?1:0;
	}
	public int getUSECOUNT3() {
		return USECOUNT3;
	}
	public void setUSECOUNT3(int uSECOUNT3) {
		USECOUNT3 = uSECOUNT3;
	}
	public int getChecked4() {
		return checked4;
	}
	
	public boolean isChecked4() {
		return (1==getChecked4());
	}
	public void setChecked4(int checked4) {
		this.checked4 = checked4;
	}
	public void setChecked4(boolean checked4) {
		this.checked4 = (checked4)?1:0;
	}
	public int getUSECOUNT4() {
		return USECOUNT4;
	}
	public void setUSECOUNT4(int uSECOUNT4) {
		USECOUNT4 = uSECOUNT4;
	}
	public int getChecked5() {
		return checked5;
	}
	public boolean isChecked5() {
		return (1==getChecked5());
	}
	
	public void setChecked5(int checked5) {
		this.checked5 = checked5;
	}
	public void setChecked5(boolean checked5) {
		this.checked5 = (checked5)?1:0;
	}
	public int getUSECOUNT5() {
		return USECOUNT5;
	}
	public void setUSECOUNT5(int uSECOUNT5) {
		USECOUNT5 = uSECOUNT5;
	}
	/**
	 * Slots are zero-based: slot 0 reads checked1 and slot 4 reads checked5. Any other index
	 * returns -1.
	 */
	public int getChecked(int i){
		return (i==0)?getChecked1()
				:(1==i)?getChecked2()
				:(2==i)?getChecked3()
				:(3==i)?getChecked4()
				:(4==i)?getChecked5()
				:-1;
	}
	/**
	 * An index out of range gives false, so loops over the slots skip it.
	 */
	public boolean isChecked(int i){
		return (i==0)?isChecked1()
				:(1==i)?isChecked2()
				:(2==i)?isChecked3()
				:(3==i)?isChecked4()
				:(4==i)?isChecked5()
				:false;
	}
	public int getUSECOUNT(int i){
		return (i==0)?getUSECOUNT1()
				:(1==i)?getUSECOUNT2()
				:(2==i)?getUSECOUNT3()
				:(3==i)?getUSECOUNT4()
				:(4==i)?getUSECOUNT5()
				:-1;
	}
	/**
	 * An index outside 0 to 4 is ignored without any change.
	 */
	public void setUSECOUNT(int i, int USECOUNT){
		if(i==0)
			this.USECOUNT1= USECOUNT;
		else if(1==i)
			this.USECOUNT2= USECOUNT;
		else if(2==i)
			this.USECOUNT3= USECOUNT;
		else if(3==i)
			this.USECOUNT4= USECOUNT;
		else if(4==i)
			this.USECOUNT5= USECOUNT;
	}
	
	
	/**
	 * Estimates the date the supply runs out, as yyyy/MM/dd. It returns an empty string when COUNT
	 * is 0, when no active alarm is found, or when an exception occurs. Checked slot i is paired
	 * with alarm row i+1, which counts only if its checked column is "1" and its clock is not
	 * "--:--".
	 */
	public String calculationTimeLimit(){
		
		Calendar calNow =Calendar.getInstance(); //現在時刻
		Cursor cursor = null;
		String sLimitDate="";	//薬の期限日付
		int nTakeTodayNum = 0;	//今日飲む薬合計
		int nTakeTommorowNum = 0;	//明日飲む薬合計
		int nMedicineAmount = getCOUNT();
		int nSetAmount = 0;
		boolean blSetChecked = false;

		try{
			for (int i=0; i<5; i++) {
				nSetAmount = getUSECOUNT(i);
				blSetChecked = isChecked(i);
				//チェック状態の確認
				if (blSetChecked == false) continue;
				// Slot indexes are zero-based, but alarm rows are looked up one-based.
				cursor = DBh.selectAlarm(i+1);
				if( cursor != null ){
					cursor.moveToFirst();
					String strClock = cursor.getString(cursor.getColumnIndex("clock"));
					boolean isAlmChecked = "1".equals(cursor.getString(cursor.getColumnIndex("checked")))?true:false;
					if (isAlmChecked && !"--:--".equals(strClock)) {
						//DB値のチェック用のカレンダー
						String[] times = strClock.split(":");
						Calendar cal = Calendar.getInstance();
						cal.set( Calendar.HOUR_OF_DAY, Integer.valueOf(times[0]) );
						cal.set( Calendar.MINUTE, Integer.valueOf(times[1]) );
						cal.set( Calendar.SECOND, 0 );
						// Doses whose time is still ahead today are the ones still to be taken
						// from today's supply.
						if (cal.after(calNow)) {
							//今日これから鳴るアラームの分
							nTakeTodayNum += nSetAmount;
						}
						// Every active slot adds to the daily total, whether or not its time has
						// passed today.
						nTakeTommorowNum += nSetAmount;
					}
					cursor.close();
				}
				
			}
			if (nMedicineAmount != 0 && nTakeTommorowNum != 0) {
				// Example: COUNT 10, with doses of 1 at 08:00 and 2 at 20:00, and the time now
				// 12:00. Today's total is 2 and the daily total is 3, leaving 8, and ceil(8/3) is
				// 3, so the date is three days ahead. If today's doses use COUNT or more, today's
				// date is returned.
				if (nTakeTodayNum < nMedicineAmount) {
					//今日の残りを引き、1日分で割った日数を加算
					nMedicineAmount -= nTakeTodayNum;					
					calNow.add(Calendar.DATE, (int)Math.ceil((double)nMedicineAmount/nTakeTommorowNum));
				}
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
				sLimitDate = simpleDateFormat.format(calNow.getTime());
			}
		}catch (Exception e) {
			// Any failure, such as a clock that does not parse as numbers, yields an empty string
			// rather than a partial date.
			sLimitDate = "";
		}finally{
			if( cursor != null)
				cursor.close();
		}
		
		return sLimitDate;	
	}
}
