/*
 * Stores map terminals, their descriptions, comments and like states in a local SQLite database,
 * and reads them back as model objects. Terminals keep their list-valued fields (open hours,
 * images, currencies) as Gson JSON text. They link to a description row through the infoid column,
 * which addTerminal and updateTerminal write as -1 and updateTerminalWithInfo sets; comments link
 * to a description through the same column name. Every data method uses the one writable
 * connection opened in the constructor, and removal cascades by hand from terminals to likes,
 * descriptions, comments and comment likes.
 */
package Classes;

import Model.Comment;
import Model.Currency;
import Model.ImageBitmaps;
import Model.Info;
import Model.LikeStatus;
import Model.Terminal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Extends SQLiteOpenHelper, so Android calls onCreate when the file is new and onUpgrade when
 * DB_VERSION exceeds the stored version. None of the five tables has a primary key or unique
 * constraint, so one row per id holds only where a method looks the id up before inserting.
 */
public class DBHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes the helper call onUpgrade on the next open of an existing file.
     * onUpgrade then needs a step for the new version, because onCreate runs only for a new file.
     */
    public final static int DB_VERSION = 3;

    /**
     * The table and column names below are concatenated straight into SQL, so each must stay a
     * valid SQLite identifier. Renaming one without an onUpgrade step leaves existing files with
     * the old column.
     */
    private final String TERMINAL_TEBLE_NAME = "Terminal";
    private final String TERMINAL_CODE = "code";
    private final String TERMINAL_VERSION = "version";
    /**
     * Shared id column of all five tables. It holds the terminal, description or comment id, and
     * in the two like tables the id of the liked terminal or comment.
     */
    private final String ID = "id";
    private final String TERMINAL_LAT = "lat";
    private final String TERMINAL_LNG = "lng";
    private final String TERMINAL_NAME = "name";
    private final String TERMINAL_IS_TWOWAY = "is_twoway";
    private final String TERMINAL_BITCOIN = "bitcoin";
    private final String TERMINAL_LITECOIN = "litecoin";
    private final String TERMINAL_DOGECOIN = "dogecoin";
    private final String TERMINAL_URL = "url";
    private final String TERMINAL_KIND = "kind";
    private final String TERMINAL_SHORT_DESC = "short_desc";
    private final String TERMINAL_OPEN_HOURS_ORIG = "open_hours_orig";
    private final String TERMINAL_OPEN_HOURS = "open_hours";
    private final String TERMINAL_COUNTRY = "country";
    private final String TERMINAL_CITY = "city";
    private final String TERMINAL_STREET = "street";
    private final String TERMINAL_SUPPORT_PHONE = "support_phone";
    private final String TERMINAL_SUPPORT_EMAIL = "support_email";
    private final String TERMINAL_PHOTO_URL = "photo_url";
    private final String TERMINAL_ADDRESS = "address";
    private final String TERMINAL_FEE = "fee";
    private final String TERMINAL_LIMITS = "limits";
    /**
     * Link column in both the terminal and comment tables, holding a description id; terminal rows
     * use -1 for no link.
     */
    private final String INFO_ID = "infoid";
    private final String TERMINAL_IMAGEBITMAPS = "imagebitmaps";
    private final String TERMINAL_CURRENCIES = "currencies";

    private final String INFO_TEBLE_NAME = "Info";
    private final String INFO_LONG_DESC = "long_desc";
    private final String DISLIKES = "dislikes";
    private final String LIKES = "likes";

    private final String COMMENT_TEBLE_NAME = "Comment";
    private final String COMMENT_TEXT = "text";
    private final String COMMENT_TIME = "time";
    private final String COMMENT_EMAIL = "email";
    private final String COMMENT_AUTHOR = "author";

    private final String TERMINALLIKE_TEBLE_NAME = "Terminallike";
    private final String COMMENTLIKE_TEBLE_NAME = "Commentlike";
    /**
     * Integer like state, stored exactly as LikeStatus.status gives it.
     */
    private final String LIKE_STATE = "state";

    /**
     * The connection every data method uses. It is assigned only after getWritableDatabase
     * returns, so onCreate and onUpgrade must use their own parameter instead.
     */
    private SQLiteDatabase db;
    /**
     * Kept for onUpgrade, which passes it to SystemContext.saveVersion.
     */
    private Context activity;

    public DBHelper(Context activity) {
        super(activity, "Parkmaps", null, DB_VERSION);
        // Assigned before getWritableDatabase, because that call may run onUpgrade, which reads
        // this field.
        this.activity = activity;
        // Opens or creates the file now, so schema creation and upgrades happen inside the
        // constructor rather than on the first query.
        db = getWritableDatabase();
    }

    /* Terminals*/
    public void addTerminal(Terminal t) {
        // Inserts or replaces one terminal. The three list fields are turned into JSON with Gson,
        // using the generic types named in the TypeTokens, and stored as text. infoid is written
        // as -1 here, so replacing an existing row also clears its description link. Any exception
        // is logged and the terminal is not stored.
        try {
            Gson gson = new Gson();
            // Open hours are a three-level nested list. getAllTerminal reads them back with the
            // same TypeToken, so both places must change together.
            String open_hours = gson.toJson(t.open_hours, new TypeToken<ArrayList<ArrayList<ArrayList>>>() {}.getType());
            String images = gson.toJson(t.images, new TypeToken<ArrayList<ImageBitmaps>>() {}.getType());
            String currencies = gson.toJson(t.currencies, new TypeToken<ArrayList<Currency>>() {}.getType());
            ContentValues cv = new ContentValues();
            cv.put(TERMINAL_CODE, t.code);
            cv.put(TERMINAL_VERSION, t.version);
            cv.put(ID, t.id);
            cv.put(TERMINAL_LAT, t.lat);
            cv.put(TERMINAL_LNG, t.lng);
            cv.put(TERMINAL_NAME, t.name);
            cv.put(TERMINAL_IS_TWOWAY, t.is_twoway);
            cv.put(TERMINAL_BITCOIN, t.bitcoin);
            cv.put(TERMINAL_LITECOIN, t.litecoin);
            cv.put(TERMINAL_DOGECOIN, t.dogecoin);
            cv.put(TERMINAL_KIND, t.kind);
            cv.put(TERMINAL_URL, t.url);
            cv.put(TERMINAL_SHORT_DESC, t.short_desc);
            cv.put(TERMINAL_OPEN_HOURS_ORIG, t.open_hours_orig);
            cv.put(TERMINAL_OPEN_HOURS, open_hours);
            cv.put(TERMINAL_COUNTRY, t.country);
            cv.put(TERMINAL_CITY, t.city);
            cv.put(TERMINAL_STREET, t.street);
            cv.put(TERMINAL_SUPPORT_PHONE, t.support_phone);
            cv.put(TERMINAL_SUPPORT_EMAIL, t.support_email);
            cv.put(TERMINAL_PHOTO_URL, t.photo_url);
            cv.put(TERMINAL_FEE, t.fee);
            cv.put(TERMINAL_LIMITS, t.limits);
            // -1 means no linked description; getAllInfoIdsByTerminalsIds keeps only values above
            // 0.
            cv.put(INFO_ID, -1);
            cv.put(TERMINAL_IMAGEBITMAPS, images);
            cv.put(TERMINAL_ADDRESS, t.address);
            cv.put(TERMINAL_CURRENCIES, currencies);
            // The row with the same id is overwritten; the terminal is inserted only when no row
            // has its id (the table has no key on id, so an insert would never conflict).
            if (db.update(TERMINAL_TEBLE_NAME, cv, ID + "=" + Integer.toString(t.id), null) == 0) {
                db.insertWithOnConflict(TERMINAL_TEBLE_NAME, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            }
        } catch (Exception ex) {
            Log.d("Error insert terminal", ex.getMessage());
        }
    }

    /**
     * Calls addTerminal once per item, each with its own update or insert and no surrounding
     * transaction, so a failure on one terminal does not stop the rest.
     */
    public void addAllTerminals(List<Terminal> ts) {
        for (Terminal t: ts) {
            addTerminal(t);
        }
    }

    /**
     * Reads every terminal row into a Terminal. Only open hours are decoded from JSON here; images
     * and currencies reach the constructor as the stored JSON text. Rows written before the
     * address or currencies columns existed give null for those columns. If an exception occurs
     * part way through, it is logged and the terminals built so far are returned.
     */
    public List<Terminal> getAllTerminal(){
        List<Terminal> result = new ArrayList<>();
        Cursor c = null;
        try{
            Gson gson = new Gson();

            // Null arguments select every column of every row. The constructor arguments below
            // look columns up by name, so the column order in the table does not matter.
            c = db.query(TERMINAL_TEBLE_NAME, null, null, null, null, null, null);
            if (c.moveToFirst()) {
                do {
                    // hours is null when the stored open hours text is null, because Gson returns
                    // null for null input.
                    Type type = new TypeToken<ArrayList<ArrayList<ArrayList>>>() {}.getType();
                    List<List<List<String>>> hours = gson.fromJson(c.getString(c.getColumnIndex(TERMINAL_OPEN_HOURS)), type);
                    // Argument order must match the Terminal constructor exactly: most arguments
                    // are strings, so a swap would still compile and silently mix fields.
                    Terminal temp = new Terminal(
                            c.getInt(c.getColumnIndex(TERMINAL_CODE)),
                            c.getInt(c.getColumnIndex(TERMINAL_VERSION)),
                            c.getInt(c.getColumnIndex(ID)),
                            c.getFloat(c.getColumnIndex(TERMINAL_LAT)),
                            c.getFloat(c.getColumnIndex(TERMINAL_LNG)),
                            c.getString(c.getColumnIndex(TERMINAL_NAME)),
                            c.getString(c.getColumnIndex(TERMINAL_IS_TWOWAY)),
                            c.getString(c.getColumnIndex(TERMINAL_BITCOIN)),
                            c.getString(c.getColumnIndex(TERMINAL_LITECOIN)),
                            c.getString(c.getColumnIndex(TERMINAL_DOGECOIN)),
                            c.getString(c.getColumnIndex(TERMINAL_KIND)),
                            c.getString(c.getColumnIndex(TERMINAL_URL)),
                            c.getString(c.getColumnIndex(TERMINAL_SHORT_DESC)),
                            c.getString(c.getColumnIndex(TERMINAL_OPEN_HOURS_ORIG)),
                            c.getString(c.getColumnIndex(TERMINAL_COUNTRY)),
                            c.getString(c.getColumnIndex(TERMINAL_CITY)),
                            c.getString(c.getColumnIndex(TERMINAL_STREET)),
                            c.getString(c.getColumnIndex(TERMINAL_SUPPORT_PHONE)),
                            c.getString(c.getColumnIndex(TERMINAL_SUPPORT_EMAIL)),
                            c.getString(c.getColumnIndex(TERMINAL_PHOTO_URL)),
                            c.getString(c.getColumnIndex(TERMINAL_FEE)),
                            c.getString(c.getColumnIndex(TERMINAL_LIMITS)),
                            c.getInt(c.getColumnIndex(INFO_ID)),
                            hours,
                            c.getString(c.getColumnIndex(TERMINAL_IMAGEBITMAPS)),
                            c.getString(c.getColumnIndex(TERMINAL_CURRENCIES)),
                            c.getString(c.getColumnIndex(TERMINAL_ADDRESS))
                    );
                    result.add(temp);
                } while (c.moveToNext());
            }
        }
        catch (Exception ex) {
            Log.d("Error get all terminal", ex.getMessage());
        }
        finally {
            c.close();
        }
        return result;
    }

    /**
     * Unlike addAllTerminals, this never inserts: terminals whose id has no row are left out.
     */
    public void updateAllTerminals(List<Terminal> ts) {
        for (Terminal t: ts) {
            updateTerminal(t);
        }
    }

    /**
     * Rewrites every column of the row with t.id, using the same field set as addTerminal, but
     * never inserts, so an unknown id changes nothing. infoid is again written as -1.
     */
    public void updateTerminal(Terminal t) {
        try {
            Gson gson = new Gson();
            String open_hours = gson.toJson(t.open_hours, new TypeToken<ArrayList<ArrayList<ArrayList>>>() {}.getType());
            String images = gson.toJson(t.images, new TypeToken<ArrayList<ImageBitmaps>>() {}.getType());
            String currencies = gson.toJson(t.currencies, new TypeToken<ArrayList<Currency>>() {}.getType());
            ContentValues cv = new ContentValues();
            cv.put(TERMINAL_CODE, t.code);
            cv.put(TERMINAL_VERSION, t.version);
            // The id is written back with its own value; the WHERE clause already selects the row
            // by t.id.
            cv.put(ID, t.id);
            cv.put(TERMINAL_LAT, t.lat);
            cv.put(TERMINAL_LNG, t.lng);
            cv.put(TERMINAL_NAME, t.name);
            cv.put(TERMINAL_IS_TWOWAY, t.is_twoway);
            cv.put(TERMINAL_BITCOIN, t.bitcoin);
            cv.put(TERMINAL_LITECOIN, t.litecoin);
            cv.put(TERMINAL_DOGECOIN, t.dogecoin);
            cv.put(TERMINAL_KIND, t.kind);
            cv.put(TERMINAL_URL, t.url);
            cv.put(TERMINAL_SHORT_DESC, t.short_desc);
            cv.put(TERMINAL_OPEN_HOURS_ORIG, t.open_hours_orig);
            cv.put(TERMINAL_OPEN_HOURS, open_hours);
            cv.put(TERMINAL_COUNTRY, t.country);
            cv.put(TERMINAL_CITY, t.city);
            cv.put(TERMINAL_STREET, t.street);
            cv.put(TERMINAL_SUPPORT_PHONE, t.support_phone);
            cv.put(TERMINAL_SUPPORT_EMAIL, t.support_email);
            cv.put(TERMINAL_PHOTO_URL, t.photo_url);
            cv.put(TERMINAL_FEE, t.fee);
            cv.put(TERMINAL_LIMITS, t.limits);
            cv.put(INFO_ID, -1);
            cv.put(TERMINAL_IMAGEBITMAPS, images);
            cv.put(TERMINAL_ADDRESS, t.address);
            cv.put(TERMINAL_CURRENCIES, currencies);
            // The id is concatenated into the WHERE text. An int renders only as digits and an
            // optional minus sign.
            db.update(TERMINAL_TEBLE_NAME, cv, ID + "=" + Integer.toString(t.id), null);
        } catch (Exception ex) {
            Log.d("Error update terminal", ex.getMessage());
        }
    }

    /**
     * Writes only the infoid column and leaves the JSON fields untouched. t.infoid is set before
     * the database write, so the in-memory value changes even if that write fails.
     */
    public void updateTerminalWithInfo(Terminal t, int infoid) {
        try {
            t.infoid = infoid;
            ContentValues cv = new ContentValues();
            cv.put(INFO_ID, infoid);
            db.update(TERMINAL_TEBLE_NAME, cv, ID + "=" + Integer.toString(t.id), null);
        } catch (Exception ex) {
            Log.d("Error update terminal", ex.getMessage());
        }
    }

    /**
     * Rewrites only the images JSON, so the other columns keep their stored values. It serializes
     * the images the same way addTerminal does.
     */
    public void updateTerminalWithImage(Terminal t) {
        try {
            Gson gson = new Gson();
            String images = gson.toJson(t.images, new TypeToken<ArrayList<ImageBitmaps>>() {}.getType());
            ContentValues cv = new ContentValues();
            cv.put(TERMINAL_IMAGEBITMAPS, images);
            db.update(TERMINAL_TEBLE_NAME, cv, ID + "=" + Integer.toString(t.id), null);
        }
        catch (Exception ex) {
            Log.d("Error update terminal", ex.getMessage());
        }
    }

    /**
     * Takes ids as a ready comma-separated list and pastes it verbatim into an IN clause, so it
     * must hold only numbers and separators; for example, "3, 7" gives id IN (3, 7). Returns the
     * infoid of each matching terminal whose value is above 0. Two terminals linked to the same
     * description yield that id twice.
     */
    public List<Integer> getAllInfoIdsByTerminalsIds(String ids) {
        List<Integer> result = new ArrayList<>();
        Cursor c = null;
        try {
            c = db.query(TERMINAL_TEBLE_NAME, null, ID + " IN (" + ids + ")", null, null, null, null);
            if (c.moveToFirst()) {
                do {
                    int temp_info_id = c.getInt(c.getColumnIndex(INFO_ID));
                    // Both 0 and the -1 no-link marker are dropped here.
                    if (temp_info_id > 0) {
                        result.add(new Integer(temp_info_id));
                    }
                } while (c.moveToNext());
            }
        } catch (Exception ex) {
            Log.d("Error get all terminal", ex.getMessage());
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Deletes the given terminals along with everything hanging off them. Terminal likes go first,
     * one delete per id. The linked description ids must be read before the terminal rows go,
     * because infoid lives on those rows. Then each description's comments and comment likes are
     * removed, then the descriptions, and last the terminals.
     */
    public void removeTerminals(int[] ids) {
        for (int id: ids) {
            removeAllLikesByTerminalId(id);
        }

        // Arrays.toString gives "[3, 7]" for {3, 7}; stripping the brackets leaves "3, 7" for the
        // IN clause.
        String ids_str = Arrays.toString(ids).replace("[", "").replace("]", "");
        List<Integer> info_ids = getAllInfoIdsByTerminalsIds(ids_str);

        // delete comments and info
        if (info_ids != null && info_ids.size() > 0) {
            for (int id : info_ids) {
                removeAllCommentsByInfo(id);
            }
            // Same bracket stripping as for ids_str, applied to the boxed Integer array.
            String info_ids_str = Arrays.toString(info_ids.toArray()).replace("[", "").replace("]", "");
            // delete all info
            if (db.delete(INFO_TEBLE_NAME, ID + " IN (" + info_ids_str + ")", null) == -1) {
                Log.e("error", "Delete info");
            }
        }

        // delete terminals
        if (db != null) {
            if (db.delete(TERMINAL_TEBLE_NAME, ID + " IN (" + ids_str + ")", null) == -1) {
                Log.e("error", "Delete terminals");
            }
        }
    }

    /**
     * Deletes the row with t.id, then the description named by the in-memory t.infoid together
     * with its comments, so t must carry the current link. Terminal likes are not removed here.
     */
    public void removeTerminal(Terminal t) {
        try {
            if (db.delete(TERMINAL_TEBLE_NAME, ID + "=" + Integer.toString(t.id), null) != -1)
                removeInfo(t.infoid);
        } catch (Exception ex) {
            Log.d("Error remove all terminals", ex.getMessage());
        }
    }

    /* Info */
    public void addInfo(int id, String long_desc, int dislikes, int likes) {
        // Plain insert with no existence check. With no key on the table, calling this twice for
        // one id stores two rows; addInfo(Info) and addOrUpdateInfo look the id up first.
        try{
            ContentValues cv = new ContentValues();
            cv.put(ID, id);
            cv.put(INFO_LONG_DESC, long_desc);
            cv.put(DISLIKES, dislikes);
            cv.put(LIKES, likes);
            db.insert(INFO_TEBLE_NAME, null, cv);
        }
        catch (Exception ex) {
            Log.d("Error insert info", ex.getMessage());
        }
    }

    /**
     * Adds a description only when its id is not yet stored. If it is stored, the text and counts
     * stay as they are. Only comments whose id is not found anywhere in the comment table are
     * added, each relinked to this description.
     */
    public void addInfo(Info info) {
        // add info
        Info temp_info = getInfoById(info.id);
        if (temp_info != null) {
            // add missing comments
            for (Comment info_comment: info.comments) {
                // getCommentById searches by comment id across all descriptions. A comment stored
                // under another description therefore counts as present and is not added.
                Comment temp_comment = getCommentById(info_comment.id);
                if (temp_comment == null) {
                    info_comment.infoid = info.id;
                    addComment(info_comment);
                }
            }

            return;
        }

        addInfo(info.id, info.long_desc, info.dislikes, info.likes);

        // add comments
        addAllComments(info.comments, info.id);
    }

    /**
     * Makes the stored description match info. An existing row gets its text and counts
     * overwritten, and all its comments are deleted along with their comment likes; then the
     * comments in info are added. Refreshing a description therefore also drops the like states of
     * its comments.
     */
    public void addOrUpdateInfo(Info info)
    {
        // add info
        Info temp_info = getInfoById(info.id);
        if (temp_info != null) {
            updateInfo(info);
            // The comments must be cleared before addAllComments, because addComment skips ids
            // that are still present and would not update them.
            removeAllCommentsByInfo(info.id);
        }
        else
            addInfo(info.id, info.long_desc, info.dislikes, info.likes);

        // add comments
        addAllComments(info.comments, info.id);
    }

    /**
     * Updates the text and counts of the rows with info.id. When no row has that id, nothing
     * changes and nothing is inserted.
     */
    public void updateInfo(Info info) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(INFO_LONG_DESC, info.long_desc);
            cv.put(DISLIKES, info.dislikes);
            cv.put(LIKES, info.likes);
            db.update(INFO_TEBLE_NAME, cv, ID + "=" + Integer.toString(info.id), null);
        } catch (Exception ex) {
            Log.d("Error update terminal", ex.getMessage());
        }
    }

    /**
     * Uses the add-only addInfo(Info), so descriptions that are already stored keep their text and
     * counts.
     */
    public void addAllInfo(List<Info> list) {
        for (Info info: list) {
            addInfo(info);
        }
    }

    /**
     * Reads all description rows and closes the cursor. Then it fills in each description's
     * comments with one separate query per description.
     */
    public List<Info> getAllInfo() {
        List<Info> result = new ArrayList<>();
        Cursor c = null;
        try{
            c = db.query(INFO_TEBLE_NAME, null, null, null, null, null, null);
            if (c.moveToFirst()) {
                do {
                    Info temp = new Info(
                            c.getInt(c.getColumnIndex(ID)),
                            c.getString(c.getColumnIndex(INFO_LONG_DESC)),
                            c.getInt(c.getColumnIndex(DISLIKES)),
                            c.getInt(c.getColumnIndex(LIKES))
                    );
                    result.add(temp);
                } while (c.moveToNext());
            }
        }
        catch (Exception ex) {
            Log.d("Error get all info", ex.getMessage());
        }
        finally {
            c.close();
        }

        // add comments
        for (Info info: result) {
            info.comments = getAllCommentByInfoId(info.id);
        }

        return result;
    }

    /**
     * Returns null when no row has this id. If several rows share the id, only the one the cursor
     * lists first is used. Comments are attached after the cursor is closed.
     */
    public Info getInfoById(int id) {
        Info result = null;
        Cursor c = null;
        try {
            c = db.query(INFO_TEBLE_NAME, new String[]{ID, INFO_LONG_DESC, DISLIKES, LIKES}, ID + "=?", new String[]{Integer.toString(id)}, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    result = new Info(
                            c.getInt(c.getColumnIndex(ID)),
                            c.getString(c.getColumnIndex(INFO_LONG_DESC)),
                            c.getInt(c.getColumnIndex(DISLIKES)),
                            c.getInt(c.getColumnIndex(LIKES))
                    );
                }
            }
        }
        catch (Exception ex) {
            Log.d("Error get all info", ex.getMessage());
        }
        finally {
            c.close();
        }

        if (result != null) {
            result.comments = getAllCommentByInfoId(result.id);
        }

        return result;
    }

    /**
     * Deletes the description row, then its comments and their comment likes. Terminals that still
     * point to this id keep their infoid.
     */
    public void removeInfo(int id) {
        db.delete(INFO_TEBLE_NAME, ID + "=" + Integer.toString(id), null);
        removeAllCommentsByInfo(id);
    }

    /**
     * Clears all descriptions and all comments. removeAllComments deletes comment rows only, so
     * the comment like table keeps its rows.
     */
    public void removeAllInfo() {
        db.delete(INFO_TEBLE_NAME, null, null);
        removeAllComments();
    }

    /* Comments*/
    public void addComment(int id, int dislikes, int likes, String text, String time, String email, String author, int infoid) {
        // Plain insert without a duplicate check; addComment(Comment) guards against an id that is
        // already stored.
        try {
            ContentValues cv = new ContentValues();
            cv.put(ID, id);
            cv.put(DISLIKES, dislikes);
            cv.put(LIKES, likes);
            cv.put(COMMENT_TEXT, text);
            cv.put(COMMENT_TIME, time);
            cv.put(COMMENT_EMAIL, email);
            cv.put(COMMENT_AUTHOR, author);
            cv.put(INFO_ID, infoid);
            db.insert(COMMENT_TEBLE_NAME, null, cv);
        }
        catch (Exception ex) {
            Log.d("Error insert info", ex.getMessage());
        }
    }

    /**
     * Skips the insert when a comment with this id already exists under any description, leaving
     * its stored text and counts unchanged; updateComment is the way to change them.
     */
    public void addComment(Comment comment) {
        Comment temp_comment = getCommentById(comment.id);
        if (temp_comment != null) {
            return;
        }

        addComment(comment.id, comment.dislikes, comment.likes, comment.text, comment.time, comment.email, comment.author, comment.infoid);
    }

    /**
     * Updates the counts, text, time and author fields by comment id. infoid is not written, so
     * this cannot move a comment to another description.
     */
    public void updateComment(Comment comment) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(DISLIKES, comment.dislikes);
            cv.put(LIKES, comment.likes);
            cv.put(COMMENT_TEXT, comment.text);
            cv.put(COMMENT_TIME, comment.time);
            cv.put(COMMENT_EMAIL, comment.email);
            cv.put(COMMENT_AUTHOR, comment.author);
            db.update(COMMENT_TEBLE_NAME, cv, ID + "=" + Integer.toString(comment.id), null);
        } catch (Exception ex) {
            Log.d("Error update comment", ex.getMessage());
        }
    }

    /**
     * Sets infoid on each passed Comment object before storing it, so the caller's list is changed
     * too. Comments that are already stored are skipped by addComment.
     */
    public void addAllComments(List<Comment> list, int infoid) {
        for (Comment comment: list) {
            comment.infoid = infoid;
            addComment(comment);
        }
    }

    /**
     * Binds infoid as an argument. Returns an empty list when the description has no comments, and
     * the comments read so far if reading fails.
     */
    public List<Comment> getAllCommentByInfoId(int infoid) {
        List<Comment> result = new ArrayList<>();
        Cursor c = null;
        try{
            c = db.query(COMMENT_TEBLE_NAME, new String[] {ID, DISLIKES, LIKES, COMMENT_TEXT, COMMENT_TIME, COMMENT_EMAIL, COMMENT_AUTHOR, INFO_ID}, INFO_ID + "=?", new String[] {Integer.toString(infoid)}, null, null, null);
            if (c.moveToFirst()) {
                do {
                    Comment temp = new Comment(
                            c.getInt(c.getColumnIndex(ID)),
                            c.getInt(c.getColumnIndex(DISLIKES)),
                            c.getInt(c.getColumnIndex(LIKES)),
                            c.getString(c.getColumnIndex(COMMENT_TEXT)),
                            c.getString(c.getColumnIndex(COMMENT_TIME)),
                            c.getString(c.getColumnIndex(COMMENT_EMAIL)),
                            c.getString(c.getColumnIndex(COMMENT_AUTHOR)),
                            c.getInt(c.getColumnIndex(INFO_ID))
                    );
                    result.add(temp);
                } while (c.moveToNext());
            }
        }
        catch (Exception ex) {
            Log.d("Error get all comments by info", ex.getMessage());
        }
        finally {
            c.close();
        }

        return result;
    }

    /**
     * Returns null when no comment has this id.
     */
    public Comment getCommentById(int id) {
        Comment result = null;
        Cursor c = null;
        try {
            c = db.query(COMMENT_TEBLE_NAME, new String[] {ID, DISLIKES, LIKES, COMMENT_TEXT, COMMENT_TIME, COMMENT_EMAIL, COMMENT_AUTHOR, INFO_ID}, ID + "=?", new String[] {Integer.toString(id)}, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    result = new Comment(
                            c.getInt(c.getColumnIndex(ID)),
                            c.getInt(c.getColumnIndex(DISLIKES)),
                            c.getInt(c.getColumnIndex(LIKES)),
                            c.getString(c.getColumnIndex(COMMENT_TEXT)),
                            c.getString(c.getColumnIndex(COMMENT_TIME)),
                            c.getString(c.getColumnIndex(COMMENT_EMAIL)),
                            c.getString(c.getColumnIndex(COMMENT_AUTHOR)),
                            c.getInt(c.getColumnIndex(INFO_ID))
                    );
                }
            }
        }
        catch (Exception ex) {
            Log.d("Error get all info", ex.getMessage());
        }
        finally {
            c.close();
        }

        return result;
    }

    /**
     * Comment likes are keyed by comment id, so the comments must be listed before they are
     * deleted; otherwise there is no way to know which likes to remove.
     */
    public void removeAllCommentsByInfo(int infoid) {
        for (Comment comment: getAllCommentByInfoId(infoid)) {
            removeAllLikesByCommentId(comment.id);
        }

        if (db.delete(COMMENT_TEBLE_NAME, INFO_ID + "=?", new String[] {Integer.toString(infoid)}) == -1) {
            Log.e("error", "Delete comments");
        }
    }

    /**
     * Removes every comment of every description and leaves the comment like table as it is.
     */
    public void removeAllComments() {
        db.delete(COMMENT_TEBLE_NAME, null, null);
    }

    /* Terminal Like */
    public void addTerminalLike(LikeStatus like) {
        // Inserts a like state for a terminal id without checking for an existing row. With no key
        // on id, a second insert leaves two rows, and getTerminalLikeByTerminalId then reads only
        // one of them. updateTerminalLike changes an existing row instead.
        try {
            ContentValues cv = new ContentValues();
            cv.put(ID, like.id);
            cv.put(LIKE_STATE, like.status);
            db.insert(TERMINALLIKE_TEBLE_NAME, null, cv);
        } catch (Exception ex) {
            Log.d("Error insert like", ex.getMessage());
        }
    }

    /**
     * Changes the state of every row for like.id, and inserts nothing when no row exists.
     */
    public void updateTerminalLike(LikeStatus like) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(LIKE_STATE, like.status);
            db.update(TERMINALLIKE_TEBLE_NAME, cv, ID + "=" + Integer.toString(like.id), null);
        } catch (Exception ex) {
            Log.d("Error update like", ex.getMessage());
        }
    }

    /**
     * Returns null when no state is stored for this terminal id.
     */
    public LikeStatus getTerminalLikeByTerminalId(int id) {
        LikeStatus result = null;
        Cursor c = null;
        try {
            c = db.query(TERMINALLIKE_TEBLE_NAME, new String[] {ID, LIKE_STATE}, ID + "=?", new String[] {Integer.toString(id)}, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    result = new LikeStatus(
                            c.getInt(c.getColumnIndex(ID)),
                            c.getInt(c.getColumnIndex(LIKE_STATE))
                    );
                }
            }
        }
        catch (Exception ex) {
            Log.d("Error get all info", ex.getMessage());
        }
        finally {
            c.close();
        }
        return result;
    }

    /**
     * Deletes every like row for one terminal id, duplicates included.
     */
    public void removeAllLikesByTerminalId(int id) {
        if (db.delete(TERMINALLIKE_TEBLE_NAME, ID + "=?", new String[] {Integer.toString(id)}) == -1) {
            Log.e("error", "Delete terminal likes");
        }
    }

    public void removeAllTerminalLikes() {
        db.delete(TERMINALLIKE_TEBLE_NAME, null, null);
    }

    /* Comment Like */
    public void addCommentLike(LikeStatus like) {
        // Works like addTerminalLike, but stores comment ids in the comment like table.
        try {
            ContentValues cv = new ContentValues();
            cv.put(ID, like.id);
            cv.put(LIKE_STATE, like.status);
            db.insert(COMMENTLIKE_TEBLE_NAME, null, cv);
        } catch (Exception ex) {
            Log.d("Error insert like", ex.getMessage());
        }
    }

    public void updateCommentLike(LikeStatus like) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(LIKE_STATE, like.status);
            db.update(COMMENTLIKE_TEBLE_NAME, cv, ID + "=" + Integer.toString(like.id), null);
        } catch (Exception ex) {
            Log.d("Error update like", ex.getMessage());
        }
    }

    /**
     * Returns null when no state is stored for this comment id.
     */
    public LikeStatus getCommentLikeByCommentId(int id) {
        LikeStatus result = null;
        Cursor c = null;
        try {
            c = db.query(COMMENTLIKE_TEBLE_NAME, new String[] {ID, LIKE_STATE}, ID + "=?", new String[] {Integer.toString(id)}, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    result = new LikeStatus(
                            c.getInt(c.getColumnIndex(ID)),
                            c.getInt(c.getColumnIndex(LIKE_STATE))
                    );
                }
            }
        }
        catch (Exception ex) {
            Log.d("Error get all info", ex.getMessage());
        }
        finally {
            c.close();
        }
        return result;
    }

    public void removeAllLikesByCommentId(int id) {
        if (db.delete(COMMENTLIKE_TEBLE_NAME, ID + "=?", new String[] {Integer.toString(id)}) == -1) {
            Log.e("error", "Delete comment likes");
        }
    }

    public void removeAllCommentLikes() {
        if (db.delete(COMMENTLIKE_TEBLE_NAME, null, null) == -1) {
            Log.e("error", "Delete comment likes");
        }
    }

    /**
     * Runs only when the database file is first created, from inside getWritableDatabase. This
     * schema already has the address and currencies columns, so a new file at version 3 never runs
     * onUpgrade. The parameter db shadows the field, which is still unset at this point. A failure
     * is logged and swallowed, so the tables created before the failing statement remain.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // терминалы
            db.execSQL("create table " + TERMINAL_TEBLE_NAME + " ("
                    + ID + " integer,"
                    + TERMINAL_CODE + " integer,"
                    + TERMINAL_VERSION + " integer,"
                    + TERMINAL_LAT + " float,"
                    + TERMINAL_LNG + " float,"
                    + TERMINAL_NAME + " text,"
                    + TERMINAL_IS_TWOWAY + " text,"
                    + TERMINAL_BITCOIN + " text,"
                    + TERMINAL_LITECOIN + " text,"
                    + TERMINAL_DOGECOIN + " text,"
                    + TERMINAL_KIND + " text,"
                    + TERMINAL_URL + " text,"
                    + TERMINAL_SHORT_DESC + " text,"
                    + TERMINAL_OPEN_HOURS_ORIG + " text,"
                    + TERMINAL_OPEN_HOURS + " text,"
                    + TERMINAL_COUNTRY + " text,"
                    + TERMINAL_CITY + " text,"
                    + TERMINAL_STREET + " text,"
                    + TERMINAL_SUPPORT_PHONE + " text,"
                    + TERMINAL_SUPPORT_EMAIL + " text,"
                    + TERMINAL_PHOTO_URL + " text,"
                    + TERMINAL_FEE + " text,"
                    + TERMINAL_LIMITS + " text,"
                    + TERMINAL_IMAGEBITMAPS + " text,"
                    + TERMINAL_CURRENCIES + " text,"
                    + INFO_ID + " integer,"
                    + TERMINAL_ADDRESS + " text);");

            // описание
            db.execSQL("create table " + INFO_TEBLE_NAME + " ("
                    + ID + " integer,"
                    + INFO_LONG_DESC + " text,"
                    + DISLIKES + " integer,"
                    + LIKES + " integer"
                    + " );");

            // комментарии
            db.execSQL("create table " + COMMENT_TEBLE_NAME + " ("
                    + ID + " integer,"
                    + DISLIKES + " integer,"
                    + LIKES + " integer,"
                    + COMMENT_TEXT + " text,"
                    + COMMENT_TIME + " text,"
                    + COMMENT_EMAIL + " text,"
                    + COMMENT_AUTHOR + " text,"
                    + INFO_ID + " integer"
                    + " );");

            // лайки к терминалу
            db.execSQL("create table " + TERMINALLIKE_TEBLE_NAME + " ("
                    + ID + " integer,"
                    + LIKE_STATE + " integer"
                    + ");");

            // лайки к комментариям
            db.execSQL("create table " + COMMENTLIKE_TEBLE_NAME + " ("
                    + ID + " integer,"
                    + LIKE_STATE + " integer"
                    + ");");
        } catch (Exception ex) {
            Log.d("Error create tables", ex.getMessage());
        }
    }

    /**
     * Runs from inside getWritableDatabase during the constructor, when the stored version is
     * below DB_VERSION. It uses its database parameter because the db field is not yet assigned.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Version 2 added the address column. A saved version of -1 is written through
        // SystemContext only when a context is held. Each step runs for any older version, so an
        // upgrade from 1 to 3 adds both columns.
        if (oldVersion < 2 && newVersion >= 2) {
            // Existing terminal rows hold null in address until addTerminal or updateTerminal
            // rewrites them; the same holds for currencies after the next step.
            database.execSQL("ALTER TABLE " + TERMINAL_TEBLE_NAME + " ADD COLUMN " + TERMINAL_ADDRESS + " text");
            if (activity != null) {
                SystemContext.getInstance().saveVersion(activity, -1);
            }
        }

        if (oldVersion < 3 && newVersion >= 3) {
            database.execSQL("ALTER TABLE " + TERMINAL_TEBLE_NAME + " ADD COLUMN " + TERMINAL_CURRENCIES + " text");
        }
    }
}
