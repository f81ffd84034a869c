/*
 * Uploads one activity's answer database for the current user and reports the outcome in a toast.
 * onCreate starts a worker thread that runs submit, then posts the toast and finish back to the UI
 * thread; the activity sets no layout. submit builds the file path and the request URL from
 * session values in PageWerkzApp and sends the file's raw bytes as the POST body.
 */
package com.galnovel.android.store.mathwhizsg.activity;

import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galnovel.android.store.mathwhizsg.R;
import com.galnovel.library.PageWerkzApp;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import timber.log.Timber;

public class SubmissionActivity extends AppCompatActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String bookID = getIntent().getStringExtra("Book");
    String activityID = getIntent().getStringExtra("ActivityID");
    // Android forbids network calls on the main thread, so the upload runs on this thread and only
    // the UI work returns through runOnUiThread.
    new Thread(() -> {
      boolean taken = submit(bookID, activityID);
      runOnUiThread(() -> {
        Toast.makeText(this, taken ? R.string.str_submit_success : R.string.str_submit_failed, Toast.LENGTH_LONG)
          .show();
        finish();
      });
    }).start();
  }

  /** POSTs the answers database of the activity; true when the server took it. */
  private boolean submit(String bookID, String activityID) {
    String userID = PageWerkzApp.getUserID();
    // Example: book b1, user u1 and activity a1 give <files>/sync/b1/u1/userDB/Answers_a1.db.
    File answers = new File(PageWerkzApp.getSyncDir() + bookID + File.separator + userID + File.separator
      + "userDB" + File.separator + "Answers_" + activityID + ".db");
    String url = Uri.parse(PageWerkzApp.getApiBaseUrl() + "submitActivity").buildUpon()
      .appendQueryParameter("bookID", bookID)
      .appendQueryParameter("activityID", activityID)
      .appendQueryParameter("userID", userID).build().toString();
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setRequestMethod("POST");
      // The stored token goes out as the header value just as it is stored, with nothing added.
      connection.setRequestProperty("Authorization", PageWerkzApp.getToken());
      connection.setDoOutput(true);
      try (OutputStream out = connection.getOutputStream()) {
        Files.copy(answers.toPath(), out);
      }
      int code = connection.getResponseCode();
      Timber.i("Submit %s : %d", answers, code);
      // Any status except 200 counts as failure, including other 2xx codes.
      return code == HttpURLConnection.HTTP_OK;
    } catch (IOException | RuntimeException e) {
      Timber.e(e, "Submit %s", answers);
      return false;
    }
  }
}
