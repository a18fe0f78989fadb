/*
 * Checks two parts of the app under Robolectric: DES must change a URL and restore it, and give
 * null for anything it cannot decrypt; LogActivity must list the records of
 * MainActivityTwo.logData, follow new values while open and drop its observer when destroyed.
 */
package com.lanlenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SharedTest {

    @Test
    public void desRoundTripsAndGivesNullForWhatItCannotDecrypt() {
        String line = "https://line.example:8443/m/";
        String encrypted = DES.encrypt(line);
        assertNotEquals(line, encrypted);
        assertEquals(line, DES.decrypt(encrypted));
        // Null, text that is not base64, a base64-shaped string and the plain URL must all decrypt
        // to null; each input is the assertion message, so a failure names it.
        for (String text : new String[]{null, "not base64 at all!", "AAAAAAAAAAA=", line}) {
            assertNull(text, DES.decrypt(text));
        }
    }

    private static RequestRecord record(String type, String url, String status) {
        RequestRecord record = new RequestRecord();
        record.type = type;
        record.url = url;
        record.status = status;
        return record;
    }

    @Test
    public void logActivityListsTheRecordsAndFollowsTheLogWhileOpen() {
        ArrayList<RequestRecord> records = new ArrayList<>();
        records.add(record("P M", "http://127.0.0.1/app", "Success"));
        // The same list goes into logData and the intent extra, so the activity starts with one
        // record whichever it reads.
        MainActivityTwo.logData.setValue(records);
        ActivityController<LogActivity> controller = Robolectric.buildActivity(LogActivity.class,
                new Intent().putExtra("recordList", records)).setup();
        ListAdapter list = controller.get().getListAdapter();
        assertEquals(1, list.getCount());
        assertEquals("P M  http://127.0.0.1/app  Success", list.getItem(0));
        // The same list is changed and set again; the adapter is read anew, so the check holds
        // whether the activity updates it or replaces it.
        records.add(record("H", "http://127.0.0.1/api/api/health", "OK 200"));
        MainActivityTwo.logData.setValue(records);
        list = controller.get().getListAdapter();
        assertEquals(2, list.getCount());
        assertEquals("H  http://127.0.0.1/api/api/health  OK 200", list.getItem(1));
        assertTrue(MainActivityTwo.logData.hasObservers());
        // logData is static, so an observer left behind would outlive the activity.
        controller.destroy();
        assertFalse(MainActivityTwo.logData.hasObservers());
    }
}
