// Stand-in for the JitPack-only jsbridge library's WVJBWebView: a WebView whose page calls native handlers
// by name. The page calls window.WVJBInterface.call(name, data, callbackId); the handler runs on the main
// thread and its answer goes back as WVJBCallback(callbackId, answer). callHandler runs a page function.
package com.gzsll.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WVJBWebView extends WebView {

  public interface WVJBResponseCallback {
    void callback(Object data);
  }

  public interface WVJBHandler {
    void request(Object data, WVJBResponseCallback function);
  }

  private final Map<String, WVJBHandler> handlers = new HashMap<>();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  public WVJBWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    addJavascriptInterface(this, "WVJBInterface");
  }

  @JavascriptInterface
  public void call(String name, String data, String callbackId) {
    mainHandler.post(() -> {
      WVJBHandler handler = handlers.get(name);
      if (handler != null) {
        handler.request(data, answer -> evaluateJavascript("WVJBCallback(" + JSONObject.quote(callbackId)
          + "," + JSONObject.quote(String.valueOf(answer)) + ")", null));
      }
    });
  }

  public void registerHandler(String name, WVJBHandler handler) {
    handlers.put(name, handler);
  }

  public void callHandler(String name, Object data) {
    evaluateJavascript(name + "(" + (data == null ? "" : JSONObject.quote(data.toString())) + ")", null);
  }
}
