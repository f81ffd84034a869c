/*
 * Hosts a second full-screen WebView that loads the URL passed in the launching Intent and exposes
 * native services to that page's JavaScript through named bridge handlers. Most handlers read one
 * value from the app-wide static helpers and reply with it, or reply "err" when it is empty.
 * Others forward the call to the book activity or start SubmissionActivity. The open, close and
 * executeSql handlers share a static map of SQLite databases keyed by the name the page sends, so
 * a page must call open with a dbPath before running executeSql with that same dbPath. A strip at
 * the bottom can be dragged sideways to slide the WebView group, and a progress dialog covers page
 * loads.
 */
package com.galnovel.android.store.mathwhizsg.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.gzsll.jsbridge.WVJBWebView;
import com.galnovel.android.store.mathwhizsg.R;
import com.galnovel.android.store.mathwhizsg.utils.Utality;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.library.WerkzWebView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Implements OnTouchListener so the activity itself can handle drags on the bottom strip, which
 * catchEvent registers it for.
 */
public class SecondWebViewActivity extends AppCompatActivity implements View.OnTouchListener {

  /**
   * Set in onCreate and cleared in finish, so other code can reach the live activity through it;
   * it is null once finish has run.
   */
  public static SecondWebViewActivity instance;
  private WerkzWebView webview;
  private Button buttonCloseWebview;
  private RelativeLayout webViewSecondGroup, webViewSecondGroupBottom;
  /**
   * Shown by PWWebChromeClient while load progress is below 100, and dismissed at 100, in
   * CloseWebView and in onRestoreInstanceState.
   */
  ProgressDialog prDialog;

  // sliding menu details here
  private int _xDelta;
  /**
   * _xDelta and _yDelta hold the distance from the touch point to the group's position, taken at
   * ACTION_DOWN, so that each move keeps the group at the same offset under the finger.
   */
  private int _yDelta;
  private int startX = 0, startY = 0;

  /**
   * Minimum slide position in dp; onTouch converts it with Utality.DptoPX before comparing, and
   * any position below it snaps the group back to 0.
   */
  private int MinX = 80;
  private int MaxX = 400;

  // Threshold (X)
  private int Threshold = 50;

  /**
   * Taken from the "url" extra, then saved and restored across activity recreation under the key
   * "URL".
   */
  String url = "";
  String TAG = "SecondWebViewActivity";

  String readingMode = "";

  /**
   * Builds the window, configures the WebView, loads the page, and then registers every bridge
   * handler the page can call by name.
   */
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // requestWindowFeature has to come before setContentView, because Android throws if a window
    // feature is requested after the content has been set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
      WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.activity_second_web_view);
    instance = this;
    prDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
    // The Intent must carry extras: getExtras() returning null would throw here, and a missing
    // "url" extra would throw later at url.contains.
    Intent intent = getIntent();
    // values passed in from the previous activity
    url = intent.getExtras().getString("url");

    readingMode = intent.getExtras().getString("ReadingMode");

    Timber.d("Reading Mode : %s", readingMode);

    webview = findViewById(R.id.webviewSecond);
    // Pinch zoom works with no on-screen zoom buttons, the wide viewport together with overview
    // mode fits the page to the screen width, and a text zoom of 100 keeps the system font scale
    // from resizing page text.
    webview.getSettings().setSupportZoom(true);
    webview.getSettings().setBuiltInZoomControls(true);
    webview.getSettings().setDisplayZoomControls(false);
    webview.getSettings().setLoadWithOverviewMode(true);
    webview.getSettings().setUseWideViewPort(true);
    webview.getSettings().setDomStorageEnabled(true);
    webview.getSettings().setDatabaseEnabled(true);
    webview.getSettings().setTextZoom(100);
    // These let a page loaded from a file URL make script requests to other file URLs and to other
    // origins.
    webview.getSettings().setAllowFileAccessFromFileURLs(true);
    webview.getSettings().setAllowUniversalAccessFromFileURLs(true);
    webview.getSettings().setJavaScriptEnabled(true);
    // The chrome client wraps a Cordova SystemWebViewEngine built with null preferences; its
    // progress callbacks drive the loading dialog.
    webview.setWebChromeClient(new PWWebChromeClient(new SystemWebViewEngine(this, null)));

    // A bare SimpleOnGestureListener, whose default methods all return false, so the detector
    // handed to the WebView reacts to no gesture in any special way.
    gestureListener = new GestureDetector.SimpleOnGestureListener();
    webview.setGestureDetector(new GestureDetector(gestureListener));

    buttonCloseWebview = findViewById(R.id.buttonCloseWebview);
    webViewSecondGroup = findViewById(R.id.webViewSecondGroup);
    webViewSecondGroupBottom = findViewById(R.id.webViewSecondGroupBottom);

    Timber.e("CHECK SECOND URL " + url);

    // The drawing tool page hides the drag strip. Any other URL, for example one ending in
    // "index.html" of a different folder, shows it.
    if (url.contains("Tools/drawing/index.html")) {
      webViewSecondGroupBottom.setVisibility(View.GONE);
    } else {
      webViewSecondGroupBottom.setVisibility(View.VISIBLE);
    }

    webview.loadUrl(url);

    catchEvent();

    // Expects JSON such as {"dbPath":"quiz"}. A missing key or invalid JSON replies "err";
    // otherwise openDatabase sends the reply itself.
    webview.registerHandler("open", (data, function) -> {
      Timber.d("HAH : %s", data.toString());
      try {
        String dbPath = new JSONObject(data.toString()).getString("dbPath");

        openDatabase(dbPath, null, function);
      } catch (JSONException e) {
        e.printStackTrace();
        function.callback("err");
      }
    });

    // Replies "Close Success" whenever dbPath parses, even if no database was open under that
    // name.
    webview.registerHandler("close", (data, function) -> {
      Timber.d("HAH : %s", data.toString());
      try {

        final String dbPath = new JSONObject(data.toString()).getString("dbPath");
        closeDatabase(dbPath);

        function.callback("Close Success");
      } catch (JSONException e) {
        e.printStackTrace();
        function.callback("err");
      }
    });

    // The query is trimmed, and each '+' becomes %2B before URL decoding, because URLDecoder would
    // otherwise turn '+' into a space: "x+1" becomes "x%2B1" and decodes back to "x+1". The JSON
    // unescape then turns sequences such as \" into plain quotes. Any failure, including a
    // malformed percent sequence, replies "err".
    webview.registerHandler("executeSql", (data, function) -> {
      JSONObject jsonParam = null;
      try {
        jsonParam = new JSONObject(data.toString());
        Timber.d("HAH INPUT : %s", jsonParam.toString());

        String query = jsonParam.getString("query").trim();

        query = query.replaceAll("\\+", "%2B");

        String decodedQuery = URLDecoder.decode(query, "UTF-8");

        Timber.d("HAH DECODED : %s", decodedQuery);

        String unescaped = StringEscapeUtils.unescapeJson(decodedQuery);

        Timber.d("HAH UNESCAPED : %s", unescaped);

        executeSqlBatch(jsonParam.getString("dbPath"), unescaped, function);
      } catch (final Exception e) {

        e.printStackTrace();
        function.callback("err");
      }
    });

    // Most getters below follow this shape: reply with the stored value, or "err" when it is
    // empty. isEmpty would throw if a getter returned null.
    webview.registerHandler("getDeviceID", (data, function) -> {

      String deviceID = PageWerkzApp.getDeviceID();
      if (!deviceID.isEmpty()) {
        function.callback(deviceID);
      } else {
        function.callback("err");
      }
    });
    webview.registerHandler("getUserID", (data, function) -> {
      String userID = PageWerkzApp.getUserID();
      if (!userID.isEmpty()) {
        function.callback(userID);
      } else {
        function.callback("UserID Error");
      }
    });
    webview.registerHandler("getUsername", (data, function) -> {
      String username = PageWerkzApp.getUsername();
      if (!username.isEmpty()) {
        function.callback(username);
      } else {
        function.callback("err");
      }
    });
    webview.registerHandler("getToken", (data, function) -> {
      String token = PageWerkzApp.getToken();
      if (!token.isEmpty()) {
        function.callback(token);
      } else {
        function.callback("err");
      }
    });
    // Replies with the key exactly as stored, with no empty check.
    webview.registerHandler("getKey", (data, function) -> {
      function.callback(PageWerkzApp.getApiKey());
    });
    // The comparison is case-sensitive: only the exact text "true" gives "1", and any other value,
    // such as "TRUE" or "false", gives "0".
    webview.registerHandler("isEnableSoundingBoard", (data, function) -> {
      String Soundingflag = "";
      if (PageWerkzApp.getSoundingFlag().equals("true")) {
        Soundingflag = "1";
      } else {
        Soundingflag = "0";
      }
      if (!Soundingflag.isEmpty()) {
        function.callback(Soundingflag);
      } else {
        function.callback("err");
      }
    });
    webview.registerHandler("getServerTime", (data, function) -> {
      String timeDiff = PageWerkzApp.getTimeDifference();
      if (!timeDiff.isEmpty()) {
        function.callback(timeDiff);
      } else {
        function.callback("err");
      }
    });
    webview.registerHandler("getBookID", (data, function) -> {
      String bookID = PageWerkzApp.getSelectedBookID();
      if (!bookID.isEmpty()) {
        function.callback(bookID);
      } else {
        function.callback("err");
      }
    });
    webview.registerHandler("getDirection", (data, function) -> {
      String direction = PageWerkzApp.getDirection();
      if (!direction.isEmpty()) {
        function.callback(direction);
      } else {
        function.callback("err");
      }
    });
    webview.registerHandler("getSelectedPageID", (data, function) -> {
      Timber.d("getSelectedPageID : %s", data.toString());

      String pageID = PageWerkzApp.getSelectedPageID();
      if (!pageID.isEmpty()) {
        function.callback(pageID);
      } else {
        function.callback("err");
      }
    });
    webview.registerHandler("getPreviousPageID", (data, function) -> {
      String previousPageId = PageWerkzApp.getPreviousPageID();
      if (!previousPageId.isEmpty()) {
        function.callback(previousPageId);
      } else {
        function.callback("err");
      }
    });
    // Checks for null rather than empty, so an empty selected user ID is sent to the page as "".
    webview.registerHandler("getSelectedUserID", (data, function) -> {
      String selectedUserID = PageWerkzApp.getSelectedUserID();
      if (selectedUserID != null) {
        function.callback(selectedUserID);
      } else {
        function.callback("err");
      }
    });
    webview.registerHandler("getSelectedActivity", (data, function) -> {
      String actID = PageWerkzApp.getSelectedActivity();
      if (!actID.isEmpty()) {
        function.callback(actID);
      } else {
        function.callback("err");
      }
    });
    webview.registerHandler("getDocumentDirectory", (data, function) -> {
      String dataDir = PageWerkzApp.getDataDirectory();
      if (!dataDir.isEmpty()) {
        function.callback(dataDir);
      } else {
        function.callback("err");
      }
    });
    webview.registerHandler("getSyncDirectory", (data, function) -> {
      String syncDir = PageWerkzApp.getSyncDir();
      if (!syncDir.isEmpty()) {
        function.callback(syncDir);
      } else {
        function.callback("err");
      }
    });
    webview.registerHandler("getContentsDirectory", (data, function) -> {
      String contentDir = PageWerkzApp.getContentsDir();
      if (!contentDir.isEmpty()) {
        function.callback(contentDir);
      } else {
        function.callback("err");
      }
    });
    webview.registerHandler("getApiBaseUrl", (data, function) -> {
      String apiURL = PageWerkzApp.getApiBaseUrl();
      if (!apiURL.isEmpty()) {
        function.callback(apiURL);
      } else {
        function.callback("err");
      }
    });
    webview.registerHandler("getAppVersion", (data, function) -> {
      String appVersion = PageWerkzApp.getAppVersion();
      if (!appVersion.isEmpty()) {
        function.callback(appVersion);
      } else {
        function.callback("err");
      }
    });
    // The data is expected to be "bookID,activityID", for example "12,345". Fewer than two
    // comma-separated fields throw an IndexOutOfBoundsException. When online, it starts
    // SubmissionActivity with the extras Book and ActivityID; when offline, it shows a toast. Both
    // paths reply "".
    webview.registerHandler("submitActivity", (data, function) -> {
      if (Utality.isNetworkAvailable()) {
        Timber.i("Checking DATA" + data);
        String json = data.toString();
        List<String> list = new ArrayList<String>(Arrays.asList(json.split(",")));
        String bookID = list.get(0);
        String activityID = list.get(1);
        Intent submitIntent = new Intent(SecondWebViewActivity.this, SubmissionActivity.class);
        Timber.e("BookID in Plugin " + bookID);
        Timber.e("ActivityID in Plugin " + activityID);
        submitIntent.putExtra("Book", bookID);
        submitIntent.putExtra("ActivityID", activityID);
        startActivity(submitIntent);
      } else {
        String json = data.toString();
        List<String> list = new ArrayList<String>(Arrays.asList(json.split(",")));
        String bookID = list.get(0);
        String activityID = list.get(1);

        Toast.makeText(PageWerkzApp.getAppContext(), "Please check your internet connection", Toast.LENGTH_LONG).show();
      }
      function.callback("");
    });

    // Hands the trimmed link to the book activity when the network is available, or shows a toast
    // when it is not. No reply is sent on either path.
    webview.registerHandler("openExternalBrowser", (data, function) -> {
      String link = data.toString().trim();
      if (Utality.isNetworkAvailable()) {
        if (link != null) {
          PageWerkzApp.getBookActivity().openExternalLink(link);
        } else {
          function.callback("OPEN EE Error");
        }
      } else {
        Toast.makeText(PageWerkzApp.getAppContext(), PageWerkzApp.getAppContext().getString(R.string.str_require_connection), Toast.LENGTH_SHORT).show();
      }
    });
    // This handler and the ones after it that call the book activity or the app helpers directly
    // send no reply to the page.
    webview.registerHandler("clearBookData", (data, function) -> {
      PageWerkzApp.ResetBookData(data.toString().trim());
    });
    webview.registerHandler("closeBrowser", (data, function) -> {
      PageWerkzApp.getBookActivity().closeSecondWebview();
    });
    webview.registerHandler("reloadBrowser", (data, function) -> {
      PageWerkzApp.getBookActivity().refreshPage(data.toString());
    });
    webview.registerHandler("showDictionary", (data, function) -> {
      String arg = data.toString().trim();
      Timber.i("SearchWord" + arg);
      String bookDir = PageWerkzApp.getBookDir(PageWerkzApp.getSelectedBookID());
      PageWerkzApp.getBookActivity().showDictionaryDialog(bookDir, arg);
    });
    webview.registerHandler("getUserType", (data, function) -> {
      String userType = PageWerkzApp.getUserType();
      if (!userType.isEmpty()) {
        function.callback(userType);
      } else {
        function.callback("err");
      }
    });
    // Finishes the table-of-contents activity if it is running, maps the page number to a row
    // through the selected book's directory, and then selects that row in the book activity.
    webview.registerHandler("selectPage", (data, function) -> {
      TocActivity tocActivity = PageWerkzApp.getTocActivity();
      boolean isRunning = PageWerkzApp.getTocActivityRunning();
      if (isRunning) {
        Timber.e("Running or not %s", isRunning);
        tocActivity.finish();
      }
      String pageNumber = data.toString().trim();
      Timber.i("Page" + pageNumber);
      String bookDir = PageWerkzApp.getBookDir(PageWerkzApp.getSelectedBookID());
      String row = PageWerkzApp.getSelectedPageForTOC(pageNumber, bookDir);
      Timber.i("ROW ID IS" + row);
      PageWerkzApp.getBookActivity().setSelectedPage(row);
    });
    webview.registerHandler("writeBasemark", (data, function) -> {
      PageWerkzApp.getBookActivity().calculateBaseMark();
    });
    webview.registerHandler("writeScoremark", (data, function) -> {
      PageWerkzApp.getBookActivity().calculateScoreMark();
    });
    // When ISCLASSARRAY is 0, replies with the single idClass. Otherwise it joins the selected
    // book's class list with Utality.getCSV. An empty list, or a null single class, replies "err".
    webview.registerHandler("getClassID", (data, function) -> {
      if (BookActivity.ISCLASSARRAY == 0) {
        String idClass = BookActivity.idClass;
        if (idClass != null) {
          Timber.d("SINGLE CLASS " + idClass);
          function.callback(idClass);
        } else {
          function.callback("err");
        }
      } else {
        List<String> classLIST = PageWerkzApp.getClass(PageWerkzApp.getSelectedBookID());
        String[] classArray = classLIST.toArray(new String[classLIST.size()]);
        if (classArray.length > 0) {
          Timber.d("MULTIPLE CLASS " + Utality.getCSV(classArray));
          function.callback(Utality.getCSV(classArray));
        } else {
          function.callback("err");
        }
      }
    });
    // The selected user ID is returned only when isLiveBook is exactly "true" and the user type is
    // "4". A missing flag and a non-matching view both reply "", while "err" means only that the
    // ID was empty.
    webview.registerHandler("liveBookUserID", (data, function) -> {
      if (BookActivity.isLiveBook != null) {
        if (BookActivity.isLiveBook.equals("true") && PageWerkzApp.getUserType().equals("4")) {
          String selectedUserID = PageWerkzApp.getSelectedUserID();
          if (!selectedUserID.isEmpty()) {
            function.callback(selectedUserID);
          } else {
            function.callback("err");
          }
        } else {
          function.callback("");
        }
      } else {
        function.callback("");
      }
    });
    // Uses the same condition as liveBookUserID and replies "true" or "false"; a null flag counts
    // as "false".
    webview.registerHandler("isLiveBookView", (data, function) -> {
      if (BookActivity.isLiveBook != null) {
        if (BookActivity.isLiveBook.equals("true") && PageWerkzApp.getUserType().equals("4")) {
          function.callback("true");
        } else {
          function.callback("false");
        }
      } else {
        function.callback("false");
      }
    });

    webview.registerHandler("checkOnline", (data, function) -> {
      if (BookActivity.checkOnline != null) {
        function.callback(BookActivity.checkOnline);
      } else {
        function.callback("checkOnline Error");
      }
    });

    webview.registerHandler("fullscreencloseButton", (data, function) -> {
      PageWerkzApp.getBookActivity().closeBook();
    });
    webview.registerHandler("navigationButton", (data, function) -> {
      PageWerkzApp.getBookActivity().showTableOfContent();
    });

    webview.registerHandler("openSoundingBoard", (data, function) -> {
      PageWerkzApp.getBookActivity().openSoundingBoard();
    });

    webview.registerHandler("closeSoundingBoard", (data, function) -> {
      PageWerkzApp.getBookActivity().closeSoundingBoard();
    });

    webview.registerHandler("getSearchKeywords", (data, function) -> {
      String searchWord = PageWerkzApp.getSearchKeywords();
      if (!searchWord.isEmpty()) {
        Timber.i("Search Word " + searchWord);
        function.callback(searchWord);
      } else {
        function.callback("err");
      }
    });

    // The data is expected as "assignIDs,activityID", where the assignment IDs are separated by
    // colons. For example, "7:9,42" gives assignArray ["7","9"] and activityID "42". A helper
    // result of the text "null", in any letter case, replies "err".
    webview.registerHandler("isAssignOpening", (data, function) -> {
      Timber.d("HAH : isAssignOpening %s", data.toString());

      String dataSplit = data.toString();
      List<String> assignopening_list = new ArrayList<String>(Arrays.asList(dataSplit.split(",")));
      Timber.i("HAH " + assignopening_list.get(0) + "XXXX " + assignopening_list.get(1));
      String assignID = assignopening_list.get(0);
      String[] assignArray = assignID.split(":");

      Timber.i("HAH " + assignArray.length);

      String activityID = assignopening_list.get(1);
      String checkID = PageWerkzApp.checkAssignOpening(assignArray, activityID);
      Timber.i("HAH " + checkID);
      if (!checkID.equalsIgnoreCase("null")) {
        function.callback(checkID);
      } else {
        function.callback("err");
      }
    });

    // Checks for null only, so an empty preference is passed through as "".
    webview.registerHandler("isHighLight", (data, function) -> {
      String prefHighLight = PageWerkzApp.getPrefHighLight();
      if (prefHighLight != null) {
        function.callback(prefHighLight);
      } else {
        function.callback("err");
      }
    });
  }

  /**
   * Saves the current URL so that a recreated activity can reload the same page.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putString("URL", url);
    Timber.i(TAG + " SET URL " + url);
    super.onSaveInstanceState(outState);
  }

  /**
   * Runs after onCreate has already loaded the Intent's URL. It reloads the saved URL instead and
   * dismisses any dialog left over from that first load.
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    url = savedInstanceState.getString("URL");
    prDialog.dismiss();
    Timber.i(TAG + " GET URL " + url);
    webview.loadUrl(url);
    super.onRestoreInstanceState(savedInstanceState);

  }

  /**
   * Clears the static reference right after super.finish, so instance is null from this point on,
   * even before onDestroy.
   */
  @Override
  public void finish() {
    super.finish();
    // Null out the instance
    instance = null;
  }

  /**
   * Relies on the view lookups in onCreate, since both views must already be found. The close
   * button calls CloseWebView, and the activity becomes the strip's touch listener.
   */
  private void catchEvent() {
    buttonCloseWebview.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CloseWebView();
      }
    });
    webViewSecondGroupBottom.setOnTouchListener(this);
  }

  GestureDetector.SimpleOnGestureListener gestureListener;

  /**
   * Dismisses the progress dialog, if it is showing, before finishing, so the dialog is not left
   * attached to a closing window.
   */
  public void CloseWebView() {
    Timber.e("CALLING FINISH");
    if (prDialog.isShowing()) {
      prDialog.dismiss();
    }
    finish();
  }

  /**
   * Handles only the bottom strip and moves the group on the X axis only. ACTION_DOWN records the
   * offset, and ACTION_MOVE places the group at rawX minus that offset. Example: the group is at
   * 0, the finger goes down at raw 300 (offset 300) and moves to 500, giving x 200. If the
   * converted minimum were 240, then 200 is below it and the group snaps to 0.
   */
  @Override
  public boolean onTouch(View view, MotionEvent motionEvent) {
    if (view.equals(webViewSecondGroupBottom)) {
      final int X = (int) motionEvent.getRawX();
      final int Y = (int) motionEvent.getRawY();

      switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
          _xDelta = (int) (X - webViewSecondGroup.getX());
          _yDelta = (int) (Y - webViewSecondGroup.getY());
          startX = (int) motionEvent.getRawX();
          startY = (int) motionEvent.getRawY();
          break;

        case MotionEvent.ACTION_UP:
          startX = 0;
          startY = 0;
          break;
        case MotionEvent.ACTION_MOVE:
          int x = X - _xDelta;

          Timber.e("X AXIS MOVE" + x);
          Timber.e("MIn X" + MinX);
          Timber.e("REVERSE MOVE" + (_xDelta - X));

          if (x >= Utality.DptoPX(MinX)) {
            webViewSecondGroup.setX(x);
          } else {
            webViewSecondGroup.setX(Utality.DptoPX(0));
          }

          break;
      }
      // Redraws the group after every handled event, not only after moves.
      webViewSecondGroup.invalidate();

    }
    // Returns false, so the event is not consumed and stays with the strip's own handling.
    return false;
  }

  @Override
  protected void onRestart() {
    Timber.i(TAG + " Restart");
    super.onRestart();
  }

  /**
   * Static, so open databases are shared by every instance and outlive activity recreation. Keys
   * are the dbPath names the page sends, not resolved file paths.
   */
  static HashMap<String, SQLiteDatabase> dbmap = new HashMap<String, SQLiteDatabase>();


  /**
   * Reopening a name closes its old handle first. The name is resolved under the app's files
   * directory with a ".db" suffix. Names that resolve outside that directory are refused with "DB
   * <name> Error". The reply "Open success" is sent once the path is resolved, before the database
   * itself is opened.
   */
  private void openDatabase(String dbName, String bgType, WVJBWebView.WVJBResponseCallback function) {
    final File dbfile;
    String myPath = "";
    if (this.getDatabase(dbName) != null) {
      this.closeDatabase(dbName);
    }
    try {
      String basePath = this.getFilesDir().getCanonicalPath();
      myPath = new File(basePath + "/" + dbName + ".db").getCanonicalPath();
      // The separator is appended so that only paths inside the directory pass. "sub/quiz"
      // resolves to files/sub/quiz.db and is accepted. "../x" resolves to a sibling of the files
      // directory and is refused, as is any sibling whose name merely starts with the same text.
      if (!myPath.startsWith(basePath + File.separator)) {
        function.callback(String.format("DB %s Error", dbName));
        return;
      }
      Timber.d("HAH DB : %s", myPath);
      function.callback("Open success");
    } catch (IOException e1) {
      e1.printStackTrace();
      function.callback(String.format("DB %s Error", dbName));
    }
    dbfile = new File(myPath);
    if (!dbfile.exists()) {
      // Creates the parent folders needed by names that contain subfolders, such as "sub/quiz",
      // before SQLite creates the file.
      dbfile.getParentFile().mkdirs();
    }

    Timber.v("infoOpen sqlite db: " + dbfile.getAbsolutePath());

    final SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbfile, null);

    // A later open, close or executeSql finds this handle through the name exactly as the page
    // sent it.
    dbmap.put(dbName, db);

    Timber.d("HAH : CHECK DB %s", dbmap.get(dbName));
    Timber.d("HAH : CHECK DB SIZE %s", dbmap.size());
  }

  /**
   * Get a database from the db map.
   *
   * @param dbName    The name of the database.
   */
  private SQLiteDatabase getDatabase(String dbName) {
    return dbmap.get(dbName);
  }

  /**
   * Close a database.
   *
   * @param dbName    The name of the database file
   */
  private void closeDatabase(String dbName) {
    Timber.d("HAH : CALL DB Close");
    final SQLiteDatabase mydb = this.getDatabase(dbName);
    // A name that was never opened, or is already closed, leaves the map unchanged.
    if (mydb != null) {
      mydb.close();
      dbmap.remove(dbName);
    }
  }

  /**
   * Chooses how to run a single statement from its lowercased leading word. Update and delete go
   * through executeUpdateDelete, insert through executeInsert, and begin, commit and rollback map
   * to transaction calls. Everything else, such as SELECT or CREATE, runs through rawQuery, and
   * its rows are converted by getRowsResultFromQuery. A name with no open database replies "DB
   * <name> Error".
   */
  private void executeSqlBatch(String dbName, String query, WVJBWebView.WVJBResponseCallback function) {
    Timber.d("HAH : CHECK %s", dbName);
    SQLiteDatabase mydb = this.getDatabase(dbName);
    Timber.d("HAH : CHECK 2" + mydb);

    if (mydb == null) {
      function.callback(String.format("DB %s Error", dbName));
      return;
    }

    JSONArray jsonResults = new JSONArray();
    // support for the rowsAffectedCompat options
    boolean needRowsAffectedCompat = false;
    JSONObject results = null;
    Timber.d("HAH : EXCUTE 1 %s", query);
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        // Matching uses the start of the text, so a statement beginning with WITH or with a
        // comment takes the raw-query path.
        if (query.toLowerCase().startsWith("update") || query.toLowerCase().startsWith("delete")) {
          Timber.d("HAH : EXCUTE 2");
          SQLiteStatement myStatement = mydb.compileStatement(query);

          Timber.d("HAH : Statement %s", myStatement.toString());

          int rowsAffected = -1; // (assuming invalid)

          // Use try & catch just in case this platform's SQLite library does
          // not support executeUpdateDelete(); then fall back to a raw query:
          try {
            rowsAffected = myStatement.executeUpdateDelete();
            Timber.d("HAH : EXCUTE 3");
          } catch (SQLiteException ex) {
            ex.printStackTrace();
            Timber.v("executeSqlBatchSQLiteStatement.executeUpdateDelete(): Error=" + ex.getMessage());
          } catch (Exception ex) {
            needRowsAffectedCompat = true;
          }

          if (rowsAffected != -1) {
            results = new JSONObject();
            results.put("rowsAffected", rowsAffected);
          }
        } else {
          // Every statement that is not an update or delete starts out on the raw-query path. The
          // insert, begin, commit and rollback branches below switch it off again.
          needRowsAffectedCompat = true;
        }
      } else {
        needRowsAffectedCompat = true;
      }

      Timber.d("BEFORE INSERT %s" , query.toLowerCase());

      if (query.toLowerCase().startsWith("insert")) {

        Timber.d("HAH INSERT %s", query);

        Timber.d("PW INSERT QUERY : %s", query);
        SQLiteStatement myStatement = mydb.compileStatement(query);

        long insertId = -1; // (invalid)

        try {
          insertId = myStatement.executeInsert();
        } catch (SQLiteException ex) {
          ex.printStackTrace();
          Timber.v("executeSqlBatchSQLiteDatabase.executeInsert(): Error=" + ex.getMessage());
        }
        if (insertId != -1) {
          results = new JSONObject();
          results.put("insertId", insertId);
          results.put("rowsAffected", 1);
        }
        // Switched off so that an insert that has already run is not run a second time through
        // rawQuery.
        needRowsAffectedCompat = false;
      }

      Timber.d("BEFORE BEGIN");
      if (query.toLowerCase().startsWith("begin")) {
        try {
          mydb.beginTransaction();
          results = new JSONObject();
          results.put("rowsAffected", 0);
        } catch (SQLiteException ex) {
          ex.printStackTrace();
          Timber.v("executeSqlBatchSQLiteDatabase.beginTransaction(): Error=" + ex.getMessage());
        }
        needRowsAffectedCompat = false;
      }

      Timber.d("BEFORE COMMIT");
      if (query.toLowerCase().startsWith("commit")) {
        try {
          // Commit marks the transaction successful before ending it. Rollback below ends it
          // without marking it, which makes SQLite discard the changes.
          mydb.setTransactionSuccessful();
          mydb.endTransaction();
          results = new JSONObject();
          results.put("rowsAffected", 0);
        } catch (SQLiteException ex) {
          ex.printStackTrace();
          Timber.v("executeSqlBatchSQLiteDatabase.setTransactionSuccessful/endTransaction(): Error=" + ex.getMessage());
        }
        needRowsAffectedCompat = false;
      }

      Timber.d("BEFORE ROLLBACK");
      if (query.toLowerCase().startsWith("rollback")) {
        try {
          mydb.endTransaction();
          results = new JSONObject();
          results.put("rowsAffected", 0);
        } catch (SQLiteException ex) {
          ex.printStackTrace();
          Timber.v("executeSqlBatchSQLiteDatabase.endTransaction(): Error=" + ex.getMessage());
        }
        needRowsAffectedCompat = false;
      }

      Timber.d("BEFORE RAW QUERY");

      // needRowsAffectedCompat mechanism below:
      if (needRowsAffectedCompat) {
        // No bind arguments are used; any values must already be written into the query text.
        String[] params = new String[0];

        Timber.d("Param Arr %s", Arrays.toString(params));

        Cursor myCursor = mydb.rawQuery(query, params);

        results = this.getRowsResultFromQuery(myCursor);
        myCursor.close();
      }

    } catch (Exception e) {
      e.printStackTrace();
      Timber.v("executeSqlBatchSQLitePlugin.executeSql[Batch](): Error=" + e.getMessage());
    }

    // Only the "rows" array reaches the page. A SELECT with matches gives its rows. A statement
    // that builds no rows, or a SELECT with none, makes getJSONArray throw and leaves []. [[]] is
    // sent when no result object was built at all, for example after a failed insert.
    try {
      if (results != null) {
        jsonResults = results.getJSONArray("rows");
      } else {
        jsonResults.put(new JSONArray());
      }
    } catch (Exception e) {
      e.printStackTrace();
      Timber.v("executeSqlBatchSQLitePlugin.executeSql[Batch](): Error=" + e.getMessage());
    }
    Timber.d("EXE SQL SUCCESS : %s", jsonResults.toString());

    function.callback(jsonResults);
  }

  /**
   * Get rows results from query cursor.
   *
   * @param cur Cursor into query results
   * @return results as a JSONObject holding the "rows" array
   */
  private JSONObject getRowsResultFromQuery(Cursor cur) {
    JSONObject rowsResult = new JSONObject();

    Timber.d("ROWS COUNT %d", cur.getCount());

    if (cur.moveToFirst()) {
      JSONArray rowsArr = new JSONArray();

      int colCount = cur.getColumnCount();

      do {
        JSONObject row = new JSONObject();

        try {
          for (int i = 0; i < colCount; ++i) {
            String colName = cur.getColumnName(i);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
              row.put(colName, cur.getString(i));
            } else {
              try {
                // getType can throw for some results, such as "INSERT ... RETURNING"; the catch
                // below then falls back to reading the column as a string.
                switch (cur.getType(i)) {
                  case Cursor.FIELD_TYPE_NULL:
                    row.put(colName, JSONObject.NULL); //Support Null Data Type
                    break;
                  case Cursor.FIELD_TYPE_INTEGER:
                    row.put(colName, cur.getLong(i));
                    break;
                  case Cursor.FIELD_TYPE_FLOAT:
                    row.put(colName, cur.getDouble(i));
                    break;
                  case Cursor.FIELD_TYPE_BLOB:
                    // blob data is returned Base64-encoded
                    row.put(colName, new String(Base64.encode(cur.getBlob(i), Base64.DEFAULT)));
                    break;
                  case Cursor.FIELD_TYPE_STRING:
                  default: /* (not expected) */
                    row.put(colName, cur.getString(i));
                    break;
                }
              } catch (Exception e) {
                // If column type checking fails such as "INSERT INTO ... RETURNING ..."
                row.put(colName, cur.getString(i));
              }
            }
          }

          rowsArr.put(row);

        } catch (JSONException e) {
          e.printStackTrace();
        }
      } while (cur.moveToNext());

      try {
        rowsResult.put("rows", rowsArr);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    Timber.d("ROWS %s", rowsResult.toString());

    return rowsResult;
  }

  /**
   * Destroys the WebView after the activity is torn down and drops the reference. Databases in the
   * static map stay open and remain reachable by name from a later instance.
   */
  @Override
  protected void onDestroy() {

    super.onDestroy();

    if (webview != null) {
      webview.destroy();
      webview = null;
    }
  }

  /**
   * Drives the loading dialog from page progress. show() is called on every step below 100 unless
   * the activity is finishing, and the dialog is dismissed once progress reaches 100.
   */
  private class PWWebChromeClient extends SystemWebChromeClient {

    public PWWebChromeClient(SystemWebViewEngine parentEngine) {
      super(parentEngine);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
      super.onProgressChanged(view, newProgress);
      Timber.i(TAG + "zzzz " + newProgress);
      if (newProgress < 100) {
        if (!SecondWebViewActivity.this.isFinishing()) {
          prDialog.setMessage(getString(R.string.str_loading));
          prDialog.show();
        }
      } else {
        prDialog.dismiss();
      }
    }
  }

  /**
   * Writes the text to the given path, replacing any existing contents, since FileWriter opened
   * this way truncates the file. An IOException is printed and not rethrown.
   */
  public static void usingFileWriter(String data, String path) {
    FileWriter fr = null;
    try {
      fr = new FileWriter(path);
      fr.write(data);

      fr.close();
    } catch (IOException e) {
      e.printStackTrace();
    }


  }
}
