/*
 * Tests, under Robolectric, two actions the book page can call: submitting an activity's answers
 * and opening an external link. Each test starts from the first page with userID u1 set in the
 * session. The submission test runs ApiServer as a separate Java process and checks that the
 * uploaded bytes land in its directory. The offline cases clear the active network and expect no
 * started activity and a connection toast.
 */
package com.galnovel.android.store.mathwhizsg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.galnovel.android.store.mathwhizsg.activity.SubmissionActivity;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowToast;

public class SubmissionTest extends Bridge {

  /**
   * Gives ApiServer a fresh storage directory for each test, deleted afterwards.
   */
  @Rule
  public TemporaryFolder serverDir = new TemporaryFolder();
  /**
   * Stays null unless startServer ran, which is why stopServer checks it.
   */
  private Process server;

  @Before
  public void openBook() {
    session("userID", "u1");
    startBook();
    startScreen("file:///book/page1.html");
  }

  @After
  public void stopServer() {
    if (server != null) {
      server.destroy();
    }
  }

  /** Starts the API server stand-in on 127.0.0.1 and points the session at it. */
  private void startServer() throws Exception {
    int port;
    // Port 0 asks the OS for any free port; the socket closes at once so ApiServer can bind that
    // same number.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    // Launches ApiServer.java as a single-file source program with the tests' own Java runtime;
    // inheritIO sends its output to the test log.
    server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/ApiServer.java",
      String.valueOf(port), serverDir.getRoot().getPath()).inheritIO().start();
    session("apiBaseUrl", "http://127.0.0.1:" + port + "/");
    // Retries a connect every 100 ms while the child JVM compiles and binds; after 30 seconds the
    // last connect failure is rethrown.
    for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
      try (Socket listening = new Socket("127.0.0.1", port)) {
        return;
      } catch (IOException e) {
        if (System.currentTimeMillis() > end) {
          throw e;
        }
      }
    }
  }

  @Test
  public void submitActivitySendsTheAnswersToTheServerWithTheToken() throws Exception {
    startServer();
    // Puts three known bytes where the submission is expected to read answers for book b1, user u1
    // and activity a1.
    File answers = new File(app.getFilesDir(), "sync/b1/u1/userDB/Answers_a1.db");
    answers.getParentFile().mkdirs();
    Files.write(answers.toPath(), new byte[] {1, 2, 3});
    assertEquals("", call("submitActivity", "b1,a1"));
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals(SubmissionActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals("b1", intent.getStringExtra("Book"));
    assertEquals("a1", intent.getStringExtra("ActivityID"));
    // No token is set yet, so ApiServer answers 401 and the screen must report failure.
    start(SubmissionActivity.class, intent);
    settle();
    assertEquals("Submission failed", ShadowToast.getTextOfLatestToast());
    // ApiServer accepts any non-blank Authorization header, so the second start should succeed.
    session("token", "t0k3n");
    start(SubmissionActivity.class, intent);
    settle();
    assertEquals("Activity submitted", ShadowToast.getTextOfLatestToast());
    // ApiServer saves the body as userID/bookID/activityID.db, so the same three bytes must sit at
    // u1/b1/a1.db.
    assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(serverDir.getRoot(), "u1/b1/a1.db").toPath()));
  }

  @Test
  public void externalLinkOpensOnlyOnline() throws Exception {
    // The padded URL checks that surrounding spaces are trimmed before the view intent is built.
    call("openExternalBrowser", " https://example.org/help ");
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("https://example.org/help", intent.getDataString());
    // A null active network stands for no connection.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    call("openExternalBrowser", "https://example.org/help");
    assertNull(shadowOf(app).getNextStartedActivity());
    assertEquals("Please check your internet connection", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void offlineSubmitActivityStartsNothing() throws Exception {
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    assertEquals("", call("submitActivity", "b1,a1"));
    assertNull(shadowOf(app).getNextStartedActivity());
    assertEquals("Please check your internet connection", ShadowToast.getTextOfLatestToast());
  }
}
