/*
 * Tests the second web view screen on its own: which URL it loads and when it hides its bottom
 * bar, closing, dragging the panel, the loading dialog, state kept across recreation, and the SQL
 * bridge that the page uses to create, change and read databases under the app's files directory.
 * Bridge's call and sql helpers send each handler call as the page would and return the handler's
 * answer.
 */
package com.galnovel.android.store.mathwhizsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.galnovel.android.store.mathwhizsg.activity.SecondWebViewActivity;
import com.galnovel.android.store.mathwhizsg.utils.Utality;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class SecondWebViewActivityTest extends Bridge {

  private WebView page(SecondWebViewActivity screen) {
    return screen.findViewById(R.id.webviewSecond);
  }

  @Test
  public void loadsTheUrlAndHidesTheBottomBarForTheDrawingTool() {
    SecondWebViewActivity screen = startScreen("file:///book/page1.html");
    assertEquals("file:///book/page1.html", shadowOf(page(screen)).getLastLoadedUrl());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.webViewSecondGroupBottom).getVisibility());
    // A URL under Tools/drawing/ hides the bottom bar.
    screen = startScreen("file:///book/Tools/drawing/index.html");
    assertEquals(View.GONE, screen.findViewById(R.id.webViewSecondGroupBottom).getVisibility());
  }

  @Test
  public void closeButtonFinishesTheScreen() {
    SecondWebViewActivity screen = startScreen("file:///book/page1.html");
    screen.findViewById(R.id.buttonCloseWebview).performClick();
    assertTrue(screen.isFinishing());
    // Closing also clears the static instance that BookActivity.closeSecondWebview checks.
    assertNull(SecondWebViewActivity.instance);
  }

  @Test
  public void draggingTheBottomBarMovesThePanelAndSnapsToZeroBelowMinimum() {
    SecondWebViewActivity screen = startScreen("file:///book/page1.html");
    View bar = screen.findViewById(R.id.webViewSecondGroupBottom);
    View panel = screen.findViewById(R.id.webViewSecondGroup);
    // Only the x coordinate matters here; the press at x 0 starts the drag.
    screen.onTouch(bar, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 10, 0));
    screen.onTouch(bar, MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, Utality.DptoPX(120), 10, 0));
    // A move to 120 dp puts the panel 120 dp to the right, within half a pixel.
    assertEquals(Utality.DptoPX(120), panel.getX(), 0.5);
    screen.onTouch(bar, MotionEvent.obtain(0, 2, MotionEvent.ACTION_MOVE, Utality.DptoPX(79), 10, 0));
    // 79 dp lies below the minimum, so the panel snaps back to 0 instead of following the finger.
    assertEquals(0, panel.getX(), 0.5);
  }

  @Test
  public void loadingDialogShowsWhileThePageLoads() {
    WebView page = page(startScreen("file:///book/page1.html"));
    // Progress below 100 shows the loading dialog, and 100 hides it.
    shadowOf(page).getWebChromeClient().onProgressChanged(page, 40);
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
  }

  @Test
  public void urlComesBackAfterRecreation() {
    Intent intent = new Intent(app, SecondWebViewActivity.class);
    Bundle state = new Bundle();
    // Saves the state of a screen that loaded p2.html.
    Robolectric.buildActivity(SecondWebViewActivity.class, intent.putExtra("url", "file:///book/p2.html"))
      .setup().saveInstanceState(state);
    ActivityController<SecondWebViewActivity> again = Robolectric.buildActivity(SecondWebViewActivity.class,
      intent.putExtra("url", "file:///book/p1.html")).setup(state);
    assertEquals("file:///book/p2.html", shadowOf(page(again.get())).getLastLoadedUrl());
  }

  @Test
  public void sqlBridgeStoresAndReadsEachColumnType() throws Exception {
    startScreen("file:///book/page1.html");
    // Statements that return no rows answer "[]".
    assertEquals("[]", sql("answers", "CREATE TABLE a(i INTEGER, f REAL, t TEXT, n TEXT, b BLOB)",
      "INSERT INTO a VALUES (1700000000000, 0.1, 'it''s', NULL, X'414243')"));
    // Each row becomes a JSON object keyed by column name. An integer too large for an int comes
    // back whole, the REAL 0.1 as 0.1, the escaped quote as it's, NULL as JSON null, and the BLOB
    // as Base64 text ending in a newline.
    assertEquals("[{\"i\":1700000000000,\"f\":0.1,\"t\":\"it's\",\"n\":null,\"b\":\"QUJD\\n\"}]",
      call("executeSql", "{\"dbPath\":\"answers\",\"query\":\"SELECT * FROM a\"}"));
    // The dbPath "answers" names answers.db directly inside the files directory.
    assertTrue(new File(app.getFilesDir(), "answers.db").exists());
  }

  @Test
  public void sqlBridgeUpdatesDeletesAndKeepsOnlyCommittedTransactions() throws Exception {
    startScreen("file:///book/page1.html");
    sql("answers", "CREATE TABLE a(q TEXT, v INTEGER)", "INSERT INTO a VALUES ('q1', 1)",
      "INSERT INTO a VALUES ('q2', 2)", "UPDATE a SET v = 5 WHERE q = 'q1'", "DELETE FROM a WHERE q = 'q2'",
      "BEGIN", "INSERT INTO a VALUES ('q3', 3)", "COMMIT", "BEGIN", "INSERT INTO a VALUES ('q4', 4)", "ROLLBACK");
    // BEGIN, COMMIT and ROLLBACK each come in a separate call, so transactions span calls. After
    // the update and delete, only q1 with 5 and the committed q3 remain; q4 was rolled back.
    assertEquals("[{\"q\":\"q1\",\"v\":5},{\"q\":\"q3\",\"v\":3}]", sql("answers", "SELECT * FROM a"));
    assertEquals("Close Success", call("close", "{\"dbPath\":\"answers\"}"));
    // Once the database is closed, its path no longer names an open database, so the query answers
    // with an error string.
    assertEquals("DB answers Error", call("executeSql", "{\"dbPath\":\"answers\",\"query\":\"SELECT * FROM a\"}"));
  }

  @Test
  public void sqlBridgeRefusesAPathOutsideTheFilesDir() throws Exception {
    startScreen("file:///book/page1.html");
    // A path that climbs out of the files directory is refused with an error answer, and no file
    // is created beside the files directory.
    assertEquals("DB ../outside Error", call("open", "{\"dbPath\":\"../outside\"}"));
    assertFalse(new File(app.getFilesDir().getParentFile(), "outside.db").exists());
  }
}
