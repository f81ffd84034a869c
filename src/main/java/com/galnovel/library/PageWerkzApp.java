/*
 * Application class whose statics give every screen the application context, session values from
 * shared preferences, the app's directory layout, small SQLite helpers for each book's book.db and
 * for user.db, and references to the open book and table-of-contents screens. onCreate stores the
 * context. Every other static except the screen references depends on that context, so none may
 * run before the application is created. Databases are opened per call, their schema is created if
 * missing, and the caller closes them.
 */
package com.galnovel.library;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import com.galnovel.android.store.mathwhizsg.activity.BookActivity;
import com.galnovel.android.store.mathwhizsg.activity.TocActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class PageWerkzApp extends Application {

  /** The session values that the sign-in and library screens write. */
  public static final String PREFS = "PageWerkz";

  /**
   * Set once in onCreate and null until then.
   */
  private static Context appContext;
  private static BookActivity bookActivity;
  private static TocActivity tocActivity;

  @Override
  public void onCreate() {
    super.onCreate();
    appContext = getApplicationContext();
  }

  public static Context getAppContext() {
    return appContext;
  }

  private static String pref(String key) {
    // A key that was never written reads as the empty string, not null.
    return appContext.getSharedPreferences(PREFS, MODE_PRIVATE).getString(key, "");
  }

  public static String getUserID() { return pref("userID"); }
  public static String getUsername() { return pref("username"); }
  public static String getToken() { return pref("token"); }
  public static String getApiKey() { return pref("apiKey"); }
  public static String getUserType() { return pref("userType"); }
  public static String getSelectedUserID() { return pref("selectedUserID"); }
  public static String getSoundingFlag() { return pref("soundingFlag"); }
  public static String getTimeDifference() { return pref("timeDifference"); }
  public static String getSelectedBookID() { return pref("selectedBookID"); }
  public static String getDirection() { return pref("direction"); }
  public static String getPreviousPageID() { return pref("previousPageID"); }
  public static String getSelectedPageID() { return pref("selectedPageID"); }
  public static String getSelectedActivity() { return pref("selectedActivity"); }
  public static String getApiBaseUrl() { return pref("apiBaseUrl"); }
  public static String getSearchKeywords() { return pref("searchKeywords"); }
  public static String getPrefHighLight() { return pref("prefHighLight"); }

  public static void setSelectedPageID(String pageID) {
    // apply writes to disk in the background, but later reads see the new value at once.
    appContext.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("selectedPageID", pageID).apply();
  }

  public static String getDeviceID() {
    return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  public static String getAppVersion() {
    try {
      return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      Timber.e(e);
      return "";
    }
  }

  public static String getDataDirectory() {
    // Each directory ends in a slash so callers can append names directly. Example:
    // getBookDir("b1") gives <files>/contents/b1/.
    return appContext.getFilesDir().getPath() + "/";
  }

  public static String getSyncDir() {
    return getDataDirectory() + "sync/";
  }

  public static String getContentsDir() {
    return getDataDirectory() + "contents/";
  }

  public static String getBookDir(String bookID) {
    return getContentsDir() + bookID + "/";
  }

  /** book.db of a book: its table of contents (a page's row is its rowid) and its dictionary. */
  public static SQLiteDatabase openBookDB(String bookDir) {
    return open(bookDir + "book.db", "CREATE TABLE IF NOT EXISTS toc(pageNumber TEXT, page TEXT)",
      "CREATE TABLE IF NOT EXISTS dictionary(word TEXT, meaning TEXT)");
  }

  private static SQLiteDatabase openUserDB() {
    return open(getDataDirectory() + "user.db", "CREATE TABLE IF NOT EXISTS classes(bookID TEXT, classID TEXT)",
      "CREATE TABLE IF NOT EXISTS assignments(assignID TEXT, activityID TEXT, startDate INTEGER, endDate INTEGER)");
  }

  private static SQLiteDatabase open(String path, String... schema) {
    // Creates missing folders such as contents/<book>/ so opening never fails for want of a
    // directory. CREATE TABLE IF NOT EXISTS then makes sure the tables exist on every open without
    // touching existing rows.
    new File(path).getParentFile().mkdirs();
    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
    for (String sql : schema) {
      db.execSQL(sql);
    }
    return db;
  }

  /** The first column of each row that the query gives. */
  public static List<String> query(SQLiteDatabase db, String sql, String... args) {
    // Column 0 of each row is read as text whatever its type, and a query with no rows gives an
    // empty list. The cursor is closed before the list returns.
    List<String> values = new ArrayList<>();
    try (Cursor cursor = db.rawQuery(sql, args)) {
      while (cursor.moveToNext()) {
        values.add(cursor.getString(0));
      }
    }
    return values;
  }

  public static String getSelectedPageForTOC(String pageNumber, String bookDir) {
    try (SQLiteDatabase db = openBookDB(bookDir)) {
      List<String> rows = query(db, "SELECT rowid FROM toc WHERE pageNumber = ?", pageNumber);
      // Returns the rowid of the first toc row with that page number, or "" when none matches.
      return rows.isEmpty() ? "" : rows.get(0);
    }
  }

  public static List<String> getClass(String bookID) {
    try (SQLiteDatabase db = openUserDB()) {
      // Returns every class id stored for the book; an unknown book gives an empty list.
      return query(db, "SELECT classID FROM classes WHERE bookID = ?", bookID);
    }
  }

  public static String checkAssignOpening(String[] assignIDs, String activityID) {
    // now is passed as text, but it compares correctly with the INTEGER date columns because
    // SQLite applies the column's numeric affinity to the text argument. Example: an assignment
    // whose endDate was 5 seconds ago fails endDate >= now.
    String now = String.valueOf(System.currentTimeMillis());
    try (SQLiteDatabase db = openUserDB()) {
      // Returns the first assignID, in array order, that is open for activityID. When none is
      // open, the result is the literal string "null".
      for (String assignID : assignIDs) {
        if (!query(db, "SELECT assignID FROM assignments WHERE assignID = ? AND activityID = ?"
          + " AND startDate <= ? AND endDate >= ?", assignID, activityID, now, now).isEmpty()) {
          return assignID;
        }
      }
    }
    return "null";
  }

  public static void ResetBookData(String bookID) {
    delete(new File(getSyncDir() + bookID));
  }

  private static void delete(File file) {
    // listFiles gives null for a plain file or a missing path, which ends the recursion. Children
    // are deleted first because File.delete fails on a non-empty directory.
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        delete(child);
      }
    }
    file.delete();
  }

  public static BookActivity getBookActivity() {
    return bookActivity;
  }

  public static void setBookActivity(BookActivity activity) {
    bookActivity = activity;
  }

  public static TocActivity getTocActivity() {
    return tocActivity;
  }

  public static void setTocActivity(TocActivity activity) {
    tocActivity = activity;
  }

  public static boolean getTocActivityRunning() {
    // True while a TocActivity is registered, that is, between its onCreate and its onDestroy.
    return tocActivity != null;
  }
}
