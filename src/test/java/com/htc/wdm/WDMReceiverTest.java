/*
 * Sends broadcasts to WDMReceiver and checks what it starts, sends and schedules: the update
 * action starts WDMService, boot sends the auto-sync enable action only when a server is set and
 * auto sync is on, enable and disable set and cancel a repeating RTC alarm, and a customization
 * change reads auto_sync from a device settings provider. receive idles the looper around a fixed
 * sleep so work the receiver hands to another thread can finish. supplyCustomization serializes a
 * Bundle into a Parcel and serves its bytes through a fake cursor at the customization URI.
 */
package com.htc.wdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

import com.htc.wdm.provider.WDMProvider.SETTING_KEY;
import com.htc.wdm.receiver.WDMReceiver;

import org.junit.Test;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlarmManager;

public class WDMReceiverTest extends HostTestCase {
    /**
     * The receiver is expected to broadcast this action when auto sync should be turned on.
     */
    private static final String ENABLE = "com.htc.wdm.action.autosync.enable";

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private boolean sent(String action) {
        // Scans every broadcast sent during the test, so a send from an earlier step still counts.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    /** Sends the broadcast and gives the receiver's thread time to finish. */
    private void receive(Intent intent) throws InterruptedException {
        app.sendBroadcast(intent);
        // The first idle delivers the broadcast, the sleep lets the receiver's thread run, and the
        // second idle delivers what that thread posted or sent.
        waitFor(() -> true);
        Thread.sleep(500);
        waitFor(() -> true);
    }

    @Test
    public void theAlarmStartsTheServiceWithTheStatusBarNotification() {
        app.sendBroadcast(new Intent(WDMReceiver.INTENT_ACTION_UPDATE_WIDGET_LIST));
        // Waits up to about ten seconds, 400 rounds of 25 ms, for a started service.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.htc.wdm.service.WDMService",
                app.getPackageManager().resolveService(started, 0).serviceInfo.name);
        // The alarm path asks for the status bar notification but not the result broadcast.
        assertTrue(started.getBooleanExtra("com.htc.wdm.service.WDMService.statusBarNotify", false));
        assertFalse(started.getBooleanExtra("com.htc.wdm.service.WDMService.intentNotify", true));
    }

    @Test
    public void bootEnablesAutoSyncOnlyWithAServerAndAutoSyncOn() throws Exception {
        // Each step changes one condition: auto sync off, then no server, then both present;
        // because sent scans all broadcasts, the earlier false checks also prove nothing was sent
        // before the last step.
        setSetting(SETTING_KEY.autoSync, "false");
        receive(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(sent(ENABLE));

        setSetting(SETTING_KEY.autoSync, "true");
        setSetting(SETTING_KEY.server, "");
        receive(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(sent(ENABLE));

        setSetting(SETTING_KEY.server, server.address());
        receive(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(sent(ENABLE));
    }

    @Test
    public void enableSetsTheRepeatingAlarmAndDisableCancelsIt() throws Exception {
        // The last update was one second ago, so the first trigger is that time plus the interval,
        // not a moment from now.
        long lastUpdate = System.currentTimeMillis() - 1000;
        setSetting(SETTING_KEY.lastWidgetListUpdate, "" + lastUpdate);
        setSetting(SETTING_KEY.updateFrequence, "60000");
        receive(new Intent(ENABLE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // 60000 ms after the last update, and the repeat interval is the same 60000 from
        // updateFrequence.
        assertEquals(lastUpdate + 60000, alarm.getTriggerAtMs());
        assertEquals(60000, alarm.getIntervalMs());
        // The alarm's PendingIntent carries the update action with the alarm source extra.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(WDMReceiver.INTENT_ACTION_UPDATE_WIDGET_LIST, fired.getAction());
        assertEquals(WDMReceiver.INTENT_SOURCE_ALARM, fired.getStringExtra(WDMReceiver.EXTRA_SOURCE));

        receive(new Intent("com.htc.wdm.action.autosync.disable"));
        // After disable the alarm manager holds no alarm.
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void anOverdueOrUnsetScheduleStartsFiveSecondsFromNow() throws Exception {
        // A last update at 0 is long overdue and an empty frequency cannot be read as a number, so
        // both fall back.
        setSetting(SETTING_KEY.lastWidgetListUpdate, "0");
        setSetting(SETTING_KEY.updateFrequence, "");
        long before = System.currentTimeMillis();
        receive(new Intent(ENABLE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // An empty frequency falls back to 604800000 ms, seven days.
        assertEquals(604800000L, alarm.getIntervalMs());
        // The trigger must be five seconds after some moment between the start and the end of
        // receive.
        assertTrue(alarm.getTriggerAtMs() >= before + 5000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 5000);
    }

    /** The customization provider is the device's: the host supplies its cursor. */
    private void supplyCustomization(Bundle settings) {
        // The settings are served as a marshalled Bundle holding a nested Bundle under the key
        // settings, so the same bytes are built here with a Parcel.
        Bundle bundle = new Bundle();
        bundle.putBundle("settings", settings);
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        // The shadow resolver answers queries to this URI with the cursor below.
        shadowOf(app.getContentResolver()).setCursor(
                Uri.parse("content://customization_settings/SettingTable/application_widget_download_manager"),
                new BaseCursor() {
                    // The cursor has one row whose only column, index 0 for any name, holds the
                    // marshalled bytes; close does nothing.
                    @Override
                    public boolean moveToFirst() {
                        return true;
                    }

                    @Override
                    public int getColumnIndexOrThrow(String column) {
                        return 0;
                    }

                    @Override
                    public byte[] getBlob(int column) {
                        return bytes;
                    }

                    @Override
                    public void close() {
                    }
                });
    }

    private static Intent customizationChange(boolean cid) {
        // The boolean CID extra decides whether the receiver acts on the change.
        return new Intent("android.htc.intent.action.CUSTOMIZATION_FORCE_CHANGE").putExtra("CID", cid);
    }

    @Test
    public void customizationStoresAutoSyncAndRunsTheAgent() throws Exception {
        Bundle settings = new Bundle();
        settings.putString("auto_sync", "true");
        supplyCustomization(settings);
        receive(customizationChange(false));
        // With CID false the stored setting must not become true.
        assertFalse("true".equals(setting(SETTING_KEY.autoSync)));

        receive(customizationChange(true));
        // With CID true, auto_sync true is stored and the enable action follows.
        assertEquals("true", setting(SETTING_KEY.autoSync));
        assertTrue(sent(ENABLE));
    }

    @Test
    public void customizationWithoutAutoSyncStoresFalse() throws Exception {
        setSetting(SETTING_KEY.autoSync, "true");
        // A settings Bundle without auto_sync stores false.
        supplyCustomization(new Bundle());
        receive(customizationChange(true));
        assertEquals("false", setting(SETTING_KEY.autoSync));

        // no customization provider on this device
        setSetting(SETTING_KEY.autoSync, "true");
        // A null cursor gives a device without the provider; the setting is still set to false and
        // no enable action is sent.
        shadowOf(app.getContentResolver()).setCursor(
                Uri.parse("content://customization_settings/SettingTable/application_widget_download_manager"), null);
        receive(customizationChange(true));
        assertEquals("false", setting(SETTING_KEY.autoSync));
        assertFalse(sent(ENABLE));
    }
}
