/*
 * Stores pushed messages in a local SQLite table and reads them back as Message2 objects. The
 * constructor only builds the helper; open() must run before any record method, since they all use
 * the db field it sets, and close() releases it. insertRecord writes a message and replaces its id
 * with the new row id, upReadState later finds that row by that id, and getRecordList returns
 * pages ordered by read flag and time.
 */
package net.velsaro.app.bean;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import net.tellatra.util.Util;

public class MessageDBAdapter {
	
    private static final String DATABASE_NAME = "msgdb";
    private static final int DATABASE_VERSION = 1;

    public static final String MSG_KEY_ID = "_id";
    public static final String MSG_KEY_READ = "read";
    public static final String MSG_KEY_JPUSHID = "jpushid";
    public static final String MSG_KEY_TYPE = "_type";
    public static final String MSG_KEY_SOURCE = "source";
    public static final String MSG_KEY_DAYTIME = "_daytime";
    public static final String MSG_TITLE = "_title";
    public static final String MSG_BODY = "_body";
    public static final String MSG_EXTENSION1 = "extension1";
    public static final String MSG_EXTENSION2 = "extension2";   
    
    private static final String MSG_DATABASE_TABLE = "msg_table";
    /**
     * The _daytime column receives text from formatDatetime, and getRecordList sorts it through
     * SQLite's datetime(), so that text must keep the form datetime() reads.
     */
    private static final String MSG_DATABASE_CREATE = "create table msg_table (_id integer primary key autoincrement, read integer, jpushid integer, _type integer, source integer, _daytime DATATIME, _title TEXT, _body TEXT, extension1 TEXT, extension2 TEXT);";
    private final Context context; 
    
    private DatabaseHelper DBHelper;
    private SQLiteDatabase db;

    public MessageDBAdapter(Context ctx) 
    {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }
        
    private static class DatabaseHelper extends SQLiteOpenHelper 
    {
        DatabaseHelper(Context context) 
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) 
        {
            db.execSQL(MSG_DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
        	// Any version change drops the table and every stored message, then recreates it
        	// empty.
        	db.execSQL("DROP TABLE IF EXISTS " + MSG_DATABASE_TABLE);
            onCreate(db);
        }
    }    
    //open db
    public MessageDBAdapter open() throws SQLException 
    {
        // The first call creates the table through onCreate.
        db = DBHelper.getWritableDatabase();    
        return this;
    }
    //close db
    public void close() 
    {
        DBHelper.close();
    }
    
    public long upReadState(Message2 msg)
    {
		Util.i("", String.format("upReadState: %d %s", msg.getId(), msg.getBody()));
        ContentValues initialValues = new ContentValues();
        initialValues.put(MSG_KEY_READ, msg.read);
        // Matches the row whose _id equals msg.id, so msg must carry the row id set by
        // insertRecord; only the read column changes, and the changed-row count is returned, 0
        // when no row matches.
        return db.update(MSG_DATABASE_TABLE, initialValues, String.format("%s=%d", MSG_KEY_ID, msg.id), null);
    }
    
    public long insertRecord(Message2 msg) 
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(MSG_KEY_READ, msg.read);
        // The incoming msg.id is kept as jpushid before it is overwritten below with the local row
        // id.
        initialValues.put(MSG_KEY_JPUSHID, msg.id);
        initialValues.put(MSG_KEY_TYPE, msg.type);
        initialValues.put(MSG_KEY_SOURCE, msg.source);
        initialValues.put(MSG_KEY_DAYTIME, formatDatetime(msg.year, msg.month, msg.day, msg.hour, msg.minute, msg.second));
        initialValues.put(MSG_TITLE, msg.getTitle());
        initialValues.put(MSG_BODY, msg.getBody());
        initialValues.put(MSG_EXTENSION1, msg.extension1);
        initialValues.put(MSG_EXTENSION2, msg.extension2);
        
        long ret = db.insert(MSG_DATABASE_TABLE, null, initialValues);
        // last_insert_rowid() gives this connection's most recently inserted row id; only the
        // first result row is read, and it becomes msg.id so later upReadState calls reach this
        // row.
        String sqlstr = String.format("select last_insert_rowid() from %s", MSG_DATABASE_TABLE);
        Cursor cs = db.rawQuery(sqlstr, null);
       
        if(cs.moveToFirst())
        {
        	msg.id = cs.getInt(0);
        	Util.i("", String.format("insertRecord msg.id = %d", msg.id));
        }
        cs.close();
        Util.i("", String.format("insertRecord222 msg.id = %d", msg.id));
        
        // Row id from insert, or -1 if the insert failed.
        return ret;
    }
    
    public List<Message2> getRecordList(int nPage, int nPageSize) {
    	// Pages are 1-based: nPage 3 with nPageSize 10 gives offset 20, so the limit string is
    	// "20,10" and rows 21 to 30 are returned.
    	int start = (nPage-1)*nPageSize;
		
    	List<Message2> list = new ArrayList<Message2>();
		// Rows come back with lower read values first, then newest _daytime first within each
		// group.
		String[] cons = { MessageDBAdapter.MSG_KEY_ID, MessageDBAdapter.MSG_KEY_READ, MessageDBAdapter.MSG_KEY_JPUSHID, MessageDBAdapter.MSG_KEY_TYPE, 
				MessageDBAdapter.MSG_KEY_SOURCE, MessageDBAdapter.MSG_KEY_DAYTIME, MessageDBAdapter.MSG_TITLE, MessageDBAdapter.MSG_BODY,
				MessageDBAdapter.MSG_EXTENSION1, MessageDBAdapter.MSG_EXTENSION2};		
		// limit is "offset,count"
		Cursor c = db.query(true, MSG_DATABASE_TABLE, cons, null, 
				null, null, null, String.format("%s asc, datetime(%s) desc", MSG_KEY_READ, MSG_KEY_DAYTIME), String.format("%d,%d", start, nPageSize));

		if (c.moveToFirst()) {
			do {
				Message2 msg = new Message2();
				// Column indexes follow the order of cons, so reordering that array means changing
				// these reads.
				msg.setId(c.getInt(0));
				msg.read = c.getInt(1);
				msg.setJpushId(c.getInt(2));
				msg.setType(c.getInt(3));
				msg.setSource(c.getInt(4));
				msg.setDatetime(c.getString(5));
				msg.setTitle(c.getString(6));
				msg.setBody(c.getString(7));
				msg.setExtension1(c.getString(8));
				msg.setExtension2(c.getString(9));
				list.add(msg);
			} while (c.moveToNext());
		}
		c.close();
		return list;
	}    
    
    public Long getCount() {
    	String sqlstr = "select count(*) from msg_table"; 
    	Cursor cs = db.rawQuery(sqlstr, null);
    	// count(*) always yields exactly one row, so the result of moveToFirst needs no check.
    	cs.moveToFirst();
    	Long value = cs.getLong(0);
    	cs.close();
    	return value; 
	}
    
    /**
     * Builds y-m-d h:i:s text, giving month, day, hour, minute and second below 10 a leading zero:
     * m=3 adds "-03", m=11 adds "-11". The year is written as given.
     */
    public String formatDatetime(int y, int m, int d, int h, int i, int s)
    {
    	String strRet = "";
    	//y-m-d h:i:s
    	strRet = String.format("%d", y);
    	if (m < 10)
    		strRet += String.format("-0%d", m);
    	else
    		strRet += String.format("-%d", m);
    	
    	if (d < 10)
    		strRet += String.format("-0%d", d);
    	else
    		strRet += String.format("-%d", d);
    	
    	if (h < 10)
    		strRet += String.format(" 0%d", h);
    	else
    		strRet += String.format(" %d", h);
    	
    	if (i < 10)
    		strRet += String.format(":0%d", i);
    	else
    		strRet += String.format(":%d", i);
    	
    	if (s < 10)
    		strRet += String.format(":0%d", s);
    	else
    		strRet += String.format(":%d", s);
    	
    	return strRet;
    }
}
