package jp.co.dradeza.SafeConfirmation;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

/**
 *SQL Lite DBHelper 
*/
public class DBHelper extends SQLiteOpenHelper
{
    //SQL Lite DB file name
    protected static final String strDatabase = "SafeConfirmation.sqlite3";

    //SQL Lite DB Reader
    protected SQLiteDatabase dbReader = null;
    //SQL Lite DB Writer
    protected SQLiteDatabase dbWriter = null;

    //SQL Lite  Create Table Alarm
    protected static final String sqlCreateTableAlarm =
         "CREATE TABLE alarm (       "
        +"alarm_id INTEGER PRIMARY KEY     "
        +", clock    TEXT     "
        +", checked  INTEGER ); ";

    //SQL Lite  Create Table Phone 
    protected static final String sqlCreateTablePhone =
         "CREATE TABLE phone (       "
        +"phone_id INTEGER PRIMARY KEY     "
        +", name     TEXT     "
        +", number   TEXT ); ";

    //SQL Lite  Create Table Email 
    protected static final String sqlCreateTableEmail =
         "CREATE TABLE email (       "
        +"email_id INTEGER PRIMARY KEY     "
        +", name     TEXT     "
        +", scene    TEXT     "
        +", address  TEXt ); ";

    //SQL Lite  Create Table Account 
    protected static final String sqlCreateTableAccount =
         "CREATE TABLE account (       "
        +"account_id INTEGER PRIMARY KEY     "
        +", user TEXT     "
        +", pass TEXT );";

    //SQL Lite  Delete Alarm Data
    protected static final String sqlDeleteAlarm =
         "DELETE FROM alarm;";

    //SQL Lite  Insert Alarm Data
    protected static final String sqlInsertAlarm =
         "INSERT INTO alarm (clock, checked) VALUES (?, ?);";

    //SQL Lite  ALL Select Alarm Data
    protected static final String sqlSelectAlarm =
         "SELECT alarm_id, clock, checked FROM alarm ORDER BY alarm_id;";

    //SQL Lite  Delete Email Data
    protected static final String sqlDeleteEmail =
         "DELETE FROM email;";

    //SQL Lite  Insert Email Data
    protected static final String sqlInsertEmail =
         "INSERT INTO email (name, address, scene) VALUES (?, ?, ?);";

    //SQL Lite  Update Account Data
    protected static final String sqlUpdateAccount =
         "UPDATE account SET user = ?, pass = ? WHERE account_id = ?;";

    //SQL Lite  Insert Phone Data
    protected static final String sqlInsertPhone =
         "INSERT INTO phone (name, number) VALUES (?, ?);";

    //SQL Lite  Select Phone Data
    protected static final String sqlSelectPhone =
         "SELECT phone_id, name, number FROM phone;";

    //SQL Lite  Update Phone Data
    protected static final String sqlUpdatePhone =
         "UPDATE phone SET name = ?, number = ? WHERE phone_id = ?;";

    //SQL Lite  Select Email Data
    protected static final String sqlSelectEmail =
         "SELECT email_id, name, address, scene FROM email WHERE scene = ? ORDER BY email_id;";

    //SQL Lite  Select Account Data
    protected static final String sqlSelectAccount =
         "SELECT account_id, user, pass FROM account;";

    //SQL Lite  Insert Account Data
    protected static final String sqlInsertAccount =
         "INSERT INTO account (user, pass) VALUES (?, ?);";
    
    //SQL Lite Create
    public DBHelper(Context context)
    {
        // Schema version 1. onCreate builds all four tables the first time the file is opened.
        super(context, strDatabase, null, 1);
        // Both handles are opened at once, so constructing the helper creates the database file
        // and throws if the file cannot be opened.
        dbReader = getReadableDatabase();
        dbWriter = getWritableDatabase();
    }

    //Create Alarm,Phone,Email,Account Table on SQL Lite  
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(sqlCreateTableAlarm);
        db.execSQL(sqlCreateTablePhone);
        db.execSQL(sqlCreateTableEmail);
        db.execSQL(sqlCreateTableAccount);
    }

    //onUpgrade Never Used
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {}

    /**
     * To register a alarm list to DB
     */
    public void registerAlarm(ArrayList<ArrayList<String>> listAlarms) throws Exception
    {
        // The delete and the inserts share one transaction, so a failure on any row rolls back to
        // the previous alarm list.
        dbWriter.beginTransaction();
        try
        {
            removeAllAlarm();

            for (ArrayList<String> listData : listAlarms)
            {
                // Each entry holds the clock text at index 0 and the checked flag at index 1 as a
                // decimal string. A non-numeric flag throws and rolls back everything.
                String clock = listData.get(0);
                int checked = Integer.valueOf(listData.get(1));

                // Rows are inserted in list order, so ascending alarm_id gives back the list order
                // that selectAlarm returns.
                SQLiteStatement stmt = dbWriter.compileStatement(sqlInsertAlarm);
                stmt.bindString(1, clock);
                stmt.bindLong  (2, checked);
                stmt.execute();
                stmt.close();
            }

            dbWriter.setTransactionSuccessful();
        }
        catch (Exception ex)
        {
            throw ex;
        }
        finally
        {
            dbWriter.endTransaction();
        }
    }

    /**
     * Delete All Alarm
     */
    public void removeAllAlarm() throws Exception
    {
        // Called outside registerAlarm, this delete commits on its own straight away.
        dbWriter.execSQL(sqlDeleteAlarm);
    }

    /**
     * To select a alarm list from DB
     */
    public Cursor selectAlarm() throws Exception
    {
        try
        {
            //To select all alarm
            Cursor cursor = dbReader.rawQuery(sqlSelectAlarm, null );
            if (cursor == null)
            {
                return cursor;
            }

            // An empty result is closed and returned as null, so callers test for null rather than
            // row count. A non-null cursor must be closed by the caller.
            if (cursor.getCount() == 0)
            {
                cursor.close();
                return null;
            }

            return cursor;
        }
        catch(Exception ex)
        {
            throw ex;
        }
    }

    /**
     *If there is the data in phone table you update to a phone table.
     * If there is not the data in phone table you inserts in a phone table.
     */
    public void registerPhone(String name, String number) throws Exception
    {
        Cursor cursor = null;

        try
        {
            // The table is kept to a single row: insert only when it is empty, otherwise overwrite
            // the first row found.
            cursor = selectPhone();

            if (cursor == null)
            {
                insertPhone(name, number);
            }
            else
            {
                if (cursor.moveToFirst())
                {
                    int phone_id = cursor.getInt(cursor.getColumnIndex("phone_id"));
                    updatePhone(phone_id, name, number);
                    cursor.close();
                }
            }
        }
        catch(Exception ex)
        {
            throw ex;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * To insert phone data
     */
    public void insertPhone(String name, String number) throws Exception
    {
        // bindString throws IllegalArgumentException on a null name or number, and the insert is
        // rolled back.
        dbWriter.beginTransaction();
        try
        {
            SQLiteStatement stmt = dbWriter.compileStatement(sqlInsertPhone);
            stmt.bindString(1, name);
            stmt.bindString(2, number);
            stmt.executeInsert();
            stmt.close();

            dbWriter.setTransactionSuccessful();
        }
        catch (Exception ex)
        {
            throw ex;
        }
        finally
        {
            dbWriter.endTransaction();
        }
    }

    /**
     * To update phone data
     */
    public void updatePhone(int phone_id, String name, String number) throws Exception
    {
        // Updates by phone_id. An id with no row changes nothing and still commits.
        dbWriter.beginTransaction();
        try
        {
            SQLiteStatement stmt = dbWriter.compileStatement(sqlUpdatePhone);
            stmt.bindString(1, name);
            stmt.bindString(2, number);
            stmt.bindLong  (3, phone_id);
            stmt.execute();
            stmt.close();

            dbWriter.setTransactionSuccessful();
        }
        catch (Exception ex)
        {
            throw ex;
        }
        finally
        {
            dbWriter.endTransaction();
        }
    }

    /**
     * To Select all phone data
     */
    public Cursor selectPhone() throws Exception
    {
        try
        {
            Cursor cursor = dbReader.rawQuery(sqlSelectPhone, null );
            if (cursor == null)
            {
                return cursor;
            }

            // Same empty-to-null rule as selectAlarm.
            if (cursor.getCount() == 0)
            {
                cursor.close();
                return null;
            }

            return cursor;
        }
        catch(Exception ex)
        {
            throw ex;
        }
    }

    /**
     * To register email data 
     */
    public void registerEmail(ArrayList<String> listScenes,
                              ArrayList<String> listNames,
                              ArrayList<String> listAddrs) throws Exception
    {
        // The email table is replaced as a whole in one transaction, so a failure keeps the
        // previous contents.
        dbWriter.beginTransaction();
        try
        {
            removeAllEmail();

            // The three lists are read at the same index, so listNames and listAddrs must be at
            // least as long as listScenes.
            for (int i = 0; i < listScenes.size(); i++)
            {
                String name = listNames.get(i);
                String addr = listAddrs.get(i);
                String scene = listScenes.get(i);

                // Entries with an empty address are skipped, so there may be fewer stored rows
                // than list entries.
                if (addr.length() > 0)
                {
                    //insert email data if there is the data in the list of Email address
                    SQLiteStatement stmt = dbWriter.compileStatement(sqlInsertEmail);
                    stmt.bindString(1, name);
                    stmt.bindString(2, addr);
                    stmt.bindString(3, scene);
                    stmt.execute();
                    stmt.close();
                }
            }

            dbWriter.setTransactionSuccessful();
        }
        catch (Exception ex)
        {
            throw ex;
        }
        finally
        {
            dbWriter.endTransaction();
        }
    }

    /**
     * To remove all Email data
     */
    public void removeAllEmail() throws Exception
    {
        dbWriter.execSQL(sqlDeleteEmail);
    }

    /**
     * To Select email data by scene
     */
    public Cursor selectEmail(String scene) throws Exception
    {
        try
        {
            // Rows for the given scene come back in insertion order. A scene with no rows yields
            // null, not an empty cursor.
            Cursor cursor = dbReader.rawQuery(sqlSelectEmail, new String[] { scene });
            if (cursor == null)
            {
                return cursor;
            }

            if (cursor.getCount() == 0)
            {
                cursor.close();
                return null;
            }

            return cursor;
        }
        catch(Exception ex)
        {
            throw ex;
        }
    }

    /**
     *If there is the data in Account Table you update to Account Table.
     * If there is not the data in Account Table you inserts in Account Table.
     */
    public void registAccount(String mail, String pass) throws Exception
    {
        Cursor cursor = null;

        try
        {
            // Same single-row rule as registerPhone. The mail argument is stored in the user
            // column.
            cursor = selectAccount();

            if (cursor == null)
            {
                insertAccount(mail, pass);
            }
            else
            {
                if (cursor.moveToFirst())
                {
                    int account_id = cursor.getInt(cursor.getColumnIndex("account_id"));
                    updateAccount(account_id, mail, pass);
                    cursor.close();
                }
            }
        }
        catch(Exception ex)
        {
            throw ex;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * To insert Account data 
     */
    public void insertAccount(String mail, String pass) throws Exception
    {
        dbWriter.beginTransaction();
        try
        {
            SQLiteStatement stmt = dbWriter.compileStatement(sqlInsertAccount);
            stmt.bindString(1, mail);
            stmt.bindString(2, pass);
            stmt.execute();
            stmt.close();

            dbWriter.setTransactionSuccessful();
        }
        catch (Exception ex)
        {
            throw ex;
        }
        finally
        {
            dbWriter.endTransaction();
        }
    }

    /**
     * To update Account data
     */
    public void updateAccount(int account_id, String mail, String pass) throws Exception
    {
        dbWriter.beginTransaction();
        try
        {
            SQLiteStatement stmt = dbWriter.compileStatement(sqlUpdateAccount);
            stmt.bindString(1, mail);
            stmt.bindString(2, pass);
            stmt.bindLong  (3, account_id);
            stmt.execute();
            stmt.close();

            dbWriter.setTransactionSuccessful();
        }
        catch (Exception ex)
        {
            throw ex;
        }
        finally
        {
            dbWriter.endTransaction();
        }
    }

    /**
     * To select account data
     */
    public Cursor selectAccount() throws Exception
    {
        try
        {
            Cursor cursor = dbReader.rawQuery(sqlSelectAccount, null );
            if (cursor == null)
            {
                return cursor;
            }

            // Same empty-to-null rule as selectAlarm.
            if (cursor.getCount() == 0)
            {
                cursor.close();
                return null;
            }

            return cursor;
        }
        catch(Exception ex)
        {
            throw ex;
        }
    }
}
