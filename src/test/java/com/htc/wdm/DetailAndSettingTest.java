/*
 * Drives the widget detail screen and the settings screen through Robolectric and checks what they
 * display and return. The detail tests build WidgetDetail from an intent carrying a WidgetInfo and
 * read its TextViews. The setting tests seed autoSync in the provider, open WDMSetting, tap its
 * auto-sync checkbox and answer the confirmation dialog. After a pause the stored setting is
 * compared, and a Back key press shows whether the screen finishes with RESULT_OK and both the new
 * and original WDMSettingInfo, or with RESULT_CANCELED when nothing changed.
 */
package com.htc.wdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.view.KeyEvent;
import android.widget.TextView;

import com.htc.wdm.activity.WDMSetting;
import com.htc.wdm.activity.WidgetDetail;
import com.htc.wdm.provider.WDMProvider.SETTING_KEY;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class DetailAndSettingTest extends HostTestCase {
    /**
     * Only the release date varies between tests; the name, size and description are fixed so the
     * facts test can compare them on screen.
     */
    private static WidgetInfo widget(String releaseDate) {
        return new WidgetInfo(1, "com.example.clock", "1.0", "2", releaseDate, "120 KB", "Clock", "A large clock.",
                false, false, false, false, "std", "", "", "1", true, false, "127.0.0.1", "9", "");
    }

    private WidgetDetail detail(WidgetInfo info) {
        Intent intent = new Intent("com.htc.wdm.activity.WidgetDetail").putExtra(WidgetDetail.EXTRA_WIDGET_INFO, info);
        // setup() takes the activity through create, start and resume, so the views are filled in
        // before any assertion reads them.
        return Robolectric.buildActivity(WidgetDetail.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void detailShowsTheTitleBarAndTheWidgetsFacts() {
        WidgetDetail detail = detail(widget("20100301"));
        assertEquals("Clock", text(detail, com.htc.R.id.title_text));
        assertEquals("1.0", text(detail, R.id.widget_detail_value_version));
        // The stored eight-digit form is expected reformatted: 20100301 becomes Mar 01, 2010.
        assertEquals("Mar 01, 2010", text(detail, R.id.widget_detail_value_release_date));
        assertEquals("120 KB", text(detail, R.id.widget_detail_value_size));
        assertEquals("A large clock.", text(detail, R.id.widget_detail_value_description));
        assertEquals("Release date", text(detail, R.id.widget_detail_title_release_date));
    }

    @Test
    public void detailShowsARawReleaseDateThatDoesNotParse() {
        // A date that is not in the eight-digit form is expected on screen exactly as stored, not
        // blank.
        assertEquals("spring 2010", text(detail(widget("spring 2010")), R.id.widget_detail_value_release_date));
    }

    private ActivityController<WDMSetting> setting() {
        return Robolectric.buildActivity(WDMSetting.class, new Intent("com.htc.wdm.activity.WDMSetting")).setup();
    }

    private static CheckBoxPreference autoSync(WDMSetting setting) {
        // The checkbox is found by its preference key string, so renaming that key breaks these
        // tests.
        return (CheckBoxPreference) setting.getPreferenceScreen().findPreference("category1_auto_sync");
    }

    private static AlertDialog tapAutoSync(WDMSetting setting) {
        autoSync(setting).performClick(setting.getPreferenceScreen());
        // performClick runs the preference's own click handling; the dialog it may open is read
        // back as the latest AlertDialog Robolectric has seen, and if none opens, the one returned
        // is whatever was shown before.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void turningAutoSyncOnAsksAndYesKeepsIt() {
        // Auto sync starts off, so the tap turns it on, the direction that asks for confirmation.
        setSetting(SETTING_KEY.autoSync, "false");
        ActivityController<WDMSetting> controller = setting();
        WDMSetting setting = controller.get();
        assertFalse(autoSync(setting).isChecked());
        AlertDialog warning = tapAutoSync(setting);
        assertEquals("Auto sync", shadowOf(warning).getTitle().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With a condition already true, waitFor skips its loop and idles the main looper once,
        // letting the click's posted work run before the checkbox is read.
        waitFor(() -> true);
        assertTrue(autoSync(setting).isChecked());
        assertEquals("The widget list is updated automatically", autoSync(setting).getSummary().toString());
        // The stored value is checked only after pause, the point where the screen is expected to
        // have written autoSync to the provider.
        controller.pause();
        assertEquals("true", setting(SETTING_KEY.autoSync));

        setting.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        Intent result = shadowOf(setting).getResultIntent();
        assertTrue(((WDMSettingInfo) result.getParcelableExtra(WDMSetting.EXTRA_SETTING_INFO)).isAutoSync());
        assertFalse(((WDMSettingInfo) result.getParcelableExtra(WDMSetting.EXTRA_ORIGINAL_SETTING_INFO)).isAutoSync());
        // A set of a default WDMSettingInfo and the original one has size 1 only if equals and
        // hashCode treat them as equal, so the original must match the defaults.
        Set<WDMSettingInfo> equal = new HashSet<>(Arrays.asList(new WDMSettingInfo(),
                (WDMSettingInfo) result.getParcelableExtra(WDMSetting.EXTRA_ORIGINAL_SETTING_INFO)));
        assertEquals(1, equal.size());
        assertTrue(setting.isFinishing());
    }

    @Test
    public void noOrCancelTurnsAutoSyncOffAndAnUnchangedSettingIsCanceled() {
        setSetting(SETTING_KEY.autoSync, "false");
        WDMSetting setting = setting().get();
        tapAutoSync(setting).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true);
        assertFalse(autoSync(setting).isChecked());
        // Cancelling the dialog, like the negative button, must leave the box unchecked; with
        // nothing changed, Back is then expected to give RESULT_CANCELED.
        tapAutoSync(setting).cancel();
        waitFor(() -> true);
        assertFalse(autoSync(setting).isChecked());
        setting.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(setting).getResultCode());
    }

    @Test
    public void turningAutoSyncOffNeedsNoConfirmation() {
        setSetting(SETTING_KEY.autoSync, "true");
        ActivityController<WDMSetting> controller = setting();
        WDMSetting setting = controller.get();
        assertTrue(autoSync(setting).isChecked());
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Turning the box off opens no dialog, so the latest dialog is still the one from before
        // the tap, which may be null.
        assertEquals(before, tapAutoSync(setting));
        assertFalse(autoSync(setting).isChecked());
        // recreated, as on a rotation, before leaving: the change still comes back
        setting = controller.recreate().get();
        // Pausing the recreated instance must still store false, so the unchecked state has to
        // survive recreation.
        controller.pause();
        assertEquals("false", setting(SETTING_KEY.autoSync));
        setting.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The changed setting gives RESULT_OK from the recreated instance as well.
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
    }
}
