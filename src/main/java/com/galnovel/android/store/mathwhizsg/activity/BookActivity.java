/*
 * Shows a book page in a JavaScript-enabled web view and is the target that other screens reach
 * through PageWerkzApp's static book reference. onCreate copies the launch extras into static
 * fields, registers the activity, then loads the page at table-of-contents row 1. The other public
 * methods are small actions that callers run on the registered instance: changing or reloading the
 * page, the dictionary popup, bridge calls into the page, showing or hiding the sounding board,
 * and closing screens. Each database use opens the selected book's book.db and closes it again.
 */
package com.galnovel.android.store.mathwhizsg.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.galnovel.android.store.mathwhizsg.R;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.library.WerkzWebView;

import java.util.List;

import timber.log.Timber;

public class BookActivity extends AppCompatActivity {

  /**
   * Every new BookActivity overwrites these statics. An extra that the intent lacks leaves 0 or
   * null here.
   */
  public static int ISCLASSARRAY;
  public static String idClass, isLiveBook, checkOnline;

  private WerkzWebView webview;
  private View soundingBoard;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_book);
    Intent intent = getIntent();
    ISCLASSARRAY = intent.getIntExtra("ISCLASSARRAY", 0);
    idClass = intent.getStringExtra("idClass");
    isLiveBook = intent.getStringExtra("isLiveBook");
    checkOnline = intent.getStringExtra("checkOnline");
    webview = findViewById(R.id.webviewBook);
    webview.getSettings().setJavaScriptEnabled(true);
    webview.getSettings().setAllowFileAccess(true);
    soundingBoard = findViewById(R.id.soundingBoard);
    PageWerkzApp.setBookActivity(this);
    // Row "1" is the first toc rowid. While the toc is still empty, nothing loads.
    setSelectedPage("1");
  }

  @Override
  protected void onDestroy() {
    // A newer BookActivity may already have registered itself before this one is destroyed, so
    // only this instance's own reference is cleared and the newer one stays reachable.
    if (PageWerkzApp.getBookActivity() == this) {
      PageWerkzApp.setBookActivity(null);
    }
    super.onDestroy();
  }

  public void setSelectedPage(String row) {
    String bookDir = PageWerkzApp.getBookDir(PageWerkzApp.getSelectedBookID());
    try (SQLiteDatabase db = PageWerkzApp.openBookDB(bookDir)) {
      List<String> pages = PageWerkzApp.query(db, "SELECT page FROM toc WHERE rowid = ?", row);
      Timber.d("Page of row %s : %s", row, pages);
      if (!pages.isEmpty()) {
        webview.loadUrl("file://" + bookDir + pages.get(0));
        PageWerkzApp.setSelectedPageID(row);
      }
    }
  }

  public void refreshPage(String data) {
    // The data argument is only logged; the reload ignores it.
    Timber.d("Refresh page %s", data);
    webview.reload();
  }

  public void showDictionaryDialog(String bookDir, String word) {
    try (SQLiteDatabase db = PageWerkzApp.openBookDB(bookDir)) {
      // Shows the first stored meaning of the word, or the not-found string when the dictionary
      // has none.
      List<String> meanings = PageWerkzApp.query(db, "SELECT meaning FROM dictionary WHERE word = ?", word);
      new AlertDialog.Builder(this)
        .setTitle(word)
        .setMessage(meanings.isEmpty() ? getString(R.string.str_word_not_found) : meanings.get(0))
        .setPositiveButton(android.R.string.ok, null)
        .show();
    }
  }

  public void calculateBaseMark() {
    // Calls the page's own handler through the web view bridge with no data.
    webview.callHandler("calculateBaseMark", null);
  }

  public void calculateScoreMark() {
    webview.callHandler("calculateScoreMark", null);
  }

  public void openSoundingBoard() {
    soundingBoard.setVisibility(View.VISIBLE);
  }

  public void closeSoundingBoard() {
    soundingBoard.setVisibility(View.GONE);
  }

  public void openExternalLink(String link) {
    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
  }

  public void closeSecondWebview() {
    // instance is null when the second web view is not open, so the call is skipped.
    if (SecondWebViewActivity.instance != null) {
      SecondWebViewActivity.instance.CloseWebView();
    }
  }

  public void closeBook() {
    finish();
  }

  public void showTableOfContent() {
    startActivity(new Intent(this, TocActivity.class));
  }
}
