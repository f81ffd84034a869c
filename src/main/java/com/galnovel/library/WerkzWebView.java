/*
 * A JavaScript-bridge web view that lets an optional GestureDetector see each touch first. When
 * the detector consumes an event, the web view's own touch handling is skipped; with no detector
 * it behaves as the plain bridge view.
 */
package com.galnovel.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.gzsll.jsbridge.WVJBWebView;

public class WerkzWebView extends WVJBWebView {

  private GestureDetector gestureDetector;

  public WerkzWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setGestureDetector(GestureDetector gestureDetector) {
    this.gestureDetector = gestureDetector;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return (gestureDetector != null && gestureDetector.onTouchEvent(event)) || super.onTouchEvent(event);
  }
}
