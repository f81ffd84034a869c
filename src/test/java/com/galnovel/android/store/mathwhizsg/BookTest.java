/*
 * Tests how the second web view's page handlers drive the book screen: selecting a page by page
 * number, the table of contents, reload and close, the dictionary, and the mark and sounding-board
 * calls. Each test opens book b1, then the second web view, then fills b1's book.db through the
 * page's SQL bridge. The book's first load in onCreate therefore sees an empty toc and loads
 * nothing.
 */
package com.galnovel.android.store.mathwhizsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.galnovel.android.store.mathwhizsg.activity.BookActivity;
import com.galnovel.android.store.mathwhizsg.activity.SecondWebViewActivity;
import com.galnovel.android.store.mathwhizsg.activity.TocActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

public class BookTest extends Bridge {

  private BookActivity book;
  private SecondWebViewActivity screen;

  @Before
  public void openBook() throws Exception {
    session("selectedBookID", "b1");
    book = startBook();
    screen = startScreen("file:///book/page1.html");
    // Rows get rowids in insertion order: 'i' is row 1 with cover.html and '12' is row 2 with
    // p12.html.
    sql("contents/b1/book", "INSERT INTO toc VALUES ('i', 'cover.html')", "INSERT INTO toc VALUES ('12', 'p12.html')",
      "INSERT INTO dictionary VALUES ('sum', 'the total')");
  }

  private ShadowWebView bookPage() {
    return shadowOf((WebView) book.findViewById(R.id.webviewBook));
  }

  private String pageFile(String name) {
    return "file://" + app.getFilesDir().getPath() + "/contents/b1/" + name;
  }

  @Test
  public void selectPageLoadsThatPageOfTheTocAndFinishesTheToc() throws Exception {
    TocActivity toc = start(TocActivity.class, new Intent());
    call("selectPage", "99");
    // No toc entry has page number 99, so the book still shows no page.
    assertNull(bookPage().getLastLoadedUrl());
    // The trailing space must not stop the match with page number '12'.
    call("selectPage", "12 ");
    assertEquals(pageFile("p12.html"), bookPage().getLastLoadedUrl());
    // The selected page id is the toc rowid, 2, not the page number.
    assertEquals("2", call("getSelectedPageID", ""));
    // Selecting a page also finishes an open table of contents.
    assertTrue(toc.isFinishing());
  }

  @Test
  public void navigationButtonOpensTheTocWhereATapSelectsThePage() throws Exception {
    call("navigationButton", "");
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals(TocActivity.class.getName(), intent.getComponent().getClassName());
    TocActivity toc = start(TocActivity.class, intent);
    // TocActivity sets its ListView as the content view, so the list is the content frame's only
    // child.
    ListView pages = (ListView) ((ViewGroup) toc.findViewById(android.R.id.content)).getChildAt(0);
    // Position 0 is row 1, cover.html.
    pages.performItemClick(null, 0, 0);
    assertEquals(pageFile("cover.html"), bookPage().getLastLoadedUrl());
    assertTrue(toc.isFinishing());
  }

  @Test
  public void reloadAndCloseHandlersReloadTheBookAndCloseTheScreens() throws Exception {
    call("reloadBrowser", "");
    assertEquals(1, bookPage().getReloadInvocations());
    call("closeBrowser", "");
    assertTrue(screen.isFinishing());
    call("fullscreencloseButton", "");
    assertTrue(book.isFinishing());
  }

  @Test
  public void showDictionaryShowsTheMeaningOrNotFound() throws Exception {
    call("showDictionary", "sum");
    assertEquals("the total", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    call("showDictionary", "nope");
    // Expects the app's not-found string to read "Word not found".
    assertEquals("Word not found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
  }

  @Test
  public void markAndSoundingBoardHandlersReachTheBook() throws Exception {
    call("writeBasemark", "");
    // The bridge call reaches the book page as a script that calls the function with no arguments.
    assertEquals("calculateBaseMark()", bookPage().getLastEvaluatedJavascript());
    call("writeScoremark", "");
    assertEquals("calculateScoreMark()", bookPage().getLastEvaluatedJavascript());
    call("openSoundingBoard", "");
    assertEquals(View.VISIBLE, book.findViewById(R.id.soundingBoard).getVisibility());
    call("closeSoundingBoard", "");
    assertEquals(View.GONE, book.findViewById(R.id.soundingBoard).getVisibility());
  }
}
