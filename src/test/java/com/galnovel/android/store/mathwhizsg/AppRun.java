package com.galnovel.android.store.mathwhizsg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;

import com.galnovel.android.store.mathwhizsg.activity.BookActivity;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: mvn -q test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false -Dsession=FILE -Durl=URL -Dcalls=FILE
 * Gives the app the session file's values, opens the book, then the second web view with the URL, and passes
 * each line of the calls file (handler name, a tab, the data) to the page's bridge, printing what each does.
 */
public class AppRun extends Bridge {

  private final List<Activity> screens = new ArrayList<>();
  private final List<Activity> finished = new ArrayList<>();
  private int toasts, dialogs, reloads;
  private String bookPage, bookScript;

  @Test
  public void run() throws Exception {
    // the stack traces that the app prints go to a file, so that the output shows what each call did
    System.setErr(new PrintStream(new FileOutputStream("target/AppRun.err")));
    Properties values = new Properties();
    try (Reader reader = new FileReader(System.getProperty("session"))) {
      values.load(reader);
    }
    Intent book = new Intent();
    for (String key : values.stringPropertyNames()) {
      String value = values.getProperty(key);
      if (key.equals("android_id")) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, value);
      } else if (key.equals("ISCLASSARRAY")) {
        book.putExtra(key, Integer.parseInt(value));
      } else if (List.of("idClass", "isLiveBook", "checkOnline").contains(key)) {
        book.putExtra(key, value);
      } else {
        session(key, value);
      }
    }
    screens.add(start(BookActivity.class, book));
    screens.add(startScreen(System.getProperty("url")));
    report();
    for (String line : Files.readAllLines(Path.of(System.getProperty("calls")))) {
      if (!line.isBlank()) {
        String[] call = line.split("\t", 2);
        String answer = call(call[0], call.length > 1 ? call[1] : "");
        System.out.println(call[0] + " -> " + (answer == null ? "(no answer)" : answer));
        report();
      }
    }
  }

  /** Prints the screens, toasts, dialogs and book pages that came since the last report. */
  private void report() throws Exception {
    for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
      System.out.println("  started " + (intent.getComponent() != null ? intent.getComponent().getShortClassName()
        : intent.getAction() + " " + intent.getData()) + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
      if (intent.getComponent() != null) {
        screens.add(start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent));
        settle();
      }
    }
    for (Activity screen : screens) {
      if (screen.isFinishing() && !finished.contains(screen)) {
        finished.add(screen);
        System.out.println("  finished " + screen.getLocalClassName());
      }
    }
    if (ShadowToast.shownToastCount() > toasts) {
      toasts = ShadowToast.shownToastCount();
      System.out.println("  toast " + ShadowToast.getTextOfLatestToast());
    }
    List<Dialog> shown = ShadowDialog.getShownDialogs();
    for (; dialogs < shown.size(); dialogs++) {
      Dialog dialog = shown.get(dialogs);
      System.out.println("  dialog " + (dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getTitle()
        + ": " + shadowOf((AlertDialog) dialog).getMessage() : dialog.getClass().getSimpleName()));
    }
    // the app builds a new String for each page and script that it sends, so a repeat is a new object too
    ShadowWebView book = shadowOf((WebView) screens.get(0).findViewById(R.id.webviewBook));
    if (book.getLastLoadedUrl() != bookPage) {
      bookPage = book.getLastLoadedUrl();
      System.out.println("  book page " + bookPage);
    }
    if (book.getLastEvaluatedJavascript() != bookScript) {
      bookScript = book.getLastEvaluatedJavascript();
      System.out.println("  book script " + bookScript);
    }
    for (; reloads < book.getReloadInvocations(); reloads++) {
      System.out.println("  book page reloaded");
    }
  }
}
