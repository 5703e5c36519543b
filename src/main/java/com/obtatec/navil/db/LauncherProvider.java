/*
 * Serves one SQLite table of launcher items (apps, folders and hotseat entries) through a content
 * provider: the collection URI favorites reaches the whole table and favorites/<id> a single row.
 * query, insert, update and delete all use the nested open helper, and each write that changes
 * rows notifies the resolver on the URI it touched, so cursors returned by query can refresh. When
 * the database file is first created, the helper builds the table and seeds it from two XML
 * layouts, hotseat entries first and then workspace apps and folders. Seeded rows get _id values
 * from an in-memory counter that starts at 0 inside onCreate, and after construction the counter
 * holds the table's MAX(_id).
 */
package com.obtatec.navil.db;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.settings.NavilSettings;
import com.obtatec.navil.utils.Logit;
import com.obtatec.navil.utils.Utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LauncherProvider extends ContentProvider {

    public static final String TAG = "LauncherProvider";

    public static final String AUTHORITY = "com.obtatec.navil.provider";

    /**
     * Codes returned by sUriMatcher: 1 is the whole table and 2 is a single row whose numeric id
     * is the last path segment.
     */
    private static final int URI_CODE_FAVORITES_ALL = 1;
    private static final int URI_CODE_FAVORITE_ITEM = 2;
    private static final UriMatcher sUriMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);
    private static final String DB_NAME = "navilauncher.db";

    public static final int DB_VERISON_01 = 1;
    /**
     * Table schema. When an insert omits them, container and appWidgetId default to -1 and the
     * spans to 1. itemType, screen, cellX and cellY have no default, so an insert lacking any of
     * them fails its NOT NULL constraint.
     */
    private static final String SQL_CREATE_FAVORTES = "CREATE TABLE "
            + "favorites"
            + " (_id INTEGER PRIMARY KEY,"
            + "title" + " TEXT,"
            + "packageName" + " TEXT,"
            + "className" + " TEXT,"
            + "itemType" + " INTEGER NOT NULL,"
            + "container" + " INTEGER NOT NULL DEFAULT -1,"
            + "screen" + " INTEGER NOT NULL,"
            + "cellX" + " INTEGER NOT NULL,"
            + "cellY" + " INTEGER NOT NULL,"
            + "spanX" + " INTEGER NOT NULL DEFAULT 1,"
            + "spanY" + " INTEGER NOT NULL DEFAULT 1,"
            + "icon BLOB,"
            + "intent TEXT,"
            + "iconResource TEXT,"
            + "appWidgetId" + " INTEGER NOT NULL DEFAULT -1"
            + " );";

    static {
        // The # wildcard matches digits only, so a path such as favorites/abc gets NO_MATCH and
        // every entry point throws IllegalArgumentException for it.
        sUriMatcher.addURI(AUTHORITY, "favorites", URI_CODE_FAVORITES_ALL);
        sUriMatcher.addURI(AUTHORITY, "favorites/#", URI_CODE_FAVORITE_ITEM);
    }

    /**
     * Column names and values for the favorites table. The strings here and in SQL_CREATE_FAVORTES
     * are written separately and must be kept identical by hand.
     */
    public static final class Favorite implements BaseColumns {
        public static final String TABLE_NAME = "favorites";

        public static final String URI = "content://" + AUTHORITY +"/"+TABLE_NAME
                ;
        public static final Uri CONTENT_URI = Uri.parse(URI);

        public static final String TITLE = "title";

        public static final String INTENT = "intent";

        public static final String SCREEN = "screen";

        public static final String CELLX = "cellX";

        public static final String CELLY = "cellY";

        public static final String SPANX = "spanX";

        public static final String SPANY = "spanY";

        public static final String PACKAGE_NAME = "packageName";

        public static final String CLASS_NAME = "className";

        public static final String ICON = "icon";

        public static final String ICON_RESOURCE = "iconResource";

        public static final String CONTAINER = "container";

        public static final String ITEM_TYPE = "itemType";
        /**
         * Of these item types, the seeding code writes only APPLICATION for apps and folder
         * children and FOLDER for folders.
         */
        public static final int ITEM_TYPE_APPLICATION = 1;

        public static final int ITEM_TYPE_FOLDER = 2;

        public static final int ITEM_TYPE_MAIN = 3;

        public static final int ITEM_TYPE_SHORTCUT = 4;

        /**
         * Equals the container column's default. Seeded workspace apps, folders and hotseat rows
         * store it, while folder children store their folder's _id instead.
         */
        public static final int CONTAINER_DEFAULT = -1;

        public static final String APPWIDGET_ID = "appWidgetId";

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.com.gionee.provider.favorites";
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.com.gionee.provider.favorites";

        /**
         * Identity map handed to SQLiteQueryBuilder in query. A plain column name missing from
         * this map is rejected when a caller names it in a projection, so a new column must be
         * added here to be queryable.
         */
        public static HashMap<String, String> sProjectionMap = new HashMap<String, String>();

        static {
            sProjectionMap = new HashMap<String, String>();
            sProjectionMap.put(_ID, _ID);
            sProjectionMap.put(PACKAGE_NAME, PACKAGE_NAME);
            sProjectionMap.put(CLASS_NAME, CLASS_NAME);
            sProjectionMap.put(TITLE, TITLE);
            sProjectionMap.put(CELLX, CELLX);
            sProjectionMap.put(CELLY, CELLY);
            sProjectionMap.put(SCREEN, SCREEN);
            sProjectionMap.put(SPANX, SPANX);
            sProjectionMap.put(SPANY, SPANY);
            sProjectionMap.put(CONTAINER, CONTAINER);
            sProjectionMap.put(ICON, ICON);
            sProjectionMap.put(INTENT, INTENT);
            sProjectionMap.put(ITEM_TYPE, ITEM_TYPE);
            sProjectionMap.put(ICON_RESOURCE, ICON_RESOURCE);
            sProjectionMap.put(APPWIDGET_ID, APPWIDGET_ID);
        }
    }

	/**
	 * Assigned in onCreate. Every other entry point dereferences it, so they all depend on
	 * onCreate having run first.
	 */
	private NavilDatabaseHelper mDatabaseHelper;
	/**
	 * Returns null when the component cannot be resolved. The first lookup uses the package name
	 * as given. If that fails, the name is mapped through currentToCanonicalPackageNames and the
	 * lookup is tried once more, so an entry written under a package's current name can still
	 * resolve after a rename. Seeding treats the null result as an uninstalled app.
	 */
	public static ActivityInfo getActivityInfo(Context context, String packageName, String className) {
		ActivityInfo activityInfo = null;
		PackageManager packageManager = context.getPackageManager();
		try {
			ComponentName cn = new ComponentName(packageName, className);
			activityInfo = packageManager.getActivityInfo(cn, 0);
		} catch (NameNotFoundException e) {
			try {
				String[] packages = {
					packageName
				};
				packages = packageManager.currentToCanonicalPackageNames(packages);
				ComponentName cn = new ComponentName(packages[0], className);
				activityInfo = packageManager.getActivityInfo(cn, 0);
			} catch (NameNotFoundException nnfe) {
				Logit.d("getActivityInfo", nnfe);
			}
		}
		return activityInfo;
	}


    /**
     * Returns the number of rows removed and notifies observers only when at least one row went.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        int count = 0;
        switch (sUriMatcher.match(uri)) {
            case URI_CODE_FAVORITES_ALL:
                count = db.delete(Favorite.TABLE_NAME, selection,
                        selectionArgs);
                break;
            case URI_CODE_FAVORITE_ITEM:
                // Segment 1 is the id after favorites. For example, favorites/7 with the selection
                // screen=0 deletes where _id=7 AND (screen=0), and the caller's selectionArgs
                // still bind inside the bracketed part.
                String id = uri.getPathSegments().get(1);
                count = db.delete(
                        Favorite.TABLE_NAME,
                        Favorite._ID
                                + "="
                                + id
                                + (!TextUtils.isEmpty(selection) ? " AND ("
                                        + selection + ')' : ""), selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * Maps the two URI forms to the directory and item MIME types and throws for anything else.
     */
    @Override
    public String getType(Uri uri) {
        int match_uri = sUriMatcher.match(uri);
        String s;
        switch(match_uri)
        {
        case URI_CODE_FAVORITES_ALL:
            s = Favorite.CONTENT_TYPE;
            break;

        case URI_CODE_FAVORITE_ITEM:
            s = Favorite.CONTENT_ITEM_TYPE;
            break;

        default:
        	throw new IllegalArgumentException("Unsupported URI:" + uri);
        }
        
        return s;
    }

    /**
     * Accepts only the collection URI and returns the new row's URI, such as favorites/12 for row
     * id 12. Observers are notified on that row URI rather than the collection URI. A failed
     * insert (-1) surfaces as SQLException instead of a null return.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if(sUriMatcher.match(uri) == URI_CODE_FAVORITES_ALL){
            SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
            long rowId = db.insert(Favorite.TABLE_NAME, null, values);
            if (rowId != -1) {
                Uri insertRowUri = ContentUris.withAppendedId(Favorite.CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(insertRowUri, null);
                return insertRowUri;
            }else{
                throw new SQLException("Failed to insert row into "+uri);
            }
        }
        throw new IllegalArgumentException("Unsupported URI:" + uri);
    }

    /**
     * Building the helper opens the database straight away, so the first start of the provider
     * creates and seeds the table here.
     */
    @Override
    public boolean onCreate() {
        Logit.d(TAG, "provider oncreate");
        mDatabaseHelper = new NavilDatabaseHelper(getContext());
        return true;
    }

    /**
     * For an item URI the id is appended as a WHERE clause, which SQLiteQueryBuilder ANDs with the
     * caller's selection. For example, favorites/5 with selection container=-1 reads rows where
     * _id = 5 and container=-1.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(Favorite.TABLE_NAME);
        switch (sUriMatcher.match(uri)) {
            case URI_CODE_FAVORITES_ALL:
                builder.setTables(Favorite.TABLE_NAME);
                builder.setProjectionMap(Favorite.sProjectionMap);
                break;
            case URI_CODE_FAVORITE_ITEM:
                builder.setProjectionMap(Favorite.sProjectionMap);
                builder.appendWhere(Favorite._ID + " = " + uri
                        .getLastPathSegment());
                break;

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        String orderBy;
        // An empty sort string becomes null, so SQLite uses its default order instead of receiving
        // an empty ORDER BY.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = null;
        } else {
            orderBy = sortOrder;
        }
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor cursor = builder.query(db, projection, selection,
                selectionArgs, null, null, orderBy);
        // Registers the cursor on the request URI, so the notifyChange calls in insert, update and
        // delete can reach cursors obtained here.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Same URI handling as delete: an item URI restricts the update to _id=<segment>, ANDed with
     * any caller selection, and observers are notified only when at least one row changed.
     */
    @Override
    public int update(Uri uri, ContentValues values,
            String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        int count = 0;
        switch (sUriMatcher.match(uri)) {
            case URI_CODE_FAVORITES_ALL:
                count = db.update(Favorite.TABLE_NAME, values, selection,
                        selectionArgs);
                break;
            case URI_CODE_FAVORITE_ITEM:
                String id = uri.getPathSegments().get(1);
                count = db.update(Favorite.TABLE_NAME, values, Favorite._ID
                        + "=" + id
                        + (!TextUtils.isEmpty(selection) ? " AND ("
                                        + selection + ')' : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

	/**
	 * Runs all operations inside one database transaction. The base implementation dispatches each
	 * operation back to insert, update or delete, which open the same writable database, so every
	 * write joins this transaction. If any operation throws, the transaction is not marked
	 * successful and endTransaction rolls everything back. The exception is swallowed and null is
	 * returned instead of a result array.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) {
        ContentProviderResult[] result = null;
		final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			result = super.applyBatch(operations);
			db.setTransactionSuccessful();
            Logit.d("lp", "result = "+result);
		} catch (Exception e) {
            Logit.d("lp", "ops="+operations, e);
            e.printStackTrace();
		} finally {
			db.endTransaction();
		}
        Logit.d("lp", "return result = "+result);
		return result;
	}
	
	/**
	 * Creates the favorites table on first open and seeds it from XML. It also owns the id counter
	 * that seeded rows use for _id.
	 */
	protected static final class NavilDatabaseHelper extends SQLiteOpenHelper {
        private static final String TAG_LOG = "NavilDatabaseHelper";
		private static final String TAG_FOLDER_ITEM = "folderItem";
		private static final String TAG_FOLDER = "folder";
		private static final  String TAG_APPS = "application";
		private final Context mContext;
		/**
		 * -1 means not initialized, and generateNewId refuses to hand out ids while the counter is
		 * negative.
		 */
		private long mMaxId = -1;

        public NavilDatabaseHelper(Context context) {
		    super(context, DB_NAME, null, DB_VERISON_01);
			mContext = context;
			// The check runs before getWritableDatabase, so on a fresh install onCreate runs
			// inside that call and seeds with ids starting at 1. Afterwards the assignment
			// overwrites the counter with the table's MAX(_id) either way.
			if(mMaxId == -1){
			    mMaxId = getMaxIdOfTable(getWritableDatabase(), "favorites");
			}
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
        	// Resetting the counter to 0 before seeding makes generateNewId usable inside
        	// onCreate, which runs before the constructor assigns the counter. The first seeded
        	// row gets _id 1.
        	mMaxId = 0;
		    db.execSQL(SQL_CREATE_FAVORTES);
			initDB(db);
		}


		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
		}

        /**
         * 将默认的热键栏内容从文件读取出来，保存入数据库中
         *
         * @param db
         */
		private void loadHotSeatBar(SQLiteDatabase db) {
			final PackageManager packageManager = mContext.getPackageManager();
			final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			String tagName1 = "";
			ContentValues contentValues = new ContentValues();
			// rank advances once for each hotseats element before the lookup that can fail, so an
			// entry whose app cannot be resolved still uses up its seat.
			int rank = -1;
			try {
				XmlPullParserFactory factory = XmlPullParserFactory
						.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser parser = factory.newPullParser();
				// Utilities.autoInput is given the parser and the name hotseat_position before any
				// event is read. Parsing then proceeds from whatever input it set.
				Utilities.autoInput(parser, "hotseat_position", mContext);
				int eventType = parser.getEventType();
				HashMap<String, String> attrs = new HashMap<String, String>();
				while (eventType != XmlPullParser.END_DOCUMENT) {
				    if (eventType == XmlPullParser.START_TAG) {
					    tagName1 = parser.getName();
						if ("hotseats".equals(tagName1)) {
							int count = parser.getAttributeCount();
							attrs.clear();
							for (int i = 0; i < count; i++) {
								String attrName = parser.getAttributeName(i);
								String attrVal = parser.getAttributeValue(i);
								attrs.put(attrName, attrVal);
							} // end of each attr in this application item.
							try {
								contentValues.clear();
								// The id is taken before the lookup, so a failed entry also uses
								// up an id, leaving a gap in the _id sequence.
								long id = generateNewId();
								// the cell takes the index before it is advanced
								int seat = rank++;
								contentValues.put(Favorite._ID, id);
								contentValues.put(Favorite.CONTAINER,
										Favorite.CONTAINER_DEFAULT);
								// Every row written here has screen -100 and cellY 0. Workspace
								// rows from loadFavorites get page numbers from 0 upward.
								contentValues.put(Favorite.SCREEN, -100);
								contentValues.put(Favorite.CELLX, seat);
								contentValues.put(Favorite.CELLY, 0);
								contentValues.put(Favorite.SPANX, 1);
								contentValues.put(Favorite.SPANY, 1);
								String pkgname = attrs.get("packageName");
								String clsname = attrs.get("className");
								// When the app is not installed, info is null and loadLabel
								// throws. The inner catch then skips only this entry and parsing
								// continues with the next element.
								final ActivityInfo info = getActivityInfo(
										mContext, pkgname, clsname);
								mainIntent.setComponent(new ComponentName(
										pkgname, clsname));
								mainIntent
										.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
								// The intent object is reused for every entry, but toUri
								// serializes its current state into a string, so each row keeps
								// its own component.
								contentValues.put(Favorite.INTENT, mainIntent
										.toUri(0));
								contentValues
										.put(Favorite.TITLE, info
												.loadLabel(packageManager)
												.toString());
								contentValues.put(Favorite.ITEM_TYPE,
										Favorite.ITEM_TYPE_APPLICATION);
								contentValues.put(Favorite.PACKAGE_NAME,
										attrs.get("packageName"));
								contentValues.put(Favorite.CLASS_NAME,
										attrs.get("className"));
								db.insert(Favorite.TABLE_NAME, null,
										contentValues);
							} catch (Exception e) {
							    Logit.d("error-loading", e);
							}
						}
					}

					eventType = parser.next();
					if (eventType == XmlPullParser.END_DOCUMENT) {
						break;
					}
				}
			} catch (Exception e) {
			    Logit.d("error-loading", e);
			}
		}
		
		/**
		 * Reads the default_workspace XML and places each top-level application or folder element
		 * into the next grid slot. The grid size comes from the COLUMN_NUM and ROW_NUM settings,
		 * which default to 4 columns and 3 rows.
		 */
		private void loadFavorites(SQLiteDatabase db){
		    try {
			    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();
                Utilities.autoInput(parser, "default_workspace", mContext);
                int eventType = parser.getEventType();
                // Counts application and folder elements in document order. It advances even when
                // persistApp writes nothing for an uninstalled app, so that slot is left empty
                // rather than filled by the next element.
                int tagIndex = -1;
                String tagName = "";
                HashMap<String, String> attrs = new HashMap<String, String>();
                while (true) {
                    // next is called before the event is examined, so the first event from
                    // getEventType is skipped. The loop ends on END_DOCUMENT or on any parser
                    // exception, which the outer catch logs.
                    eventType = parser.next();
                    if(eventType == XmlPullParser.START_TAG){
                        attrs.clear();
                        int count = parser.getAttributeCount();
                        for (int i = 0; i < count; i++) {
                            String attrName = parser.getAttributeName(i);
                            String attrVal = parser.getAttributeValue(i);
                            attrs.put(attrName, attrVal);
                        } // end of each attr in this application item.
                        tagName = parser.getName();
                        int column = NavilSettings.getInteger("COLUMN_NUM", 4);
                        int row = NavilSettings.getInteger("ROW_NUM", 3);
                        try{
                            if(TAG_APPS.equals(tagName)){
                                tagIndex = tagIndex+1;
                                // -1 is the same value as CONTAINER_DEFAULT, so top-level apps are
                                // not inside a folder.
                                persistApp(db, attrs, -1, column, row, tagIndex);
                            }else if(TAG_FOLDER.equals(tagName)){
                                tagIndex = tagIndex+1;
                                // persistFolder consumes the folder's child tags itself, so this
                                // loop never sees folderItem elements as top-level tags.
                                persistFolder(parser, db, attrs, column, row, tagIndex);
                            }
                        } catch (Exception e){
                            Logit.d(TAG, "load favorites|", e);
                        }
                    }
                    if(eventType==XmlPullParser.END_DOCUMENT){
                        break;
                    }
                }
            } catch (Exception e) {
                Logit.d(TAG,"load favorites|", e);
            }
		}
		
		/**
		 * Inserts the folder row first, so its generated id can serve as the container of each
		 * child. The children are read up to the folder's end tag and then saved in a compact
		 * grid. Returns the folder id, or -1 if the folder row was not inserted.
		 */
		private long persistFolder(XmlPullParser parser, SQLiteDatabase db, HashMap<String, String> attrs, int columns, int rows, int tagIndex){
		    ContentValues cv = new ContentValues();
            long folderId = generateNewId();
            cv.put(Favorite._ID, folderId);
            cv.put(Favorite.CONTAINER, Favorite.CONTAINER_DEFAULT);

            // The slot maps to page, column and row, filling from cellY rows-1 downward. For
            // example, with 4 columns and 3 rows, tagIndex 13 gives page 1, index 1, cellX 1 and
            // cellY 2, while tagIndex 6 gives page 0, cellX 2 and cellY 1.
            int pagePosition = tagIndex/(columns * rows);
            int index = tagIndex%(columns * rows);
            
            int cellX = index % columns;  
            int cellY = rows - index / columns - 1;
            
            Logit.d(TAG, "cellX = "+cellX +", cellY = "+cellY+", title = "+attrs.get("title"));
            cv.put(Favorite.SCREEN, pagePosition);
            cv.put(Favorite.CELLX, cellX);
            cv.put(Favorite.CELLY, cellY);
            String titleName = attrs.get("title");
            cv.put(Favorite.TITLE, titleName);
            cv.put(Favorite.ITEM_TYPE, Favorite.ITEM_TYPE_FOLDER);
            cv.put(Favorite.SPANX, 1);
            cv.put(Favorite.SPANY, 1);

            long folderRowId = db.insert(Favorite.TABLE_NAME, null, cv);
            ArrayList<ContentValues> foldContents = new ArrayList<ContentValues>();

            try {
                int eventType = parser.next();
                // The only END_TAG this loop meets is the folder's own, because consumeEndTag
                // steps past each child's end tag. Text events such as whitespace are skipped.
                // Parse errors end the loop silently, and children collected so far are still
                // saved.
                while (eventType != XmlPullParser.END_TAG) {
                    if(eventType == XmlPullParser.START_TAG){
                        String name = parser.getName();
                        // The caller's attrs map is cleared and refilled here. After return it
                        // holds the last child's attributes, and loadFavorites clears it again at
                        // its next start tag.
                        attrs.clear();
                        int count = parser.getAttributeCount();
                        for (int i = 0; i < count; i++) {
                            String attrName = parser.getAttributeName(i);
                            String attrVal = parser.getAttributeValue(i);
                            attrs.put(attrName, attrVal);
                        } // end of each attr in this application item.
                        if(TAG_FOLDER_ITEM.equals(name)){
                            ContentValues contentValues = getFolderItem(db, attrs, columns, rows, folderId, pagePosition);
                            if(contentValues != null){
                                foldContents.add(contentValues);
                            }
                        }
                        // Children are expected to be empty elements whose end tag comes
                        // immediately after the start tag. Debug.asserts receives the result of
                        // that check.
                        consumeEndTag(parser);
                    }
                    eventType = parser.next();
                }
            } catch (Exception e) {
            }
            // Cells are assigned only now, after unresolved apps were dropped, so folder children
            // leave no gaps, unlike workspace slots.
            if(!foldContents.isEmpty()){
                saveFolderItem(db, foldContents, columns);
            }

            return folderRowId==-1?-1:folderId;
		}
		
		/**
		 * Places folder children row by row, with rows rounded up to hold them all. For example, 5
		 * children with 4 columns give 2 rows: children 0 to 3 get cellY 1 and cellX 0 to 3, and
		 * child 4 gets cellX 0 and cellY 0.
		 */
		private void saveFolderItem(SQLiteDatabase db, ArrayList<ContentValues> foldContents, int columns) {
		    int count = foldContents.size();
		    int rows =  count/columns + (count%columns==0?0:1);
		    for(int i=0;i<count;i++){
		        ContentValues cv = foldContents.get(i);
		        int cellX = i%columns;  
	            int cellY = rows - i / columns - 1;
	            cv.put(LauncherProvider.Favorite.CELLX, cellX);
	            cv.put(LauncherProvider.Favorite.CELLY, cellY);
	            db.insert(Favorite.TABLE_NAME, null, cv);
	            Logit.d("saveFolder", "title = "+cv.get(Favorite.TITLE) + ", container = "+cv.get(Favorite.CONTAINER));
	            Logit.d("saveFolder", "cellX = "+cellX+", cellY = "+cellY);
		    }
        }
		
		/**
		 * Builds the row values for one folder child without inserting it, or returns null when
		 * the activity cannot be resolved. The child stores the folder's id as container and the
		 * folder's page as screen. Cell positions are added later by saveFolderItem.
		 */
		private ContentValues getFolderItem(SQLiteDatabase db, HashMap<String, String> attrs, 
		        int columns, int rows, long container, int screen){
		    String packageName = attrs.get("packageName");
            String className = attrs.get("className");
            PackageManager packageManager = mContext.getPackageManager();
            ActivityInfo info = getActivityInfo(mContext, packageName, className);
            Logit.d(TAG_LOG, "cls = "+className+", pkg = "+packageName + "info = "+(info == null));
            ContentValues cv = null;
            if(info != null){
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                
                mainIntent.setComponent(new ComponentName(packageName, className));
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                
                // The id is generated only for resolved apps, so skipped children use no ids.
                long pid = generateNewId();
                cv = new ContentValues();
                cv.clear();
                
                cv.put(Favorite._ID, pid);
                cv.put(Favorite.CONTAINER, container);
                cv.put(Favorite.SCREEN, screen);
                cv.put(Favorite.INTENT, mainIntent.toUri(0));
                cv.put(Favorite.PACKAGE_NAME, attrs.get("packageName"));
                cv.put(Favorite.CLASS_NAME, attrs.get("className"));
                cv.put(Favorite.TITLE, info.loadLabel(packageManager).toString());
                cv.put(Favorite.ITEM_TYPE, Favorite.ITEM_TYPE_APPLICATION);
                cv.put(Favorite.SPANX, 1);
                cv.put(Favorite.SPANY, 1);
            }
            return cv;
        }
		
		/**
		 * Advances exactly one event and passes to Debug.asserts whether that event was an end
		 * tag.
		 */
		private void consumeEndTag(XmlPullParser parser) throws XmlPullParserException, IOException{
            Debug.asserts(parser.next() == XmlPullParser.END_TAG);
        }
		
		/**
		 * Writes one top-level app into the slot given by tagIndex and returns true once the
		 * insert has run. It returns false, writing nothing, when the activity cannot be resolved
		 * or any step throws.
		 */
		private boolean persistApp(SQLiteDatabase db, HashMap<String, String> attrs, long container, int columns, int rows, int tagIndex){
		    boolean bSuccess = false;
		    String packageName = attrs.get("packageName");
            String className = attrs.get("className");
            try {
                ActivityInfo info = getActivityInfo(mContext, packageName, className);
                if(info != null){
                    Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    
                    mainIntent.setComponent(new ComponentName(packageName, className));
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                    final PackageManager packageManager = mContext.getPackageManager();
                    
                    int pagePosition = tagIndex/(columns * rows);
                    int index = tagIndex%(columns * rows);
                    
                    int cellX = index % columns;  
                    int cellY = rows - index / columns - 1;
                    Logit.d("readxml", "persistApp--> screen = "+pagePosition + "; cellX = "+cellX +"; cellY = "+cellY);
                    ContentValues cv = new ContentValues();
                    long pid = generateNewId();
                    cv.put(Favorite._ID, pid);
                    cv.put(Favorite.PACKAGE_NAME, packageName);
                    cv.put(Favorite.CLASS_NAME, className);
                    cv.put(Favorite.CONTAINER, container);
                    cv.put(Favorite.SCREEN, pagePosition);
                    cv.put(Favorite.CELLX, cellX);
                    cv.put(Favorite.CELLY, cellY);
                    cv.put(Favorite.INTENT, mainIntent.toUri(0));
                    cv.put(Favorite.TITLE, info.loadLabel(packageManager).toString());
                    cv.put(Favorite.ITEM_TYPE, Favorite.ITEM_TYPE_APPLICATION);
                    cv.put(Favorite.SPANX, 1);
                    cv.put(Favorite.SPANY, 1);
                    Logit.d(TAG, "title = "+cv.get(Favorite.TITLE) + ", container = "+cv.get(Favorite.CONTAINER));
                    long ret = db.insert(Favorite.TABLE_NAME, null, cv);
                    // Debug.asserts gets whether the insert produced a positive row id. bSuccess
                    // is set regardless of that result.
                    Debug.asserts(ret > 0);
                    bSuccess = true;
                }
            } catch (Exception e) {
                Logit.d("loadapp", e);
            }
            return bSuccess;
		}
		
		/**
		 * Hotseat rows are inserted before workspace rows, so they take the lowest ids.
		 */
		private void initDB(SQLiteDatabase db){
            loadHotSeatBar(db);
		    loadFavorites(db);
		}
		
        /**
         * Pre-increments the counter, so the id returned is one more than the previous maximum.
         * For example, a counter at 0 yields 1 and then 2.
         */
        private long generateNewId() {
            if (mMaxId < 0) {
                throw new RuntimeException("Error: max id was not initialized");
            }
            mMaxId += 1;
            return mMaxId;
        }
        
        /**
         * Reads MAX(_id) from the given table. If no row could be read, or the read threw (the
         * exception is logged), the value stays -1 and a RuntimeException follows. A failure here
         * makes the constructor throw, and with it the provider's onCreate.
         */
        private static long getMaxIdOfTable(SQLiteDatabase db, String tabName) {
            long initId = -1;
            Cursor cursor = db.rawQuery("SELECT MAX(_id) FROM " + tabName, null);
            try {
                if (cursor != null && cursor.moveToNext()) {
                    initId = cursor.getLong(0);
                }
            } catch (Exception e) {
                Logit.d("getMaxIdOfTable", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (initId == -1) {
                throw new RuntimeException("Error: could not query max id");
            }
            return initId;
        }
	}
}
