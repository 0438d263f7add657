/*
 * Runs WDMService against the local widget server and checks what it stores and reports. column
 * reads one column of a provider table sorted by that column, and lastResult takes the newest
 * broadcast, which must be the service's result, and returns its status. The tests cover a new
 * list version (status 1), the same version (2), the same version in a new language (3) and
 * failures (-1), each also stored as lastWidgetListUpdateStatus, plus a CID outside the mapping
 * table and a second request dropped while one runs.
 */
package com.htc.wdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;

import com.htc.wdm.provider.WDMProvider;
import com.htc.wdm.provider.WDMProvider.SETTING_KEY;
import com.htc.wdm.service.WDMService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WDMServiceTest extends HostTestCase {
    private List<String> column(android.net.Uri uri, String column) {
        List<String> values = new ArrayList<>();
        // Sorting by the column makes the asserted lists independent of insert order.
        try (Cursor c = app.getContentResolver().query(uri, new String[] { column }, null, null, column)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    private int lastResult() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the newest broadcast is examined, so any broadcast after the service's result fails
        // the action check.
        Intent result = sent.get(sent.size() - 1);
        assertEquals(WDMService.RESULT_INTENT_ACTION_NAME, result.getAction());
        // 0 comes back only when the status extra is absent; the tests expect 1, 2, 3 or -1.
        return result.getIntExtra(WDMService.RESULT_INTENT_EXTRA_STATUS, 0);
    }

    @Test
    public void newVersionStoresTheDeviceListAndNotifies() {
        // Both outputs are requested: the result broadcast and the status bar notification.
        runService(serviceIntent(true, true));
        assertEquals(1, lastResult());
        assertEquals("1", setting(SETTING_KEY.lastWidgetListUpdateStatus));
        assertEquals("5", setting(SETTING_KEY.widgetListVersion));
        // The default locale maps to en, which is stored with the list.
        assertEquals("en", setting(SETTING_KEY.lastWidgetListUpdateLang));
        // the widget above the device's framework is not stored; the hidden one is, and hides later
        assertEquals(List.of("com.example.clock", "com.example.hidden", "com.example.notes", "com.example.weather"),
                column(WDMProvider.WDM_PROVIDER_URI_WIDGET_LIST, "packageName"));
        assertEquals(List.of("Clock", "Hidden", "Notes", "Weather"),
                column(WDMProvider.WDM_PROVIDER_URI_WIDGET_INFO, "name"));
        // The icon is expected at the path WDMUtility builds from package, version and the std
        // segment, and must not be empty.
        assertTrue(new File(WDMUtility.generateWidgetIconLocalPath(app, "com.example.notes", "1.3", "std")).length() > 0);

        // Notification id 0 carries the new-widgets ticker, and tapping it opens WidgetList.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals("New widgets are available", notification.tickerText.toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.htc.wdm.activity.WidgetList",
                app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
    }

    @Test
    public void sameVersionReportsLatestAndANewLanguageAddsOnlyNames() {
        fetchList();
        // A second run with the list unchanged reports 2.
        runService(serviceIntent(true, false));
        assertEquals(2, lastResult());
        assertEquals("2", setting(SETTING_KEY.lastWidgetListUpdateStatus));

        // Under French the same version reports 3; the package rows stay four and only French
        // names are added, giving eight name rows sorted together.
        RuntimeEnvironment.setQualifiers("fr-rFR");
        runService(serviceIntent(true, true));
        assertEquals(3, lastResult());
        assertEquals("fr", setting(SETTING_KEY.lastWidgetListUpdateLang));
        assertEquals(4, column(WDMProvider.WDM_PROVIDER_URI_WIDGET_LIST, "packageName").size());
        assertEquals(List.of("Cache", "Clock", "Hidden", "Horloge", "Meteo", "Notes", "Notes", "Weather"),
                column(WDMProvider.WDM_PROVIDER_URI_WIDGET_INFO, "name"));
        // The status bar notification was requested, yet none is posted for a language-only
        // update.
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0));
    }

    @Test
    public void aCidOutsideTheMappingTableTakesTheGenericList() {
        // The ro.cid system property is set to a value the server's mapping table does not list,
        // so the generic list, version 3 with two widgets, is expected.
        ShadowSystemProperties.override("ro.cid", "HTC__999");
        fetchList();
        assertEquals("3", setting(SETTING_KEY.widgetListVersion));
        assertEquals(List.of("com.example.clock", "com.example.weather"),
                column(WDMProvider.WDM_PROVIDER_URI_WIDGET_LIST, "packageName"));
    }

    @Test
    public void failuresReportMinusOneAndKeepTheStoredList() {
        fetchList();
        // This CID makes the next fetch fail after a good one; -1 is broadcast and stored while
        // the version 5 list stays.
        ShadowSystemProperties.override("ro.cid", "HTC__002");
        runService(serviceIntent(true, false));
        assertEquals(-1, lastResult());
        assertEquals("-1", setting(SETTING_KEY.lastWidgetListUpdateStatus));
        assertEquals("5", setting(SETTING_KEY.widgetListVersion));

        // An unreachable server address also stores -1 and leaves the four stored rows in place.
        setSetting(SETTING_KEY.server, "127.0.0.1:1");
        runService(serviceIntent(false, false));
        assertEquals("-1", setting(SETTING_KEY.lastWidgetListUpdateStatus));
        assertEquals(4, column(WDMProvider.WDM_PROVIDER_URI_WIDGET_LIST, "packageName").size());

        // An empty server setting is a failure too.
        setSetting(SETTING_KEY.server, "");
        runService(serviceIntent(false, false));
        assertEquals("-1", setting(SETTING_KEY.lastWidgetListUpdateStatus));
    }

    @Test
    public void aSecondRequestWhileOneRunsIsDropped() {
        // The shared server is stopped, and the silent socket below takes its place for this test.
        server.stop();
        // a server that never answers keeps the first download running until its timeout
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            setSetting(SETTING_KEY.server, "127.0.0.1:" + silent.getLocalPort());
            org.robolectric.android.controller.ServiceController<WDMService> first =
                    org.robolectric.Robolectric.buildService(WDMService.class, serviceIntent(false, false)).create()
                            .startCommand(0, 1);
            // The second service starts while the first download thread is still alive.
            WDMService second = org.robolectric.Robolectric.buildService(WDMService.class, serviceIntent(false, false))
                    .create().startCommand(0, 1).get();
            // finished needs the first service to have stopped itself and no DownloadWidgetList
            // thread left, so this waits out the read timeout.
            waitFor(() -> finished(first.get()));
            // The second service has not stopped itself, the sign that its request was dropped.
            assertEquals(false, shadowOf(second).isStoppedBySelf());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
