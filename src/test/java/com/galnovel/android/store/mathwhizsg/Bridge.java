package com.galnovel.android.store.mathwhizsg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.galnovel.android.store.mathwhizsg.activity.BookActivity;
import com.galnovel.android.store.mathwhizsg.activity.SecondWebViewActivity;
import com.galnovel.library.PageWerkzApp;
import com.gzsll.jsbridge.WVJBWebView;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the book and the second web view as the app does, and calls the page's handlers. */
@RunWith(RobolectricTestRunner.class)
public abstract class Bridge {

  protected final Application app = RuntimeEnvironment.getApplication();
  private final Set<Thread> threads = Thread.getAllStackTraces().keySet();
  protected WVJBWebView page;
  private int callbackIds;

  protected void session(String key, String value) {
    app.getSharedPreferences(PageWerkzApp.PREFS, Context.MODE_PRIVATE).edit().putString(key, value).commit();
  }

  protected <T extends Activity> T start(Class<T> screen, Intent intent) {
    return Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get();
  }

  protected BookActivity startBook() {
    return start(BookActivity.class, new Intent());
  }

  protected SecondWebViewActivity startScreen(String url) {
    SecondWebViewActivity screen = start(SecondWebViewActivity.class, new Intent().putExtra("url", url));
    page = screen.findViewById(R.id.webviewSecond);
    return screen;
  }

  /**
   * Runs the main looper until no thread that the app started is at work (idle pools and loopers wait; the JVM's
   * own threads, such as a process reaper, lie in other groups).
   */
  protected void settle() throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    do {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    } while (Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> !threads.contains(thread)
      && thread.getThreadGroup() == Thread.currentThread().getThreadGroup()
      && (thread.getState() == Thread.State.RUNNABLE || thread.getState() == Thread.State.BLOCKED))
      && System.currentTimeMillis() < end);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Calls a handler of the open second web view as its page does: its answer, or null when none came. */
  protected String call(String name, String data) throws Exception {
    String callbackId = "cb" + ++callbackIds;
    page.call(name, data, callbackId);
    settle();
    String script = shadowOf(page).getLastEvaluatedJavascript();
    String head = "WVJBCallback(\"" + callbackId + "\",";
    if (script == null || !script.startsWith(head)) {
      return null;
    }
    return new JSONArray("[" + script.substring(head.length(), script.length() - 1) + "]").getString(0);
  }

  /** Opens a database through the page's SQL bridge and runs the queries: the last one's answer. */
  protected String sql(String dbPath, String... queries) throws Exception {
    String answer = call("open", new JSONObject().put("dbPath", dbPath).toString());
    for (String query : queries) {
      answer = call("executeSql", new JSONObject().put("dbPath", dbPath).put("query", query).toString());
    }
    return answer;
  }
}
