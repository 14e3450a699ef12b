/*
 * Keeps the app's alarm times and medicine records in a local SQLite database with two tables,
 * alarm and medicine, and provides insert, upsert, update, delete and query helpers over them. The
 * constructor opens the database at once, which creates both tables through onCreate on first use.
 * Each write method runs in its own transaction on dbWriter and commits only if
 * setTransactionSuccessful is reached, so an exception rolls back the whole call. Queries return
 * an open Cursor, or null when no row matched, and the caller must close any non-null cursor.
 */
package jp.co.dradeza.MedicineHelper;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {

	protected static final String strDatabase = "MedicineHelper.sqlite3";

	/**
	 * alarm_id is the primary key, clock is stored as the text passed in, and checked is stored as
	 * an integer.
	 */
	protected static final String sqlCreateTableAlarm =
			"CREATE TABLE alarm (" +
			"       alarm_id INTEGER PRIMARY KEY" +
			"     , clock    TEXT" +
			"     , checked  INTEGER" +
			" ); " ;

	protected static final String sqlInsertAlarm =
			"INSERT INTO alarm (alarm_id , clock, checked) " +
			"VALUES (?, ?, ?);" ;

	protected static final String sqlUpdateAlarm =
			"UPDATE alarm " +
			"SET  clock = ?, checked = ? " +
			"WHERE alarm_id = ?;";

	protected static final String sqlSelectAlarm =
			"SELECT clock, checked FROM alarm " +
			"WHERE alarm_id = ?;";

	protected static final String sqlSelectAllAlarms =
			"SELECT alarm_id, clock, checked FROM alarm " +
			"ORDER BY alarm_id;";

	protected static final String sqlDeleteAlarm =
			"DELETE FROM alarm;" ;


	/**
	 * Holds a name, an image blob and a remaining COUNT for each ID, plus five numbered pairs of a
	 * checked flag, stored as 1 or 0, and a USECOUNT.
	 */
	protected static final String sqlCreateTableMedicine =
			"CREATE TABLE medicine(" +
			"\t\tID INTEGER not null " +
			"\t," +
			"\tNAME TEXT not null " +
			"\t," +
			"\tIMAGE\tBLOB" +
			"\t," +
			"\tCOUNT\tINTEGER " +
			" ," +
			"   checked1 INTEGER " +
			" ," +
			"   USECOUNT1 INTEGER " +
			" ," +
			"   checked2 INTEGER " +
			" ," +
			"   USECOUNT2 INTEGER " +
			" ," +
			"   checked3 INTEGER " +
			" ," +
			"   USECOUNT3 INTEGER " +
			" ," +
			"   checked4 INTEGER " +
			" ," +
			"   USECOUNT4 INTEGER " +
			" ," +
			"   checked5 INTEGER " +
			" ," +
			"   USECOUNT5 INTEGER " +
			" ," +
			"   PRIMARY KEY(ID)" +
			" );" ;

	/**
	 * Result columns by index: 0 NAME, 1 IMAGE, 2 COUNT, then checkedN at 1+2N and USECOUNTN at
	 * 2+2N; for example checked3 is at 7 and USECOUNT3 at 8.
	 */
	protected static final String sqlSelectMedicine =
			"SELECT NAME, IMAGE, COUNT" +
			", checked1" +
			", USECOUNT1" +
			", checked2" +
			", USECOUNT2" +
			", checked3" +
			", USECOUNT3" +
			", checked4" +
			", USECOUNT4" +
			", checked5" +
			", USECOUNT5" +
			" FROM medicine " +
			"WHERE ID = ?  ;";

	/**
	 * SELECT * returns columns in table order: ID at 0, NAME 1, IMAGE 2, COUNT 3, then the five
	 * checked/USECOUNT pairs.
	 */
	protected static final String sqlSelectAllMedicines =
			"SELECT * FROM medicine " +
			"ORDER BY ID ;";

	protected static final String sqlSelectAllMedicineIDs =
			"SELECT ID FROM medicine " +
			"ORDER BY ID  ;";

	protected static final String sqlInsertMedicine =
			"INSERT INTO medicine(" +
			"ID" +
			", NAME" +
			", IMAGE" +
			", COUNT" +
			", checked1" +
			", USECOUNT1" +
			", checked2" +
			", USECOUNT2" +
			", checked3" +
			", USECOUNT3" +
			", checked4" +
			", USECOUNT4" +
			", checked5" +
			", USECOUNT5" +
			" ) " +
			"VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);" ;

	/**
	 * ID is the 14th and last parameter here, whereas the insert binds it first.
	 */
	protected static final String sqlUpdateMedicine =
			"UPDATE medicine SET " +
			"" +
			"NAME = ?" +
			", IMAGE = ?" +
			", COUNT = ?" +
			", checked1 = ?" +
			", USECOUNT1 = ?" +
			", checked2 = ?" +
			", USECOUNT2 = ?" +
			", checked3 = ?" +
			", USECOUNT3 = ?" +
			", checked4 = ?" +
			", USECOUNT4 = ?" +
			", checked5 = ?" +
			", USECOUNT5 = ?" +
			" WHERE ID = ?;" ;

	protected static final String sqlUpdateMedicineCount =
			"UPDATE medicine SET " +
			"" +
			" COUNT = ?" +
			" WHERE ID = ?;" ;

	protected static final String sqlDeleteMedicine =
			"DELETE FROM medicine " +
			"WHERE ID=?;" ;

	protected SQLiteDatabase dbReader = null;
	protected SQLiteDatabase dbWriter = null;

	/**
	 * Opening both handles here runs onCreate on the first start, so the tables exist before any
	 * other method is called.
	 */
	public DBHelper(Context context) {
		super(context, strDatabase, null, 1);
		this.dbReader = this.getReadableDatabase();
		this.dbWriter = this.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(sqlCreateTableAlarm);
		db.execSQL(sqlCreateTableMedicine);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Chooses the path by whether the alarm table has any row: when it is empty, selectAllAlarms
	 * returns null and insertAlarm runs; otherwise updateAlarm applies every entry. Each inner
	 * list holds alarm_id and checked as decimal strings at indexes 0 and 2 and the clock text at
	 * 1.
	 */
	public void registerAlarm(ArrayList<ArrayList<String>> listAlarms) throws Exception {
		Cursor cursor = selectAllAlarms();
		try {
			if (cursor == null) {
				insertAlarm(listAlarms);
			} else {
				cursor.moveToFirst();
				// On this path an entry whose alarm_id is not already in the table matches no row
				// and is not added.
				updateAlarm(listAlarms);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// The cursor is only used to test for rows, so it is closed here on both paths.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public void insertAlarm(ArrayList<ArrayList<String>> listAlarms) throws SQLException {
		dbWriter.beginTransaction();
		SQLiteStatement stmt = null;

		try {

			// Clearing the table inside the same transaction means a failure on any row brings
			// back the previous alarms instead of leaving the table empty.
			removeAllAlarms();

			for (ArrayList<String> listData : listAlarms) {
				// A non-numeric id or checked value throws NumberFormatException, which is not
				// caught here but still passes through finally, where endTransaction rolls back.
				int alarm_id = Integer.valueOf(listData.get(0));
				String clock = listData.get(1);

				int checked = Integer.valueOf(listData.get(2));

				if (stmt != null) {
					stmt.close();
				}
		    	// The statement is compiled again for each row; the previous one is closed just
		    	// above, so only one is open at a time.
		    	stmt = dbWriter.compileStatement(sqlInsertAlarm);

		    	stmt.bindLong  (1, alarm_id);
		    	stmt.bindString(2, clock);
		    	stmt.bindLong  (3, checked);

		    	stmt.execute();
			}
			dbWriter.setTransactionSuccessful();

		} catch (SQLException ex) {
			throw ex;
		} finally {
			dbWriter.endTransaction();
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	public void updateAlarm(ArrayList<ArrayList<String>> listAlarms) throws SQLException {
		dbWriter.beginTransaction();
		SQLiteStatement stmt = null;
		try {
			for (ArrayList<String> listData : listAlarms) {
				int alarm_id = Integer.valueOf(listData.get(0));
				String clock = listData.get(1);

				int checked = Integer.valueOf(listData.get(2));

				if (stmt != null) {
					stmt.close();
				}
		    	stmt = dbWriter.compileStatement(sqlUpdateAlarm);

		    	stmt.bindString(1, clock);
		    	stmt.bindLong	  (2, checked);
		    	stmt.bindLong	  (3, alarm_id);

		    	stmt.execute();
			}
			dbWriter.setTransactionSuccessful();

		} catch (SQLException ex) {
			throw ex;
		} finally {
			dbWriter.endTransaction();
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	public void removeAllAlarms() throws SQLException {
		dbWriter.execSQL(sqlDeleteAlarm);
	}

	/**
	 * Returns the clock and checked columns for one alarm_id, or null when that id is not in the
	 * table.
	 */
	public Cursor selectAlarm(Integer alarm_id) throws Exception {
		String AlarmId = Integer.toString(alarm_id);

		String[] selections = {AlarmId};

		Cursor cursor = null;
		try {
			cursor = dbReader.rawQuery(sqlSelectAlarm, selections);
			if (cursor == null || cursor.getCount() == 0) {
				if (cursor != null) {
					cursor.close();
				}
				cursor = null;
			}
		} catch (Exception e) {
			if (cursor != null) {
				cursor.close();
			}
			throw e;
		}
		return cursor;
	}

	public Cursor selectAllAlarms() throws Exception {
		Cursor cursor = dbReader.rawQuery(sqlSelectAllAlarms, null);
		if (cursor == null || cursor.getCount() == 0) {
			if (cursor != null) {
				cursor.close();
			}
			cursor = null;
		}
		return cursor;
	}
	/**
	 * Inserts or updates one medicine. listData must hold 14 values in this order: Integer ID,
	 * String NAME, byte[] IMAGE, Integer COUNT, then five Boolean/Integer pairs for checkedN and
	 * USECOUNTN. A value of the wrong type fails with ClassCastException before anything is
	 * written.
	 */
	public void registerMedicine(ArrayList<Object>listData) throws Exception {
		dbWriter.beginTransaction();
		SQLiteStatement stmt = null;
		Cursor cursor = null;
		try {
			int nIndex=0;

			Integer ID = (Integer) listData.get(nIndex++);
			String  NAME = (String) listData.get(nIndex++);
			byte[]  IMAGE = (byte[]) listData.get(nIndex++);
			int COUNT = (Integer) listData.get(nIndex++);		//医薬品数
			int checked1;
			    // Each Boolean flag becomes 1 for true and 0 for false, the form the checked
			    // columns store and selectMedicineWithArarm filters on.
			    if ((Boolean) listData.get(nIndex++)) {
			    	checked1 = 1;
			    } else {
			    	checked1 = 0;
			    }
			int USECOUNT1 = (Integer) listData.get(nIndex++);
			int checked2;
			    if ((Boolean) listData.get(nIndex++)) {
			    	checked2 = 1;
			    } else {
			    	checked2 = 0;
			    }
			int USECOUNT2 = (Integer) listData.get(nIndex++);
			int checked3;
			    if ((Boolean) listData.get(nIndex++)) {
			    	checked3 = 1;
			    } else {
			    	checked3 = 0;
			    }
			int USECOUNT3 = (Integer) listData.get(nIndex++);
			int checked4;
			    if ((Boolean) listData.get(nIndex++)) {
			    	checked4 = 1;
			    } else {
			    	checked4 = 0;
			    }
			int USECOUNT4 = (Integer) listData.get(nIndex++);
			int checked5;
			    if ((Boolean) listData.get(nIndex++)) {
			    	checked5 = 1;
			    } else {
			    	checked5 = 0;
			    }
			int USECOUNT5 = (Integer) listData.get(nIndex++);

			// Whether a row for ID already exists decides between update and insert; both
			// statements take the same 14 values in different slots.
			cursor = selectMedicine(ID);
			if (cursor==null) {
				stmt = dbWriter.compileStatement(sqlInsertMedicine);
			    stmt.bindLong  (1,  ID);
		    	// bindString and bindBlob reject null, so NAME and IMAGE must be non-null.
		    	stmt.bindString(2,  NAME);
		    	stmt.bindBlob  (3,  IMAGE);
		    	stmt.bindLong  (4,  COUNT);
			    stmt.bindLong  (5,  checked1);
			    stmt.bindLong  (6,  USECOUNT1);
			    stmt.bindLong  (7,  checked2);
			    stmt.bindLong  (8,  USECOUNT2);
			    stmt.bindLong  (9,  checked3);
			    stmt.bindLong  (10,  USECOUNT3);
			    stmt.bindLong  (11,  checked4);
			    stmt.bindLong  (12,  USECOUNT4);
			    stmt.bindLong  (13,  checked5);
			    stmt.bindLong  (14,  USECOUNT5);
			} else {
				stmt = dbWriter.compileStatement(sqlUpdateMedicine);
			    stmt.bindString(1,  NAME);
		    	stmt.bindBlob  (2,  IMAGE);
		    	stmt.bindLong  (3,  COUNT);
			    stmt.bindLong  (4,  checked1);
			    stmt.bindLong  (5,  USECOUNT1);
			    stmt.bindLong  (6,  checked2);
			    stmt.bindLong  (7,  USECOUNT2);
			    stmt.bindLong  (8,  checked3);
			    stmt.bindLong  (9,  USECOUNT3);
			    stmt.bindLong  (10,  checked4);
			    stmt.bindLong  (11,  USECOUNT4);
			    stmt.bindLong  (12,  checked5);
			    stmt.bindLong  (13,  USECOUNT5);
			    stmt.bindLong  (14,  ID);
			    cursor.close();
			}
	    	stmt.execute();
			dbWriter.setTransactionSuccessful();
		} catch (SQLException e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbWriter.endTransaction();
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	/**
	 * listData holds the Integer ID at 0 and the new Integer COUNT at 1; an unknown ID updates no
	 * row and the transaction still commits.
	 */
	public void updateMedicineCount(ArrayList<Object>listData) throws Exception {
	dbWriter.beginTransaction();
	SQLiteStatement stmt = null;
	try {
		int nIndex=0;

		Integer ID = (Integer) listData.get(nIndex++);
		int COUNT = (Integer) listData.get(nIndex++);		//医薬品数

		stmt = dbWriter.compileStatement(sqlUpdateMedicineCount);
	    stmt.bindLong  (1,  COUNT);
	    stmt.bindLong  (2,  ID);
    	stmt.execute();

		dbWriter.setTransactionSuccessful();
	} catch (SQLException e) {
		throw e;
	} finally {
		dbWriter.endTransaction();
		if (stmt != null) {
			stmt.close();
		}
	}
}

	/**
	 * sCheckedX is placed into the SQL text as a column name, so it must name a medicine column;
	 * for example "checked2" returns every medicine with checked2 = 1. ID is column 0 here, so
	 * every other column sits one index later than in sqlSelectMedicine.
	 */
	public Cursor selectMedicineWithArarm(String sCheckedX) throws Exception {
		String sSQL =
				"SELECT " +
				" ID, NAME, IMAGE, COUNT" +
				", checked1" +
				", USECOUNT1" +
				", checked2" +
				", USECOUNT2" +
				", checked3" +
				", USECOUNT3" +
				", checked4" +
				", USECOUNT4" +
				", checked5" +
				", USECOUNT5" +
				" FROM medicine " +
				"WHERE " + sCheckedX + " = 1" +
				";";

		return selectMedicine( sSQL, null );
	}

	/**
	 * Uses the same filter but leaves out the given ID and omits the ID column, so the column
	 * indexes match sqlSelectMedicine.
	 */
	public Cursor selectMedicineWithArarmNotAndID(String sCheckedX, Integer ID) throws Exception {
		String sSQL =
			"SELECT " +
			" NAME, IMAGE, COUNT" +
			", checked1" +
			", USECOUNT1" +
			", checked2" +
			", USECOUNT2" +
			", checked3" +
			", USECOUNT3" +
			", checked4" +
			", USECOUNT4" +
			", checked5" +
			", USECOUNT5" +
			" FROM medicine " +
			"WHERE " + sCheckedX + " = 1" +
			" AND " +
			"ID != ?" +
			";";

		return selectMedicine( sSQL, ID );
	}

	public Cursor selectMedicine(Integer ID) throws Exception {
		return selectMedicine( sqlSelectMedicine, ID );
	}

	/**
	 * When ID is null no arguments are bound, so sSQL must then contain no ? placeholder; errors
	 * from rawQuery reach the caller.
	 */
	public Cursor selectMedicine(String sSQL, Integer ID) throws Exception {
		String[] selections = null;
		if (ID!=null) {
			selections = new String[] {ID.toString()};
		}
		Cursor cursor = null;
			cursor = dbReader.rawQuery(sSQL, selections );
			// An empty result is closed and reported as null, the same rule the other select
			// methods follow.
			if (cursor == null || cursor.getCount() == 0) {
				if (cursor != null) {
					cursor.close();
				}
				cursor = null;
			}
		return cursor;
	}

	/**
	 * Returns the IDs in ascending order, or null when the table is empty or the read fails; the
	 * cursor is closed in finally either way.
	 */
	public int[] selectAllMedicinesIDs() {
		int[] iList = null;
	    Cursor cursor = dbReader.rawQuery(sqlSelectAllMedicineIDs, null );
		try {
			if ( cursor != null && cursor.getCount() != 0 ) {
				iList = new int[ cursor.getCount() ];
				  cursor.moveToFirst();
				  // For example, rows with IDs 1, 4 and 9 give the array {1, 4, 9}.
				  for(int i=0; i<cursor.getCount(); i++){
					  iList[i]=cursor.getInt(0);
					  cursor.moveToNext();
				  }
			} else {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			iList = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return iList;
	}

	public Cursor selectAllMedicines() throws Exception {
		Cursor cursor = dbReader.rawQuery(sqlSelectAllMedicines, null);
		if (cursor == null || cursor.getCount() == 0) {
			if (cursor != null) {
				cursor.close();
			}
			cursor = null;
		}
		return cursor;
	}

	/**
	 * Deleting an ID that does not exist changes nothing, and the transaction still commits.
	 */
	public void deleteMedicine(int id) throws Exception {
		dbWriter.beginTransaction();
		SQLiteStatement stmt = null;
		try {
			stmt = dbWriter.compileStatement(sqlDeleteMedicine);

	    	stmt.bindLong  (1,  id);

	    	stmt.execute();
			dbWriter.setTransactionSuccessful();
		} catch (SQLException ex) {
			throw ex;
		} finally {
			dbWriter.endTransaction();
			if (stmt != null) {
				stmt.close();
			}
		}
	}
}
