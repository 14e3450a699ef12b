/*
 * Keeps the app's SQLite store in four tables: a timer row in clock, up to two recipients in
 * email, one account row, and a rolling history of up to nine locations. The constructor opens the
 * reader and writer handles once, and every method reuses them; onCreate builds the schema when
 * the file is first created. Register methods replace a table's contents inside one transaction,
 * deleting first and then inserting. Select methods return an open cursor, or null when the table
 * is empty, so callers close any non-null cursor. updateLocation keeps location ids 1..9 in
 * arrival order by shifting them.
 */
package jp.co.dradeza.ScentKidnap;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

/**
 * データベースヘルパクラス
 */
public class DBHelper extends SQLiteOpenHelper {
	
	// データベース名
	protected static final String strDatabase = "ScentKidnap.sqlite3";
	
	// リーダ・ライタ
	protected SQLiteDatabase dbReader = null;
	/**
	 * All writes and transactions go through this handle. The register and update methods begin
	 * and end their transactions on it.
	 */
	protected SQLiteDatabase dbWriter = null;
	
	protected static final String sqlCreateTableClock =
		"CREATE TABLE clock ( " +
		"      clock_id    INTEGER PRIMARY KEY " +
		"    , started_at  TEXT " +
		"    , finished_at TEXT " +
		"    , send_mail   INTEGER " +
		"    , interval    INTEGER " +
		"); ";

	protected static final String sqlCreateTableEmail =
		"CREATE TABLE email ( " +
		"      email_id INTEGER PRIMARY KEY " +
		"    , name     TEXT " +
		"    , address  TEXT " +
		"); ";

	protected static final String sqlCreateTableAccount =
		"CREATE TABLE account ( " +
		"      account_id INTEGER PRIMARY KEY " +
		"    , user TEXT " +
		"    , pass TEXT " +
		");";
	
	/**
	 * There is no primary key here. location_id is a slot number from 0 to 9 that updateLocation
	 * manages, so slot ids can be rewritten freely.
	 */
	protected static final String sqlCreateTableLocation =
		"CREATE TABLE location ( " +
		"      location_id INTEGER " +
		"    , latitude    REAL " +
		"    , longitude   REAL " +
		"); ";
	
	protected static final String sqlInsertClock =
		"INSERT INTO clock (started_at, finished_at, send_mail, interval) VALUES (?, ?, ?, ?);";
	
	protected static final String sqlDeleteClock =
		"DELETE FROM clock;";

	protected static final String sqlInsertEmail =
		"INSERT INTO email (name, address) VALUES (?, ?);";
	
	protected static final String sqlDeleteEmail =
		"DELETE FROM email;";
	
	protected static final String sqlInsertAccount =
		"INSERT INTO account (user, pass) VALUES (?, ?);";
	
	protected static final String sqlDeleteAccount =
		"DELETE FROM account;";
	
	protected static final String sqlInsertLocation =
		"INSERT INTO location (location_id, latitude, longitude) VALUES (?, ?, ?);";
	
	protected static final String sqlUpdateLocation =
		"UPDATE location SET " +
		"      location_id = ? " +
		"    , latitude    = ? " +
		"    , longitude   = ? " +
		"WHERE " +
		"     location_id = ? ";

	protected static final String sqlDeleteLocation =
		"DELETE FROM location;";
	
	protected static final String sqlSelectClock =
		"SELECT clock_id, started_at, finished_at, send_mail, interval FROM clock ORDER BY clock_id;";
	
	protected static final String sqlSelectEmail =
		"SELECT email_id, name, address FROM email ORDER BY email_id;";
	
	protected static final String sqlSelectAccount =
		"SELECT account_id, user, pass FROM account;";
	
	protected static final String sqlSelectLocationAll =
		"SELECT location_id, latitude, longitude FROM location ORDER BY location_id;";
	
	/**
	 * Leaves out slot 0, which holds the newest fix while the older rows are shifted down.
	 */
	protected static final String sqlSelectLocationRest =
		"SELECT location_id, latitude, longitude FROM location WHERE location_id <> 0 ORDER BY location_id;";

	/**
	 * COALESCE turns an empty table into 0, so the first insert gets id 1.
	 */
	protected static final String sqlGetMaxLocationID =
		"SELECT COALESCE(MAX(location_id), 0) AS maxid FROM location;";
	
	/**
	 * コンストラクタ.
	 * @param context コンテキスト
	 */
	public DBHelper(Context context) {
		// The schema version is 1 and onUpgrade does nothing, so only onCreate on a fresh database
		// ever builds the tables.
		super(context, strDatabase, null, 1);
		
		// Opening the database here can run onCreate on first use. Both handles are kept for the
		// life of this helper.
		dbReader = this.getReadableDatabase();
		dbWriter = this.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// The statements run in this order. An exception is only printed, and any tables after
			// the failing statement are not created.
			db.execSQL(sqlCreateTableClock);
			db.execSQL(sqlCreateTableEmail);
			db.execSQL(sqlCreateTableAccount);
			db.execSQL(sqlCreateTableLocation);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * 時計情報を登録します.
	 * @param startedAt
	 * @param finishedAt
	 * @param sendMail
	 * @param interval
	 * @throw SQLException
	 */
	public void registerClock(String startedAt, String finishedAt, int sendMail, long interval) throws SQLException {

		SQLiteStatement stmtInsert = null;

		dbWriter.beginTransaction();
		
		try {

			// Deleting first keeps at most one clock row. Because the delete runs inside the
			// transaction, a failed insert rolls it back as well.
			this.removeAllClock();

			stmtInsert = dbWriter.compileStatement(sqlInsertClock);
			stmtInsert.bindString(1, startedAt);
			stmtInsert.bindString(2, finishedAt);
			stmtInsert.bindLong(3, sendMail);
			stmtInsert.bindLong(4, interval);
			stmtInsert.execute();

			// Without this mark, endTransaction rolls back everything done since beginTransaction.
			dbWriter.setTransactionSuccessful();

		} catch (SQLException ex) {
			throw ex;
		} finally {
			dbWriter.endTransaction();
		}
	}

	/**
	 * 時計情報をすべて削除します.
	 * 
	 * @throws SQLException
	 */
	public void removeAllClock() throws SQLException {
		dbWriter.execSQL(DBHelper.sqlDeleteClock);
	}

	/**
	 * 時計情報を取得します.
	 * 見つからなければnullを返します.
	 * 
	 * @return テーブルカーソル
	 */
	public Cursor selectClock() {

		// An open cursor is returned only when it has rows. An empty cursor is closed here and
		// null is returned instead.
		Cursor cursor = dbReader.rawQuery(DBHelper.sqlSelectClock, null);
		
		if (cursor != null) {
			if (cursor.getCount() != 0) {
				return cursor;
			}
			cursor.close();
		}
		
		return null;
	}

	/**
	 * メールアドレスを登録します.
	 * 
	 * @param listNames
	 * @param listAddrs
	 * @throw SQLException
	 */
	public void registerEmail(ArrayList<String> listNames, ArrayList<String> listAddrs) throws SQLException {
		
		SQLiteStatement stmtInsert = null;

		dbWriter.beginTransaction();
		
		try {
			
			String sName;
			String sAddr;

			// メール情報を全削除する
			this.removeAllEmail();

			// 二人分のメール情報を登録する
			for (int i = 0; i < 2; i++) {

				// Exactly the first two entries are read. Shorter lists throw
				// IndexOutOfBoundsException, which passes through the finally block, so the
				// transaction is not committed and the delete is undone.
				sName = listNames.get(i);
				sAddr = listAddrs.get(i);

				// An empty address skips that slot. For example, addresses ["a@x", ""] store one
				// row.
				if (sAddr.length() > 0) {
					stmtInsert = dbWriter.compileStatement(DBHelper.sqlInsertEmail);
					stmtInsert.bindString(1, sName);
					stmtInsert.bindString(2, sAddr);
					stmtInsert.execute();
				}
			}
			
			dbWriter.setTransactionSuccessful();
			
		} catch (SQLException ex) {
			throw ex;
		} finally {
			dbWriter.endTransaction();
		}
	}

	/**
	 * メールアドレス情報をすべて削除します.
	 * 
	 * @throws SQLException
	 */
	public void removeAllEmail() throws SQLException {
		dbWriter.execSQL(DBHelper.sqlDeleteEmail);
	}
	
	/**
	 * メールアドレス情報を取得します.
	 * 見つからなければnullを返します.
	 * 
	 * @return テーブルカーソル
	 */
	public Cursor selectEmail() {
		Cursor cursor = dbReader.rawQuery(DBHelper.sqlSelectEmail, null);
		
		if (cursor != null) {
			if (cursor.getCount() != 0) {
				return cursor;
			}
			cursor.close();
		}
		
		return null;
	}
	
	/**
	 * アカウントを登録します.
	 * @param mail 
	 * @param pass
	 * @throw SQLException
	 */
	public void registAccount(String mail, String pass) throws SQLException {

		SQLiteStatement stmtInsert = null;

		dbWriter.beginTransaction();
		
		try {
			
			// Clearing the table first leaves exactly one account row after a successful commit.
			this.removeAllAccount();

			// アカウント情報を登録する
			stmtInsert = dbWriter.compileStatement(DBHelper.sqlInsertAccount);
			stmtInsert.bindString(1, mail);
			stmtInsert.bindString(2, pass);
			stmtInsert.execute();

			dbWriter.setTransactionSuccessful();
			
		} catch (SQLException ex) {
			throw ex;
		} finally {
			dbWriter.endTransaction();
		}
	}
	
	/**
	 * アカウント情報を取得します.
	 * 
	 * @return テーブルカーソル
	 * @throw SQLException
	 */
	public Cursor selectAccount() throws SQLException {

		Cursor cursor = dbReader.rawQuery(DBHelper.sqlSelectAccount, null);

		if (cursor != null) {
			if (cursor.getCount() != 0) {
				return cursor;
			}
			cursor.close();
		}

		return null;
	}
	
	/**
	 * アカウント情報をすべて削除します.
	 * 
	 * @throws SQLException
	 */
	public void removeAllAccount() throws SQLException {
		dbWriter.execSQL(DBHelper.sqlDeleteAccount);
	}
	
	/**
	 * 位置情報を取得します.
	 * 見つからなければnullを返します.
	 * 
	 * @return テーブルカーソル
	 */
	public Cursor selectLocation() throws SQLException {

		Cursor cursor = dbReader.rawQuery(DBHelper.sqlSelectLocationAll, null);

		if (cursor != null) {
			if (cursor.getCount() != 0) {
				return cursor;
			}
			cursor.close();
		}

		return null;
	}
	
	/**
	 * 位置情報をすべて削除します.
	 * 
	 * @throws SQLException
	 */
	public void removeAllLocation() throws SQLException {
		dbWriter.execSQL(DBHelper.sqlDeleteLocation);
	}
	
	/**
	 * 位置情報を更新します.
	 * 
	 * @param latitude 緯度
	 * @param longitude 経度
	 * @throw SQLException
	 */
	public void updateLocation(double latitude, double longitude) throws SQLException {
		
		SQLiteStatement stmt;
		
		dbWriter.beginTransaction();
		
		try {
			
			// 9件未満ならそのまま追加する
			// 9件に達している場合、最古の情報を上書きし、残りの情報のIDを1~8にずらして、
			// 新しい情報のIDが9となるように保存する

			// 現在保存しているIDの最大値を取得する
			int cnt = 0;
			// While ids stay contiguous from 1, the largest id equals the number of stored rows.
			Cursor cursor = dbReader.rawQuery(DBHelper.sqlGetMaxLocationID, null);
			if (cursor != null && cursor.moveToFirst()) {
				cnt = cursor.getInt(cursor.getColumnIndex("maxid"));
			}
			if (cursor != null) {
				cursor.close();
			}
			
			// 9件に満たないとき
			if (cnt < 9) {
				
				// 位置情報を追加する
				stmt = dbWriter.compileStatement(DBHelper.sqlInsertLocation);
				// A new fix is appended as slot cnt+1. For example, with slots 1..4 stored, it
				// becomes slot 5.
				stmt.bindLong(1, cnt + 1);
				stmt.bindDouble(2, latitude);
				stmt.bindDouble(3, longitude);
				stmt.execute();
				
			} else {
				
				// 最古の位置情報(ID 1)を新しい位置情報で上書きし、一時的にID 0とする
				stmt = dbWriter.compileStatement(DBHelper.sqlUpdateLocation);
				// The oldest row, slot 1, is overwritten with the new fix and parked at slot 0 so
				// the shifts below do not touch it.
				stmt.bindLong(1, 0);
				stmt.bindDouble(2, latitude);
				stmt.bindDouble(3, longitude);
				stmt.bindLong(4, 1);
				stmt.execute();
				
				// Slots 2..9 are read in ascending order. The order matters: moving 2 to 1 before
				// 3 to 2 means each UPDATE matches only one row.
				cursor = dbReader.rawQuery(DBHelper.sqlSelectLocationRest, null);
				
				if (cursor != null) {
					while(cursor.moveToNext()) {
						// 残りの位置情報のIDをひとつ前にずらす
						int id = cursor.getInt(cursor.getColumnIndex("location_id"));
						// Each row is rewritten with its own coordinates and its id reduced by
						// one.
						stmt = dbWriter.compileStatement(DBHelper.sqlUpdateLocation);
						stmt.bindLong(1, id - 1);
						stmt.bindDouble(2, cursor.getDouble(cursor.getColumnIndex("latitude")));
						stmt.bindDouble(3, cursor.getDouble(cursor.getColumnIndex("longitude")));
						stmt.bindLong(4, id);
						stmt.execute();
					}
					cursor.close();
				}
				
				// 追加したデータだけもう一度更新する
				stmt = dbWriter.compileStatement(DBHelper.sqlUpdateLocation);
				// The parked slot 0 becomes slot 9. Traced from a full table: the old slot 1 is
				// gone, slots 2..9 become 1..8, and the new fix is 9.
				stmt.bindLong(1, 9);
				stmt.bindDouble(2, latitude);
				stmt.bindDouble(3, longitude);
				stmt.bindLong(4, 0);
				stmt.execute();
			}
			
			dbWriter.setTransactionSuccessful();
			
		}  catch (SQLException ex) {
			// The exception is rethrown unchanged. The finally block still ends the transaction,
			// which rolls back any partial shift.
			throw ex;
		} finally {
			dbWriter.endTransaction();
		}

	}
	
}
