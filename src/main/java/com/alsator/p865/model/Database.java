package com.alsator.p865.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.alsator.p865.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class Database extends SQLiteOpenHelper 
{
	//-------------------------------------------------------
	// 
	// Constants
	// 
	//-------------------------------------------------------
	
	public static final String TableBookmarks = "Bookmarks";
	/**
	 * Table names used to build every statement below; the Bookmarks name above is referenced only
	 * by the upgrade step that drops that table.
	 */
	public static final String TableContacts = "Contacts";
	public static final String TableContactsRequests = "ContactsRequests";
	public static final String TableEvents = "Events";
	public static final String TableGameResults = "GameResults";
	public static final String TableLikesGlobal = "LikesGlobal";
	public static final String TableLikesUser = "LikesUser";
	public static final String TableMessages = "Messages";
	public static final String TableProjects = "Projects";
	public static final String TableQuestions = "Questions";
	public static final String TableQuestionsAnswers = "QuestionsAnswers";
	public static final String TableSettings = "Settings";
	public static final String TableShares = "Shares";
	public static final String TableTimeline = "Timeline";
	public static final String TableUsers = "Users";
	public static final String TableUsersAnswers = "UsersAnswers";
	public static final String TableActions = "Actions";
	public static final String TableChatbotSessions = "ChatbotSessions";
	public static final String TableChatbotAnswers = "ChatbotAnswers";
	public static final String TableRatings = "Ratings";
	public static final String TableMetadatas = "Metadatas";
	public static final String TableUsersMetadata = "UsersMetadata";
	
	//-------------------------------------------------------
	// 
	// Constructor
	// 
	//-------------------------------------------------------
	
	private Database()
	{
		// Uses the activity returned by MainActivity.getSharedActivity() as context, so that
		// activity must exist before the first getInstance call; SQLiteOpenHelper compares version
		// 14 with the version stored in the file and calls onCreate for a new file or onUpgrade
		// for an older one.
		super(MainActivity.getSharedActivity(), "Database", null, 14);
	}
	
	//-------------------------------------------------------
	// 
	// Events
	// 
	//-------------------------------------------------------
	
	private ArrayList<IDatabaseListener> _listeners = new ArrayList<Database.IDatabaseListener>();
	
	public void addListener(IDatabaseListener listener)
	{
		// Duplicate registrations are ignored, so each listener gets one call per announced table.
		if (_listeners.contains(listener) == false)
		{
			_listeners.add(listener);
		}
	}
	
	public void removeListener(IDatabaseListener listener)
	{
		// Removing a listener that was never added does nothing.
		if (_listeners.contains(listener) == true)
		{
			_listeners.remove(listener);
		}
	}
	
	//-------------------------------------------------------
	// 
	// Events
	// 
	//-------------------------------------------------------

	/**
	 * Occurs when a table has been updated.
	 * 
	 */
	public static interface IDatabaseListener
	{
		/**
		 * Called synchronously on the thread that made the write or ended the outermost
		 * transaction, once for each queued table name.
		 */
		void databaseTableUpdated (Database database, String tableName);
	}
	
	//-------------------------------------------------------
	// 
	// Properties
	// 
	//-------------------------------------------------------
	
	private static Database _instance;
	
	/**
	 * Synchronized so that two threads making the first call at once cannot build two helpers over
	 * the same file.
	 */
	public static synchronized Database getInstance ()
	{
		if (_instance == null)
		{
			// Building the instance runs the field initializer that calls getWritableDatabase, so
			// the first call may run onCreate or onUpgrade before it returns.
			_instance = new Database();
		}
		
		return _instance;
	}
	
	//-------------------------------------------------------
	// 
	// Properties
	// 
	//-------------------------------------------------------
	
	private SQLiteDatabase _database = getWritableDatabase();

	/**
	 * Writes made directly on this handle bypass the queue of updated tables, so listeners are not
	 * told about them.
	 */
	public SQLiteDatabase getDatabase ()
	{
		return _database;
	}
	
	//-------------------------------------------------------
	// 
	// Transactions
	// 
	//-------------------------------------------------------
	
	private int _transactionCount;
	/**
	 * Tables written since the last announcement, in first-write order and without duplicates;
	 * _transactionCount above is the nesting depth, and commitTransaction drains this list only
	 * when that depth is 0.
	 */
	private ArrayList<String> _transactionUpdatedTables = new ArrayList<String>();
	
	public void beginTransaction ()
	{
		// Only the step from depth 0 to 1 opens a real SQLite transaction; for example begin,
		// begin gives depth 2 but a single SQLite transaction.
		_transactionCount++;
		
		if (_transactionCount == 1)
		{
			_database.beginTransaction();
		}
	}
	
	public void endTransaction ()
	{
		// Each call must match an earlier beginTransaction; only the call that brings the depth
		// back to 0 commits.
		_transactionCount--;
		
		if (_transactionCount == 0)
		{
			// The outermost end always marks the transaction successful before ending it, so every
			// write since the first begin is committed together.
			_database.setTransactionSuccessful();
			_database.endTransaction();
		}
		
		// Announcing after the commit lets listeners that read the tables see the committed rows;
		// while the depth is still above 0 nothing is announced.
		commitTransaction();
	}
	
	/**
	 * save and remove also call this after each write, so outside a transaction listeners hear
	 * about a change at once, while inside one the names pile up until the outermost
	 * endTransaction.
	 */
	private void commitTransaction ()
	{
		if (_transactionCount == 0)
		{
			for (String tableName : _transactionUpdatedTables)
			{
				// Every listener gets every queued table: with tables A and B and two listeners
				// this makes four calls, A to both listeners first.
				for (IDatabaseListener listener : _listeners)
				{
					listener.databaseTableUpdated(this, tableName);
				}
			}
			
			// Clearing after the loops means a table is announced once per commit however many
			// writes touched it.
			_transactionUpdatedTables.clear();
		}
	}
	
	//-------------------------------------------------------
	// 
	// Selects
	// 
	//-------------------------------------------------------
	
	public ArrayList<ContentValues> select (String tableName)
	{
		// Reads every row and every column of the table.
		return select(tableName, (String)null, (String[])null);
	}
	
	public ArrayList<ContentValues> select (String tableName, String whereClause)
	{
		return select(tableName, whereClause, (String[])null);
	}
	
	public ArrayList<ContentValues> select (String tableName, String[] ignoredFields)
	{
		return select(tableName, null, ignoredFields);
	}
	
	/**
	 * Builds one ContentValues per row; the where clause is inserted as raw SQL with no bound
	 * arguments, and null selects every row.
	 */
	public ArrayList<ContentValues> select (String tableName, String whereClause, String[] ignoredFields)
	{
		ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
		HashMap<String, String> fields = new HashMap<String, String>();
	    Cursor dataCursor;
	        
	    // retrieve format - ignore obsolete fields for performance
	    dataCursor = _database.rawQuery("PRAGMA table_info(" + tableName + ")", null);
	        
	    if (dataCursor.moveToFirst() == true) 
	    {
	    	while (dataCursor.isAfterLast() == false) 
	    	{
	    		String name = dataCursor.getString(dataCursor.getColumnIndex("name"));
	    		boolean ignored = ignoredFields != null;
	    		
	    		if (ignoredFields != null)
	    		{
					for (String field : ignoredFields)
					{
						if (field.equals(name) == true)
						{
							ignored = false;
							break;
						}
					}
	    		}
	    		
				if (ignored == false)
				{
					// The declared type is kept exactly as written in the CREATE TABLE or ALTER
					// TABLE statement, so the comparisons below are case-sensitive matches against
					// those declarations.
					String type = dataCursor.getString (dataCursor.getColumnIndex("type"));
	    			fields.put(name, type);
	    		}
	            
	    		dataCursor.moveToNext();
	    	}
	    }
	        
	    // The schema cursor is closed before the variable is reused for the data query.
	    dataCursor.close();
	    
	    // read data
	    dataCursor = _database.query(tableName, ignoredFields, whereClause, null, null, null, null);
	    // The same array is passed as the query's column list, so a non-null array limits the
	    // result to those columns and null returns all; on an empty result isAfterLast is already
	    // true, the loop is skipped and an empty list is returned.
	    dataCursor.moveToFirst();
	        
	    while (dataCursor.isAfterLast() == false) 
	    {
	    	ContentValues values = new ContentValues();
	    	// The row is listed before it is filled; the list holds the same object, so the
	    	// entries put below show up in it.
	    	valuesList.add(values);
	        
	    	// Columns are visited in HashMap order, unrelated to the table's column order;
	    	// ContentValues is keyed by name, so the order does not change the result.
	    	for (String name : fields.keySet()) 
	    	{
	    		String type = fields.get(name);
	            
	    		if (type.equals("DateTime") == true)
	    		{
	                values.put(name, dataCursor.getLong(dataCursor.getColumnIndex(name) * 1000));
	            }
	    		else if (type.equals("INTEGER") == true)
	    		{
	    			// INTEGER columns are read with getInt into an Integer; timestamp columns such
	    			// as createdOn are declared INTEGER and land here too.
	    			values.put(name, dataCursor.getInt(dataCursor.getColumnIndex(name)));
	            }
	    		else if (type.equals("TEXT") == true)
	    		{
	    			values.put(name, dataCursor.getString(dataCursor.getColumnIndex(name)));
	            }
	    		else if (type.equals("REAL") == true)
	    		{
	    			values.put(name, dataCursor.getDouble(dataCursor.getColumnIndex(name)));
	            }
	    		else if (type.equals("BOOL") == true)
	    		{
	    			// BOOL columns hold 0 or 1; only a stored 1 becomes true, any other number
	    			// becomes false.
	    			values.put(name, dataCursor.getInt(dataCursor.getColumnIndex(name)) == 1);
	            }
	    		else if (type.equals("NULL") == true)
	    		{
	                // continue moves on to the next column, so a column declared NULL is left out
	                // of the row.
	                continue;
	            }
	    		else
	    		{
	    			// Any other declared type is logged and that column is left out of the row
	    			// instead of failing the whole read.
	    			Log.d("DataBase", "Unknown DataType: " + type);
	            }
	    	}
	    	
	        dataCursor.moveToNext();
	    }
	    
	    dataCursor.close();
	    
	    return valuesList;
	}
	
	//-------------------------------------------------------
    // 
    // Inserts / Updates
    // 
    //-------------------------------------------------------
	
	public void save (String tableName, ContentValues values)
	{
		// Without a where clause this always inserts.
		save(tableName, values, null);
	}
	
	public void save (String tableName, ContentValues values, String where)
	{
		boolean isOk = false;
        
        if (where != null) 
        {
			// With a where clause an update is tried first; if it changes at least one row the
			// write is done, otherwise the values are inserted, which gives an upsert.
			int affected = _database.update(tableName, values, where, null);
            isOk = affected > 0;
        }
        
        if (isOk == false) 
	    {
            _database.insert(tableName, null, values);
            
            // only add on insert
            if (_transactionUpdatedTables.contains(tableName) == false)
            {
            	// A successful update leaves the queue unchanged, so listeners hear nothing about
            	// rows changed in place; two inserts into the same table in one transaction queue
            	// it once.
            	_transactionUpdatedTables.add(tableName);
            }
        }
        
        // Outside a transaction this announces the insert at once; inside one it does nothing
        // until the outermost endTransaction.
        commitTransaction();
	 }
	 
	 public int rowCount (String tableName) 
	 {
		 return rowCount(tableName, null);
	 }
	    
	 public int rowCount (String tableName, String where) 
	 {
	    // queryNumEntries counts rows with the raw where clause, where null counts every row, and
	    // returns a long that is narrowed to int here.
	    return (int) DatabaseUtils.queryNumEntries(_database, tableName, where);
	 }
	 
	 public void remove (String tableName) 
	 {
		 // A null where clause makes delete remove every row of the table.
		 remove(tableName, null);
	 }
	    
	 public void remove (String tableName, String where) 
	 {
	    _database.delete(tableName, where, null);
        
        // The table is queued whether or not any row matched.
        if (_transactionUpdatedTables.contains(tableName) == false)
        {
        	_transactionUpdatedTables.add(tableName);
        }
        
        commitTransaction();
	 }
	    
	 public void open () 
	 {
		 // Reopens after close; getWritableDatabase may run onCreate or onUpgrade if the file is
		 // new or older.
		 _database = getWritableDatabase();
	 }
	 
	@Override
	 public void close ()
	 {
		 // Closes only the connection held in _database; calls that use it fail until open is
		 // called again.
		 _database.close();
	 }
	 
	 public void reset ()
	 {
		 // Clears all data by dropping the tables and rebuilding the empty schema on the current
		 // connection; listeners are not notified.
		 reset(_database);
	 }
	 
	 private void reset (SQLiteDatabase db)
	 {
		 db.execSQL("DROP TABLE IF EXISTS " + TableUsers);
		 db.execSQL("DROP TABLE IF EXISTS " + TableMetadatas);
		 db.execSQL("DROP TABLE IF EXISTS " + TableUsersMetadata);
		 db.execSQL("DROP TABLE IF EXISTS " + TableProjects);
		 db.execSQL("DROP TABLE IF EXISTS " + TableQuestions);
		 db.execSQL("DROP TABLE IF EXISTS " + TableQuestionsAnswers);
		 db.execSQL("DROP TABLE IF EXISTS " + TableUsersAnswers);
		 db.execSQL("DROP TABLE IF EXISTS " + TableTimeline);
		 db.execSQL("DROP TABLE IF EXISTS " + TableSettings);
		 db.execSQL("DROP TABLE IF EXISTS " + TableLikesUser);
		 db.execSQL("DROP TABLE IF EXISTS " + TableLikesGlobal);
		 db.execSQL("DROP TABLE IF EXISTS " + TableShares);
		 db.execSQL("DROP TABLE IF EXISTS " + TableMessages);
		 db.execSQL("DROP TABLE IF EXISTS " + TableEvents);
		 db.execSQL("DROP TABLE IF EXISTS " + TableActions);
		 db.execSQL("DROP TABLE IF EXISTS " + TableGameResults);
		 db.execSQL("DROP TABLE IF EXISTS " + TableChatbotSessions);
		 db.execSQL("DROP TABLE IF EXISTS " + TableChatbotAnswers);
		 db.execSQL("DROP TABLE IF EXISTS " + TableRatings);
		 db.execSQL("DROP TABLE IF EXISTS " + TableContacts);
		 db.execSQL("DROP TABLE IF EXISTS " + TableContactsRequests);
		 
		 // Rebuilding through onCreate makes the reset schema the same as on a new install.
		 onCreate(db);
	 }
	 
	// events
	 
	 @Override
	 public void onCreate (SQLiteDatabase db) 
	 {	
		 // IF NOT EXISTS lets this run without error on a file where some of these tables already
		 // exist.
		 db.execSQL("CREATE TABLE IF NOT EXISTS " + TableUsers + ""
				 + " (id INTEGER PRIMARY KEY NOT NULL, identifier TEXT NULL, roleId INTEGER NOT NULL, isActive BOOL NOT NULL, isAuthenticated BOOL NOT NULL, state INTEGER NOT NULL, firstName TEXT NULL, lastName TEXT NULL, loginName TEXT NULL, isVisible BOOL NOT NULL, resourceHash TEXT NULL, resourceHeight INTEGER NULL, resourceWidth INTEGER NULL);"
				 + " CREATE UNIQUE INDEX uniUsersIdentifier ON " + TableUsers + " (Identifier)");
		 db.execSQL("CREATE TABLE IF NOT EXISTS " + TableMetadatas + " (id INTEGER NOT NULL PRIMARY KEY, name TEXT NOT NULL)");
		 db.execSQL("CREATE TABLE IF NOT EXISTS " + TableUsersMetadata + " (userId INTEGER NOT NULL, metadataId INTEGER NOT NULL, value TEXT NOT NULL, PRIMARY KEY (userId, metadataId))");
		 db.execSQL("CREATE TABLE IF NOT EXISTS " + TableProjects + " (id INTEGER PRIMARY KEY NOT NULL, identifier TEXT NOT NULL NULL, isActive BOOLEAN NOT NULL, name TEXT NOT NULL, color1 TEXT NULL, color2 TEXT NULL, location TEXT NULL, startsOn INTEGER NULL, endsOn INTEGER NULL, supportsGamification BOOL NOT NULL, supportsQRCode BOOL NOT NULL)");
		 db.execSQL("CREATE TABLE IF NOT EXISTS " + TableQuestions + " (identifier TEXT NOT NULL NULL PRIMARY KEY, text TEXT NOT NULL, typeId INTEGER NOT NULL, condition TEXT NULL, dateTypeId INTEGER NULL, inputTypeId INTEGER NULL, keyboardTypeId INTEGER NULL, selectTypeId INTEGER NULL)");
		 db.execSQL("CREATE TABLE IF NOT EXISTS " + TableQuestionsAnswers + " (identifier TEXT NOT NULL NULL PRIMARY KEY, identifierQuestion TEXT NOT NULL NULL, text TEXT NOT NULL)");
		 // UsersAnswers has no primary key, so repeated inserts can store several rows for the
		 // same user and question.
		 db.execSQL("CREATE TABLE IF NOT EXISTS " + TableUsersAnswers + " (userId INTEGER NOT NULL, identifierQuestion TEXT NOT NULL NULL, value TEXT NOT NULL)");
		 db.execSQL("CREATE TABLE IF NOT EXISTS " + TableTimeline + " (identifier TEXT PRIMARY KEY NOT NULL, delegate TEXT NOT NULL, containerClass TEXT NOT NULL, dateShow INTEGER NOT NULL)");
		 db.execSQL("CREATE TABLE IF NOT EXISTS " + TableSettings + " (name TEXT PRIMARY KEY NOT NULL, value TEXT NULL)");
		 db.execSQL("CREATE TABLE IF NOT EXISTS " + TableLikesUser + " (createdOn INTEGER NOT NULL, isLiked BOOL NOT NULL, isSynced BOOL NOT NULL, targetIdentifier TEXT NOT NULL)");
		 db.execSQL("CREATE TABLE IF NOT EXISTS " + TableLikesGlobal + " (targetIdentifier TEXT NOT NULL PRIMARY KEY, count INTEGER NOT NULL)");
		 db.execSQL("CREATE TABLE IF NOT EXISTS " + TableShares + " (targetIdentifier TEXT PRIMARY KEY NOT NULL, count INTEGER NOT NULL)");
		 db.execSQL("CREATE TABLE IF NOT EXISTS " + TableEvents + " (identifier TEXT NOT NULL, clName TEXT NOT NULL, isInAgenda BOOL NOT NULL, isSynced BOOL NOT NULL, timestamp INTEGER NOT NULL)");
		 db.execSQL("CREATE TABLE IF NOT EXISTS " + TableMessages + " (identifier TEXT NOT NULL PRIMARY KEY, id INTEGER NOT NULL, targetIdentifier TEXT NULL, userId INTEGER NOT NULL, visibleFrom INTEGER NOT NULL, createdOn INTEGER NOT NULL, text TEXT NULL, isRead BOOL NOT NULL, resourceHash TEXT NULL, resourceWidth INTEGER NULL, resourceHeight INTEGER NULL, receiverRoleId INTEGER NOT NULL, senderRoleId INTEGER NOT NULL, data TEXT NULL); CREATE INDEX niMessagesIdentifier ON " + TableMessages + " (targetIdentifier)");
		 db.execSQL("CREATE TABLE IF NOT EXISTS " + TableActions + " (identifier TEXT PRIMARY KEY NOT NULL, createdOn INTEGER NOT NULL, action INTEGER NOT NULL, userId INTEGER NOT NULL, projectId INTEGER NOT NULL, targetIdentifier TEXT NULL, data TEXT NULL)");
		 db.execSQL("CREATE TABLE IF NOT EXISTS " + TableGameResults + " (userId INTEGER NOT NULL, points INTEGER NOT NULL, gameId INTEGER NOT NULL, count INTEGER NOT NULL, badge INTEGER NOT NULL)");
		 db.execSQL("CREATE TABLE IF NOT EXISTS " + TableChatbotSessions + " (identifier TEXT NOT NULL PRIMARY KEY, userId INTEGER NOT NULL, projectId INTEGER NOT NULL, startedOn INTEGER NOT NULL, isSynced BOOL NOT NULL, identifierConversation TEXT NOT NULL, endedOn INTEGER NULL)");
		 db.execSQL("CREATE TABLE IF NOT EXISTS " + TableChatbotAnswers + " (identifier TEXT NOT NULL PRIMARY KEY, isSynced BOOL NOT NULL, identifierSession TEXT NOT NULL, identifierMessage TEXT NOT NULL, identifierAnswer TEXT NOT NULL, value TEXT NOT NULL)");
		 db.execSQL("CREATE TABLE IF NOT EXISTS " + TableRatings + " (identifier TEXT NOT NULL PRIMARY KEY, isLiked BOOL NOT NULL)");
		 db.execSQL("CREATE TABLE IF NOT EXISTS " + TableContacts + " (userId INTEGER NOT NULL PRIMARY KEY)");
		 db.execSQL("CREATE TABLE IF NOT EXISTS " + TableContactsRequests + " (userId INTEGER NOT NULL PRIMARY KEY, createdOn INTEGER NOT NULL, isSent BOOL NOT NULL)");
	 }
	    
	 @Override
	 public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion)
	 {
		 // Steps run in ascending order and each applies when the stored version is below its
		 // threshold, so they add up: a file at version 6 runs the 7, 8, 9, 11 and 12 steps, while
		 // a file at 12 or 13 runs none.
		 if (oldVersion < 4)
		 {
			 db.execSQL("ALTER TABLE " + TableActions + " ADD COLUMN targetIdentifier TEXT NULL");
		 }
		 
		 if (oldVersion < 5)
		 {
			 db.execSQL("CREATE TABLE IF NOT EXISTS " + TableGameResults + " (userId INTEGER NOT NULL, points INTEGER NOT NULL, gameId INTEGER NOT NULL, count INTEGER NOT NULL, badge INTEGER NOT NULL)");
		 }
		 
		 if (oldVersion < 6)
		 {
			 // SQLite requires a default when ALTER TABLE adds a NOT NULL column, so existing
			 // projects get 0, read back as false.
			 db.execSQL("ALTER TABLE " + TableProjects + " ADD COLUMN supportsGamification BOOL NOT NULL DEFAULT 0");
		 }
		 
		 if (oldVersion < 7)
		 {
			 db.execSQL("ALTER TABLE " + TableQuestions + " ADD COLUMN condition TEXT NULL");
			 db.execSQL("ALTER TABLE " + TableQuestions + " ADD COLUMN dateTypeId INTEGER NULL");
			 db.execSQL("ALTER TABLE " + TableQuestions + " ADD COLUMN inputTypeId INTEGER NULL");
			 db.execSQL("ALTER TABLE " + TableQuestions + " ADD COLUMN keyboardTypeId INTEGER NULL");
			 db.execSQL("ALTER TABLE " + TableQuestions + " ADD COLUMN selectTypeId INTEGER NULL");
		 }
		 
		 if (oldVersion < 8)
		 {
			 db.execSQL("ALTER TABLE " + TableUsers + " ADD COLUMN businessUnit TEXT NULL");
		 }
		 
		 if (oldVersion < 9)
		 {
			 // Files older than version 9 lose the Bookmarks table here.
			 db.execSQL("DROP TABLE IF EXISTS " + TableBookmarks);
		 }
		 
		 if (oldVersion < 11)
		 {
			 // IF NOT EXISTS keeps this step from failing where the table is already present.
			 db.execSQL("CREATE TABLE IF NOT EXISTS " + TableShares + " (targetIdentifier TEXT PRIMARY KEY NOT NULL, count INTEGER NOT NULL)");
		 }
		 
		 if (oldVersion < 12)
		 {
			 db.execSQL("ALTER TABLE " + TableProjects + " ADD COLUMN supportsQRCode BOOL NOT NULL DEFAULT 0");
		 }
	 }
	 
	 //-------------------------------------------------------
	 // 
	 // Helpers
	 // 
	 //-------------------------------------------------------
	 
	 /**
     * Stores a dynamic value in ContentValues.
     * 
     * @param values            The ContentValues to store it in.
     * @param key               The key it can be accessed with.
     * @param object            The object to store.
     */
    public static void putObject (ContentValues values, String key, Object object)
    {
        // database wants them see quoted
        if (key.startsWith("'") == true && key.endsWith("'") == true)
        {
            // For example "'name'" becomes "name", so quoted and plain keys reach the same entry.
            key = key.substring(1, key.length() - 1);
        }
        
        // remove existing for upsert
        if (values.containsKey(key) == true)
        {
            values.remove(key);
        }
        
        // Both spellings are removed so a key never sits in the ContentValues twice, once plain
        // and once quoted.
        if (values.containsKey("'" + key + "'") == true)
        {
            values.remove("'" + key + "'");
        }
        
        // Values are always stored under the quoted spelling, so both "name" and "'name'" end up
        // as "'name'".
        key = "'" + key + "'";
        
        // Dispatches on the runtime type to the matching ContentValues.put overload.
        if (object instanceof String) 
        {
            values.put(key, (String)object);
        }
        else if (object instanceof Integer) 
        {
            values.put(key, (Integer)object);
        }
        else if (object instanceof Double) 
        {
            values.put(key, (Double)object);
        }
        else if (object instanceof Float) 
        {
            values.put(key, (Float)object);
        }
        else if (object instanceof Boolean) 
        {
            values.put(key, (Boolean)object);
        }
        else if (object instanceof Byte) 
        {
            values.put(key, (Byte)object);
        }
        else if (object instanceof Long) 
        {
            values.put(key, (Long)object);
        }
        else if (object instanceof Short) 
        {
            values.put(key, (Short)object);
        }
        else 
        {
            // A null or unsupported object matches no branch: it is only logged, and any value
            // stored earlier under the key has already been removed above.
            Log.d("", "Unsupported data type for storing in ContentValues.");
        }
    }
}
