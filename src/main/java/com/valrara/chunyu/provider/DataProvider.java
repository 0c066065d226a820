/*
 * Exposes a local SQLite database of 24 cached tables through one ContentProvider authority. Each
 * URI is matched to a code: codes 0 to 23 select a whole table by its index in tableNames, and
 * codes 24 to 47 select one row, with the last path segment used as its _id (code minus 24 gives
 * the table index). query, insert, update, delete and bulkInsert all first go through matchUri and
 * then work on the database owned by DatabaseHelper. bulkInsert handles paged lists: a
 * "first_page" flag in the first row clears that list's old rows before the new ones are written.
 * For user_ids, bulkInsert stores user entries in the user table and id rows in user_ids, and
 * query joins the two again when a selection is given.
 */
package com.valrara.chunyu.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.support.libs.utils.LogUtil;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.preference.AppConfig;
import com.valrara.chunyu.preference.PrefsUtil;

/**
 * tableNames, CONTENT_URIS and the whole-table code constants must stay in the same order, because
 * a match code is used directly as an index into the first two; adding a table means appending to
 * all three and renumbering every *_ITEM code so each one equals its table code plus
 * tableNames.length.
 */
public final class DataProvider extends ContentProvider {
    /**
     * One log tag shared by the provider and its database helper.
     */
    private static final String TAG = "TH.app";

    /**
     * Every path in URI_MATCHER is registered under this authority, so a URI with any other
     * authority gets no match and matchUri returns -1.
     */
    private static final String AUTHORITY = "com.valrara.chunyufree";

    /**
     * ContentProvider URI matcher.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    /** Table name list of database. */
    private static final String[] tableNames = {"user", "user_ids", "question", "forum_item", "banner",
                "feedback", "task", "ranking_info", "store", "message_notify",
                "video_list", "reply", "social_question", "event", "detial","event_coupon","exchange","sign_in_code","dynamic",
                "expert","customer","voice_live","local_exception","charge"};

    /** Content URI list of notifications. */
    public static final Uri[] CONTENT_URIS = new Uri[]{
                ChunyuContract.UserTable.contentUri,
                ChunyuContract.UserIdsTable.contentUri,
                ChunyuContract.QuestionTable.contentUri,
                ChunyuContract.ForumItemTable.contentUri,
                ChunyuContract.BannerTable.contentUri,
                ChunyuContract.FeedbackTable.contentUri,
                ChunyuContract.TaskTable.contentUri,
                ChunyuContract.RankingInfoTable.contentUri,
                ChunyuContract.StoreTable.contentUri,
                ChunyuContract.MessageNotifyTable.contentUri,
                ChunyuContract.VideoListTable.contentUri,
                ChunyuContract.ReplyTable.contentUri,
                ChunyuContract.SocialQuestionTable.contentUri,
                ChunyuContract.EventTable.contentUri,
                ChunyuContract.DetialTable.contentUri,
                ChunyuContract.EventCouponTable.contentUri,
                ChunyuContract.ExchangeTable.contentUri,
                ChunyuContract.SignInCodeTable.contentUri,
                ChunyuContract.DynamicTable.contentUri,
                ChunyuContract.ExpertTable.contentUri,
                ChunyuContract.CustomerTable.contentUri,
                ChunyuContract.VoiceLiveTable.contentUri,
                ChunyuContract.LocalExceptionTable.contentUri,
                ChunyuContract.ChargeTable.contentUri
    };

    /**
     * Constants for content URI matcher.
     */
    private static final int

    USER = 0,
    USER_IDS = 1,
    QUESTION = 2,
    FORUM_ITEM = 3,
    BANNER = 4,
    FEEDBACK = 5,
    TASK = 6,
    RANKING_INFO = 7,
    STORE = 8,
    MESSAGE_NOTIFY = 9,
    VIDEO_LIST = 10,
    REPLY = 11,
    SOCIAL_QUESTION = 12,
            EVENT = 13,
            DETIAL = 14,
            FREE_CHARGE = 15,
            EXCHANGE=16,
            SIGN_IN=17,
            DYNAMIC=18,
            EXPERT=19,
            CUSTMER=20,
            VOICELIVE=21,
            LOCALEXCEPTION=22,
            CHARGE=23,
        //UPDATE on or above this
        USER_ITEM = 24,
    USER_ID_ITEM = 25,
    QUESTION_ITEM = 26,
    FORUM_ITEM_ITEM = 27,
    BANNER_ITEM = 28,
    FEEDBACK_ITEM = 29,
    TASK_ITEM = 30,
    RANKING_INFO_ITEM = 31,
    STORE_ITEM = 32,
    MESSAGE_NOTIFY_ITEM = 33,
    VIDEO_LIST_ITEM = 34,
    REPLY_ITEM=35,
    SOCIAL_QUESTION_ITEM = 36,
            EVENT_ITEM = 37,
            DETIAL_ITEM = 38,
            FREE_CHARGE_ITEM = 39,
            EXCHANGE_ITEM=40,
            SING_IN_ITEM=41,
            DYNAMIC_ITEM=42,
            EXPERT_ITEM=43,
            CUSTMER_ITEM=44,
            VOICELIVE_ITEM=45,
            LOCALEXCEPTION_ITEM=46,
            CHARGE_ITEM=47;

    /** Database helper. (SQLiteOpenHelper). */
    private DatabaseHelper dbHelper;

    /**
     * Database helper via extending {@link SQLiteOpenHelper}
     */
    private static final class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade with the file's old version,
         * so each increase needs a matching "oldVersion < N" step there.
         */
        private static final int DATABASE_VERSION = 13;
        /** List type whose entries are stored in the user table. */
        private static final int USER_TABLE_TYPE = 1;
        /**
         * The same name as tableNames[USER]; insertOrUpdate writes to this table for list type 1.
         */
        private static final String USER_TABLE_NAME = "user";
        /**
         * Kept so resetDatabase can clear preferences while it rebuilds the tables.
         */
        private Context context;

        public DatabaseHelper(Context context) {
            // SQLiteOpenHelper opens or creates the file only on the first getReadableDatabase or
            // getWritableDatabase call, not here.
            super(context, "tdd_chunyu.db", null, DATABASE_VERSION);
            this.context = context;
        }

        /**
         * Creates all 24 tables in the order of tableNames; both a fresh database and a reset go
         * through this method.
         */
        private void createTables(SQLiteDatabase db) {
            ChunyuContract.UserTable.createTable(db);
            ChunyuContract.UserIdsTable.createTable(db);
            ChunyuContract.QuestionTable.createTable(db);
            ChunyuContract.ForumItemTable.createTable(db);
            ChunyuContract.BannerTable.createTable(db);
            ChunyuContract.FeedbackTable.createTable(db);
            ChunyuContract.TaskTable.createTable(db);
            ChunyuContract.RankingInfoTable.createTable(db);
            ChunyuContract.StoreTable.createTable(db);
            ChunyuContract.MessageNotifyTable.createTable(db);
            ChunyuContract.VideoListTable.createTable(db);
            ChunyuContract.ReplyTable.createTable(db);
            ChunyuContract.SocialQuestionTable.createTable(db);
            ChunyuContract.EventTable.createTable(db);
            ChunyuContract.DetialTable.createTable(db);
            ChunyuContract.EventCouponTable.createTable(db);
            ChunyuContract.ExchangeTable.createTable(db);
            ChunyuContract.SignInCodeTable.createTable(db);
            ChunyuContract.DynamicTable.createTable(db);
            ChunyuContract.ExpertTable.createTable(db);
            ChunyuContract.CustomerTable.createTable(db);
            ChunyuContract.VoiceLiveTable.createTable(db);
            ChunyuContract.LocalExceptionTable.createTable(db);
            ChunyuContract.ChargeTable.createTable(db);
        }

        /**
         * Drops every table listed in tableNames except message_notify, clears the related
         * preference values, and then calls createTables to build the schema again.
         */
        public void resetDatabase(SQLiteDatabase db) {
            int len = tableNames.length;
            for (int i = 0; i < len; i ++) {
                // message_notify is the only name skipped by the drop loop.
                if (! TextUtils.equals("message_notify", tableNames[i])) {
                    try {
                        // A failed drop, for example because the table does not exist yet, is
                        // swallowed so the remaining tables are still dropped.
                        db.execSQL("DROP TABLE " + tableNames[i]);
                    } catch (Exception e) {
                    }
                }
            }

            // Besides dropping tables, this clears the request times kept by PrefsUtil and sets
            // both banner image update times to "0".
            PrefsUtil.clearRequestTime(context);
            PrefsUtil.putString2(context, "prefs_event_banner_image_update_time", "0");
            PrefsUtil.putString2(context, "prefs_main_banner_image_update_time", "0");

            // The tables are recreated only after the preferences have been cleared, within the
            // same call.
            createTables(db);
        }

        /**
         * Runs only when the database file does not exist yet; it builds every table directly at
         * the current schema.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            if (AppConfig.tracingEnabled) {
                LogUtil.info(TAG, "Creating database ...");
            }
            // The same table set that resetDatabase rebuilds.
            createTables(db);
        }

        /**
         * Runs when the file's version is higher than DATABASE_VERSION; instead of migrating
         * backwards, it takes the same reset path as upgrades from versions below 4.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // a downgrade must reset the database.
            resetDatabase(db);
        }

        /**
         * The version steps add up: each "oldVersion < N" block applies the changes of version N.
         * For example, an upgrade from version 9 runs the blocks for 10, 11, 12 and 13, which add
         * voice_live, the social_question status columns, the reply columns, local_exception,
         * charge and the event_coupon point column.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Logged only when AppConfig tracing is on.
            if (AppConfig.tracingEnabled) {
                LogUtil.info(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + " ...");
            }
            // Files older than version 4 are rebuilt. The return stops the later ALTER and CREATE
            // steps from running on the tables that were just recreated.
            if (oldVersion < 4) {
                resetDatabase(db);
                return;
            }
            if (oldVersion < 5) {
                ChunyuContract.UserTable.addStaffLimitColumn(db);
            }
            if (oldVersion < 6) {
                // Version 6 adds the sign_in_code table along with new columns in event_coupon and
                // user.
                ChunyuContract.SignInCodeTable.createTable(db);
                ChunyuContract.EventCouponTable.addCouponErrorColumn(db);
                ChunyuContract.UserTable.addEditableColumns(db);
            }
            if (oldVersion < 7) {
                // Version 7 adds the dynamic table, plus new columns in exchange and event.
                ChunyuContract.DynamicTable.createTable(db);
                ChunyuContract.ExchangeTable.addTypeColumn(db);
                ChunyuContract.EventTable.addSignInColumns(db);
            }
            if (oldVersion < 8){
                // Version 8 adds the expert and customer tables and extends dynamic, user and
                // exchange.
                ChunyuContract.ExpertTable.createTable(db);
                ChunyuContract.CustomerTable.createTable(db);
                ChunyuContract.DynamicTable.addLikeColumns(db);
                ChunyuContract.UserTable.addExpertColumns(db);
                ChunyuContract.ExchangeTable.addExchangeColumn(db);
            }
            if (oldVersion < 9){
                // Version 9 changes only columns of existing tables.
                ChunyuContract.ForumItemTable.addForumColumns(db);
                ChunyuContract.SocialQuestionTable.addKeyWordColumn(db);
            }
            if (oldVersion < 10){
                // Version 10 adds the voice_live table.
                ChunyuContract.VoiceLiveTable.createTable(db);
                ChunyuContract.SocialQuestionTable.addStatusColumns(db);
            }
            if (oldVersion < 11){
                // Version 11 adds the local_exception table and new reply columns.
                ChunyuContract.ReplyTable.addReplyColumns(db);
                ChunyuContract.LocalExceptionTable.createTable(db);
            }
            if (oldVersion < 12) {
                // Version 12 adds only the charge table.
                ChunyuContract.ChargeTable.createTable(db);
            }
            if (oldVersion < 13) {
                // Version 13 adds its column with raw SQL rather than through a ChunyuContract
                // helper.
                db.execSQL("ALTER TABLE event_coupon ADD COLUMN point TEXT ");
            }
        }

    }

    /**
     * Build URI matcher.
     */
    static {
        // Whole-table paths: each segment equals tableNames[code]. For example, "event_coupon"
        // maps to FREE_CHARGE = 15, and tableNames[15] is "event_coupon".
        URI_MATCHER.addURI(AUTHORITY, "user", USER);
        URI_MATCHER.addURI(AUTHORITY, "user_ids", USER_IDS);
        URI_MATCHER.addURI(AUTHORITY, "question", QUESTION);
        URI_MATCHER.addURI(AUTHORITY, "forum_item", FORUM_ITEM);
        URI_MATCHER.addURI(AUTHORITY, "banner", BANNER);
        URI_MATCHER.addURI(AUTHORITY, "feedback", FEEDBACK);
        URI_MATCHER.addURI(AUTHORITY, "task", TASK);
        URI_MATCHER.addURI(AUTHORITY, "ranking_info", RANKING_INFO);
        URI_MATCHER.addURI(AUTHORITY, "store", STORE);
        URI_MATCHER.addURI(AUTHORITY, "message_notify", MESSAGE_NOTIFY);
        URI_MATCHER.addURI(AUTHORITY, "video_list", VIDEO_LIST);
        URI_MATCHER.addURI(AUTHORITY, "reply", REPLY);
        URI_MATCHER.addURI(AUTHORITY, "social_question", SOCIAL_QUESTION);
        URI_MATCHER.addURI(AUTHORITY, "event", EVENT);
        URI_MATCHER.addURI(AUTHORITY, "detial", DETIAL);
        URI_MATCHER.addURI(AUTHORITY, "event_coupon", FREE_CHARGE);
        URI_MATCHER.addURI(AUTHORITY, "exchange", EXCHANGE);
        URI_MATCHER.addURI(AUTHORITY, "sign_in_code", SIGN_IN);
        URI_MATCHER.addURI(AUTHORITY,"dynamic",DYNAMIC);
        URI_MATCHER.addURI(AUTHORITY,"expert",EXPERT);
        URI_MATCHER.addURI(AUTHORITY,"customer",CUSTMER);
        URI_MATCHER.addURI(AUTHORITY,"voice_live",VOICELIVE);
        URI_MATCHER.addURI(AUTHORITY,"local_exception", LOCALEXCEPTION);
        URI_MATCHER.addURI(AUTHORITY, "charge", CHARGE);

        URI_MATCHER.addURI(AUTHORITY, "user/*", USER_ITEM);
        URI_MATCHER.addURI(AUTHORITY, "user_ids/*", USER_ID_ITEM);
        URI_MATCHER.addURI(AUTHORITY, "question/*", QUESTION_ITEM);
        URI_MATCHER.addURI(AUTHORITY, "forum_item/*", FORUM_ITEM_ITEM);
        URI_MATCHER.addURI(AUTHORITY, "banner/*", BANNER_ITEM);
        URI_MATCHER.addURI(AUTHORITY, "feedback/*", FEEDBACK_ITEM);
        URI_MATCHER.addURI(AUTHORITY, "task/*", TASK_ITEM);
        URI_MATCHER.addURI(AUTHORITY, "ranking_info/*", RANKING_INFO_ITEM);
        URI_MATCHER.addURI(AUTHORITY, "store/*", STORE_ITEM);
        URI_MATCHER.addURI(AUTHORITY, "message_notify/*", MESSAGE_NOTIFY_ITEM);
        URI_MATCHER.addURI(AUTHORITY, "video_list/*", VIDEO_LIST_ITEM);
        URI_MATCHER.addURI(AUTHORITY, "reply/*", REPLY_ITEM);
        URI_MATCHER.addURI(AUTHORITY, "social_question/*", SOCIAL_QUESTION_ITEM);
        URI_MATCHER.addURI(AUTHORITY, "event/*", EVENT_ITEM);
        URI_MATCHER.addURI(AUTHORITY, "detial/*", DETIAL_ITEM);
        URI_MATCHER.addURI(AUTHORITY, "event_coupon/*", FREE_CHARGE_ITEM);
        URI_MATCHER.addURI(AUTHORITY, "exchange/*", EXCHANGE_ITEM);
        URI_MATCHER.addURI(AUTHORITY, "sign_in_code/*", SING_IN_ITEM);
        URI_MATCHER.addURI(AUTHORITY, "dynamic/*", DYNAMIC_ITEM);
        URI_MATCHER.addURI(AUTHORITY, "expert/*", EXPERT_ITEM);
        URI_MATCHER.addURI(AUTHORITY, "customer/*", CUSTMER_ITEM);
        URI_MATCHER.addURI(AUTHORITY, "voice_live/*", VOICELIVE_ITEM);
        URI_MATCHER.addURI(AUTHORITY, "local_exception/*", LOCALEXCEPTION_ITEM);
        URI_MATCHER.addURI(AUTHORITY,"charge/*", CHARGE_ITEM);
    }

    /**
     * Match URI codes by an input URI, it will also returns -1 if the URI is invalid.
     * 
     * @param uri
     *        Input URI for matching.
     * @return
     *        URI code in integer.
     */
    private int matchUri(Uri uri) {
        // Accepted codes run from 0 to tableNames.length * 2 - 1, which is 0 to 47.
        // UriMatcher.NO_MATCH is -1 and fails the lower bound.
        try {
            int match = URI_MATCHER.match(uri);
            if (match >= 0 && match < tableNames.length * 2) {
                return match;
            }
            // Callers treat a negative result as "unknown URI" and return 0, null or an empty
            // cursor.
            Log.w(TAG, "Unknown URI: " + uri);
            return -1;
        } catch (Throwable e) {
            // Any exception thrown while matching, such as one from a null uri, is logged and
            // reported as -1 rather than passed on.
            Log.w(TAG, "validateUrl failed", e);
            return -1;
        }
    }

    /**
     * Get table content URI by type value that passes to this provider.
     * 
     * @param type
     *        Type value as String.
     * @return
     *        Related table content URI.
     */
    private Uri getUriByType(String type) {
        // Only the string "1" (USER_TABLE_TYPE) maps to a URI. Every other number, and any text
        // that is not a number, returns null.
        try {
            int t = Integer.parseInt(type);
            switch (t) {
            case DatabaseHelper.USER_TABLE_TYPE:
                return ChunyuContract.UserTable.contentUri;
            default:
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Build a join statement that joins two tables on a pivot column.
     * A LEFT_JOIN mark in the projection makes it a left join.
     * 
     * @param tableName
     *        Table name, the main table that provides entries to JOIN.
     * @param projectionIn
     *        Projection of the query.
     * @param whereClause
     *        Filter condition
     * @param whereArgs
     *        Filter arguments.
     * @param sortOrder
     *        Sort order.
     * @return
     *        Statement to execute.
     */
    private String buildJoinQuery(String tableName, String[] projectionIn,
            String whereClause, String[] whereArgs, String sortOrder) {
        // Returns null when whereArgs do not name a known list type; query then hands that null to
        // rawQuery inside its try block.
        String joinStatement = null;

        // Get actual table name that joins on.
        String[] joinColumns = getJoinTableColumns(whereArgs);
        // A non-null result comes only from whereArgs[0] equal to "1", which gives {"user",
        // "user_id"}: the joined table and its column matched against list_ids.
        if (joinColumns == null || joinColumns.length != 2) {
            return null;
        }

        // With no projection, the statement selects every user column plus the id row's _ID and
        // limits it to the current account. For example, with account "42" and whereClause
        // "B.list_type=? AND B.category_type=?" it becomes "SELECT A.*,  B._ID AS B_ID FROM user
        // AS A, user_ids AS B WHERE B.list_ids=A.user_id AND B.user_id=42 AND (B.list_type=? AND
        // B.category_type=?) ORDER BY B._ID ASC". rawQuery binds whereArgs to the ? marks in
        // whereClause, so the clause's first ? receives the list type in whereArgs[0].
        if (projectionIn == null || projectionIn.length == 0) {
            joinStatement = "SELECT A.*" +
            ",  B._ID AS B_ID FROM " + joinColumns[0] + " AS A, " + tableName + " AS B WHERE B.list_ids" + "=A." + joinColumns[1] +
            " AND B.user_id=" + (String) (AccountManager.getUserId() == null ? "0" : AccountManager.getUserId());

            // The caller's clause is wrapped in parentheses so an OR inside it cannot widen the
            // fixed join conditions.
            if (!TextUtils.isEmpty(whereClause)) {
                joinStatement += " AND (" + whereClause + ")";
            }

            // default order is ascending by the id list's _ID
            if (TextUtils.isEmpty(sortOrder)) {
                // Sorting by B._ID returns the list entries in the order the id rows were
                // inserted.
                joinStatement += " ORDER BY B._ID ASC";
            } else {
                joinStatement += " ORDER BY " + sortOrder;
            }

            return joinStatement;
        }

        // Check for a left join mark in the projection
        boolean proered = false;
        // The projection is only scanned for the "LEFT_JOIN" entry. In this branch its other names
        // do not change the select list, which is always B_ID and B_LIST_IDS.
        for (String s : projectionIn) {
            if (!proered && s.equals("LEFT_JOIN")) {
                proered = true;
            }
        }
        // This branch has no filter on the current account's user_id, unlike the branch with no
        // projection.
        StringBuilder proj = new StringBuilder();
        proj.append("SELECT ");
        proj.append(" B._ID AS B_ID, B.list_ids");
        proj.append(" AS B_LIST_IDS");
        proj.append(" FROM ");
        proj.append(tableName);
        // A LEFT JOIN keeps id rows that have no matching user row; the plain join below drops
        // them. For example, "SELECT  B._ID AS B_ID, B.list_ids AS B_LIST_IDS FROM user_ids AS B
        // LEFT JOIN user AS A ON B.list_ids=A.user_id WHERE (...)".
        if (proered) {
            proj.append(" AS B LEFT JOIN ");
            proj.append(joinColumns[0]);
            proj.append(" AS A ON B.");
            proj.append("list_ids");
            proj.append("=A.");
            proj.append(joinColumns[1]);
            // With the LEFT JOIN form, the caller's condition starts the WHERE clause.
            if (!TextUtils.isEmpty(whereClause)) {
                // filter the joined table table on the criteria of whereClause
                proj.append(" WHERE (");
                proj.append(whereClause);
                proj.append(')');
            }
        } else {
            proj.append(" AS B, ");
            proj.append(joinColumns[0]);
            proj.append(" AS A WHERE B.");
            proj.append("list_ids");
            proj.append("=A.");
            proj.append(joinColumns[1]);
            // With the plain join, the join condition is already in WHERE, so the caller's clause
            // is added with AND.
            if (!TextUtils.isEmpty(whereClause)) {
                proj.append(" AND (");
                proj.append(whereClause);
                proj.append(')');
            }
        }
        if (!TextUtils.isEmpty(sortOrder)) {
            // A sortOrder starting with "limit" or "," is added after the default key. For
            // example, "limit 20" becomes "ORDER BY B._ID ASC limit 20", and ", A.name" adds a
            // second sort key. With an empty sortOrder, this branch adds no ORDER BY at all.
            if (sortOrder.startsWith("limit") || sortOrder.startsWith(",")) {
                proj.append(" ORDER BY B._ID ASC ");
                proj.append(sortOrder);
            } else {
                proj.append(" ORDER BY "+sortOrder);
            }
        }

        joinStatement = proj.toString();
        return joinStatement;
    }

    /**
     * Insert or update with provided values.
     * 
     * @param db
     *        Database to manipulate.
     * @param values
     *        Data values to insert.
     * @param type
     *        Target table type that related to which to operate.
     * @return true if operation success.
     */
    private boolean insertOrUpdate(SQLiteDatabase db, ContentValues values, String type) {
        // The result is true unless the write fails. A numeric type other than 1 writes nothing
        // and still returns true, and text that is not a number returns false.
        boolean ret = true;
        try {
            int t = Integer.parseInt(type);

            switch (t) {
            case DatabaseHelper.USER_TABLE_TYPE:
                // Read before the insert, because the fallback update finds the existing row by
                // this value.
                String user_id = values.getAsString("user_id");
                try {
                    // insertOrThrow throws on an error such as a constraint conflict instead of
                    // returning -1; that exception moves control to the update below.
                    if (0 >= db.insertOrThrow(DatabaseHelper.USER_TABLE_NAME,
                                "_id", values)) {
                        ret = false;
                    }
                } catch (Exception e) {
                    // Updates the row that already has the same user_id. If this update also
                    // throws, the outer catch returns false.
                    if (0 >= db.update(DatabaseHelper.USER_TABLE_NAME, values, "user_id" + "=?",
                                new String[]{user_id})) {
                        ret = false;
                    }
                }
                break;

            default:
                break;
            }

        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * Check that a SQLite table contains specified column by name.
     * 
     * @param db
     *        Database that SQLiteOpenHelper opens.
     * @param table
     *        Table name in SQLite.
     * @param column
     *        Column name to check, case insensitive.
     * @return
     *        true if the table contains specified column, false otherwise.
     */
    public static boolean tableDefinitionContains(SQLiteDatabase db,
    		String table, String column) {
    	// Reads the table's CREATE statement from sqlite_master and checks whether it contains the
    	// column name as a substring, so the result is true if the name appears anywhere in that
    	// SQL.
    	Cursor cursor = null;
    	boolean result = true;
    	try {

    		// LIKE in SQLite ignores case for ASCII, and "_" inside a column name matches any
    		// single character. For example, checking "id" also matches a table that only has
    		// "user_id".
    		cursor = db.rawQuery("select * from sqlite_master where name = ? and sql like ?",
    				new String[]{ table, "%" + column + "%" });
    		// A table with no sqlite_master row, or whose SQL does not contain the name, gives
    		// false.
    		if (null == cursor || !cursor.moveToFirst()) {
    			result = false;
    		}
    	} catch (Exception e) {
    		// Any query error returns false; the finally block still closes the cursor.
    		LogUtil.warn(TAG, "checkColumnExists" + e.getMessage());
    		return false;
    	} finally {
    		if(cursor != null) {
    			cursor.close();
    		}
    	}
    	return result;
    }

    /**
     * Get columns to be joined, based on where arguments.
     * 
     * @param selectionArgs
     *        WHERE condition arguments.
     * @return
     *        Columns to be joined.
     */
    private String[] getJoinTableColumns(String[] selectionArgs) {
        // Get 'user' and 'user_id' when query user lists.
        String[] joinCols = null;
        // A null or empty array, or a first argument that is not a number, throws here and the
        // method returns null.
        try {
            // Only whereArgs[0] is read: it selects the list type, and the later arguments are for
            // the caller's own clause.
            int type = Integer.parseInt(selectionArgs[0]);
            switch (type) {
                case DatabaseHelper.USER_TABLE_TYPE:
                    break;
                default:
                    return joinCols;
            }
        } catch (Exception e) {
            return null;
        }
        // Reached only when the type is 1, so this second parse cannot fail.
        switch (Integer.parseInt(selectionArgs[0])) {
        case DatabaseHelper.USER_TABLE_TYPE: {
            // The pair is used as the joined table (A) and the A column compared with B.list_ids.
            joinCols = new String[]{DatabaseHelper.USER_TABLE_NAME, "user_id"};
            break;
        }
        }
        return joinCols;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int n = 0;
        // Unknown URIs delete nothing and return 0.
        int match = matchUri(uri);
        if (match < 0)
            return 0;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db == null)
            return 0;

        // Whole-table codes delete by the caller's clause alone; a null clause deletes every row
        // in that table.
        if (match < tableNames.length) {

            try {
                int affected = db.delete(tableNames[match], where, whereArgs);
                if (affected > 0) {
                    Context context = getContext();
                    ContentResolver resolver = context.getContentResolver();
                    // Observers are told only when at least one row was removed, and the
                    // notification uses the exact uri given.
                    resolver.notifyChange(uri, null);
                }
                n = affected;
            } catch (Exception e) {
                // On failure the error is logged and the method returns 0.
                Log.e(TAG, "delete from " + tableNames[match] + " where " + where + " " + whereArgs + " failed: " + e);
            }
        } else {
        	// Item codes are turned back into a table index by subtracting the table count.
        	String tableName = tableNames[match - tableNames.length];
            String sql;
            if (TextUtils.isEmpty(where)) {
                // The row id is taken from the path and appended to the clause. For example,
                // deleting ".../question/5" with "test_type=?" runs "test_type=? AND _id = 5".
                sql = "_id = " + uri.getLastPathSegment();
            } else {
                sql = where + " AND _id = " + uri.getLastPathSegment();
            }
        	
            try {
                // Item deletes send no change notification, unlike whole-table deletes.
                n = db.delete(tableName, sql, whereArgs);
            } catch (Exception e) {
                Log.e(TAG, "delete from " + tableName + " where " + sql + " " + whereArgs + " failed: " + e);
            }
        }

        return n;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = matchUri(uri);
        // Only whole-table URIs accept inserts; item URIs and unknown URIs return null.
        if (match < 0 || match >= tableNames.length)
            return null;

        boolean updateOnInsertionFailure = false;
        String key = null;
        String keyValue = null;
        // Two control keys can travel inside values: a Boolean "update_on_insert_failure" and
        // "update_on_insert_failure_key", the name of the column that identifies an existing row.
        // Both are removed so they are never written as columns.
        if (values.containsKey("update_on_insert_failure")) {
        	updateOnInsertionFailure = values.getAsBoolean("update_on_insert_failure");
        	values.remove("update_on_insert_failure");
        	key = values.getAsString("update_on_insert_failure_key");
        	// The key column's value is read before the control key is removed. The key column
        	// itself stays in values, so the update later sets it to the same value.
        	keyValue = values.getAsString(key);
        	values.remove("update_on_insert_failure_key");
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db == null)
            return null;

        try {
        	Context context = getContext();
        	ContentResolver resolver = context.getContentResolver();

            long _id = 0;
            // Only user and message_notify send a notification on insert, to their CONTENT_URIS
            // entry. Other tables stay silent, which lets bulkInsert send one notification per
            // batch.
            switch (match) {
	            case MESSAGE_NOTIFY:
	            case USER: {
	                _id = db.insert(tableNames[match], "_id", values);
	                if (_id > 0) {
	                	resolver.notifyChange(CONTENT_URIS[match], null);
	                	// The result is the table URI plus the new row id. For example,
	                	// ".../event" with row 12 gives ".../event/12", which matchUri reads as
	                	// EVENT_ITEM.
	                	return uri.buildUpon().appendPath(String.valueOf(_id)).build();
	                }
	                break;
	            }
	            default: {
	                // SQLiteDatabase.insert returns -1 instead of throwing on a constraint error,
	                // so the update fallback below also runs when this returns a value of 0 or
	                // less.
	                _id = db.insert(tableNames[match], "_id", values);
	                if (_id > 0) {
	                	return uri.buildUpon().appendPath(String.valueOf(_id)).build();
	                }
	                break;
	            }
            }
        } catch (Exception e) {
        	// When the update fallback is requested, a failed insert is expected and is not
        	// logged.
        	if(!updateOnInsertionFailure) {
        		Log.e(TAG, "insert into " + tableNames[match] + " failed: " + e);
        	}
        }

        // The fallback runs only when a key name was given and values held a non-empty value for
        // it.
        if(updateOnInsertionFailure && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(keyValue)) {
        	try {
        		// Updates the row whose key column equals keyValue. On success it notifies for
        		// every table and returns the URI with keyValue appended. For example, key
        		// "user_id" with value "42" gives ".../user/42". That segment is the key value,
        		// not a row _id.
        		long result = db.update(tableNames[match], values, key+"=?", new String[]{keyValue});
        		if (result > 0) {
        			getContext().getContentResolver().notifyChange(CONTENT_URIS[match], null);
        			return uri.buildUpon().appendPath(keyValue).build();
        		}
        	} catch (Exception e) {
        		Log.e(TAG, "update " + tableNames[match] + " failed: " + e);
        	}
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        // Only the helper is built here; the database file is opened on the first query or write.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs,
            String sortOrder) {
    	
    	// query does not reject item or unknown codes until it has the database.
    	int match = matchUri(uri);

    	SQLiteDatabase db = dbHelper.getReadableDatabase();
    	Cursor c = null;
    	// An unknown URI or a missing database returns an empty MatrixCursor, not null. It uses
    	// the caller's projection, or a single _id column when none is given.
    	if (db == null || match < 0) {
    		return new MatrixCursor(projection == null ? new String[]{ BaseColumns._ID
    				} : projection, 1);
    	}

    	if (match < tableNames.length) {
    		try {
    			switch (match) {
    			// user_ids with no selection is read as a plain table; with a selection, the
    			// selection is expected to carry the list type in whereArgs[0] and the rows are
    			// joined with the user table.
    			case USER_IDS: {
    				if (where == null && whereArgs == null) {
    					c = db.query(
    							tableNames[match], projection, where, whereArgs, null, null,
    							sortOrder);
    				} else {
    					String sqlStatement = buildJoinQuery(tableNames[match], projection, where, whereArgs, sortOrder);
    					// The whole join SQL is logged at debug level before it runs.
    					Log.d(TAG, "Query: [" + sqlStatement + "]" + whereArgs);
    					c = db.rawQuery(sqlStatement, whereArgs);
    				}
    				break;
    			}
    			// Every other table is a direct query with the caller's arguments.
    			default:
    				c = db.query(tableNames[match], projection, where, whereArgs, null, null,
    						sortOrder);
    				break;
    			}
    		} catch (Exception e) {
    			// On failure c stays null, and query returns null instead of an empty cursor.
    			Log.e(TAG, "select from " + tableNames[match] + " where " + where + " " + whereArgs + " failed: ", e);
    		}
    	} else {
    		// Item query: the row id from the path is added to the caller's clause, in the same
    		// way as delete and update.
    		String tableName = tableNames[match - tableNames.length];

    		String sql;
    		// Wrap where clause with _id
    		if (TextUtils.isEmpty(where)) {
    			sql = "_id = " + uri.getLastPathSegment();
    		} else {
    			sql = where + " AND _id = " + uri.getLastPathSegment();
    		}
    		try {
    			c = db.query(tableName, projection, sql, whereArgs, null, null, sortOrder);
    		} catch (Exception e) {
    			Log.d(TAG, "update " + tableName + " where " + sql + " " + whereArgs + " failed: " + e);
    		}
    	}
    	if (c != null) {
    		// The cursor watches the requested uri, so notifyChange calls on that uri reach it.
    		c.setNotificationUri(getContext().getContentResolver(), uri);
    	}
    	return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {

        int n = 0;
        int match = matchUri(uri);
       
        // Unknown URIs update nothing and return 0.
        if (match < 0)
            return 0;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db == null)
            return 0;

        if (match < tableNames.length) {

            try {
                // Whole-table update: it runs the caller's clause and returns the number of rows
                // changed.
                int affected = db.update(tableNames[match], values, where, whereArgs);
                if (affected > 0) {
                    Context context = getContext();
                    ContentResolver resolver = context.getContentResolver();
                    resolver.notifyChange(uri, null);
                    if(match == USER){
                        // Changes to user rows also notify user_ids, because user_ids join queries
                        // read user columns.
                        resolver.notifyChange(ChunyuContract.UserIdsTable.contentUri, null);
                    }
                }
                n = affected;
            } catch (Exception e) {
                Log.d(TAG, "update " + tableNames[match] + " where " + where + " " + whereArgs + " failed: " + e);
            }
        } else {

            // Item update: it limits the caller's clause to the row whose _id is the last path
            // segment, and sends no notification.
            String tableName = tableNames[match - tableNames.length];
            String sql;
            if (TextUtils.isEmpty(where)) {
                sql = "_id = " + uri.getLastPathSegment();
            } else {
                sql = where + " AND _id = " + uri.getLastPathSegment();
            }
            
            try {
                // A failed update is logged at debug level, and the method returns 0.
                n = db.update(tableName, values, sql, whereArgs);
            } catch (Exception e) {
                Log.d(TAG, "update " + tableName + " where " + sql + " " + whereArgs + " failed: " + e);
            }
        }

        return n;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int cnt=0;

        // An empty array writes nothing.
        if (values.length <= 0)
            return 0;

        int match = matchUri(uri);
        if (match < 0)
            return 0;
        // Item URIs are rejected; batches are accepted only for whole tables.
        if (match >= tableNames.length)
            return 0;

		switch (match) {
		// user rows are saved as a batch inside one transaction: each row first updates any row
		// with the same user_id and is inserted only if none matched. Rows without a user_id are
		// skipped and not counted.
		case USER: {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                db.beginTransaction();
                for (ContentValues value : values) {
                    String user_id = value.getAsString("user_id");
                    // Update by user_id, insert if there was none
                    if (!TextUtils.isEmpty(user_id) && (db.update(tableNames[match], value,
                            "user_id =? ", new String[]{user_id}) > 0
                            || 0 < db.insert(tableNames[match], "_id", value))) {
                        cnt++;
                    }
                    // Lets other threads waiting on the database run between rows during a long
                    // batch.
                    db.yieldIfContendedSafely();
                }
                // Without this call, endTransaction rolls back every row in the batch, for example
                // after an exception.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e(TAG, "bulkInsert " + tableNames[match] + " failed: ", e);
            } finally {
                db.endTransaction();
            }
            if (cnt > 0) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
            break;
        }
		case TASK:
        case FEEDBACK: 
        case RANKING_INFO: 
        case DETIAL:
        case CUSTMER	:{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				// Only values[0] is checked for the flag. It is removed before inserting so it is
				// not written as a column, and it clears the whole table.
				boolean firstPage = values[0].containsKey("first_page");
				if (firstPage) {//只有是重新加载的时候
					values[0].remove("first_page");
					db.delete(tableNames[match], null, null);
				}
			} catch (Exception e) {
				Log.e(TAG, "delete from " + tableNames[match] + " failed: ", e);
			}
			// The base ContentProvider.bulkInsert calls insert for each row and counts the
			// non-null results. These tables send no notification on insert, so one notification
			// follows the batch.
			cnt = super.bulkInsert(uri, values);
			if(cnt>0){
				getContext().getContentResolver().notifyChange(uri, null);
			}

			break;
		}
        case STORE:{

            try {
            	SQLiteDatabase db = dbHelper.getWritableDatabase();
                // store is cleared on every batch, whether or not first_page is present.
                db.delete(tableNames[match], null, null);
                cnt = super.bulkInsert(uri, values);
                if(cnt>0){
                    getContext().getContentResolver().notifyChange(uri, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            break;
        }
        case QUESTION:{
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                // question is cleared only for the test_type of values[0]; rows with other test
                // types remain.
                if(values[0].containsKey("first_page")){
                    String test_type = values[0].getAsString("test_type");
                    values[0].remove("first_page");
                	db.delete(tableNames[match], "test_type=? ", new String[]{test_type});
                }
        	} catch (Exception e) {

            	 Log.e(TAG, "delete from " + tableNames[match] + " failed: ", e);
            }
            cnt =  super.bulkInsert(uri, values);
            if(cnt>0){
                getContext().getContentResolver().notifyChange(uri, null);
            }
            break;
        }
        case BANNER: {
            if (values == null)
                return 0;
            try {
            	SQLiteDatabase db = dbHelper.getWritableDatabase();
                // banner always replaces the rows for values[0]'s place, with no first_page flag
                // involved.
                String place = values[0].getAsString("place");
                db.delete(tableNames[match], "place=?", new String[]{place});
            } catch (Exception e) {
            	Log.d(TAG, "delete from " + tableNames[match] + " failed: ", e);
            }
            cnt =  super.bulkInsert(uri, values);
            if(cnt>0){
                getContext().getContentResolver().notifyChange(uri, null);
            }
            break;
        }
        case SOCIAL_QUESTION:{
        	SQLiteDatabase db = dbHelper.getWritableDatabase();
            // social_question is cleared only for the category_type of values[0] when the batch is
            // a first page.
            String key_word = values[0].getAsString("category_type");
            boolean firstPage_key_word = values[0].containsKey("first_page");
            try {
            	if(firstPage_key_word) {
            		values[0].remove("first_page");
                    db.delete(tableNames[match], "category_type=? ", new String[]{key_word});
            	}
        	} catch (Exception e) {
        		Log.e(TAG, "delete from " + tableNames[match] + " failed: ", e);
            }
            cnt =  super.bulkInsert(uri, values);
            if(cnt>0){
                getContext().getContentResolver().notifyChange(uri, null);
            }
            break;
        }
        case USER_IDS: {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // list_type and category_type are read from values[0] only and then apply to the whole
            // batch; the current account id, or "0", becomes the id rows' user_id.
            String list_type = values[0].getAsString("list_type");
            String category_type = values[0].getAsString("category_type");
            String user_id = AccountManager.getUserId()==null?"0":AccountManager.getUserId();

            int contactCnt = 0;
            try {
                db.beginTransaction();

                // Clear old ids if request first page.
                values[0].remove("list_type");
                values[0].remove("category_type");
                boolean firstPage = values[0].containsKey("first_page");

                if (firstPage) {
                    values[0].remove("first_page");
                    // A first page removes only this account's id rows for this list type and
                    // category, leaving other lists alone.
                    db.delete(tableNames[match], "list_type=? AND category_type=? AND user_id=? ", new String[]{list_type,category_type,user_id});
                }

                // Save the user ids.
                if(values.length == 1 && values[0].size() == 0){
                    contactCnt = 1;
                    cnt = 1;
                }
                else{
                    for (ContentValues value : values) {
                        // list_ids is kept aside so the rest of the row can go into the type's own
                        // table. For buildJoinQuery to find the entry later, list_ids must equal
                        // that row's user_id.
                        String list_ids = value.getAsString("list_ids");
                        value.remove("list_ids");
                        // 插入具体的条目到user表中保存
                        if (insertOrUpdate(db, value, list_type)) {
                            contactCnt++;
                        }
                        
                        // The caller's ContentValues objects are changed in place and reused as
                        // user_ids rows.
                        value.clear();
                        // 插入到user_ids表中保存
                        value.put("list_ids", list_ids);
                        value.put("user_id", user_id);
                        value.put("list_type", list_type);
                        value.put("category_type", category_type);

                        // Update or insert
                        if (db.update(tableNames[match], value,
                                "list_type =? AND category_type =? AND list_ids =? AND user_id =? ",
                                new String[] {
                        		list_type, category_type, list_ids, user_id
                                }) > 0 || 0 < db.insert(tableNames[match], "_id", value)) {
                        	cnt ++;
                        }
                        db.yieldIfContendedSafely();
                    }
                }
                
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.d(TAG, "bulkInsert " + tableNames[match] + " failed: ", e);
            }
            finally {
                db.endTransaction();
            }

            // The id list changed.
            if (cnt > 0) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
            // The entries of the listed type changed.
            if(contactCnt>0) {
                // The second notification goes to the URI of the listed entries' table;
                // getUriByType gives a URI only for list type "1".
                getContext().getContentResolver().notifyChange(getUriByType(list_type), null);
            }
            break;
        }
        case FORUM_ITEM:
        case VIDEO_LIST:
        case REPLY:
        case EVENT:
        case EXPERT: {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                // For these tables, a first page removes only the rows whose type equals
                // values[0]'s type. For example, {first_page, type "3", ...} runs "type='3'", and
                // then the rows are inserted.
                if(values[0].containsKey("first_page")){
                    String id = values[0].getAsString("type");
                    values[0].remove("first_page");
                    db.delete(tableNames[match], "type=? ", new String[]{id});
                }
            } catch (Exception e) {
            	 Log.e(TAG, "delete from " + tableNames[match] + " failed: ", e);
            }
            cnt =  super.bulkInsert(uri, values);
            if(cnt>0){
                getContext().getContentResolver().notifyChange(uri, null);
            }
            break;
        }

        // event_coupon and sign_in_code follow the same rule: values[0]'s type decides which rows
        // a first page removes.
        case FREE_CHARGE:
        case SIGN_IN: {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                if(values[0].containsKey("first_page")){
                    String id = values[0].getAsString("type");
                    values[0].remove("first_page");
                    db.delete(tableNames[match], "type=? ", new String[]{id});
                }
            } catch (Exception e) {
                Log.e(TAG, "delete from " + tableNames[match] + " failed: ", e);
            }
            cnt =  super.bulkInsert(uri, values);
            if(cnt>0){
                getContext().getContentResolver().notifyChange(uri, null);
            }
            break;
        }
        // exchange also clears only the type found in values[0].
        case EXCHANGE: {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                if(values[0].containsKey("first_page")){
                    String id = values[0].getAsString("type");
                    values[0].remove("first_page");
                    db.delete(tableNames[match], "type=? ", new String[]{id});
                }
            } catch (Exception e) {
                Log.e(TAG, "delete from " + tableNames[match] + " failed: ", e);
            }
            cnt =  super.bulkInsert(uri, values);
            if(cnt>0){
                getContext().getContentResolver().notifyChange(uri, null);
            }
            break;
        }
        // dynamic is paged in the same way: old rows of values[0]'s type are deleted only on a
        // first page.
        case DYNAMIC: {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                if(values[0].containsKey("first_page")){
                    String id = values[0].getAsString("type");
                    values[0].remove("first_page");
                    db.delete(tableNames[match], "type=? ", new String[]{id});
                }
            } catch (Exception e) {
                Log.e(TAG, "delete from " + tableNames[match] + " failed: ", e);
            }
            cnt =  super.bulkInsert(uri, values);
            if(cnt>0){
                getContext().getContentResolver().notifyChange(uri, null);
            }
            break;
        }
        // voice_live uses the same first_page and type rule.
        case VOICELIVE: {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                if(values[0].containsKey("first_page")){
                    String id = values[0].getAsString("type");
                    values[0].remove("first_page");
                    db.delete(tableNames[match], "type=? ", new String[]{id});
                }
            } catch (Exception e) {
                Log.e(TAG, "delete from " + tableNames[match] + " failed: ", e);
            }
            cnt =  super.bulkInsert(uri, values);
            if(cnt>0){
                getContext().getContentResolver().notifyChange(uri, null);
            }
            break;
        }
        // charge follows the same rule, and this is the last table with a first_page rule.
        case CHARGE: {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                if(values[0].containsKey("first_page")){
                    String id = values[0].getAsString("type");
                    values[0].remove("first_page");
                    db.delete(tableNames[match], "type=? ", new String[]{id});
                }
            } catch (Exception e) {
                Log.e(TAG, "delete from " + tableNames[match] + " failed: ", e);
            }
            cnt =  super.bulkInsert(uri, values);
            if(cnt>0){
                getContext().getContentResolver().notifyChange(uri, null);
            }
            break;
        }
        // Only message_notify and local_exception reach this branch. Their rows go straight
        // through insert with no clearing and no added notification; message_notify still notifies
        // once per row through insert.
        default:{
            try {
            	cnt =  super.bulkInsert(uri, values);
            }catch (Exception e) {
            	e.printStackTrace();
            }
            break;
        }

        }
        // The count depends on the branch: rows saved for user, id rows for user_ids, and
        // otherwise the number of successful inserts.
        return cnt;
    }
}
