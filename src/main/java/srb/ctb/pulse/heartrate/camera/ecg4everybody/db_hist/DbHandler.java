/*
 * Stores heart-rate measurements and ECG recordings in a local SQLite database and derives
 * baseline statistics from them. The hr_records table holds one row per measurement, and
 * ecg_records_table rows point back to it through id_hrv. Each public method gets the database
 * from the helper and closes it in finally, so no handle is kept open between calls. onCreate
 * builds the current schema and onUpgrade migrates older files. Some read paths pass SQL error
 * text to fixDbForErrorMessage, which can drop and recreate both tables, losing all history.
 * getBaseline computes averages and doubled sample deviations, and BaseLine.getPercentage scores a
 * new HR/RMSSD pair against them with normal distributions.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.db_hist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.distribution.NormalDistribution;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.activity.MainActivity;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.user.Session;

/**
 * Android calls onCreate the first time the database file is opened and onUpgrade when the stored
 * schema version is lower than DATABASE_VERSION.
 */
public class DbHandler extends SQLiteOpenHelper {
  // Database Version
  private static final int DATABASE_VERSION = 6;

  // Database Name
  private static final String DATABASE_NAME = "pulse_by_camera";

  // Table names
  private static final String TABLE_HR_RECORDS = "hr_records";
  /**
   * ECG rows link to an HR row only through the KEY_HRV_ID value. No foreign key is declared, so
   * deleting an HR row leaves its ECG rows in place.
   */
  private static final String TABLE_ECG_RECORDS = "ecg_records_table";

  // Table column names
  private static final String KEY_ID = "id";
  /**
   * getLatestHRData reads this through a LEFT JOIN, so HR rows without an ECG row still come back.
   */
  private static final String KEY_ECG_FS = "ecg_fs";

  /**
   * The bytes are stored and returned exactly as HRDataDb supplies them. This class never decodes
   * them.
   */
  private static final String KEY_HR_ARR_BLOB = "hr_array_blob";
  /**
   * The window filters compare this against System.currentTimeMillis() minus a duration, so stored
   * values must be epoch milliseconds for those filters to select the right rows.
   */
  private static final String KEY_TS = "time_stamp";
  private static final String KEY_HR = "heart_rate";
  private static final String KEY_RMSSD = "RMSSD";
  private static final String KEY_NAME = "name";
  private static final String KEY_NOTE = "note";
  private static final String KEY_HAPPYNESS = "happyness";
  private static final String KEY_ACTIVITY = "activity";

  // ECG table columns
  private static final String KEY_ECG_II_DOUBLE_ARR_BLOB = "ecgIIdoubleArrBlob";
  private static final String KEY_ECG_I_DOUBLE_ARR_BLOB = "ecgIdoubleArrBlob";
  private static final String KEY_HRV_ID = "id_hrv";
  private static final String KEY_START_TS = "start_ts";
  private static final String KEY_ECG_ADDITIONAL_NOTE = "ecg_additional_note";

  /**
   * Stored as TEXT. getHRDataDbByCsID matches it against the decimal string of an int, and
   * setOnCwdStatus matches it against the given string.
   */
  private static final String KEY_CROWDSOURCING_DATA_ID = "cs_data_id";
  /**
   * Whether this is NULL decides if getLatestHRData treats a row as the user's own record or as a
   * guest record.
   */
  private static final String KEY_GUEST_ADDITIONAL_INFO = "guest_info";

  /**
   * Existing databases already hold a column with exactly this spelling, so changing the string
   * would make every query and update that uses it fail on upgraded tables.
   */
  private static final String KEY_ON_CWD_INDICATOR = "on_cwd_indicstor";

  private static final String CTB = "CTB";


  /**
   * Only registers name and version. The file is opened, created or upgraded on the first
   * getWritableDatabase or getReadableDatabase call.
   */
  public DbHandler(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }


  // Creating Tables
  @Override
  public void onCreate(SQLiteDatabase db) {
    // createHRVRecordTable uses plain CREATE TABLE and throws if hr_records already exists, so a
    // caller that reuses onCreate must drop that table first.
    createHRVRecordTable(db);
    createECGRecordsTable(db);
  }

  /**
   * Destroys every HR and ECG record. It is reached from onUpgrade's fallback and from
   * fixDbForErrorMessage.
   */
  private void dropAllTablesRecreateDB(SQLiteDatabase db){
    Log.w(CTB, "history is corrupted and it will be recreated");
    db.execSQL("DROP TABLE IF EXISTS "
            + TABLE_HR_RECORDS);
    db.execSQL("DROP TABLE IF EXISTS "
            + TABLE_ECG_RECORDS);
    onCreate(db);
  }

  private void createHRVRecordTable(SQLiteDatabase db){
    // Lists every column, including those that migrations add later, so a fresh install at version
    // 6 needs no upgrade steps.
    String CREATE_HR_RECORDS_TABLE = "CREATE TABLE " + TABLE_HR_RECORDS + "("
            + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
            + KEY_HR_ARR_BLOB + " BLOB," + KEY_TS + " INTEGER, " +
            KEY_HR + " INTEGER, " + KEY_RMSSD + " INTEGER, " + KEY_NAME + " TEXT,"
            +KEY_NOTE+" TEXT,"+KEY_ACTIVITY+" TEXT, "+KEY_HAPPYNESS+" INTEGER, "
            +KEY_CROWDSOURCING_DATA_ID+ " TEXT,"+KEY_GUEST_ADDITIONAL_INFO
            + " TEXT,"+KEY_ON_CWD_INDICATOR +" INTEGER"+ ")";
    db.execSQL(CREATE_HR_RECORDS_TABLE);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Only the version pairs listed below are migrated in place. Any other pair, such as 1 to 6,
    // reaches the else branch, which drops both tables and loses all stored history.
    // Raising DATABASE_VERSION therefore needs a branch for each older version still installed.
    if ((oldVersion == 2 && newVersion >= 3 && newVersion <= 5) ||
            (oldVersion == 3 && (newVersion == 4 || newVersion == 5))){
      // 2 to 3, 4 or 5 and 3 to 4 or 5 run the same two steps. Each ALTER has its own try, so a
      // column that already exists only logs a warning and the remaining steps still run.
      upgradeV2toV3(db);
      upgradeV4toV5(db);
    }
    else if (oldVersion == 4 && newVersion == 5){
      upgradeV4toV5(db);
    }
    else if (oldVersion == 5 && newVersion == 6){
      upgradeV5toV6(db);
    }
    else if (oldVersion == 4 && newVersion == 6){
      upgradeV4toV5(db);
      upgradeV5toV6(db);
    }
    else if ((oldVersion == 2 || oldVersion == 3) && newVersion == 6){
      // A 2 or 3 file also lacks the version 6 indicator column, so all three steps run in order.
      upgradeV2toV3(db);
      upgradeV4toV5(db);
      upgradeV5toV6(db);
    }
    else{
      // Anything else, including an unexpected downgrade-style pair reaching onUpgrade, loses all
      // stored records here.
      Log.w(CTB,"not covered update "+ oldVersion + " to "+newVersion);
      // Drop older tables if existed
      dropAllTablesRecreateDB(db);
    }
  }

  /**
   * Adds the crowdsourcing id column. An error is only logged, so onUpgrade continues with the
   * next step.
   */
  private void upgradeV2toV3(SQLiteDatabase db){
    try {
      Log.d(CTB, "upradeV2toV3..");
      String cmd = "ALTER TABLE " + TABLE_HR_RECORDS + " ADD COLUMN "+KEY_CROWDSOURCING_DATA_ID
              + " TEXT";
      db.execSQL(cmd);
      Log.d(CTB, "upraded V2toV3");
    }catch (Exception e){
      Log.w(CTB, "error upradeV2toV3: "+e.getMessage(),e);
    }
  }

  private void upgradeV4toV5(SQLiteDatabase db){
    Log.d(CTB, "upradeV4toV5..");
    // The IF NOT EXISTS in createECGRecordsTable lets this step run on a database that already has
    // the ECG table.
    createECGRecordsTable(db);

    try {
      Log.d(CTB, "add guest column..");
      String cmd = "ALTER TABLE " + TABLE_HR_RECORDS + " ADD COLUMN "+KEY_GUEST_ADDITIONAL_INFO
              +" TEXT";
      db.execSQL(cmd);
      Log.d(CTB, "added guest column..");
    }catch (Exception e){
      Log.w(CTB, "error upradeV2toV3: "+e.getMessage(),e);
    }

  }

  /**
   * Rows that already exist get NULL in the new indicator column. addHRData never sets it, so only
   * setOnCwdStatus fills it.
   */
  private void upgradeV5toV6(SQLiteDatabase db){
    Log.d(CTB, "upradeV5 to V6..");
    try {
      Log.d(CTB, "add cwdIndicator column..");
      String cmd = "ALTER TABLE " + TABLE_HR_RECORDS + " ADD COLUMN "+KEY_ON_CWD_INDICATOR
              +" INTEGER";
      db.execSQL(cmd);
      Log.d(CTB, "added cwdIndicator column..");
    }catch (Exception e){
      Log.w(CTB, "error upradeV5toV6: "+e.getMessage(),e);
    }
  }

  /**
   * LIMIT 0 returns no rows, but the cursor still carries the table's column names, which is all
   * getColumnIndex needs.
   */
  private boolean existsColumnInTable(SQLiteDatabase inDatabase, String inTable, String columnToCheck) {
    Cursor mCursor = null;
    try {
      // Query no rows, only the column set
      mCursor = inDatabase.rawQuery("SELECT * FROM " + inTable + " LIMIT 0", null);

      // getColumnIndex() gives us the index (0 to ...) of the column - otherwise we get a -1
      if (mCursor.getColumnIndex(columnToCheck) != -1)
        return true;
      else
        return false;

    } catch (Exception Exp) {
      // Something went wrong. Missing the database? The table?
      Log.w(CTB, "Error checking whether a column " + columnToCheck +" exists: "+ Exp.getMessage(), Exp);

      // A missing table or any other query failure reports the column as absent rather than
      // throwing.
      return false;
    } finally {
      if (mCursor != null) mCursor.close();
    }
  }

  /**
   * add HR data
   * @param hrDataDb
   */
  public long addHRData(HRDataDb hrDataDb) {

    // The return value encodes three cases: 0 for a null argument, -1 for a failed insert or
    // exception, and otherwise the new row id.
    if (hrDataDb == null)
      return 0;

    long id = 0;

    SQLiteDatabase db = null;

    try {
      db = this.getWritableDatabase();
      ContentValues values = new ContentValues();

      //add bytearray
      values.put(KEY_HR_ARR_BLOB, hrDataDb.getHRArrByteArr());
      values.put(KEY_TS, hrDataDb.getTimestamp());
      values.put(KEY_HR, hrDataDb.getHr());
      values.put(KEY_RMSSD, hrDataDb.getRMSSD());
      values.put(KEY_NAME, hrDataDb.getName());
      values.put(KEY_NOTE, hrDataDb.getNote());
      values.put(KEY_HAPPYNESS, hrDataDb.getHappynes());

      values.put(KEY_ACTIVITY, hrDataDb.getActivity());
      values.put(KEY_CROWDSOURCING_DATA_ID, hrDataDb.getCsDataId());
      values.put(KEY_GUEST_ADDITIONAL_INFO, hrDataDb.getGuestAdditionalData());
      // SQLiteDatabase.insert returns -1 itself when the row cannot be inserted, so -1 can arrive
      // without any exception.
      id = db.insert(TABLE_HR_RECORDS, null, values);

    } catch (Exception e) {
      Log.w(CTB, "error addHRDat a: " + e.getMessage());
      id = -1;
    } finally {
      try {
        // Close failures are swallowed so they cannot replace the id already computed.
        if (db != null && db.isOpen())
          db.close();
      } catch (Exception e) {

      }
    }
    return id;
  }

  /**
   * The where clause is built from the numeric id. If no row has that id, nothing changes and no
   * error is reported.
   */
  public void updateCsDataId(long dataId, String csDataID){
    Log.d(CTB, "updateCsDataId: "+dataId+" "+csDataID);
    ContentValues values = new ContentValues();
    values.put(KEY_CROWDSOURCING_DATA_ID, csDataID);
    // Because this runs outside the try, a failure to open the database propagates to the caller
    // instead of being logged.
    SQLiteDatabase db = this.getWritableDatabase();
    try {
      // updating row
      db.update(TABLE_HR_RECORDS, values, KEY_ID + "=" + dataId,null);
    } catch (Exception e) {
      Log.w(CTB, "error updateCsDataId: "+e.getMessage(),e);
    } finally {
      try {
        if (db != null && db.isOpen())
          db.close();
      } catch (Exception e) {

      }
    }
  }

  /**
   * Every row whose crowdsourcing id equals csDataId is updated, so duplicate ids all receive the
   * status. No match changes nothing.
   */
  public void setOnCwdStatus(String csDataId, int status){
    Log.d(CTB, "setOnCwdStatus: "+csDataId + " status: "+status);
    ContentValues values = new ContentValues();
    values.put(KEY_ON_CWD_INDICATOR, status);
    SQLiteDatabase db = this.getWritableDatabase();
    try {
      // updating row
      db.update(TABLE_HR_RECORDS, values, KEY_CROWDSOURCING_DATA_ID+"=?", new String[]{csDataId});
    } catch (Exception e) {
      Log.w(CTB, "error setOnCwdStatus: "+e.getMessage(),e);
    } finally {
      try {
        if (db != null && db.isOpen())
          db.close();
      } catch (Exception e) {

      }
    }
  }


  // Getting single record
  public HRDataDb getHRDataDbByID(int id) {
    SQLiteDatabase db = this.getReadableDatabase();
    HRDataDb hrDataDb = null;
    try {
      //id, RRS array in byte array, time stamp, HR, RMSSD, name
      Cursor cursor = db.query(TABLE_HR_RECORDS, new String[]{KEY_ID,
                      KEY_HR_ARR_BLOB, KEY_TS, KEY_HR, KEY_RMSSD, KEY_NAME, KEY_ACTIVITY, KEY_NOTE,
        KEY_HAPPYNESS,KEY_CROWDSOURCING_DATA_ID, KEY_GUEST_ADDITIONAL_INFO},
              KEY_ID + "=?",
              new String[]{String.valueOf(id)}, null, null, null, null);
      // When no row matches, moveToFirst leaves the cursor before the first row, getBlob then
      // throws, and the catch leads to the null return.
      if (cursor != null)
        cursor.moveToFirst();

      // Cursor indices follow the projection order above. This constructor form takes no indicator
      // or ECG value.
      hrDataDb = new HRDataDb(id, cursor.getBlob(1),
              cursor.getLong(2), cursor.getInt(3),
              cursor.getInt(4), cursor.getString(5),
              cursor.getString(6), cursor.getString(7),
              cursor.getInt(8),
              cursor.getString(9),
              cursor.getString(10));

      return hrDataDb;
    } catch (Exception e) {
      Log.w(CTB, "error getHRDataDbByID " + id + " " + e.getMessage());
    } finally {
      try {
        if (db != null && db.isOpen())
          db.close();
      } catch (Exception e) {

      }
    }
    return null;
  }

  public HRDataDb getHRDataDbByCsID(int csId) {
    SQLiteDatabase db = this.getReadableDatabase();
    try {
      // The indicator column is requested here, unlike getHRDataDbByID, and read at index 11.
      Cursor cursor = db.query(TABLE_HR_RECORDS, new String[]{KEY_ID
                      , KEY_HR_ARR_BLOB, KEY_TS,
              KEY_HR, KEY_RMSSD, KEY_NAME, KEY_ACTIVITY, KEY_NOTE,
              KEY_HAPPYNESS,KEY_CROWDSOURCING_DATA_ID, KEY_GUEST_ADDITIONAL_INFO,
              KEY_ON_CWD_INDICATOR},
              KEY_CROWDSOURCING_DATA_ID + "=?",
              new String[]{Integer.toString(csId)}, null, null, null, null);
      if (cursor != null && cursor.moveToFirst()) {

        // The first argument is csId, not the row's KEY_ID, and -1 fills the slot that
        // getLatestHRData fills from the joined ECG column.
        return new HRDataDb(csId, cursor.getBlob(1),
                cursor.getLong(2), cursor.getInt(3),
                cursor.getInt(4), cursor.getString(5),
                cursor.getString(6), cursor.getString(7),
                cursor.getInt(8),
                cursor.getString(9),
                cursor.getString(10),
                cursor.getInt(11),
                -1);
      }
    } catch (Exception e) {
      Log.w(CTB, "error getHRDataDbByCsID " + csId + " " + e.getMessage(), e);
    } finally {
      try {
        if (db != null && db.isOpen())
          db.close();
      } catch (Exception e) {

      }
    }
    return null;
  }


  /**
   * Returns the number of deleted rows, at most 1 because KEY_ID is the primary key. Linked ECG
   * rows are left untouched.
   */
  public int removeHRDataById(long hrdId) {
    SQLiteDatabase db = this.getWritableDatabase();
    int res = db.delete(TABLE_HR_RECORDS, KEY_ID + "=" + hrdId, null);
    db.close();
    return res;
  }

  /**
   *
   * @param windowDuration - 0 for all records
   * @param strActivityFilter - "All" for all activities
   */
  public List<HRDataDb> getLatestHRData(long windowDuration, String strActivityFilter) {
    // Clauses are chained so only the first one starts with WHERE. For example, a window of
    // 86400000 with filter "Rest" gives WHERE time_stamp > now-86400000 AND activity=? AND
    // guest_info IS NULL, while window 0 with "All" gives only WHERE guest_info IS NULL or IS NOT
    // NULL.
    List<HRDataDb> hrDataList = new ArrayList<HRDataDb>();

    // The cutoff is computed once from the current clock when the query string is built.
    String winDurationRestr =  windowDuration > 0 ? (" WHERE " + KEY_TS +" > " + (System.currentTimeMillis ()- windowDuration)):"";
    String activityFilter = "";
    String[] activityArgs = null;
    // A null filter or any casing of "All" adds no activity clause and leaves activityArgs null,
    // because the query then has no placeholder.
    if (strActivityFilter!=null && !strActivityFilter.equalsIgnoreCase("All")) {
      activityFilter = winDurationRestr.length() > 0 ? (" AND " + KEY_ACTIVITY+"=?") :
              (" WHERE " + KEY_ACTIVITY+"=?");
      activityArgs = new String[]{strActivityFilter};
    }
    // show either own records or guest records only
    String conjunction = (winDurationRestr + activityFilter).length() > 1 ? " AND " : " WHERE ";
    // Own records, those with guest info NULL, are shown only when the session id is positive and
    // the GuestMode preference is false. Otherwise only guest records are returned, including when
    // no user id is set.
    activityFilter += Session.getInstance().getId() > 0 && !PreferenceManager.getDefaultSharedPreferences(MainActivity.getContext()).getBoolean("GuestMode", false) ? conjunction + KEY_GUEST_ADDITIONAL_INFO + " IS NULL " : conjunction + KEY_GUEST_ADDITIONAL_INFO + " IS NOT NULL ";
    // The id is qualified with the table name because both tables have an id column. An HR row
    // linked to several ECG rows appears once per ECG row.
    String selectQuery = "SELECT "+TABLE_HR_RECORDS+"."+KEY_ID+", "+KEY_TS+", "+
            KEY_HR+", "+KEY_HR_ARR_BLOB +", " + KEY_NAME + ", " + KEY_RMSSD + ", " + KEY_ACTIVITY
            + ", " + KEY_NOTE +", " + KEY_HAPPYNESS +", " + KEY_CROWDSOURCING_DATA_ID +", " + KEY_GUEST_ADDITIONAL_INFO +", "+KEY_ON_CWD_INDICATOR+ ", "  + TABLE_ECG_RECORDS+"."+KEY_ECG_FS +
            " FROM " + TABLE_HR_RECORDS  +
            " LEFT JOIN " + TABLE_ECG_RECORDS + " ON " + TABLE_ECG_RECORDS+"."+KEY_HRV_ID+"="+TABLE_HR_RECORDS+"."+KEY_ID
            + winDurationRestr + activityFilter+ " ORDER BY " + KEY_TS + " DESC;";
    SQLiteDatabase db = null;
    try {
      db = this.getWritableDatabase();
      Cursor cursor = db.rawQuery(selectQuery, activityArgs);
      // looping through all rows and adding to list
      if (cursor.moveToFirst()) {
        do {
          // The SELECT order and the constructor order differ: blob is index 3, timestamp 1, HR 2,
          // RMSSD 5 and name 4, so these indices must change together with the column list.
          hrDataList.add(new HRDataDb(cursor.getLong(0),
                  cursor.getBlob(3), cursor.getLong(1),
                  cursor.getInt(2), cursor.getInt(5), cursor.getString(4),
                  cursor.getString(6), cursor.getString(7),
                  cursor.getInt(8), cursor.getString(9), cursor.getString(10),
                  cursor.getInt(11),
                  cursor.getInt(12)));
        } while (cursor.moveToNext());
      }
    } catch (Exception e) {
      Log.w(CTB, "error getLatestHRData: " +e.getMessage(), e);
      String msg = e.getMessage();
      // If the error text matches, all tables are dropped. The list built so far is still
      // returned, often empty.
      fixDbForErrorMessage(msg);
    } finally {
      try {
        if (db != null && db.isOpen())
          db.close();
      } catch (Exception e) {

      }
    }
    return hrDataList;
  }

  /**
   * Any message containing one of these substrings triggers a full wipe of both tables. A null
   * message does nothing.
   */
  private void fixDbForErrorMessage(String msg){
    if (msg!=null && (msg.indexOf("no such column")>=0 ||
            msg.indexOf("SQLITE_ERROR")>=0 || msg.indexOf("syntax error")>=0))
      dropAllTablesRecreateDB(getWritableDatabase());
  }

  /**
   * Returns the row with the highest id, which is the most recently inserted, not necessarily the
   * newest timestamp, and applies no guest filter.
   */
  public HRDataDb getLatestRecord() {
    SQLiteDatabase db = this.getWritableDatabase();
    HRDataDb latestRecord = null;

    String selectQuery = "SELECT " + KEY_ID + ", " + KEY_TS + ", " + KEY_HR +
            ", "+KEY_HR_ARR_BLOB + ", " + KEY_NAME + ", " + KEY_RMSSD + ", " + KEY_ACTIVITY
            + ", " + KEY_NOTE +", " + KEY_HAPPYNESS+ ", " + KEY_CROWDSOURCING_DATA_ID + ", " + KEY_GUEST_ADDITIONAL_INFO + " FROM "
            + TABLE_HR_RECORDS + " ORDER BY " + KEY_ID +
            " DESC LIMIT 1 OFFSET 0";
    Cursor cursor = null;
    try{
      cursor = db.rawQuery(selectQuery, null);
      // looping through all rows and adding to list
      if (cursor.moveToFirst()) {
        // LIMIT 1 means this loop body runs at most once.
        do {
          latestRecord = new HRDataDb(cursor.getLong(0),
                  cursor.getBlob(3), cursor.getLong(1),
                  cursor.getInt(2), cursor.getInt(5), cursor.getString(4),
                  cursor.getString(6), cursor.getString(7),
                  cursor.getInt(8), cursor.getString(9),cursor.getString(10));
        } while (cursor.moveToNext());
      }
      db.close();
      return latestRecord;
    } catch (Exception e) {
      String msg = e.getMessage();
      // The retry below runs whether or not the tables were dropped. On freshly recreated tables
      // it finds no row and returns null.
      fixDbForErrorMessage(msg);
      //recreate database and select again
      try {
        latestRecord = null;
        cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
          do {
            latestRecord = new HRDataDb(cursor.getLong(0),
                    cursor.getBlob(3), cursor.getLong(1),
                    cursor.getInt(2), cursor.getInt(5), cursor.getString(4),
                    cursor.getString(6), cursor.getString(7),
                    cursor.getInt(8), cursor.getString(9),cursor.getString(10));
          } while (cursor.moveToNext());
        }
        db.close();
        return latestRecord;
      } catch (Exception e1){
        // Returns null when the retry also fails, without rethrowing to the caller.
        Log.w(CTB, "error db: "+e1.getMessage(), e1);
        return null;
      }
    }
  }


  /**
   * Averages HR and RMSSD over the selected rows, then measures spread in a second pass. Both
   * queries reuse activityArgs, because they build the same window and activity clauses.
   */
  public DbHandler.BaseLine getBaseline(String strActivity, long windowDuration) {
    BaseLine baseLine = new BaseLine(strActivity);

    boolean filterActivity = strActivity!=null && !strActivity.equalsIgnoreCase("All");
    String[] activityArgs = filterActivity ? new String[]{strActivity} : null;
    String base = "SELECT AVG("+KEY_HR+"), AVG("+KEY_RMSSD +"), COUNT(*)  FROM "
            + TABLE_HR_RECORDS + (windowDuration > 0 ? (" WHERE " + KEY_TS +" > " + (System.currentTimeMillis ()- windowDuration)):"");
    String selectQuery = base + (filterActivity ? ((windowDuration > 0 ? (" AND " + KEY_ACTIVITY+"=?") : (" WHERE " + KEY_ACTIVITY+"=?"))):"") +" LIMIT 100;";
    Log.d(CTB, "getBaseline query:"+selectQuery);
    SQLiteDatabase db = null;
    // Stays {0, 0} if the aggregate query fails, so the deviation pass then measures spread around
    // zero.
    float[] baseAvgs = new float[2];
    int cntrSamles = 0;
    int cntrRead = 0;
    try {
      db = this.getWritableDatabase();
      Cursor cursor = db.rawQuery(selectQuery, activityArgs);
      if (cursor.moveToFirst()) {
        for (int i=0; i< baseAvgs.length;i++)
          baseAvgs[i] = cursor.getFloat(i); //avg HR, avg RMSSD
      }
      // An aggregate query always yields one row, so COUNT(*) is read here even when the window
      // matches no records, giving 0.
      cntrSamles = cursor.getInt(2);
      baseLine.setCnt(cntrSamles);
    } catch (Exception e) {
      Log.w(CTB, "error getBaseline:"+e.getMessage(),e);
    }
    // Set even after a failure. An average of 0 makes getPercentage return -2.
    baseLine.setAvgHR(baseAvgs[0]);
    baseLine.setAvgRMSSD(baseAvgs[1]);
    //calculate std HR
    selectQuery = "SELECT "+KEY_HR+", " + KEY_RMSSD +" FROM " + TABLE_HR_RECORDS + (windowDuration > 0 ? (" WHERE " + KEY_TS +" > " + (System.currentTimeMillis ()- windowDuration)):"");
    selectQuery += (filterActivity ? (windowDuration > 0 ? (" AND " + KEY_ACTIVITY+"=?") : (" WHERE " + KEY_ACTIVITY+"=?")):"");
    // Unlike the aggregate, this LIMIT caps the rows read at 100, so the sum is divided by the
    // number of rows read.
    selectQuery += " LIMIT 100;";
    try {
      db = this.getWritableDatabase();
      float stdHR = 0;
      float stdRMSSD  = 0;
      Cursor cursor = db.rawQuery(selectQuery, activityArgs);
      if (cursor.moveToFirst()) {
        do {
          // Sums squared deviations from the averages. For example, HR values 60, 70 and 80 with
          // an average of 70 give 100 + 0 + 100 = 200.
          stdHR += (cursor.getInt(0) - baseAvgs[0]) * (cursor.getInt(0) - baseAvgs[0]);
          stdRMSSD += (cursor.getInt(1) - baseAvgs[1]) * (cursor.getInt(1) - baseAvgs[1]);
          cntrRead++;
        } while (cursor.moveToNext());
      }
      // Sample variance divides by n-1, so 200 over 3 rows becomes 100 and its square root is 10.
      // With 0 or 1 rows the raw sum is kept, which is 0 for one row equal to the mean.
      stdHR = cntrRead > 1 ? stdHR / (float)(cntrRead - 1) : stdHR;
      stdRMSSD = cntrRead > 1 ? stdRMSSD / (float)(cntrRead - 1) : stdRMSSD;
      stdHR = (float) Math.sqrt(stdHR);
      stdRMSSD = (float) Math.sqrt(stdRMSSD);
      // Stores twice the standard deviation, so 10 becomes 20. getPercentage uses this doubled
      // value as the distribution's spread.
      baseLine.setStdHR(2 * stdHR);
      baseLine.setStdRMSSD(2 * stdRMSSD);
    } catch (Exception e) {
      Log.w(CTB, "error getBaseline:"+e.getMessage(),e);
    }
    try {
      // If no database was ever obtained, db is null and the resulting exception is swallowed
      // here.
      db.close();
    }catch (Exception e){

    }
    Log.d(CTB, "getBaseline: "+baseLine.toString());
    return baseLine;
  }

  //Creation of table for ECG
  private void createECGRecordsTable(SQLiteDatabase db) {
    // IF NOT EXISTS lets both onCreate and upgradeV4toV5 call this without checking first.
    String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_ECG_RECORDS +
            "("
            + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
            + KEY_HRV_ID + " INTEGER, "
            + KEY_START_TS + " INTEGER, "
            + KEY_ECG_FS + " INTEGER, "
            + KEY_ECG_I_DOUBLE_ARR_BLOB + " BLOB,"
            + KEY_ECG_II_DOUBLE_ARR_BLOB + " BLOB,"
            + KEY_ECG_ADDITIONAL_NOTE + " TEXT"
            +")";
    Log.d(CTB, "creating db: " + CREATE_TABLE);
    db.execSQL(CREATE_TABLE);
  }

  //Helper method to serialize
  private byte[] serializeDouble(double[] ecgDoubleArray){
    if (ecgDoubleArray == null) return null;
    ByteArrayOutputStream fos  = new ByteArrayOutputStream();
    ObjectOutputStream oos = null;
    try
    {
      oos = new ObjectOutputStream(fos);
      oos.writeObject(ecgDoubleArray);
      return fos.toByteArray();
    } catch (Exception e) {
    } finally {
      try {
        if (oos!=null)
          oos.close();
      }catch (Exception e){
      }
    }
    return null;
  }

  //Helper method to deserialize
  private double[] deserializeDoubleArray(byte[] bytes){
    if (bytes == null) return null;
    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
    ObjectInputStream ois = null;
    try{
      ois = new ObjectInputStream(bais);
      Object returnValue = ois.readObject();
      if (returnValue instanceof double[]){
        return (double[]) returnValue;
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        if (ois!=null)
          ois.close();
      }catch (Exception e){
      }
    }
    return null;
  }

  /**
   * idHrv should be an id returned by addHRData, because getEcgByHrvId and the join in
   * getLatestHRData find ECG rows by that value. Returns the new row id, or -1 on failure.
   */
  public long addECG(long idHrv, long startTs, int fs, double[] ecgI, double[] ecgII, String note) {
    long id = 0;
    SQLiteDatabase db = null;
    try {
      db = this.getWritableDatabase();
      ContentValues values = new ContentValues();
      values.put(KEY_HRV_ID, idHrv);
      values.put(KEY_START_TS, startTs);
      values.put(KEY_ECG_FS, fs);
      values.put(KEY_ECG_ADDITIONAL_NOTE, note);
      //add double arrays
      values.put(KEY_ECG_I_DOUBLE_ARR_BLOB, serializeDouble(ecgI));
      // A null array serializes to null, so that blob column is stored as NULL.
      values.put(KEY_ECG_II_DOUBLE_ARR_BLOB, serializeDouble(ecgII));
      id = db.insert(TABLE_ECG_RECORDS, null, values);
    } catch (Exception e) {
      Log.w(CTB, "error addHRDat a: " + e.getMessage());
      id = -1;
    } finally {
      try {
        if (db != null && db.isOpen())
          db.close();
      } catch (Exception e) {

      }
    }
    return id;
  }

  /**
   * Only the first ECG row for the given HR id is used. Returns null when there is none or on any
   * error.
   */
  public HRDataDb getEcgByHrvId(long id) {
    HRDataDb dbecg = null;
    SQLiteDatabase db = getReadableDatabase();
    try {
      Cursor cursor = db.query(TABLE_ECG_RECORDS, new String[]{KEY_HRV_ID,
                      KEY_START_TS, KEY_ECG_FS, KEY_ECG_ADDITIONAL_NOTE, KEY_ECG_I_DOUBLE_ARR_BLOB, KEY_ECG_II_DOUBLE_ARR_BLOB},
              KEY_HRV_ID + "=?",
              new String[]{String.valueOf(id)}, null, null, null, null);
      if (cursor != null && cursor.moveToFirst()) {
        //columns: KEY_HRV_ID, KEY_START_TS, KEY_ECG_FS, KEY_ECG_ADDITIONAL_NOTE,
        // KEY_ECG_I_DOUBLE_ARR_BLOB,  KEY_ECG_II_DOUBLE_ARR_BLOB
        long hrv_id = cursor.getLong(0);
        long ts = cursor.getLong(1);
        int fsInt = cursor.getInt(2);
        String noteStr = cursor.getString(3);
        byte[] arr1 = cursor.getBlob(4);
        double[] dr1 = deserializeDoubleArray(arr1);
        byte[] arr2 = cursor.getBlob(5);
        double[] dr2 = deserializeDoubleArray(arr2);
        dbecg = new HRDataDb(hrv_id, ts, fsInt, noteStr, dr1, dr2);
      }
    } catch (Exception e) {
      Log.w(CTB, "error getHRDataDbByCsID " + id + " " + e.getMessage());
    } finally {
      try {
        if (db != null && db.isOpen())
          db.close();
      } catch (Exception e) {

      }
    }
    return dbecg;
  }


  //HRV Baseline class which holds baseline averages and std and calculates a percentage
  public static class BaseLine{
    /**
     * A value of -1 means not yet computed. getPercentage refuses to score while avgHR or stdHR is
     * 0 or below.
     */
    private float avgHR = -1;
    private String activity;
    private float avgRMSSD = -1;
    private float stdHR = -1;
    private float stdRMSSD = -1;
    /**
     * Set from COUNT(*), which counts every matching row, even when the deviation pass stopped at
     * 100 rows.
     */
    private int cnt;

    public BaseLine(String activity){
      this.activity = activity;
    };

    public BaseLine(String activity, float avgHR, float avgRMSSD, float stdHR, float stdRMSSD, int cnt){
      this.activity = activity;
      this.avgHR = avgHR;
      this.avgRMSSD = avgRMSSD;
      this.stdHR = stdHR;
      this.stdRMSSD = stdRMSSD;
      this.cnt = cnt;
    };

    public String getActivity() {
      return activity;
    }

    public void setActivity(String activity) {
      this.activity = activity;
    }

    public float getAvgHR() {
      return avgHR;
    }

    public void setAvgHR(float avgHR) {
      this.avgHR = avgHR;
    }

    public float getAvgRMSSD() {
      return avgRMSSD;
    }

    public void setAvgRMSSD(float avgRMSSD) {
      this.avgRMSSD = avgRMSSD;
    }

    public float getStdHR() {
      return stdHR;
    }

    public void setStdHR(float stdHR) {
      this.stdHR = stdHR;
    }

    public float getStdRMSSD() {
      return stdRMSSD;
    }

    public void setStdRMSSD(float stdRMSSD) {
      this.stdRMSSD = stdRMSSD;
    }

    public int getCnt() {
      return cnt;
    }

    public void setCnt(int cnt) {
      this.cnt = cnt;
    }

    public String toString(){
      return  "avg HR:" + avgHR + " std:" + stdHR + " bpm \r\n"+
              "rMSSD:" + avgRMSSD + " std:" + stdRMSSD +" ms";
    }

    /**
     * Averages the chance of an HR above value1 and of an RMSSD below value2, as a percentage. For
     * example, avgHR 70 and stdHR 20 with value1 70 gives 0.5, avgRMSSD 40 and std 10 with value2
     * 40 gives 0.5, and the result is 50. Lower HR and higher RMSSD raise it. Returns -2 while the
     * baseline is unset.
     */
    public float getPercentage(float value1, float value2){
      try {
        if (avgHR <= 0 || stdHR <= 0)
          return -2;

        NormalDistribution hrD = new NormalDistribution(avgHR, stdHR);
        NormalDistribution rmssD = new NormalDistribution(avgRMSSD, stdRMSSD);
        return (float) (((1 - hrD.cumulativeProbability(value1)) +
                rmssD.cumulativeProbability(value2)) / 2.0 * 100.0);
      } catch (Exception e){
        e.printStackTrace();
        // NormalDistribution rejects a standard deviation that is not positive, so a zero stdRMSSD
        // ends here with -1.
        return -1;
      }
    }
  }

}
