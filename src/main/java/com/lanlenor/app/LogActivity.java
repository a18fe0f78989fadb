/*
 * Lists each RequestRecord as one row of type, url and status. The rows come first from the
 * intent's "recordList" extra and then from every change of MainActivityTwo.logData. The observer
 * is registered with observeForever in onCreate and removed in onDestroy, so it stops firing once
 * the activity is gone.
 */
package com.lanlenor.app;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.lifecycle.Observer;

import java.util.ArrayList;

/**
 * 网络日志：列出请求记录，打开期间跟随 MainActivityTwo.logData 更新
 */
public class LogActivity extends ListActivity {
    private final Observer<ArrayList<RequestRecord>> observer = this::showRecords;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showRecords((ArrayList<RequestRecord>) getIntent().getSerializableExtra("recordList"));
        MainActivityTwo.logData.observeForever(observer);
    }

    private void showRecords(ArrayList<RequestRecord> records) {
        ArrayList<String> lines = new ArrayList<>();
        if (records != null) {
            // The records are copied before the loop walks them. A null list gives an empty
            // adapter, and a null status prints as "...".
            for (RequestRecord record : new ArrayList<>(records)) {
                lines.add(record.type + "  " + record.url + "  " + (record.status == null ? "..." : record.status));
            }
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));
    }

    @Override
    protected void onDestroy() {
        MainActivityTwo.logData.removeObserver(observer);
        super.onDestroy();
    }
}
