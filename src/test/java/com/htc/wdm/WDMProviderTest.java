/*
 * Checks the content provider's seeded settings and its routing of query, insert, update and
 * delete for the setting, widget list and widget info URIs. count runs a query with a selection
 * and returns the cursor's row count, closing the cursor through try-with-resources.
 */
package com.htc.wdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.htc.wdm.provider.WDMProvider;
import com.htc.wdm.provider.WidgetDAO;
import com.htc.wdm.provider.WidgetInfoDAO;

import org.junit.Test;

public class WDMProviderTest extends HostTestCase {
    private int count(Uri uri, String where, String... args) {
        try (Cursor c = app.getContentResolver().query(uri, null, where, args, null)) {
            return c.getCount();
        }
    }

    @Test
    public void aNewDatabaseHoldsOneRowPerSettingKey() {
        // the host setup rewrote server and releaseMode; the others keep their seeds
        for (WDMProvider.SETTING_KEY key : WDMProvider.SETTING_KEY.values()) {
            // Exactly one row is expected for each enum key; with two rows getSetting would return
            // its default.
            assertEquals(key.name(), 1, count(WDMProvider.WDM_PROVIDER_URI_SETTING, "key=?", key.name()));
        }
        // These keys keep their seeded values: alphabetical sorting, an update interval of
        // 604800000 ms, which is seven days, and status 1.
        assertEquals("alphabet", setting(WDMProvider.SETTING_KEY.sortType));
        assertEquals("604800000", setting(WDMProvider.SETTING_KEY.updateFrequence));
        assertEquals("1", setting(WDMProvider.SETTING_KEY.lastWidgetListUpdateStatus));
    }

    @Test
    public void eachTableTakesQueryInsertUpdateAndDelete() {
        ContentResolver resolver = app.getContentResolver();
        WidgetDAO widget = new WidgetDAO();
        widget.packageName = "p";
        Uri row = resolver.insert(WDMProvider.WDM_PROVIDER_URI_WIDGET_LIST, widget.toContentValues());
        // insert returns the table URI with the new row id appended.
        assertTrue(row.toString().startsWith(WDMProvider.WDM_PROVIDER_URI_WIDGET_LIST + "/"));
        WidgetInfoDAO info = new WidgetInfoDAO();
        info.packageName = "p";
        resolver.insert(WDMProvider.WDM_PROVIDER_URI_WIDGET_INFO, info.toContentValues());

        ContentValues values = new ContentValues();
        values.put("downloading", "true");
        // update reports the number of rows matched, here the single row for package p.
        assertEquals(1, resolver.update(WDMProvider.WDM_PROVIDER_URI_WIDGET_LIST, values, "packageName=?",
                new String[] { "p" }));
        assertEquals(1, count(WDMProvider.WDM_PROVIDER_URI_WIDGET_LIST, "downloading=?", "true"));
        assertEquals(1, resolver.delete(WDMProvider.WDM_PROVIDER_URI_WIDGET_INFO, "packageName=?", new String[] { "p" }));
        assertEquals(0, count(WDMProvider.WDM_PROVIDER_URI_WIDGET_INFO, null));
        // Nothing in this test adds or removes settings, so deleting without a selection removes
        // the seeded setting rows, one per key, and reports their count of 11.
        assertEquals(11, resolver.delete(WDMProvider.WDM_PROVIDER_URI_SETTING, null, null));
    }

    @Test
    public void anyOtherUriGivesNullOrZero() {
        ContentResolver resolver = app.getContentResolver();
        // A row URI such as the list path plus /1 is not matched, so each operation gives null or
        // 0 instead of throwing.
        Uri other = Uri.withAppendedPath(WDMProvider.WDM_PROVIDER_URI_WIDGET_LIST, "1");
        assertNull(resolver.query(other, null, null, null, null));
        assertNull(resolver.insert(other, new ContentValues()));
        assertEquals(0, resolver.update(other, new ContentValues(), null, null));
        // An unknown path under the authority is treated the same way.
        assertEquals(0, resolver.delete(Uri.withAppendedPath(WDMProvider.WDM_PROVIDER_AUTHORITY, "unknown"), null, null));
    }
}
