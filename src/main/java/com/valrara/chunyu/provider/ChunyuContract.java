/*
 * Defines the SQLite schema behind a content provider: one nested class per table, each pairing a
 * content URI under a shared base URI with a static createTable method that runs CREATE TABLE IF
 * NOT EXISTS. That statement leaves an existing table untouched, so columns missing from an
 * existing table are added only by the add… methods. Those methods ask
 * DataProvider.tableDefinitionContains about each column and run ALTER TABLE only when it reports
 * the column absent, printing and swallowing any SQLException. Four tables also build a unique
 * index and ignore any failure, so createTable can be rerun. No state is kept; each caller passes
 * in an open database.
 */
package com.valrara.chunyu.provider;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Each nested class implements BaseColumns for the "_id" column name, which every table here
 * declares as INTEGER PRIMARY KEY. SQLite treats that column as the rowid and assigns one when an
 * insert leaves it null.
 */
public class ChunyuContract {

    /**
     * Shared base URI; every table URI below is built by appending the table's own name to it as
     * one path segment.
     */
    public static final Uri contentUri = Uri.parse("content://com.valrara.chunyufree");

    public static final class DynamicTable implements BaseColumns {

        /**
         * The appended segment matches the SQL table name exactly. The same holds for every other
         * table class in this contract.
         */
        public static final Uri contentUri = Uri.withAppendedPath(ChunyuContract.contentUri, "dynamic");

        public static final void createTable(SQLiteDatabase database) {
            // reply_number is TEXT here but INTEGER in the reply table. With TEXT affinity, SQLite
            // stores a number written here as text, so sorting on it is lexicographic: "10" sorts
            // before "9".
            database.execSQL("CREATE TABLE if NOT EXISTS dynamic (_id INTEGER PRIMARY KEY, share_id INTEGER DEFAULT 0, " +
                    "user_id INTEGER DEFAULT 0, user_name TEXT, user_sex TEXT, title TEXT, " +
                    "user_head TEXT, content TEXT, content_image TEXT, reply_number TEXT, " +
                    "created_at TEXT, status TEXT, like_status INTEGER DEFAULT 0, " +
                    "like_number INTEGER DEFAULT 0, type TEXT " +
                    ")");
        }

        /**
         * Run on a database whose dynamic table may lack these columns. On a table just made by
         * createTable, both checks should find the columns and nothing runs.
         */
        public static final void addLikeColumns(SQLiteDatabase database){
            try {
                // Each column is checked separately, so a table that already has like_status but
                // lacks like_number gets only the second ALTER.
                if(!DataProvider.tableDefinitionContains(database, "dynamic", "like_status")) {
                    // Rows that already exist take the DEFAULT, so each row is treated as unliked
                    // with a count of 0 until it is rewritten.
                    database.execSQL("ALTER TABLE dynamic ADD COLUMN like_status INTEGER DEFAULT 0 ");
                }
                if(!DataProvider.tableDefinitionContains(database, "dynamic", "like_number")) {
                    database.execSQL("ALTER TABLE dynamic ADD COLUMN like_number INTEGER DEFAULT 0 ");
                }
            }catch (SQLException sqlE) {
                // One try block covers both ALTERs, so if the first throws, the second is skipped
                // for this call. The failure is only printed and never reaches the caller.
                sqlE.printStackTrace();
            }
        }
    }

    public static final class ForumItemTable implements BaseColumns {

        public static final Uri contentUri = Uri.withAppendedPath(ChunyuContract.contentUri, "forum_item");

        public static final void createTable(SQLiteDatabase database) {
            // like_number, view_number and reply_number are TEXT, unlike the INTEGER like_number
            // in dynamic. A new row with no category_id gets 1, not 0.
            database.execSQL("CREATE TABLE if NOT EXISTS forum_item (_id INTEGER PRIMARY KEY, forum_id INTEGER DEFAULT 0, " +
                    "type INTEGER DEFAULT 0, is_like INTEGER DEFAULT 0, " +
                    "title TEXT, content TEXT, " +
                    "web_url TEXT, url TEXT, "+
                    "view_number TEXT, like_number TEXT, reply_number TEXT, " +
                    "category_id INTEGER DEFAULT 1, created_at TEXT" +
                    ")");
        }

        /**
         * The same guarded pattern as in dynamic: reply_number is added without a default, so
         * existing rows read NULL there, while is_like reads 0.
         */
        public static final void addForumColumns(SQLiteDatabase database){
            try {
                if(!DataProvider.tableDefinitionContains(database, "forum_item", "reply_number")) {
                    database.execSQL("ALTER TABLE forum_item ADD COLUMN reply_number TEXT ");
                }
                if(!DataProvider.tableDefinitionContains(database, "forum_item", "is_like")) {
                    database.execSQL("ALTER TABLE forum_item ADD COLUMN is_like INTEGER DEFAULT 0 ");
                }
            }catch (SQLException sqlE) {
                sqlE.printStackTrace();
            }
        }
    }

    public static final class FeedbackTable implements BaseColumns {

        public static final Uri contentUri = Uri.withAppendedPath(ChunyuContract.contentUri, "feedback");

        public static final void createTable(SQLiteDatabase database) {
            // feedback_id and user_id default to 0 when an insert omits them. Nothing here keeps
            // feedback_id unique, so several rows can share an id.
            database.execSQL("CREATE TABLE if NOT EXISTS feedback (_id INTEGER PRIMARY KEY, feedback_id INTEGER DEFAULT 0, " +
                    "user_id INTEGER DEFAULT 0, problem TEXT, " +
                    "problem_img TEXT, answer TEXT, " +
                    "answer_img TEXT, status TEXT, " +
                    "reply_at TEXT, created_at TEXT" +
                    ")");
        }
    }

    public static final class CustomerTable implements BaseColumns {

        public static final Uri contentUri = Uri.withAppendedPath(ChunyuContract.contentUri, "customer");

        public static final void createTable(SQLiteDatabase database) {
            // customer_id is TEXT while exchange_id and user_id are INTEGER, so values compared
            // against customer_id should be passed as strings.
            database.execSQL("CREATE TABLE if NOT EXISTS customer (_id INTEGER PRIMARY KEY, exchange_id INTEGER DEFAULT 0, " +
                    "user_id INTEGER DEFAULT 0, customer_name TEXT, " +
                    "exchange_store TEXT, discount TEXT, customer_id TEXT, " +
                    "created_at TEXT, status TEXT, type TEXT " +
                    ")");
        }
    }

    public static final class ExpertTable implements BaseColumns {

        public static final Uri contentUri = Uri.withAppendedPath(ChunyuContract.contentUri, "expert");

        public static final void createTable(SQLiteDatabase database) {
            // The same layout as customer but without a unique index. Repeated inserts for one
            // expert_id add rows rather than replacing one.
            database.execSQL("CREATE TABLE if NOT EXISTS expert (_id INTEGER PRIMARY KEY, expert_id INTEGER DEFAULT 0, " +
                    "user_id INTEGER DEFAULT 0, expert_name TEXT, " +
                    "expert_head TEXT, expert_des TEXT, experience TEXT, " +
                    "created_at TEXT, status TEXT, type TEXT " +
                    ")");
        }
    }

    public static final class EventCouponTable implements BaseColumns {

        public static final Uri contentUri = Uri.withAppendedPath(ChunyuContract.contentUri, "event_coupon");

        public static final void createTable(SQLiteDatabase database) {
            // Every column except _id is TEXT, including event_id, user_id and point, so numeric
            // ids are stored and compared as strings here.
            database.execSQL("CREATE TABLE if NOT EXISTS event_coupon (_id INTEGER PRIMARY KEY, event_id TEXT, " +
                    "user_id TEXT, coupon_id TEXT, name TEXT, url TEXT, code TEXT, " +
                    "received_at TEXT, expiry_date TEXT, level_name TEXT, created_at TEXT, " +
                    "type TEXT, coupon_error TEXT, description TEXT, point TEXT" +
                    ")" );
        }
        /**
         * Only coupon_error is checked. Every other column is assumed present in any existing
         * event_coupon table.
         */
        public static final void addCouponErrorColumn(SQLiteDatabase database){
            try {
                if(!DataProvider.tableDefinitionContains(database, "event_coupon", "coupon_error")) {
                    database.execSQL("ALTER TABLE event_coupon ADD COLUMN coupon_error TEXT ");
                }
            }catch (SQLException sqlE) {
                sqlE.printStackTrace();
            }
        }
    }

    public static final class MessageNotifyTable implements BaseColumns {

        public static final Uri contentUri = Uri.withAppendedPath(ChunyuContract.contentUri, "message_notify");

        public static final void createTable(SQLiteDatabase database) {
            // The user column is named userId in camel case, unlike user_id in every other table,
            // so selections on this table must use that spelling. update_time is INTEGER and
            // defaults to 0.
            database.execSQL("CREATE TABLE if NOT EXISTS message_notify (_id INTEGER PRIMARY KEY, message_id INTEGER DEFAULT 0, " +
                    "system_type INTEGER DEFAULT 0, update_time INTEGER DEFAULT 0, " +
                    "text_content TEXT, image_content TEXT, " +
                    "type_id TEXT, userId TEXT, " +
                    "is_new INTEGER DEFAULT 0, content TEXT, " +
                    "link TEXT, data TEXT " +
                    ")");
        }
    }

    public static final class ExchangeTable implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(ChunyuContract.contentUri, "exchange");

        public static final void createTable(SQLiteDatabase database) {
            // Column names include exchange, which repeats the table name, and describe.
            // limit_number and exchange default to 0, so missing values read as 0 rather than
            // NULL.
            database.execSQL("CREATE TABLE if NOT EXISTS exchange (_id INTEGER PRIMARY KEY, reward_id INTEGER DEFAULT 0, " +
                    "user_id INTEGER DEFAULT 0, reward_name TEXT, point TEXT, status TEXT, describe TEXT, " +
                    "rank TEXT, type TEXT, limit_number INTEGER DEFAULT 0, exchange INTEGER DEFAULT 0, created_at TEXT" +
                    ")");
        }

        /**
         * type is added as TEXT without a default, so rows that already exist read NULL for it
         * until they are rewritten.
         */
        public static final void addTypeColumn(SQLiteDatabase database){
            try {
                if(!DataProvider.tableDefinitionContains(database, "exchange", "type")){
                    database.execSQL("ALTER TABLE exchange ADD COLUMN type TEXT ");
                }
            }catch (SQLException sqlE) {
                sqlE.printStackTrace();
            }
        }

        /**
         * Kept apart from addTypeColumn, each with its own try block. A failure adding one column
         * does not stop a later call from adding the other.
         */
        public static final void addExchangeColumn(SQLiteDatabase database){
            try {
                if(!DataProvider.tableDefinitionContains(database, "exchange", "exchange")) {
                    database.execSQL("ALTER TABLE exchange ADD COLUMN exchange INTEGER DEFAULT 0 ");
                }
            }catch (SQLException sqlE) {
                sqlE.printStackTrace();
            }
        }

    }

    /**
     * The URI path and table name are "task". Lookups must use "task".
     */
    public static final class TaskTable implements BaseColumns {
        /**
         * The URI segment here is the same "task" name used by the SQL below.
         */
        public static final Uri contentUri = Uri.withAppendedPath(ChunyuContract.contentUri, "task");

        public static final void createTable(SQLiteDatabase database) {
            // Two id columns: _id is the local rowid, and id holds a separate value that the
            // unique index below keys on.
            database.execSQL("CREATE TABLE if NOT EXISTS task (_id INTEGER PRIMARY KEY, id INTEGER DEFAULT 0, " +
                    "current_times INTEGER DEFAULT 0, max_times INTEGER DEFAULT 0, " +
                    "status INTEGER DEFAULT 0, name TEXT, points INTEGER DEFAULT 0, " +
                    "type INTEGER DEFAULT 0" +
                    ")");
            // CREATE UNIQUE INDEX has no IF NOT EXISTS, so a second call throws once the index is
            // there. This catch is what lets createTable run again without failing.
            try{
                // Because id defaults to 0, two inserts that both omit id collide on the index:
                // the first stores 0 and the second fails. If existing rows already share an id,
                // creating the index fails and the catch swallows that too, leaving the table
                // without the index.
                database.execSQL("CREATE UNIQUE INDEX Mission_id ON task (id)");
            }catch(SQLException e)
            {   //Mission_id已经存在
            }
        }
    }

    public static final class DetialTable implements BaseColumns {
        /**
         * Table and URI segment are both spelled "detial", so lookups must use that spelling.
         */
        public static final Uri contentUri = Uri.withAppendedPath(ChunyuContract.contentUri, "detial");

        public static final void createTable(SQLiteDatabase database) {
            // The same columns as task, but no unique index is created, so several rows may share
            // one id.
            database.execSQL("CREATE TABLE if NOT EXISTS detial (_id INTEGER PRIMARY KEY, id INTEGER DEFAULT 0, " +
                    "current_times INTEGER DEFAULT 0, max_times INTEGER DEFAULT 0, " +
                    "status INTEGER DEFAULT 0, name TEXT, points INTEGER DEFAULT 0, " +
                    "type INTEGER DEFAULT 0" +
                    ")");
        }
    }

    public static final class RankingInfoTable implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(ChunyuContract.contentUri, "ranking_info");

        public static final void createTable(SQLiteDatabase database) {
            // ranking, current_times and points are INTEGER, so ordering by them is numeric,
            // unlike the TEXT counters in forum_item.
            database.execSQL("CREATE TABLE if NOT EXISTS ranking_info (_id INTEGER PRIMARY KEY, ranking INTEGER DEFAULT 0, " +
                    "current_times INTEGER DEFAULT 0, name TEXT, head_url TEXT, points INTEGER DEFAULT 0, " +
                    "type INTEGER DEFAULT 0" +
                    ")");
        }
    }

    public static final class BannerTable implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(ChunyuContract.contentUri, "banner");

        public static final void createTable(SQLiteDatabase database) {
            // banner_id defaults to 0 and is made unique below, so an insert that omits banner_id
            // collides with any earlier row that also omitted it.
            database.execSQL("CREATE TABLE if NOT EXISTS banner (_id INTEGER PRIMARY KEY, banner_id INTEGER DEFAULT 0, " +
                    "topic_id INTEGER DEFAULT 0, place TEXT, title TEXT, url TEXT, image TEXT, " +
                    "type INTEGER DEFAULT 0, data TEXT, other TEXT " +
                    ")");
            // The catch here takes any Exception, not just SQLException. It swallows both the
            // already-exists case and any failure from duplicate banner_id values.
            try{
                database.execSQL("CREATE UNIQUE INDEX Banner_id ON banner (banner_id)");
            }catch(Exception e){
                //Banner_id已经存在
            }

        }
    }

    public static final class StoreTable implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(ChunyuContract.contentUri, "store");

        public static final void createTable(SQLiteDatabase database) {
            // store_id is TEXT with no default, so a row that leaves it out stores NULL.
            database.execSQL("CREATE TABLE if NOT EXISTS store (_id INTEGER PRIMARY KEY, store_id TEXT, " +
                    "province TEXT, province_id INTEGER DEFAULT 0, is_course INTEGER DEFAULT 0, city TEXT, city_id INTEGER DEFAULT 0, " +
                    "area TEXT, area_id INTEGER DEFAULT 0, name TEXT " +
                    ")");
            // SQLite unique indexes treat NULLs as distinct, so any number of rows may have a NULL
            // store_id, while two rows with the same non-null store_id cannot both be stored.
            try{
                database.execSQL("CREATE UNIQUE INDEX store_id ON store (store_id)");
            }catch(Exception e)
            {   //store_id已经存在
            }
        }
    }

    public static final class EventTable implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(ChunyuContract.contentUri, "event");

        public static final void createTable(SQLiteDatabase database) {
            // activity_status and course_end are INTEGER with default 0; every other column is
            // TEXT.
            database.execSQL("CREATE TABLE if NOT EXISTS event (_id INTEGER PRIMARY KEY, user_id TEXT, " +
                    "activity_id TEXT, type TEXT, activity_status INTEGER DEFAULT 0, activity_time TEXT, " +
                    "store_id TEXT, store_name TEXT, store_address TEXT, course_id TEXT, store_phone TEXT, " +
                    "course_name TEXT, course_time TEXT, course_type TEXT, course_status TEXT, sign_in_id TEXT, " +
                    "reply_status TEXT, reply_id TEXT, course_end INTEGER DEFAULT 0 " +
                    ")");
        }

        /**
         * The three columns are added in order under one try block. If adding sign_in_id throws,
         * reply_status and reply_id are not attempted in that call.
         */
        public static final void addSignInColumns(SQLiteDatabase database){
            try {
                if(!DataProvider.tableDefinitionContains(database, "event", "sign_in_id")) {
                    database.execSQL("ALTER TABLE event ADD COLUMN sign_in_id TEXT ");
                }
                if(!DataProvider.tableDefinitionContains(database, "event", "reply_status")) {
                    database.execSQL("ALTER TABLE event ADD COLUMN reply_status TEXT ");
                }
                if(!DataProvider.tableDefinitionContains(database, "event", "reply_id")) {
                    database.execSQL("ALTER TABLE event ADD COLUMN reply_id TEXT ");
                }
            }catch (SQLException sqlE) {
                sqlE.printStackTrace();
            }
        }
    }

    public static final class SignInCodeTable implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(ChunyuContract.contentUri, "sign_in_code");

        public static final void createTable(SQLiteDatabase database) {
            // The store id column is named stores_id here but store_id in the event and store
            // tables, so joins or copies between them must map the names.
            database.execSQL("CREATE TABLE if NOT EXISTS sign_in_code (_id INTEGER PRIMARY KEY, code_id TEXT, " +
                    "user_id TEXT, course_id TEXT, course_name TEXT, url TEXT, stores_id TEXT, store_name TEXT, " +
                    "store_address TEXT, store_phone TEXT, course_time TEXT, code TEXT, course_type TEXT, " +
                    "created_at TEXT, type TEXT " +
                    ")");
        }
    }

    public static final class VoiceLiveTable implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(ChunyuContract.contentUri, "voice_live");

        public static final void createTable(SQLiteDatabase database) {
            // view_number, like_number and audio_number are TEXT, while is_like, live_status,
            // user_type, type and status are INTEGER flags defaulting to 0.
            database.execSQL("CREATE TABLE if NOT EXISTS voice_live (_id INTEGER PRIMARY KEY, live_id INTEGER DEFAULT 0, " +
                    "live_user_id TEXT, host_user_id TEXT, live_title TEXT, live_des TEXT, url TEXT, " +
                    "view_number TEXT, like_number TEXT, is_like INTEGER DEFAULT 0, live_status INTEGER DEFAULT 0, " +
                    "user_type INTEGER DEFAULT 0, audio_number TEXT, type INTEGER DEFAULT 0, " +
                    "status INTEGER DEFAULT 0, user_id TEXT, created_at TEXT" +
                    ")");
        }
    }

    public static final class QuestionTable implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(ChunyuContract.contentUri, "question");

        public static final void createTable(SQLiteDatabase database) {
            // Each question has exactly four fixed answer slots, pairs of answer_idN and
            // answer_contentN. A question with fewer answers leaves the remaining slots NULL, and
            // more than four cannot be stored in one row.
            database.execSQL("CREATE TABLE if NOT EXISTS question (_id INTEGER PRIMARY KEY, question_id INTEGER DEFAULT 0, " +
                    "title TEXT, required TEXT, answer_type TEXT, answer_id1 TEXT, answer_id2 TEXT, " +
                    "answer_id3 TEXT, answer_id4 TEXT, answer_content1 TEXT, answer_content2 TEXT, " +
                    "answer_content3 TEXT, answer_content4 TEXT, test_type TEXT, created_at TEXT" +
                    ")");
        }
    }

    public static final class VideoListTable implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(ChunyuContract.contentUri, "video_list");

        public static final void createTable(SQLiteDatabase database) {
            // like_size and view_number are TEXT, so ordering by them follows string order.
            // original and type default to 0.
            database.execSQL("CREATE TABLE if NOT EXISTS video_list (_id INTEGER PRIMARY KEY, video_id INTEGER DEFAULT 0, " +
                    "category_id TEXT, type INTEGER DEFAULT 0, " +
                    "original INTEGER DEFAULT 0, title TEXT, like_size TEXT, " +
                    "video_url TEXT, video_length TEXT, recommend TEXT, url TEXT, " +
                    "view_number TEXT, status TEXT, user_id TEXT, created_at TEXT" +
                    ")");
        }
    }

    public static final class ReplyTable implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(ChunyuContract.contentUri, "reply");

        public static final void createTable(SQLiteDatabase database) {
            // reply_number and rating are INTEGER, unlike the TEXT reply_number in dynamic and
            // forum_item. All quote_… columns stay NULL when a reply quotes nothing.
            database.execSQL("CREATE TABLE if NOT EXISTS reply (_id INTEGER PRIMARY KEY, reply_id TEXT, " +
                    "video_id TEXT, user_id TEXT, floor TEXT, user_name TEXT, header_url TEXT, " +
                    "user_position TEXT, reply_content TEXT, type INTEGER DEFAULT 0, reply_number INTEGER DEFAULT 0, " +
                    "title TEXT, quote_content TEXT, quote_id TEXT, " +
                    "quote_user_id TEXT, quote_user_name TEXT, quote_user_position TEXT, topic_id TEXT, " +
                    "rating INTEGER DEFAULT 0, topic_user_id TEXT, created_at TEXT" +
                    ")");
        }

        /**
         * topic_id and topic_user_id are added as TEXT without defaults, so older rows read NULL,
         * while rating reads 0 for them.
         */
        public static final void addReplyColumns(SQLiteDatabase database){
            try {
                if(!DataProvider.tableDefinitionContains(database, "reply", "topic_id")) {
                    database.execSQL("ALTER TABLE reply ADD COLUMN topic_id TEXT ");
                }
                if(!DataProvider.tableDefinitionContains(database, "reply", "rating")) {
                    database.execSQL("ALTER TABLE reply ADD COLUMN rating INTEGER DEFAULT 0 ");
                }
                if(!DataProvider.tableDefinitionContains(database, "reply", "topic_user_id")) {
                    database.execSQL("ALTER TABLE reply ADD COLUMN topic_user_id TEXT ");
                }
            }catch (SQLException sqlE) {
                sqlE.printStackTrace();
            }
        }
    }

    public static final class UserTable implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(ChunyuContract.contentUri, "user");

        public static final void createTable(SQLiteDatabase database) {
            // type defaults to 1, not 0, so a user row inserted without a type reads 1. token and
            // im_token are plain TEXT columns in this table.
            database.execSQL("CREATE TABLE if NOT EXISTS user (_id INTEGER PRIMARY KEY, user_id TEXT, " +
                    "nick_name TEXT, name TEXT, card TEXT, phone TEXT, age INTEGER DEFAULT 0, " +
                    "head_icon TEXT, sex INTEGER DEFAULT 0, create_time INTEGER DEFAULT 0, birthday INTEGER DEFAULT 0, " +
                    "type INTEGER DEFAULT 1, token TEXT, position TEXT, staff_limit TEXT, staff_sign TEXT, " +
                    "is_manager TEXT, editable INTEGER DEFAULT 0, is_expert INTEGER DEFAULT 0, im_token TEXT " +
                    ")");
            // user_id is TEXT with no default, so several rows may have a NULL user_id under the
            // unique index. A second row with the same non-null user_id cannot be stored.
            try{
                database.execSQL("CREATE UNIQUE INDEX User_id ON user (user_id)");
            }catch(Exception e)
            {   //User_id已经存在
            }
        }
        /**
         * Each of the three user migrations covers different columns and has its own try block, so
         * they can be called in any order and repeated.
         */
        public static final void addStaffLimitColumn(SQLiteDatabase database){
            try {
                if(!DataProvider.tableDefinitionContains(database, "user", "staff_limit")) {
                    database.execSQL("ALTER TABLE user ADD COLUMN staff_limit TEXT ");
                }
            }catch (SQLException sqlE) {
                sqlE.printStackTrace();
            }
        }

        /**
         * editable is added before staff_sign in one try block. If the first ALTER throws,
         * staff_sign is not attempted in that call.
         */
        public static final void addEditableColumns(SQLiteDatabase database){
            try {
                if(!DataProvider.tableDefinitionContains(database, "user", "editable")) {
                    database.execSQL("ALTER TABLE user ADD COLUMN editable INTEGER DEFAULT 0 ");
                }
                if(!DataProvider.tableDefinitionContains(database, "user", "staff_sign")) {
                    database.execSQL("ALTER TABLE user ADD COLUMN staff_sign TEXT ");
                }
            }catch (SQLException sqlE) {
                sqlE.printStackTrace();
            }
        }

        /**
         * is_expert is INTEGER with default 0, but is_manager is TEXT without a default, so older
         * rows read 0 and NULL respectively.
         */
        public static final void addExpertColumns(SQLiteDatabase database){
            try {
                if(!DataProvider.tableDefinitionContains(database, "user", "is_expert")) {
                    database.execSQL("ALTER TABLE user ADD COLUMN is_expert INTEGER DEFAULT 0 ");
                }
                if(!DataProvider.tableDefinitionContains(database, "user", "is_manager")) {
                    database.execSQL("ALTER TABLE user ADD COLUMN is_manager TEXT ");
                }
            }catch (SQLException sqlE) {
                sqlE.printStackTrace();
            }
        }

    }

    
    public static final class SocialQuestionTable implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(ChunyuContract.contentUri, "social_question");

        public static final void createTable(SQLiteDatabase database) {
            // answer_number, status and is_raffle are INTEGER with default 0; every other column,
            // including question_id, is TEXT.
            database.execSQL("CREATE TABLE if NOT EXISTS social_question (_id INTEGER PRIMARY KEY, user_id TEXT, " +
                    "answer TEXT, list_type TEXT, question_time TEXT, " +
                    "answer_time TEXT, answer_head TEXT, answer_name TEXT, category_type TEXT, topic_image TEXT," +
                    "created_at TEXT,question_id TEXT,key_word TEXT,answer_number INTEGER DEFAULT 0, " +
                    "status INTEGER DEFAULT 0, is_raffle INTEGER DEFAULT 0, question TEXT " +
                    ")");
        }
        /**
         * Only key_word is checked; status and is_raffle are handled by addStatusColumns.
         */
        public static final void addKeyWordColumn(SQLiteDatabase database){
            try {
                if(!DataProvider.tableDefinitionContains(database, "social_question", "key_word")) {
                    database.execSQL("ALTER TABLE social_question ADD COLUMN key_word TEXT ");
                }
            }catch (SQLException sqlE) {
                sqlE.printStackTrace();
            }
        }

        /**
         * The new columns get DEFAULT 0, so existing rows read status 0 and is_raffle 0 until
         * rewritten.
         */
        public static final void addStatusColumns(SQLiteDatabase database){
            try {
                if(!DataProvider.tableDefinitionContains(database, "social_question", "status")) {
                    database.execSQL("ALTER TABLE social_question ADD COLUMN status INTEGER DEFAULT 0 ");
                }
                if(!DataProvider.tableDefinitionContains(database, "social_question", "is_raffle")) {
                    database.execSQL("ALTER TABLE social_question ADD COLUMN is_raffle INTEGER DEFAULT 0 ");
                }
            }catch (SQLException sqlE) {
                sqlE.printStackTrace();
            }
        }
    }
    
    public static final class UserIdsTable implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(ChunyuContract.contentUri, "user_ids");

        public static final void createTable(SQLiteDatabase database) {
            // list_ids is one TEXT column per row, so any list of ids must be packed into and
            // parsed from a single string by the code that uses this table.
            database.execSQL("CREATE TABLE if NOT EXISTS user_ids (_id INTEGER PRIMARY KEY, list_type TEXT, " +
                    "user_id TEXT, category_type TEXT, list_ids TEXT " +
                    ")");
        }
    }

    public static final class ChargeTable implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(ChunyuContract.contentUri, "charge");

        public static final void createTable(SQLiteDatabase database) {
            // charge_number, charge_status and charge_time are INTEGER with default 0. A row
            // written without charge_time therefore reads 0, not NULL.
            database.execSQL("CREATE TABLE if NOT EXISTS charge (_id INTEGER PRIMARY KEY, charge_id TEXT, " +
                    "user_id TEXT, charge_des TEXT, charge_number INTEGER DEFAULT 0, charge_url TEXT, " +
                    "type INTEGER DEFAULT 0, charge_phone TEXT, charge_status INTEGER DEFAULT 0, charge_time INTEGER DEFAULT 0 " +
                    ")");
        }
    }

    public static final class LocalExceptionTable implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(ChunyuContract.contentUri, "local_exception");

        public static final void createTable(SQLiteDatabase database) {
            // stack_trace holds the whole trace as one TEXT value. version and system_version are
            // TEXT alongside device_model and brand columns.
            database.execSQL("CREATE TABLE if NOT EXISTS local_exception (_id INTEGER PRIMARY KEY, version TEXT, " +
                    "system_version TEXT, system_model TEXT, device_brand TEXT, user_id TEXT, " +
                    "stack_trace TEXT, list_ids TEXT " +
                    ")");
        }
    }

}
