/*
 * Lists the selected book's table of contents and, on a tap, tells the registered BookActivity to
 * show that page and then closes. It registers itself with PageWerkzApp and unregisters itself the
 * same way the book screen does.
 */
package com.galnovel.android.store.mathwhizsg.activity;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.galnovel.library.PageWerkzApp;

import java.util.List;

public class TocActivity extends AppCompatActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String bookDir = PageWerkzApp.getBookDir(PageWerkzApp.getSelectedBookID());
    List<String> pageNumbers, rows;
    try (SQLiteDatabase db = PageWerkzApp.openBookDB(bookDir)) {
      // Both queries sort by rowid, so list position i names the same entry in pageNumbers and in
      // rows. Example: with pages ('i', '12'), position 1 selects row "2".
      pageNumbers = PageWerkzApp.query(db, "SELECT pageNumber FROM toc ORDER BY rowid");
      rows = PageWerkzApp.query(db, "SELECT rowid FROM toc ORDER BY rowid");
    }
    ListView list = new ListView(this);
    list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, pageNumbers));
    list.setOnItemClickListener((parent, view, position, id) -> {
      // Needs a registered BookActivity. With none, getBookActivity returns null here.
      PageWerkzApp.getBookActivity().setSelectedPage(rows.get(position));
      finish();
    });
    setContentView(list);
    PageWerkzApp.setTocActivity(this);
  }

  @Override
  protected void onDestroy() {
    if (PageWerkzApp.getTocActivity() == this) {
      PageWerkzApp.setTocActivity(null);
    }
    super.onDestroy();
  }
}
