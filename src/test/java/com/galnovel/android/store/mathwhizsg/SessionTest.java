/*
 * Tests the session and user-data handlers of the second web view page: preference values read on
 * each call, the directory layout, the class id from launch extras or user.db, assignment dates,
 * the live-book view and clearing a book's sync data. Each test first starts a BookActivity with
 * chosen extras, because those extras land in BookActivity's static fields. It then starts the
 * screen whose handlers it calls.
 */
package com.galnovel.android.store.mathwhizsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.galnovel.android.store.mathwhizsg.activity.BookActivity;

import java.io.File;

import org.junit.Test;

public class SessionTest extends Bridge {

  private void open(Intent book) {
    start(BookActivity.class, book);
    startScreen("file:///book/page1.html");
  }

  @Test
  public void sessionValuesComeFromThePreferences() throws Exception {
    open(new Intent());
    // With no userID stored, the empty value comes back as an error answer, and an empty
    // soundingFlag comes back as "0".
    assertEquals("UserID Error", call("getUserID", ""));
    assertEquals("0", call("isEnableSoundingBoard", ""));
    // Values written after the screen opened still show, so the handlers read the preferences on
    // each call.
    session("userID", "u1");
    session("soundingFlag", "true");
    assertEquals("u1", call("getUserID", ""));
    assertEquals("1", call("isEnableSoundingBoard", ""));
    // A checkOnline extra missing from the intent gives an error answer.
    assertEquals("checkOnline Error", call("checkOnline", ""));
  }

  @Test
  public void directoriesLieInTheFilesDir() throws Exception {
    open(new Intent());
    String files = app.getFilesDir().getPath() + "/";
    assertEquals(files, call("getDocumentDirectory", ""));
    assertEquals(files + "sync/", call("getSyncDirectory", ""));
    assertEquals(files + "contents/", call("getContentsDirectory", ""));
  }

  @Test
  public void classIdIsTheBooksOneClassOrItsClassesFromUserData() throws Exception {
    open(new Intent().putExtra("idClass", "c9"));
    assertEquals("c9", call("getClassID", ""));
    session("selectedBookID", "b1");
    // Starting another book overwrites the static idClass. With ISCLASSARRAY 1, the id instead
    // comes from user.db's classes for the selected book, and the answer is "err" while there are
    // none.
    open(new Intent().putExtra("ISCLASSARRAY", 1));
    assertEquals("err", call("getClassID", ""));
    sql("user", "INSERT INTO classes VALUES ('b1', 'c1')", "INSERT INTO classes VALUES ('b2', 'c3')",
      "INSERT INTO classes VALUES ('b1', 'c2')");
    // Only b1's classes are joined, comma-separated; c3 belongs to b2.
    assertEquals("c1,c2", call("getClassID", ""));
  }

  @Test
  public void anAssignmentIsOpenOnlyBetweenItsDates() throws Exception {
    open(new Intent());
    // Argument format: assignment ids separated by colons, then a comma, then the activity id.
    assertEquals("err", call("isAssignOpening", "s1:s2,act1"));
    long now = System.currentTimeMillis();
    sql("user", "INSERT INTO assignments VALUES ('s1', 'act1', " + (now - 9000) + ", " + (now - 5000) + ")",
      "INSERT INTO assignments VALUES ('s2', 'act1', " + (now - 9000) + ", " + (now + 90000) + ")",
      "INSERT INTO assignments VALUES ('s3', 'act2', " + (now - 9000) + ", " + (now + 90000) + ")");
    // s1's window ended 5 seconds ago and s2's is still open, so the answer is s2.
    assertEquals("s2", call("isAssignOpening", "s1:s2,act1"));
    // s3 is open, but for act2, not act1.
    assertEquals("err", call("isAssignOpening", "s1:s3,act1"));
  }

  @Test
  public void liveBookViewIsForUserTypeFourOnALiveBook() throws Exception {
    session("selectedUserID", "pupil7");
    open(new Intent().putExtra("isLiveBook", "true"));
    // Before userType is "4", even a live book gives no user id and false.
    assertEquals("", call("liveBookUserID", ""));
    assertEquals("false", call("isLiveBookView", ""));
    session("userType", "4");
    assertEquals("pupil7", call("liveBookUserID", ""));
    assertEquals("true", call("isLiveBookView", ""));
  }

  @Test
  public void clearBookDataRemovesOnlyThatBooksSyncFolder() throws Exception {
    open(new Intent());
    File b1 = new File(app.getFilesDir(), "sync/b1/u1/userDB");
    File b2 = new File(app.getFilesDir(), "sync/b2");
    assertTrue(b1.mkdirs() && b2.mkdirs() && new File(b1, "Answers_a1.db").createNewFile());
    // The trailing space in "b1 " must not change which folder is removed, and the nested answers
    // file goes with it.
    call("clearBookData", "b1 ");
    assertFalse(new File(app.getFilesDir(), "sync/b1").exists());
    assertTrue(b2.exists());
  }
}
