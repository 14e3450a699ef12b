/*
 * Keeps one SQLite database with four tables. The icon and category masters are replaced as a
 * whole from lists of string rows, a session table holds a flag plus the last icon and category,
 * and GPS point records are soft-deleted by a flag rather than removed. The constructor opens the
 * reader and writer handles once, and every method reuses them. Each write runs in a transaction
 * on the writer that commits only when all its statements succeed, so an exception partway leaves
 * the tables as they were. Select methods return an open Cursor, or null when no row matches, and
 * the caller closes a returned cursor.
 */
package jp.co.dradeza.DisasterPreventionMap;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

/**
 * データベースの読み込み・書き込みを行う.
 * <br><br>
 * マスタ情報、セッション情報、GPS情報の登録・取得を行う。
 */
public class DBHelper extends SQLiteOpenHelper {

	/*
	 * GPS情報テーブル作成用SQL文
	 */
	private static final String sqlCreateTableGPS =
		"CREATE TABLE GPS ("
		+ "       GPSID     INTEGER NOT NULL"
		+ "     , Latitude  INTEGER NOT NULL"
		+ "     , Longitude INTEGER NOT NULL"
		+ "     , Memo      TEXT    NOT NULL"
		+ "     , Icon      TEXT    NOT NULL"
		+ "     , Image_FLG INTEGER NOT NULL"
		+ "     , Delflg INTEGER NOT NULL"
		+ "     , PRIMARY KEY(GPSID) ); ";

	/*
	 * カテゴリマスタテーブル作成用SQL文
	 */
	private static final String sqlCreateTableCategoryMaster =
		"CREATE TABLE m_category ("
		+ "       Code TEXT PRIMARY KEY NOT NULL"
		+ "     , Name TEXT NOT NULL );";

	/*
	 * アイコンマスタテーブル作成用SQL文
	 */
	private static final String sqlCreateTableIconMaster =
		"CREATE TABLE m_icon ("
		+ "       Icon      TEXT PRIMARY KEY NOT NULL"
		+ "     , CCode     TEXT NOT NULL"
		+ "     , File      TEXT NOT NULL"
		+ "     , Dispname  TEXT NOT NULL ); ";

	/*
	 * セッションテーブル作成用SQL文
	 */
	private static final String sqlCreateTableSession =
		"CREATE TABLE Session ("
		+ "       Session INTEGER NOT NULL"
		+ "     , Icon    TEXT NOT NULL DEFAULT ''"
		+ "     , CCode   TEXT NOT NULL DEFAULT '' ); ";

	/*
	 * アイコンマスタテーブル操作用SQL文
	 */

	// アイコンマスタSELECTSQL
	private static final String sqlSelectIconMaster =
		"SELECT Icon, CCode, File, Dispname From m_icon;";

	// アイコン情報取得SQL（表示名指定版）
	private static final String sqlSelectIconMasterByName =
		"SELECT Icon, CCode, File, Dispname FROM m_icon WHERE Dispname = ?;";

	// アイコンマスタDELETE SQL
	private static final String sqlDeleteIconMaster =
		"DELETE FROM m_icon;";

	// アイコンマスタINSERT SQL
	private static final String sqlInsertIconMaster =
		"INSERT INTO m_icon (Icon, CCode, File, Dispname) VALUES (?, ?, ?, ?);";


	/*
	 * セッションテーブル操作用SQL文
	 */

	// セッションSELECT SQL
	private static final String sqlSelectSession =
		"SELECT Session, Icon, CCode From Session;";

	// セッション情報INSERT SQL
	private static final String sqlInsertSession =
		"INSERT INTO Session (Session) VALUES (0);";

	// セッション情報UPDATE SQL(UI)
	private static final String sqlUpdateSessionIN =
		"UPDATE Session SET Session = 1;";

	// セッション情報UPDATE SQL(UO)
	private static final String sqlUpdateSessionOUT =
		"UPDATE Session SET Session = 0, Icon = ?, CCode = ?;";

	/*
	 * GPS情報テーブル操作用SQL文
	 */

	// GPS情報SELECT SQL
	private static final String sqlSelectGPS =
		"SELECT g.GPSID AS GPSID, g.Latitude AS Latitude"
		+ ", g.Longitude AS Longitude, g.Memo AS Memo"
		+ ", g.Icon AS Icon, g.Image_FLG AS Image_FLG"
		+ ", i.CCode AS Code"
		+ " FROM GPS g LEFT JOIN m_icon i"
		+ " ON g.Icon = i.Icon"
		+ " WHERE g.Delflg = 0"
		+ " ORDER BY g.GPSID;";

	// GPS情報SELECT SQL（カテゴリ検索用）
	private static final String sqlSelectGPSByCategory =
		"SELECT g.GPSID AS GPSID, g.Latitude AS Latitude"
		+ ", g.Longitude AS Longitude, g.Memo AS Memo"
		+ ", g.Icon AS Icon, g.Image_FLG AS Image_FLG"
		+ ", i.CCode AS Code"
		+ " FROM GPS g LEFT JOIN m_icon i"
		+ " ON g.Icon = i.Icon"
		+ " WHERE g.Delflg = 0 AND i.CCode = ?"
		+ " ORDER BY g.GPSID;";

	// GPS情報SELECT SQL（アイコンID指定検索用）
	private static final String sqlSelectGPSByIcon =
		"SELECT g.GPSID AS GPSID, g.Latitude AS Latitude"
		+ ", g.Longitude AS Longitude, g.Memo AS Memo"
		+ ", g.Icon AS Icon, g.Image_FLG AS Image_FLG"
		+ ", i.CCode AS Code"
		+ " FROM GPS g LEFT JOIN m_icon i"
		+ " ON g.Icon = i.Icon"
		+ " WHERE g.Delflg = 0 AND g.Icon = ?"
		+ " ORDER BY g.GPSID;";

	// GPS情報INSERT/UPDATE SQL
	private static final String sqlInsertGPS =
		"INSERT INTO GPS (GPSID, Latitude, Longitude, Memo, Icon, Image_FLG, Delflg) VALUES (?, ?, ?, ?, ?, ?, ?);";
	/**
	 * Parameters follow the SET order, with GPSID last at index 7, unlike sqlInsertGPS where GPSID
	 * is index 1.
	 */
	private static final String sqlUpdateGPS =
		"UPDATE GPS SET Latitude = ?, Longitude = ?, Memo = ?, Icon = ?, Image_FLG = ?, Delflg = ?"
		+ " WHERE GPSID = ?;";

	// 対象GPS情報の削除
	private static final String sqlDeleteGPS =
		"UPDATE GPS SET Delflg = 1"
		+ " WHERE GPSID = ?;";

	// 対象GPS情報の存在チェックSQL
	private static final String sqlRSelectGPS =
		"SELECT GPSID FROM GPS WHERE GPSID = ?;";

	/*
	 * カテゴリマスタテーブル操作用SQL文
	 */

	// カテゴリマスタSELECT SQL
	private static final String sqlSelectCategoryMaster =
		"SELECT Code, Name From m_category;";

	// カテゴリマスタDELETE SQL
	private static final String sqlDeleteCategoryMaster =
		"DELETE FROM m_category;";

	// カテゴリマスタINSERT SQL
	private static final String sqlInsertCategoryMaster =
		"INSERT INTO m_category (Code, Name) VALUES (?, ?);";


	// 利用するデータベースの名前
	private static final String strDatabase = "DisasterPreventionMap.sqlite3";
	// データベースのReader
	private SQLiteDatabase dbReader = null;
	// データベースのWriter
	private SQLiteDatabase dbWriter = null;

	/**
	 * コンストラクタ.
	 *
	 * @param cxt
	 *            コンテキスト
	 */
	public DBHelper(final Context cxt) {
		// Version 1 is stored in the file on creation; onUpgrade is called only if a higher number
		// is passed here.
		super(cxt, strDatabase, null, 1);
		// Opening the handles here runs onCreate during construction when the database is new, so
		// the other methods can use the handles without further checks.
		dbReader = getReadableDatabase();
		dbWriter = getWritableDatabase();
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		// These statements run only when the database is first created; an existing file keeps the
		// tables it already has.
		db.execSQL(sqlCreateTableIconMaster);
		db.execSQL(sqlCreateTableSession);
		db.execSQL(sqlCreateTableGPS);
		db.execSQL(sqlCreateTableCategoryMaster);
	}

	/**
	 * Called only when the version passed to the constructor exceeds the stored one, which does
	 * not happen while both are 1.
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase db,
			final int oldVersion, final int newVersion) {
	}

	/**
	 * アイコンマスタのレコードを登録する.
	 *
	 * @param listEntries
	 *            アイコン情報
	 * @throws SQLException
	 *             SQL例外
	 */
	public void registerIconMaster(final ArrayList<ArrayList<String>> listEntries)
		throws SQLException {
		SQLiteStatement stmt = null;
		// The delete and every insert share this transaction, so a failing row restores the old
		// master rows; an empty list commits an empty table.
		dbWriter.beginTransaction();
		try {
			// テーブルの内容をクリアする
			dbWriter.execSQL(sqlDeleteIconMaster);

			// リストの内容をInsertする
			for (ArrayList<String> entry : listEntries) {
				// Each entry needs at least four strings in the order Icon, CCode, File, Dispname;
				// a null value makes bindString throw IllegalArgumentException, and the
				// transaction then rolls back.
				String value_Icon = entry.get(0);
				String value_CCode = entry.get(1);
				String value_File = entry.get(2);
				String value_Dispname = entry.get(3);

				// INSERT
				if (stmt != null) {
					// The previous iteration's statement is closed before a new one is compiled,
					// so one statement is open at a time; the last one is closed in finally.
					stmt.close();
				}
				stmt = dbWriter.compileStatement(sqlInsertIconMaster);
				stmt.bindString(1, value_Icon);
				stmt.bindString(2, value_CCode);
				stmt.bindString(3, value_File);
				stmt.bindString(4, value_Dispname);
				stmt.execute();
			}
			// endTransaction commits only if this line was reached; otherwise it rolls back.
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
	 * アイコンマスタのレコードをすべて取得する. <br>
	 * <br>
	 * get row data of 'Icon Master Table'. Return value:Cursor.<br>
	 *
	 * @return Cursor（取得値）、該当なしの場合はnull
	 */
	public Cursor selectIconMaster() {
		// query icon data
		Cursor cursor = dbReader.rawQuery(sqlSelectIconMaster, null);
		// An empty result is closed here and turned into null, so callers test for null rather
		// than zero rows.
		if (cursor == null || cursor.getCount() == 0) {
			if (cursor != null) {
				cursor.close();
			}
			return null;
		}
		return cursor;
	}

	/**
	 * Iconマスタのレコードを取得する. <br>
	 * <br>
	 * 表示名による指定
	 *
	 * @param dispname
	 *            表示名
	 * @return Cursor（取得値）、該当なしの場合はnull
	 */
	public Cursor selectIconMaster(final String dispname) {
		// Iconテーブルのデータを取得する
		Cursor cursor = dbReader.rawQuery(sqlSelectIconMasterByName,
				new String[] { dispname });
		// Dispname is not a key, so several icons may share one display name and the cursor can
		// hold several rows.
		if (cursor == null || cursor.getCount() == 0) {
			if (cursor != null) {
				cursor.close();
			}
			return null;
		}
		return cursor;
	}

	/**
	 * セッション情報テーブルのレコードをすべて取得する. <br>
	 * <br>
	 * アプリに登録されたセッション情報を取得する。
	 *
	 * @return Cursor（SELECTの結果）、該当なしの場合はnull
	 */
	public Cursor selectSession() {
		// query session data
		Cursor cursor = dbReader.rawQuery(sqlSelectSession, null);
		// Null here means no session row has been inserted yet by registerSession.
		if (cursor == null || cursor.getCount() == 0) {
			if (cursor != null) {
				cursor.close();
			}
			return null;
		}
		return cursor;
	}

	/**
	 * セッション情報を新規登録する.
	 */
	public void registerSession() {
		SQLiteStatement stmt = null;
		dbWriter.beginTransaction();
		try {
			// セッションINSERT
			stmt = dbWriter.compileStatement(sqlInsertSession);
			// Adds a row with Session 0 and the default empty Icon and CCode; the table has no
			// key, so each call adds another row.
			stmt.executeInsert();
			// セッションINSERTの反映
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
	 * セッション情報UPDATE(UI). <br>
	 * <br>
	 * Sessionを1に更新する。
	 */
	public void updateSessionIN() {
		SQLiteStatement stmt = null;
		dbWriter.beginTransaction();
		// The UPDATE has no WHERE clause, so it sets Session to 1 on every row and changes nothing
		// when the table is empty.
		try {
			// セッションUPDATE
			stmt = dbWriter.compileStatement(sqlUpdateSessionIN);
			stmt.executeInsert();
			// セッションUPDATEの反映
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
	 * セッション情報UPDATE(UO). <br>
	 * <br>
	 * Sessionを0に戻し、アイコンとカテゴリを保存する。nullは空文字として保存する。
	 *
	 * @param icon
	 *            アイコン
	 * @param category
	 *            カテゴリー
	 */
	public void updateSessionOUT(final String icon, final String category) {
		SQLiteStatement stmt = null;
		dbWriter.beginTransaction();
		try {
			// セッションUPDATE
			stmt = dbWriter.compileStatement(sqlUpdateSessionOUT);
			// Nulls become empty strings because the columns are NOT NULL and bindString rejects
			// null; for example, (null, "A") stores Icon '' and CCode 'A' on every session row.
			stmt.bindString(1, (icon == null) ? "" : icon);
			stmt.bindString(2, (category == null) ? "" : category);
			stmt.executeInsert();
			// セッションUPDATEの反映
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
	 * GPS情報をすべて取得する. <br>
	 * <br>
	 * DB内のGPS情報テーブルに登録された、削除されていない位置情報を取得する。
	 *
	 * @return Cursor（取得データインスタンス）、該当なしの場合はnull
	 */
	public Cursor selectGPS() {
		// Only rows with Delflg 0 are returned, in GPSID order; the LEFT JOIN keeps points whose
		// Icon has no m_icon row, and their Code is null.
		Cursor cursor = null;

		// query GPS data
		cursor = dbReader.rawQuery(sqlSelectGPS, null);
		if (cursor == null || cursor.getCount() == 0) {
			if (cursor != null) {
				cursor.close();
			}
			return null;
		}
		return cursor;
	}

	/**
	 * GPS情報を条件指定で取得する. <br>
	 * <br>
	 * アイコンが指定されていればアイコンで、なければカテゴリで絞り込む。
	 * どちらもnullの場合はすべて取得する。
	 *
	 * @param icon
	 *            アイコン
	 * @param category
	 *            カテゴリ（任意）
	 * @return Cursor（取得データインスタンス）、該当なしの場合はnull
	 */
	public Cursor selectGPS(final String icon, final String category) {
		// The icon filter wins: with both arguments given, the category is ignored, so ("i1",
		// "c2") filters on Icon = "i1" only.
		Cursor cursor = null;

		// query GPS data
		if (icon != null) {
			cursor = dbReader.rawQuery(sqlSelectGPSByIcon, new String[] { icon });

			if (cursor == null || cursor.getCount() == 0) {
				if (cursor != null) {
					cursor.close();
				}
				return null;
			}
			return cursor;
		} else if (category != null) {
			// Points whose icon has no m_icon row never match here, because their joined CCode is
			// null.
			cursor = dbReader.rawQuery(sqlSelectGPSByCategory, new String[] { category });

			if (cursor == null || cursor.getCount() == 0) {
				if (cursor != null) {
					cursor.close();
				}
				return null;
			}
			return cursor;
		} else {
			// With both filters null, this is the same query and the same null-on-empty rule as
			// selectGPS().
			cursor = dbReader.rawQuery(sqlSelectGPS, null);

			if (cursor == null || cursor.getCount() == 0) {
				if (cursor != null) {
					cursor.close();
				}
				return null;
			}
			return cursor;
		}
	}

	/**
	 * GPS情報を削除する（削除フラグを立てる）.
	 *
	 * @param GPSID
	 *            削除対象のGPS情報のID
	 */
	public void deleteGPS(final int GPSID) {
		SQLiteStatement stmt = null;
		try {
			dbWriter.beginTransaction();

			// DELETE
			stmt = dbWriter.compileStatement(sqlDeleteGPS);
			// This only sets Delflg to 1, so the row stays and the selects skip it; an unknown
			// GPSID changes nothing and raises no error.
			stmt.bindLong(1, GPSID);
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
	 * GPS情報をDBに反映させる. <br>
	 * <br>
	 * 未登録のGPSIDのものだけをDBに登録する。
	 *
	 * @param listEntries
	 *            GPS情報のリスト
	 * @throws SQLException
	 *             SQL例外
	 */
	public void RInsertGPS(final ArrayList<ArrayList<String>> listEntries)
		throws SQLException {
		SQLiteStatement stmt = null;

		dbWriter.beginTransaction();
		try {
			// リストの内容をInsertする
			for (ArrayList<String> entry : listEntries) {
				// A non-numeric field throws NumberFormatException, and finally then ends the
				// transaction without commit, so no entry from this call is kept.
				int value_GPSID = Integer.valueOf(entry.get(0));
				int value_Latitude = Integer.valueOf(entry.get(1));
				int value_Longitude = Integer.valueOf(entry.get(2));
				// Index 3 is Icon and index 4 is Memo, while the insert binds Memo at 4 and Icon
				// at 5.
				String value_Icon = entry.get(3);
				String value_Memo = entry.get(4);
				int value_Img_FLG = Integer.valueOf(entry.get(5));
				// Rows inserted here always start undeleted, whatever the input holds.
				int value_delflg = 0;

				// 既存レコードの有無チェック
				Cursor cursor = dbReader.rawQuery(sqlRSelectGPS, new String[] { String.valueOf(value_GPSID) });
				// An existing GPSID, including a soft-deleted one, is skipped unchanged, so this
				// method never revives or overwrites a point.
				if (cursor != null && cursor.getCount() != 0) {
					// 既に登録済みのデータの場合は何もしない
					cursor.close();
					continue;
				}
				if (cursor != null) {
					cursor.close();
				}
				// INSERT
				if (stmt != null) {
					// The same close-before-recompile pattern as registerIconMaster keeps one
					// statement open at a time.
					stmt.close();
				}
				stmt = dbWriter.compileStatement(sqlInsertGPS);
				stmt.bindLong(1, value_GPSID);
				stmt.bindLong(2, value_Latitude);
				stmt.bindLong(3, value_Longitude);
				stmt.bindString(4, value_Memo);
				stmt.bindString(5, value_Icon);
				stmt.bindLong(6, value_Img_FLG);
				stmt.bindLong(7, value_delflg);
				stmt.execute();
			}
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
	 * GPS情報を登録する. <br>
	 * <br>
	 * 既に存在するものであれば更新、そうでなければ新規登録する。
	 *
	 * @param GPSID
	 *            ID
	 * @param latitude
	 *            緯度
	 * @param longitude
	 *            経度
	 * @param memo
	 *            メモ
	 * @param icon
	 *            アイコン
	 * @param imgFlg
	 *            画像登録フラグ（画像を登録したかどうかのフラグ）
	 * @param DelFlg
	 *            削除フラグ
	 */
	public void registerGPS(final int GPSID, final int latitude,
			final int longitude, final String memo, final String icon,
			final int imgFlg, int DelFlg) {
		SQLiteStatement stmt = null;
		dbWriter.beginTransaction();
		try {
			// 既存レコードの有無チェック
			Cursor cursor = dbReader.rawQuery(sqlRSelectGPS, new String[] {
					String.valueOf(GPSID) });
			// The check also finds soft-deleted rows, so an existing GPSID gets every column
			// overwritten, including Delflg; passing DelFlg 0 for a deleted point makes it visible
			// to the selects again.
			if (cursor != null && cursor.getCount() != 0) {
				// UPDATEの場合
				// UPDATE GPS SET～の値指定（変更）
				stmt = dbWriter.compileStatement(sqlUpdateGPS);
				stmt.bindLong(1, latitude);
				stmt.bindLong(2, longitude);
				// memo and icon must be non-null, because bindString throws
				// IllegalArgumentException on null and the transaction then rolls back.
				stmt.bindString(3, memo);
				stmt.bindString(4, icon);
				stmt.bindLong(5, imgFlg);
				stmt.bindLong(6, DelFlg);
				stmt.bindLong(7, GPSID);
				// UPDATE GPSの実行
				stmt.executeInsert();
			} else {
				// INSERTの場合
				stmt = dbWriter.compileStatement(sqlInsertGPS);
				// A new GPSID is inserted with the caller's DelFlg, so a point can be created
				// already marked deleted.
				stmt.bindLong(1, GPSID);
				stmt.bindLong(2, latitude);
				stmt.bindLong(3, longitude);
				stmt.bindString(4, memo);
				stmt.bindString(5, icon);
				stmt.bindLong(6, imgFlg);
				stmt.bindLong(7, DelFlg);
				stmt.executeInsert();
			}
			if (cursor != null) {
				cursor.close();
			}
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
	 * カテゴリマスタ情報を登録する（既存の内容は置き換える）.
	 *
	 * @param listEntries
	 *            カテゴリマスタ情報
	 * @throws SQLException
	 *             SQL例外
	 */
	public void registerCategoryMaster(final ArrayList<ArrayList<String>> listEntries)
		throws SQLException {
		// Uses the same replace-all transaction as registerIconMaster; Code is the primary key, so
		// a duplicate code in the list fails its insert and restores the previous categories.
		SQLiteStatement stmt = null;
		dbWriter.beginTransaction();
		try {
			// テーブルの内容をクリアする
			dbWriter.execSQL(sqlDeleteCategoryMaster);

			// リストの内容をInsertする
			for (ArrayList<String> entry : listEntries) {
				// Each entry needs Code at index 0 and Name at index 1; any further elements are
				// ignored.
				String value_Code = entry.get(0);
				String value_Name = entry.get(1);

				// INSERT
				if (stmt != null) {
					stmt.close();
				}
				stmt = dbWriter.compileStatement(sqlInsertCategoryMaster);
				stmt.bindString(1, value_Code);
				stmt.bindString(2, value_Name);
				stmt.execute();
			}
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
	 * カテゴリマスタのレコードをすべて取得する. <br>
	 * <br>
	 * 表示するカテゴリの一覧を取得する。
	 *
	 * @return Cursor（取得値）、該当なしの場合はnull
	 */
	public Cursor selectCategoryMaster() {
		// query category data
		Cursor cursor = dbReader.rawQuery(sqlSelectCategoryMaster, null);
		// Returns null when m_category is empty, for example before registerCategoryMaster has run
		// or after it ran with an empty list.
		if (cursor == null || cursor.getCount() == 0) {
			if (cursor != null) {
				cursor.close();
			}
			return null;
		}
		return cursor;
	}
}
