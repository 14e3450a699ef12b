/*
 * Keeps an in-memory list of BeanOneMedicine entries and mirrors changes into the database through
 * DBHelper. The loaders fill the list from cursor rows. registMedicine inserts or replaces an
 * entry by ID and then writes it, and deleteMedicine removes an entry and renumbers all later
 * entries so their IDs run on from the deleted one. Each in-memory change is made before the
 * matching DBHelper call, so a throwing database call can leave the list and the stored rows
 * different. Outside the two loaders, caught exceptions are printed and rethrown; the loaders only
 * print them.
 */
package jp.co.dradeza.MedicineHelper;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

public class BeanAllMedicine {
	protected Context context = null;
	/**
	 * This in-memory copy is what all lookups, updates and deletions work on, and its entries are
	 * matched by ID, not by reference.
	 */
	protected ArrayList<BeanOneMedicine> AllMedicines = new ArrayList<BeanOneMedicine>();
	protected DBHelper DBh = null;
	
	public BeanAllMedicine(DBHelper DBh) {
		this.DBh = DBh;
	}

	/**
	 * Appends one bean per cursor row to AllMedicines without clearing it first, so a second call
	 * adds the rows again. Checked columns are read as ints, so only a stored 1 later counts as
	 * checked. On an exception the rows already read stay in the list, and the cursor is closed in
	 * finally either way.
	 */
	public void getAllMedicineFromDB() {
		//DBhからAllMedicineのarraylistの初期化（保存されてるデータからロード）
		Cursor cursor = null;
		
		try {
			cursor = DBh.selectAllMedicines();
	        while (cursor.moveToNext()) {
	        	BeanOneMedicine OneMedicine = new  BeanOneMedicine(DBh);
    			OneMedicine.setID(cursor.getInt(cursor.getColumnIndex("ID")));
    			OneMedicine.setNAME(cursor.getString(cursor.getColumnIndex("NAME")));
    			OneMedicine.setIMAGE(cursor.getBlob(cursor.getColumnIndex("IMAGE")));
    			OneMedicine.setCOUNT(cursor.getInt(cursor.getColumnIndex("COUNT")));
    			OneMedicine.setChecked1(cursor.getInt(cursor.getColumnIndex("checked1")));
    			OneMedicine.setUSECOUNT1(cursor.getInt(cursor.getColumnIndex("USECOUNT1")));
    			OneMedicine.setChecked2(cursor.getInt(cursor.getColumnIndex("checked2")));
    			OneMedicine.setUSECOUNT2(cursor.getInt(cursor.getColumnIndex("USECOUNT2")));
    			OneMedicine.setChecked3(cursor.getInt(cursor.getColumnIndex("checked3")));
    			OneMedicine.setUSECOUNT3(cursor.getInt(cursor.getColumnIndex("USECOUNT3")));
    			OneMedicine.setChecked4(cursor.getInt(cursor.getColumnIndex("checked4")));
    			OneMedicine.setUSECOUNT4(cursor.getInt(cursor.getColumnIndex("USECOUNT4")));
    			OneMedicine.setChecked5(cursor.getInt(cursor.getColumnIndex("checked5")));
    			OneMedicine.setUSECOUNT5(cursor.getInt(cursor.getColumnIndex("USECOUNT5")));
	            AllMedicines.add(OneMedicine);
	        }
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor!=null) cursor.close();
		}
	}
	
	/**
	 * Uses the same row mapping as getAllMedicineFromDB, but the rows come from
	 * DBh.selectMedicineWithArarm, with sCheckedX passed through unchanged. It also appends to the
	 * existing list.
	 */
	public void getAlarmCheckedMedicineFromDB(String sCheckedX) {
		//DBからAllMedicineのarraylistの初期化（保存されてるデータからロード）
		Cursor cursor = null;
		
		try {
			cursor = DBh.selectMedicineWithArarm(sCheckedX);
			while (cursor.moveToNext()) {
	        	BeanOneMedicine OneMedicine = new  BeanOneMedicine(DBh);
    			OneMedicine.setID(cursor.getInt(cursor.getColumnIndex("ID")));
    			OneMedicine.setNAME(cursor.getString(cursor.getColumnIndex("NAME")));
    			OneMedicine.setIMAGE(cursor.getBlob(cursor.getColumnIndex("IMAGE")));
    			OneMedicine.setCOUNT(cursor.getInt(cursor.getColumnIndex("COUNT")));
    			OneMedicine.setChecked1(cursor.getInt(cursor.getColumnIndex("checked1")));
    			OneMedicine.setUSECOUNT1(cursor.getInt(cursor.getColumnIndex("USECOUNT1")));
    			OneMedicine.setChecked2(cursor.getInt(cursor.getColumnIndex("checked2")));
    			OneMedicine.setUSECOUNT2(cursor.getInt(cursor.getColumnIndex("USECOUNT2")));
    			OneMedicine.setChecked3(cursor.getInt(cursor.getColumnIndex("checked3")));
    			OneMedicine.setUSECOUNT3(cursor.getInt(cursor.getColumnIndex("USECOUNT3")));
    			OneMedicine.setChecked4(cursor.getInt(cursor.getColumnIndex("checked4")));
    			OneMedicine.setUSECOUNT4(cursor.getInt(cursor.getColumnIndex("USECOUNT4")));
    			OneMedicine.setChecked5(cursor.getInt(cursor.getColumnIndex("checked5")));
    			OneMedicine.setUSECOUNT5(cursor.getInt(cursor.getColumnIndex("USECOUNT5")));
    			AllMedicines.add(OneMedicine);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor!=null) cursor.close();
		}
	}

	/**
	 * Rewrites each cached entry in list order. The first failing write stops the loop, and its
	 * exception propagates.
	 */
	public void registAllMedicine() throws Exception {
		for(int i=0; i<this.AllMedicines.size();i++)
				registerMedicineToDB(AllMedicines.get(i));
	}
	/**
	 * Builds a bean from raw values and hands it to registMedicine(BeanOneMedicine) for the
	 * insert-or-replace. The boolean setters store each checked flag as 1 or 0.
	 */
	public void registMedicine(
			int ID, String NAME, byte[] IMAGE,
			int COUNT,
			boolean checked1,int USECOUNT1,
			boolean checked2,int USECOUNT2,
			boolean checked3,int USECOUNT3,
			boolean checked4,int USECOUNT4,
			boolean checked5,int USECOUNT5
	) throws Exception{
		try{
			BeanOneMedicine OneMedicine = new BeanOneMedicine(DBh);
			OneMedicine.setID(ID);
			OneMedicine.setNAME(NAME);
			OneMedicine.setIMAGE(IMAGE);
			OneMedicine.setCOUNT(COUNT);
			OneMedicine.setChecked1(checked1);
			OneMedicine.setUSECOUNT1(USECOUNT1);
			OneMedicine.setChecked2(checked2);
			OneMedicine.setUSECOUNT2(USECOUNT2);
			OneMedicine.setChecked3(checked3);
			OneMedicine.setUSECOUNT3(USECOUNT3);
			OneMedicine.setChecked4(checked4);
			OneMedicine.setUSECOUNT4(USECOUNT4);
			OneMedicine.setChecked5(checked5);
			OneMedicine.setUSECOUNT5(USECOUNT5);
	
			registMedicine(OneMedicine);
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Insert-or-replace keyed on ID. For a list holding IDs 1 and 2, a bean with ID 2 replaces the
	 * second entry in place, while one with ID 5 is appended at the end. The bean is written to
	 * the database in both cases.
	 */
	public void registMedicine(BeanOneMedicine OneMedicine) throws Exception {
		try{
			int index =IDindexOf(OneMedicine);
			if( -1 == index )
				AllMedicines.add(OneMedicine);
			else
				AllMedicines.set(index, OneMedicine);
			registerMedicineToDB(OneMedicine);
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}
	/**
	 * Removes the entry and renumbers the ones after it so their IDs start from the deleted ID.
	 * With IDs 1, 2, 3, 4 and ID 2 deleted, row 3 is deleted and re-registered as 2, then row 4 is
	 * re-registered as 3. An unknown ID changes nothing.
	 */
	public void deleteMedicine(int ID) throws Exception {
		try{
			int index =IDindexOf(ID);
			if( -1 != index){
				AllMedicines.remove(index);
				deleteMedicineFromDB(ID);
				//後続の薬のIDを詰め直して再登録
				int shakeID= ID;
				for( int i=index; i<AllMedicines.size(); i++ ){
					int beforeID = AllMedicines.get(i).getID();
					// Each old row is deleted before the renumbered bean is registered, so the old
					// ID is not left stored next to the new one.
					deleteMedicineFromDB(beforeID);
					AllMedicines.get(i).setID(shakeID);
					registerMedicineToDB(AllMedicines.get(i));
					shakeID++;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}
	/**
	 * Returns the live list, not a copy, so edits made by the caller change this object's state.
	 */
	public ArrayList<BeanOneMedicine> getAll() {
		return AllMedicines;
	}
	public int size() {
		return AllMedicines.size();
	}
	public BeanOneMedicine get(int index) {
		return AllMedicines.get(index);
	}

	/**
	 * Because the argument's static type is BeanOneMedicine, the call binds to
	 * BeanOneMedicine.equals(BeanOneMedicine), which compares IDs only. It returns the first
	 * matching index, or -1.
	 */
	public int IDindexOf(BeanOneMedicine OneMedicine) throws Exception {
		try{
			int i = 0;
			for( ; i<AllMedicines.size(); i++ ){
				if( AllMedicines.get(i).equals(OneMedicine))
					return i;
			}
			return -1;
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}
	/**
	 * A linear scan that returns the first entry with this ID, or -1 when there is none or the
	 * list is empty.
	 */
	public int IDindexOf(int ID) throws Exception {
		try{
			int i = 0;
			for( ; i<AllMedicines.size(); i++ ){
				if( AllMedicines.get(i).getID() ==  ID)
					return i;
			}
			return -1;
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Packs the bean into a positional list: ID, NAME, IMAGE and COUNT, then each checked flag
	 * followed by its USECOUNT, as five pairs in slot order. Flags go in as Boolean through
	 * isCheckedN, not as the stored int.
	 */
	public void registerMedicineToDB(BeanOneMedicine OneMedicine) throws Exception {
		ArrayList<Object> listData = new ArrayList<Object>();
		try {
			listData.add(OneMedicine.getID());							//int ID
			listData.add(OneMedicine.getNAME());						//String NAME
			listData.add(OneMedicine.getIMAGE());						//byte[] IMAGE
			listData.add(OneMedicine.getCOUNT());						//int COUNT
			listData.add(OneMedicine.isChecked1());						//Boolean checked1
			listData.add(OneMedicine.getUSECOUNT1());					//int USECOUNT1
			listData.add(OneMedicine.isChecked2());						//Boolean checked2
			listData.add(OneMedicine.getUSECOUNT2());					//int USECOUNT2
			listData.add(OneMedicine.isChecked3());						//Boolean checked3
			listData.add(OneMedicine.getUSECOUNT3());					//int USECOUNT3
			listData.add(OneMedicine.isChecked4());						//Boolean checked4
			listData.add(OneMedicine.getUSECOUNT4());					//int USECOUNT4
			listData.add(OneMedicine.isChecked5());						//Boolean checked5
			listData.add(OneMedicine.getUSECOUNT5());					//int USECOUNT5

			DBh.registerMedicine(listData);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Touches only the database and leaves AllMedicines as it is; deleteMedicine updates the list
	 * itself.
	 */
	public void deleteMedicineFromDB(int ID) throws Exception {
		try {
			DBh.deleteMedicine(ID);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}


}
