/*
 * Looks up where a phone number belongs in a bundled SQLite database and stores the IP-dial
 * settings, all exposed through a content provider. onCreate loads the settings from a private
 * SharedPreferences file into public static fields and registers a receiver that reloads them. It
 * then opens the database, overwriting it with the copy packaged as a raw resource when the stored
 * version differs or a probe query fails. query sends location/<number> through handleNumber,
 * which picks a table and match rule from the NumberType, while get_value returns all settings as
 * one row. update writes settings or swaps in a database file read from another URI; query and
 * update are synchronized on the provider, so neither runs while the other is swapping the
 * database.
 */
package zte.com.cn.numberlocator;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class NumberLocatorContentProvider extends ContentProvider {
    private static final String TAG = "NumberLocatorContentProvider";
    /**
     * Reassigned whenever the database file is swapped (replaceDb, UPDATE_DB), so always read it
     * through this field rather than holding a copy.
     */
    private SQLiteDatabase db;
    private SQLiteOpenHelper mOpenHelper;
    /**
     * Set by DatabaseHelper.onUpgrade while getWritableDatabase runs; onCreate reads it right
     * after to decide whether to overwrite the file with the packaged copy.
     */
    private static boolean mNeedToUseNewWithAPK = false;
    private static final int ALLROWS = 1;
    private static final int SINGLE_ROW = 2;
    private static final int PUT_VALUE = 3;
    private static final int GET_VALUE = 4;
    private static final int UPDATE_DB = 5;
    /**
     * Read directly by OutgoingCallReceiver for the first card; getIpSettings refreshes it after
     * every settings write or reload broadcast.
     */
    public static boolean ipDialEnabled = false;
    public static String ipDialNumber = "";
    public static String localNumber = "";

    /**
     * Order matters: getValue defaults indexes 0 and 4 to "1", getIpSettings reads indexes 0 to 2,
     * and GET_VALUE uses the array as column names.
     */
    private static String[] mSettingsKeyArray = {
        "SMART_IP_DIAL_ENABLED",
        "IP_NUMBER",
        "LOCAL_NUMBER",
        "PHONE_NUMBER",
        "LOCATION_DISPLAY_ENABLED"
    };

    private static final UriMatcher sURLMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);
    static {
        sURLMatcher.addURI("zte.com.cn.providers.numberlocatorprovider", "location", ALLROWS);
        sURLMatcher.addURI("zte.com.cn.providers.numberlocatorprovider", "location/*",
                SINGLE_ROW);
        sURLMatcher.addURI("zte.com.cn.providers.numberlocatorprovider", "get_value",
                GET_VALUE);
        sURLMatcher.addURI("zte.com.cn.providers.numberlocatorprovider", "put_value",
                PUT_VALUE);
        sURLMatcher.addURI("zte.com.cn.providers.numberlocatorprovider", "update_db",
                UPDATE_DB);
    }

    private static final String DATABASE_NAME = "location.db";

    private static final String IP_DIAL_SAVE= "IP_DIAL_SAVE";
    private static final String DB_VERSION= "DB_VERSION";
    private final BroadcastReceiver mReceiver = new PhonenumberChangedBroadcastReceiver();
    /**
     * Assigned in onCreate before anything calls getValue or putValue; both use it without a null
     * check.
     */
    static SharedPreferences shardPreferences = null;

    /**
     * Creates no tables: the schema always comes from a copied database file, so onCreate is empty
     * and onUpgrade only raises a flag.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {
        private static final int DATABASE_VERSION = 1;
        static String dbVersion = null;

        public DatabaseHelper(Context context) {
            // The expected version comes from the stored DB_VERSION setting, or 1 when it is
            // empty; a stored "3" makes the helper expect version 3, and a non-numeric value makes
            // parseInt throw. The static dbVersion is assigned as a side effect.
            super(context, DATABASE_NAME, null, TextUtils.isEmpty(dbVersion = getValue(context, DB_VERSION)) ?  DATABASE_VERSION :Integer.parseInt(dbVersion));
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVer, int currentVer) {
            Log.i(TAG, "DatabaseHelper onUpdate: oldVer=" + oldVer + " currentVer=" + currentVer);
            // Any mismatch counts, so after the stored version changes, the next open treats the
            // file as stale.
            if (oldVer != currentVer) mNeedToUseNewWithAPK = true;
        }
    }

    /**
     * Returns the stored string, or "" when absent, except that the two enable switches (indexes 0
     * and 4) default to "1", so they read as on until "0" is written.
     */
    private static String getValue(Context context, String key) {
        String ret = shardPreferences.getString(key, "");
        if (TextUtils.isEmpty(ret) && (mSettingsKeyArray[0].equals(key) || mSettingsKeyArray[4].equals(key))) {
            ret = "1";
        }
        return ret;
    }

    private void putValue(Context context, String key, String value) {
        shardPreferences.edit().putString(key, value).commit();
    }


    /**
     * Registered in onCreate; the broadcast only signals a reload from preferences, and no values
     * are read from the intent.
     */
    private class PhonenumberChangedBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "PhonenumberChangedBroadcastReceiver.onReceive");
            String action = intent.getAction();

            if (action.equals("Intent_ACTION_SMART_IP_DIAL")) {
                getIpSettings();
            }
        }
    }

    private void getIpSettings() {

        // Only the exact string "0" disables; an empty value, "1" or anything else counts as
        // enabled.
        ipDialEnabled = (!getValue(getContext(), mSettingsKeyArray[0]).equals("0"));
        ipDialNumber =  getValue(getContext(), mSettingsKeyArray[1]);
        localNumber =  getValue(getContext(), mSettingsKeyArray[2]);
        Log.i(TAG, "getIpSettings ipDialEnabled= "+ipDialEnabled + ",ipDialNumber = " + ipDialNumber+  ",localNumber="+localNumber);
    }

    /**
     * Overwrites the file at the database path with the whole stream in 4096-byte chunks and
     * returns true only when every byte was written and both streams were closed; any exception is
     * logged and yields false. Callers close the open helper first so the file is not in use.
     */
    private boolean copyDatabaseToDataPath(InputStream fis) {
        Log.e(TAG,"copyDatabase");
        try{
            File desFile = getContext().getDatabasePath(DATABASE_NAME);
            FileOutputStream fos = new FileOutputStream(desFile);
            byte[] buf = new byte[4096];
            int bytesRead;

            //End of file has been reached when read() returns -1
            while ((bytesRead = fis.read(buf)) != -1) {
                fos.write(buf, 0, bytesRead);
            }

            fos.flush();
            fos.close();
            fis.close();
            return true;
        }
        catch(Exception e1){
            e1.printStackTrace();
            Log.e(TAG,"copyDatabaseToDataPath ex:"+e1.getMessage());
        }
        return false;
    }

    @Override
    public boolean onCreate() {
        Log.i(TAG, "onCreate ->getIpSettings");
        // Must run first, because getIpSettings and the DatabaseHelper constructor both read these
        // preferences.
        shardPreferences = getContext().getSharedPreferences(IP_DIAL_SAVE, Context.MODE_PRIVATE);
        getIpSettings();
        IntentFilter intentFilter = new IntentFilter("Intent_ACTION_SMART_IP_DIAL");
        getContext().registerReceiver(mReceiver, intentFilter);

        String dbVersion = getValue(getContext(), DB_VERSION);
        Log.i(TAG, "dbVersion="+dbVersion);

        // getWritableDatabase may call onUpgrade, which sets mNeedToUseNewWithAPK before the check
        // below.
        mOpenHelper = new DatabaseHelper(getContext());
        db = mOpenHelper.getWritableDatabase();
        if (mNeedToUseNewWithAPK) {
            replaceDb();
        } else {
            // A probe query joining location and city_zone on a fixed key; any exception, such as
            // a missing table or column, falls back to the packaged database. The cursor is closed
            // at once because only success matters.
            String tables = "location,city_zone";
            String[] columns = {"location.uuid_begin as phonenum",
                    "city_zone.city as cityname", "'fixedphone' as cardtype",
                    "city_zone.zone as areacode" };
            StringBuffer sbselection = new StringBuffer();
            sbselection.append("location.uuid_begin='");
            sbselection.append("1300000");
            sbselection.append("' and location.city=city_zone.uuid");
            try {
                Log.e(TAG,"db.query test");
                db.query(tables, columns, sbselection.toString(), null, null, null, null).close();
            } catch (Exception ex) {
                Log.e(TAG,"db.query ex:"+ ex.getMessage());
                replaceDb();
            }
        }
        return true;
    }

    /**
     * Closing the helper releases the open file before it is overwritten, and reopening afterwards
     * points db at the new copy; the copy result is not checked.
     */
    private void replaceDb()
    {
        mOpenHelper.close();
        InputStream fis = getContext().getApplicationContext().getResources().openRawResource(R.raw.location_db);
        copyDatabaseToDataPath(fis);
        db = mOpenHelper.getWritableDatabase();
    }

    /**
     * Rebuilds location from one row per number into one row per run of consecutive numbers per
     * city. For city 5 with uuids 100, 101, 102 and 105, the run 100 to 102 is written when the
     * gap to 105 appears, then 105 to 105 after the loop, giving a total_count of 4. The do-while
     * reads before testing, so location must hold at least one row.
     */
    private void importOldTableToNewTable() {
        int insert_count = 0;
        db.execSQL("create table location_new (uuid_begin integer, uuid_end integer, city integer)");
        String sql = "select distinct city from location order by city";
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        ArrayList<Integer> cities_array = new ArrayList<Integer>();
        do {
            cities_array.add(cursor.getInt(0));
        } while (cursor.moveToNext());
        cursor.close();
        int begin_row = 0;
        int end_row = 0;
        long total_count = 0;
        for (Integer city_id : cities_array) {
            sql = "select uuid,city from location where city=" + city_id + " order by uuid asc";
            Log.d(TAG, "sql = " + sql);
            Cursor cursor_uuids = db.rawQuery(sql, null);
            cursor_uuids.moveToFirst();
            begin_row = cursor_uuids.getInt(0);
            int last_row = begin_row;

            // A single row needs no run detection; begin and end are the same uuid.
            if (cursor_uuids.getCount() == 1) {
                end_row = begin_row;
                insert_count = insertNewTable("location_new", begin_row, end_row, city_id);
                total_count += insert_count;
                continue;
            }

            while (cursor_uuids.moveToNext()) {
                int current_row = cursor_uuids.getInt(0);
                // A difference of exactly 1 extends the current run; any larger gap closes it and
                // starts a new run at current_row.
                if (current_row - last_row == 1) {
                    last_row = current_row;
                    end_row = current_row;
                } else {
                    end_row = last_row;
                    insert_count = insertNewTable("location_new", begin_row, end_row, city_id);
                    begin_row = current_row;
                    last_row = current_row;
                    end_row = current_row;
                    total_count += insert_count;
                }
            }
            // Writes the run still open when the cursor runs out.
            insert_count = insertNewTable("location_new", begin_row, end_row, city_id);
            total_count += insert_count;
            Log.d(TAG, "total count = " + total_count);
        }
        Log.d(TAG, "process end total count = " + total_count);
        // The old table is dropped only after all ranges are inserted, and the new table takes its
        // name, so handleNumber's range queries read it.
        db.execSQL("drop table location");
        db.execSQL("alter table location_new rename to location");
    }

    /**
     * Returns how many uuids the range covers, e.g. 100 to 102 gives 3; a begin above end throws
     * before anything is inserted.
     */
    private int insertNewTable(String table_name, int uuid_begin, int uuid_end, int city_id) {
        if (uuid_begin > uuid_end) {
            throw new NullPointerException("Invalid uuid begin=" + uuid_begin + " end=" + uuid_end);
        }
        ContentValues values = new ContentValues();
        values.put("uuid_begin", uuid_begin);
        values.put("uuid_end", uuid_end);
        values.put("city", city_id);
        db.insert(table_name, null, values);
        return uuid_end - uuid_begin + 1;
    }

    /**
     * ALLROWS matches but returns null. Non-null results get a notification URI, so observers of
     * that URI can be told of changes.
     */
    @Override
    public synchronized Cursor query(Uri url, String[] projectionIn, String selection,
            String[] selectionArgs, String sort) {
        int match = sURLMatcher.match(url);
        Cursor ret = null;

        Log.d(TAG, "match=" + match + " uri=" + url);
        switch (match) {
        case ALLROWS:
            break;
        case SINGLE_ROW:
            // Segment 0 is "location" and segment 1 is the number; the current IP prefix is passed
            // along with it.
            NumberType numbertype = NumberLocator.checkInputNum(url
                    .getPathSegments().get(1), ipDialNumber);
            ret = handleNumber(numbertype);
            break;
        case GET_VALUE:
            int len = mSettingsKeyArray.length;
            // One row whose column names are the setting keys and whose values come from getValue,
            // so unset switches appear as "1".
            MatrixCursor cursor = new MatrixCursor(mSettingsKeyArray);
            String[] columnValues = new String[len];
            for (int i = 0; i < len; i++) {
                String key = mSettingsKeyArray[i];
                String value = getValue(getContext(), key);
                columnValues[i] = value;
                Log.d(TAG, "key = " + key + " value=" + value);
            }
            cursor.addRow(columnValues);
            ret = cursor;
            break;
        default:
            throw new IllegalArgumentException("Unknown URL " + url);
        }
        if (ret != null) {
            ret.setNotificationUri(getContext().getContentResolver(), url);
        }
        return ret;
    }

    /**
     * Returns null for types with no case here, such as NUM_TYPE_ERROR, and for an international
     * number with nothing after its first two characters.
     */
    private Cursor handleNumber(NumberType numberType) {
        Cursor ret = null;
        switch (numberType.getNumType()) {
        case NumberType.NUM_TYPE_MOBLE:
        // Mobile and service numbers share a range lookup: a row matches when uuid_begin <= number
        // <= uuid_end, so the phonenum column holds the range start, not the queried number.
        case NumberType.NUM_TYPE_MOBIE_SERVICE: {
            String tables = "location,city_zone";
            String[] columns = { "location.uuid_begin as phonenum",
                    "'mobilephone' as cardtype",
                    "city_zone.city as cityname", "city_zone.zone as areacode" };

            StringBuffer sbselection = new StringBuffer();
            sbselection.append("location.uuid_begin<=?");
            sbselection.append(" and ");
            sbselection.append("location.uuid_end>=?");
            sbselection.append(" and location.city=city_zone.uuid");
            String numText = String.valueOf(numberType.getNumText());
            String[] args = { numText, numText };

            ret = db.query(tables, columns, sbselection.toString(), args,
                    null, null, null);
            break;
        }
        // Fixed numbers must equal a city_zone zone exactly; limit 1 keeps a single row when
        // several cities share a zone.
        case NumberType.NUM_TYPE_FIXED: {
            String tables = "city_zone";
            String[] columns = { "city as cityname", "'fixedphone' as cardtype",
                    "zone as areacode" };
            StringBuffer sbselection = new StringBuffer();
            sbselection.append("zone=?");
            String[] args = { String.valueOf(numberType.getNumText()) };
            String limit = "1";

            ret = db.query(tables, columns, sbselection.toString(), args,
                    null, null, null, limit);
            break;
        }
        case NumberType.NUM_TYPE_INTERNATIONAL: {
            String tables = "international";
            String[] columns = { "zone as cityname", "'intlphone' as cardtype",
                    "uuid as areacode" };
            StringBuffer sbselection = new StringBuffer();
            // Drops the first two characters of the text before matching.
            String number = numberType.getNumText().substring(2);
            int len = number.length();

            if (!TextUtils.isEmpty(number)) {
                // try the longest matching country code prefix up to 4 digits, shortest first
                for (int i = 1; i <= Math.min(4, len); i++) {
                    sbselection.setLength(0);
                    sbselection.append("uuid=?");
                    String[] args = { number.substring(0, i) };
                    String limit = "1";
                    // Closes the previous, empty cursor before replacing it, so only the returned
                    // cursor stays open.
                    if (ret != null) ret.close();
                    ret = db.query(tables, columns, sbselection.toString(),
                            args, null, null, null, limit);
                    if (ret != null && ret.getCount() > 0) break;
                }
            }
            break;
        }
        }
        return ret;
    }

    /**
     * Only the location URIs have a type; the settings and update URIs throw here.
     */
    @Override
    public String getType(Uri url) {
        String ret;
        switch (sURLMatcher.match(url)) {
        case ALLROWS:
            ret = "vnd.android.cursor.dir//vnd.google.location";
            break;
        case SINGLE_ROW:
            ret = "vnd.android.cursor.item//vnd.google.location";
            break;
        default:
            throw new IllegalArgumentException("Unknown URL");
        }
        return ret;
    }

    /**
     * Rows cannot be added or removed through the provider: insert always returns null and delete
     * always returns 0.
     */
    @Override
    public Uri insert(Uri url, ContentValues initialValues) {
        return null;
    }

    @Override
    public int delete(Uri url, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Returns 1 only when UPDATE_DB copied a file; PUT_VALUE always returns 0.
     */
    @Override
    public synchronized int update(Uri url, ContentValues values, String selection,
            String[] selectionArgs) {
        int ret = 0;
        int match = sURLMatcher.match(url);
        Log.d(TAG, "insert match=" + match + " uri=" + url);
        switch (match) {
        case PUT_VALUE: {
            int len = mSettingsKeyArray.length;
            // Only keys in mSettingsKeyArray are stored, each as a string; other keys in values
            // are ignored, and keys that are absent keep their old value.
            for (int i = 0; i < len; i++) {
                String key = mSettingsKeyArray[i];
                if (values.containsKey(key)) {
                    putValue(getContext(), key, values
                            .getAsString(key));
                    Log.d(TAG, "key = " + key + " value="
                            + values.getAsString(key));
                }
            }
            // Refreshes the static fields so OutgoingCallReceiver sees the new values at once.
            getIpSettings();
        }
        break;
        case UPDATE_DB:
        {
            Context context = getContext();
            // values must carry db_uri, the source of the new file, and version, which is saved as
            // DB_VERSION.
            Uri uri = Uri.parse(values.getAsString("db_uri"));
            try {
                // The source is opened first, so a missing file throws FileNotFoundException
                // before the current database is closed or deleted.
                InputStream fis = context.getContentResolver().openInputStream(uri);
                mOpenHelper.close();
                context.deleteDatabase(DATABASE_NAME);
                if (copyDatabaseToDataPath(fis)) {
                    // The version is saved only after a full copy, so the helper created next
                    // expects it.
                    putValue(context, DB_VERSION,
                            values.getAsString("version"));
                    ret = 1;
                }
                // The helper is rebuilt, not just reopened, because its expected version is fixed
                // from DB_VERSION when it is constructed.
                mOpenHelper = new DatabaseHelper(getContext());
                db = mOpenHelper.getWritableDatabase();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        break;
    }

    return ret;
}
}
