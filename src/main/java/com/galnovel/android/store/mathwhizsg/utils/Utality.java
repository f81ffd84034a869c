/*
 * Small static helpers that use the application context held by PageWerkzApp, so the application
 * must have been created first.
 */
package com.galnovel.android.store.mathwhizsg.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galnovel.library.PageWerkzApp;

public class Utality {

  public static boolean isNetworkAvailable() {
    ConnectivityManager manager = (ConnectivityManager) PageWerkzApp.getAppContext()
      .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager.getActiveNetworkInfo();
    // When there is no active network, info is null and the device counts as offline.
    return info != null && info.isConnected();
  }

  public static String getCSV(String[] values) {
    // Values are joined as they are; a comma inside a value is not quoted.
    return String.join(",", values);
  }

  public static int DptoPX(int dp) {
    // Example: at density 2.0, 79 dp becomes 158 px.
    return Math.round(dp * PageWerkzApp.getAppContext().getResources().getDisplayMetrics().density);
  }
}
