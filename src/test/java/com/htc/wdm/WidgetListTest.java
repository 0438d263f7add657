/*
 * Drives the widget list screen under Robolectric and checks what each scenario shows by reading
 * the screen's ListView rows back as text. Most tests set up their state before launching: an
 * accepted fee warning, a fetched list, settings, or a lost network. The launch itself is then
 * expected to act on that state, for example loading a cached list without starting any service,
 * or asking about the missing network. After launch the tests act on dialogs, menu items, the
 * provider or the package manager, and poll with waitFor until the rows reflect the change.
 */
package com.htc.wdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.wdm.activity.WidgetList;
import com.htc.wdm.provider.WDMProvider;
import com.htc.wdm.provider.WDMProvider.SETTING_KEY;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class WidgetListTest extends HostTestCase {
    /**
     * Item ids expected in the screen's options menu, numbered from Menu.FIRST in the order
     * update, settings, alphabetical sort, release-date sort; clickMenuItem and findItem look
     * items up by these numbers, so they must match the ones the screen assigns.
     */
    private static final int MENU_UPDATE = Menu.FIRST;
    private static final int MENU_SETTINGS = Menu.FIRST + 1;
    private static final int MENU_SORT_ALPHABET = Menu.FIRST + 2;
    private static final int MENU_SORT_RELEASE_DATE = Menu.FIRST + 3;

    /**
     * Builds the activity from the package's launch intent, so it starts as a launcher tap would,
     * and runs it through setup (create, start, resume, visible). It then calls waitFor with a
     * condition that is already true before handing the activity back.
     */
    private WidgetList launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        WidgetList list = Robolectric.buildActivity(WidgetList.class, launcher).setup().get();
        waitFor(() -> true);
        return list;
    }

    /**
     * Looks the list up by the platform id android.R.id.list; a layout without that id gives null
     * here, and every helper below would then throw.
     */
    private static ListView rows(Activity list) {
        return list.findViewById(android.R.id.list);
    }

    /**
     * Asks the adapter to build a fresh view for each position, passing no view to reuse, so the
     * texts follow the adapter's current data even for rows the ListView has not laid out. A row
     * lacking viewId ends in a NullPointerException.
     */
    private static List<String> rowTexts(Activity list, int viewId) {
        ListView rows = rows(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            texts.add(((TextView) row.findViewById(viewId)).getText().toString());
        }
        return texts;
    }

    private static List<String> names(Activity list) {
        return rowTexts(list, R.id.widget_list_item_view_name);
    }

    /**
     * With no active network info set, ConnectivityManager reports no active network, which is how
     * the no-network tests reach their dialog at launch.
     */
    private void disconnect() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    @Test
    public void entranceFetchesTheListThenShowsItsRows() {
        acceptFeeWarning();
        WidgetList list = launch();
        // Taken straight after launch, before the started service has been handled, so the
        // progress dialog must already be the latest dialog; the same reference is checked at the
        // end to be no longer showing.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertEquals("Widgets", ((TextView) list.findViewById(com.htc.R.id.title_text)).getText().toString());
        // The returned intent is the one the screen started; its extras ask for an in-app
        // notification but not a status-bar one.
        Intent started = runStartedService();
        assertTrue(started.getBooleanExtra("com.htc.wdm.service.WDMService.intentNotify", false));
        assertFalse(started.getBooleanExtra("com.htc.wdm.service.WDMService.statusBarNotify", true));
        // Waited for rather than asserted at once, since the three rows appear only after the
        // fetch started above has finished.
        waitFor(() -> rows(list).getAdapter().getCount() == 3);
        // the hidden widget and the one above the device's framework are left out; alphabet order
        assertEquals(List.of("Clock", "Notes", "Weather"), names(list));
        assertEquals(List.of("Not installed", "Not installed", "Not installed"),
                rowTexts(list, R.id.widget_list_item_view_status));
        assertFalse(progress.isShowing());
        // With rows present, the empty-list text stays hidden.
        assertEquals(View.GONE, list.findViewById(R.id.empty_list).getVisibility());
    }

    @Test
    public void entranceLoadsACachedListWithoutTheService() {
        fetchList();
        acceptFeeWarning();
        WidgetList list = launch();
        // A cached list means launch starts no service at all, yet the same three names appear as
        // after a fresh fetch.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(List.of("Clock", "Notes", "Weather"), names(list));
    }

    @Test
    public void rowsShowEachStatus() throws Exception {
        fetchList();
        // The first two flags of updateWidgetStatus pick the text: clock with the first set reads
        // "Downloading", and notes with the second set reads "Installing". Weather installed at
        // 2.0 while the list offers 2.1 reads "Update available".
        WDMUtility.updateWidgetStatus(app, "com.example.clock", true, false, null);
        WDMUtility.updateWidgetStatus(app, "com.example.notes", false, true, null);
        PackageInfo weather = new PackageInfo();
        weather.packageName = "com.example.weather";
        weather.versionName = "2.0";
        shadowOf(app.getPackageManager()).installPackage(weather);
        acceptFeeWarning();
        WidgetList list = launch();
        assertEquals(List.of("Downloading", "Installing", "Update available"),
                rowTexts(list, R.id.widget_list_item_view_status));

        // In the second phase weather is installed at the listed 2.1 and reads "Installed", and
        // notes with both flags cleared reads "Not installed". Clock has both flags cleared and
        // newItem set, so it reads "New in this version".
        weather.versionName = "2.1";
        shadowOf(app.getPackageManager()).installPackage(weather);
        WDMUtility.updateWidgetStatus(app, "com.example.clock", false, false, null);
        android.content.ContentValues newItem = new android.content.ContentValues();
        newItem.put("newItem", "true");
        // Writes the newItem column straight through the provider with a packageName selection, so
        // only the clock row changes.
        app.getContentResolver().update(WDMProvider.WDM_PROVIDER_URI_WIDGET_LIST, newItem, "packageName=?",
                new String[] { "com.example.clock" });
        WDMUtility.updateWidgetStatus(app, "com.example.notes", false, false, null);
        // Polled, since the screen shows the new statuses only after it has reacted to the
        // provider and package changes.
        waitFor(() -> rowTexts(list, R.id.widget_list_item_view_status)
                .equals(List.of("New in this version", "Not installed", "Installed")));
        ListView rows = rows(list);
        View row = rows.getAdapter().getView(0, null, rows);
        TextView clockStatus = row.findViewById(R.id.widget_list_item_view_status);
        // Only the new-item status is drawn in green.
        assertEquals(Color.GREEN, clockStatus.getCurrentTextColor());
        // the same row view, handed back for the next widget, shows its status in the normal colour
        rows.getAdapter().getView(1, row, rows);
        assertEquals("Not installed", clockStatus.getText().toString());
        // The name text's colour stands for the normal colour, so the check does not hang on any
        // theme value.
        assertEquals(((TextView) row.findViewById(R.id.widget_list_item_view_name)).getCurrentTextColor(),
                clockStatus.getCurrentTextColor());
        assertTrue(clockStatus.getCurrentTextColor() != Color.GREEN);
    }

    @Test
    public void feeWarningComesFirstAndOkContinues() {
        WidgetList list = launch();
        // On a first launch the fee warning is the latest alert dialog, and no service has been
        // started yet.
        AlertDialog fee = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Data charges", shadowOf(fee).getTitle().toString());
        assertNull(shadowOf(app).getNextStartedService());
        // OK stores displayFeeWarning as false in the activity.WidgetList preferences, and only
        // then is the service started and the list filled.
        fee.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertFalse(app.getSharedPreferences("activity.WidgetList", 0).getBoolean("displayFeeWarning", true));
        assertEquals("com.htc.wdm.service.WDMService", runStartedService().getAction());
        waitFor(() -> rows(list).getAdapter().getCount() == 3);
    }

    @Test
    public void feeWarningCancelOrBackClosesTheScreen() {
        WidgetList list = launch();
        // The negative button finishes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(list::isFinishing);

        WidgetList again = launch();
        // cancel() acts as the back key. The assertion reads the preference with a default of
        // true, so it passes only if neither path stored false, and the warning will show on the
        // next launch.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        waitFor(again::isFinishing);
        assertTrue(app.getSharedPreferences("activity.WidgetList", 0).getBoolean("displayFeeWarning", true));
    }

    @Test
    public void noNetworkDialogSetupOpensWirelessSettings() {
        acceptFeeWarning();
        disconnect();
        WidgetList list = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No network", shadowOf(dialog).getTitle().toString());
        assertEquals("No network connection is available. Set up a connection now?",
                shadowOf(dialog).getMessage().toString());
        // The positive button starts the wireless settings screen for a result, and no service is
        // started.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        Intent settings = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(new ComponentName("com.android.settings", "com.android.settings.WirelessSettings"),
                settings.getComponent());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void noNetworkDialogCancelBackOrSearchLoadTheCachedList() {
        fetchList();
        acceptFeeWarning();
        disconnect();
        WidgetList list = launch();
        // The negative button, a dialog cancel and a released search key each fall back to the
        // cached list that fetchList stored.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> rows(list).getAdapter().getCount() == 3);

        WidgetList back = launch();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        waitFor(() -> rows(back).getAdapter().getCount() == 3);

        WidgetList search = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A search key press on its own loads nothing: the count is still 0 after the down event
        // and reaches 3 only once the up event is dispatched.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        waitFor(() -> true);
        assertEquals(0, rows(search).getAdapter().getCount());
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
        waitFor(() -> rows(search).getAdapter().getCount() == 3);
    }

    @Test
    public void emptyListShowsTheTextAndTappingItRetries() {
        // An address where the fetch is expected to fail, so the stored last update status becomes
        // "-1" and the empty text replaces the list.
        setSetting(SETTING_KEY.server, "127.0.0.1:1");
        acceptFeeWarning();
        WidgetList list = launch();
        runStartedService();
        assertEquals("-1", setting(SETTING_KEY.lastWidgetListUpdateStatus));
        TextView empty = list.findViewById(R.id.empty_list);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, rows(list).getVisibility());

        // Pointing back at the test server before the tap lets the retry succeed. The tap hides
        // the empty text at once, before the started service is handled.
        setSetting(SETTING_KEY.server, server.address());
        empty.performClick();
        assertEquals(View.GONE, empty.getVisibility());
        runStartedService();
        waitFor(() -> rows(list).getAdapter().getCount() == 3);
        assertEquals(View.VISIBLE, rows(list).getVisibility());
    }

    @Test
    public void menuUpdateForcesADownloadAndToastsItsResult() {
        fetchList();
        acceptFeeWarning();
        WidgetList list = launch();
        // A forced update against the unchanged server toasts that the list is already the latest.
        shadowOf(list).clickMenuItem(MENU_UPDATE);
        runStartedService();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The widget list is already the latest.", ShadowToast.getTextOfLatestToast());

        // With the stored widgetListVersion changed to "4", the next forced update toasts that the
        // list was updated.
        setSetting(SETTING_KEY.widgetListVersion, "4");
        shadowOf(list).clickMenuItem(MENU_UPDATE);
        runStartedService();
        waitFor(() -> "The widget list is updated.".equals(ShadowToast.getTextOfLatestToast()));

        // A failing server gives the failure toast, while the three rows already shown stay.
        setSetting(SETTING_KEY.server, "127.0.0.1:1");
        shadowOf(list).clickMenuItem(MENU_UPDATE);
        runStartedService();
        waitFor(() -> "The widget list could not be updated.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, rows(list).getAdapter().getCount());
    }

    @Test
    public void menuUpdateToastsNothingForANewLanguage() {
        fetchList();
        acceptFeeWarning();
        WidgetList list = launch();
        // After the qualifiers switch to French, the update stores last status "3" and shows no
        // toast at all.
        org.robolectric.RuntimeEnvironment.setQualifiers("fr");
        shadowOf(list).clickMenuItem(MENU_UPDATE);
        runStartedService();
        assertEquals("3", setting(SETTING_KEY.lastWidgetListUpdateStatus));
        waitFor(() -> true);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void menuSortStoresTheOrderAndOffersTheOther() {
        fetchList();
        acceptFeeWarning();
        WidgetList list = launch();
        // A RoboMenu filled by the screen's own create and prepare callbacks lets the test read
        // each item's visibility.
        RoboMenu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        list.onPrepareOptionsMenu(menu);
        // Alphabetical is the order in effect at first, so only the release-date item is offered.
        assertFalse(menu.findItem(MENU_SORT_ALPHABET).isVisible());
        assertTrue(menu.findItem(MENU_SORT_RELEASE_DATE).isVisible());

        shadowOf(list).clickMenuItem(MENU_SORT_RELEASE_DATE);
        waitFor(() -> true);
        assertEquals("release_date", setting(SETTING_KEY.sortType));
        // Release-date order puts Weather first, then Clock, then Notes.
        assertEquals(List.of("Weather", "Clock", "Notes"), names(list));
        // Prepared again by hand, since this menu object belongs to the test and the click does
        // not refresh it.
        list.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(MENU_SORT_ALPHABET).isVisible());
        assertFalse(menu.findItem(MENU_SORT_RELEASE_DATE).isVisible());

        shadowOf(list).clickMenuItem(MENU_SORT_ALPHABET);
        waitFor(() -> true);
        assertEquals("alphabet", setting(SETTING_KEY.sortType));
        assertEquals(List.of("Clock", "Notes", "Weather"), names(list));
    }

    @Test
    public void menuSettingsResultBroadcastsTheAutoSyncChange() {
        acceptFeeWarning();
        setSetting(SETTING_KEY.server, "127.0.0.1:1");
        WidgetList list = launch();
        shadowOf(list).clickMenuItem(MENU_SETTINGS);
        Intent settings = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals("com.htc.wdm.activity.WDMSetting", settings.getAction());

        // The two infos differ only in autoSync: a result going from off to on sends the enable
        // broadcast, and one going from on to off sends the disable broadcast.
        WDMSettingInfo before = new WDMSettingInfo();
        WDMSettingInfo after = new WDMSettingInfo();
        after.setAutoSync(true);
        shadowOf(list).receiveResult(settings, Activity.RESULT_OK, new Intent()
                .putExtra("com.htc.wdm.activity.WDMSetting.WDMSettingInfo", after)
                .putExtra("com.htc.wdm.activity.WDMSetting.originalWDMSettingInfo", before));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.htc.wdm.action.autosync.enable", sent.get(sent.size() - 1).getAction());

        shadowOf(list).receiveResult(settings, Activity.RESULT_OK, new Intent()
                .putExtra("com.htc.wdm.activity.WDMSetting.WDMSettingInfo", before)
                .putExtra("com.htc.wdm.activity.WDMSetting.originalWDMSettingInfo", after));
        assertEquals("com.htc.wdm.action.autosync.disable", sent.get(sent.size() - 1).getAction());

        // An unchanged auto-sync value and a cancelled result with no data must both add no
        // broadcasts, checked by comparing the count before and after.
        int count = sent.size();
        shadowOf(list).receiveResult(settings, Activity.RESULT_OK, new Intent()
                .putExtra("com.htc.wdm.activity.WDMSetting.WDMSettingInfo", after)
                .putExtra("com.htc.wdm.activity.WDMSetting.originalWDMSettingInfo", after));
        shadowOf(list).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(count, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void tappingARowOpensItsPreview() {
        fetchList();
        acceptFeeWarning();
        WidgetList list = launch();
        ListView rows = rows(list);
        // Position 1 in alphabetical order is Notes, so the preview intent must carry that
        // widget's WidgetInfo.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, rows.getAdapter().getItemId(1));
        Intent preview = shadowOf(list).getNextStartedActivity();
        assertEquals("com.htc.wdm.activity.WidgetPreview", preview.getAction());
        WidgetInfo info = preview.getParcelableExtra("com.htc.wdm.activity.WidgetPreview.widgetInfo");
        assertEquals("com.example.notes", info.getPackageName());
        assertEquals("Notes", info.getName());
    }
}
