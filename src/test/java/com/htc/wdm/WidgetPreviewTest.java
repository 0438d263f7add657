/*
 * Opens the widget preview screen for one widget of the fetched list and checks its preview
 * images, its mutually exclusive button sets, and the download, update, uninstall, cancel and
 * details actions those buttons start. Each screen gets the widget's database row as loaded at
 * opening, and later status or package changes are polled with waitFor until the screen shows
 * them. Tests read the platform Downloads table directly to see the task the app writes and when
 * it goes away. Failing cases are driven by stopping, restarting or replacing the server the base
 * class provides.
 */
package com.htc.wdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Downloads;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.TextView;

import com.htc.wdm.activity.WidgetPreview;
import com.htc.wdm.receiver.WDMReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class WidgetPreviewTest extends HostTestCase {
    /**
     * Loads the widget's row as it stands now and passes it as the preview extra, so the screen
     * starts from whatever state the database holds at this moment.
     */
    private WidgetPreview open(String packageName) {
        Intent intent = new Intent("com.htc.wdm.activity.WidgetPreview")
                .putExtra(WidgetPreview.EXTRA_WIDGET_INFO, WDMUtility.loadWidget(app, packageName));
        WidgetPreview preview = Robolectric.buildActivity(WidgetPreview.class, intent).setup().get();
        waitFor(() -> true);
        return preview;
    }

    /**
     * Registers an installed package with only a name and version. Installing the same name again
     * is used to move the widget between older, equal and newer versions.
     */
    private void install(String packageName, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The set of buttons showing: 1 download, 2 uninstall, 3 update, 4 cancel download. */
    private static int buttonSet(WidgetPreview preview) {
        // Listed in set order, so index i stands for set i + 1.
        int[] sets = { R.id.btn_set_1, R.id.btn_set_2, R.id.btn_set_3, R.id.btn_set_4 };
        int shown = 0;
        for (int i = 0; i < sets.length; i++) {
            if (preview.findViewById(sets[i]).getVisibility() == View.VISIBLE) {
                // A second visible set fails the test here; if none is visible, 0 is returned.
                assertEquals(0, shown);
                shown = i + 1;
            }
        }
        return shown;
    }

    /**
     * The sets reuse child ids, with btn_set_1_1 found inside sets 2 and 4 too, so the child is
     * looked up within its set's view rather than from the activity.
     */
    private static Button button(WidgetPreview preview, int set, int id) {
        return preview.findViewById(set).findViewById(id);
    }

    private WidgetInfo widget(String packageName) {
        return WDMUtility.loadWidget(app, packageName);
    }

    /**
     * Queries the whole downloads table with no projection or selection; callers close the cursor.
     */
    private Cursor downloads() {
        return app.getContentResolver().query(Downloads.Impl.CONTENT_URI, null, null, null, null);
    }

    private static void waitText(TextView view, String text) {
        waitFor(() -> text.equals(view.getText().toString()));
    }

    @Test
    public void showsTheNameAndPreviewImagesThenLoadsThemFromTheCache() {
        fetchList();
        WidgetPreview preview = open("com.example.clock");
        assertEquals("Clock", ((TextView) preview.findViewById(R.id.widget_preview_name)).getText().toString());
        Gallery gallery = preview.findViewById(R.id.widget_preview_image_gallery);
        // The adapter may still be null just after opening, so the poll checks it before counting
        // the clock's two images.
        waitFor(() -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.widget_preview_image_set).getVisibility());
        assertEquals(View.GONE, preview.findViewById(R.id.widget_preview_image_message_set).getVisibility());
        gallery.setSelection(1);
        // Selecting index 1 shows "(2 of 2)", and that image is also written to the cache path for
        // index 1.
        waitText(preview.findViewById(R.id.widget_preview_image_index_text), "(2 of 2)");
        assertTrue(new File(widget("com.example.clock").generatePreviewImageCachePath(app, 1)).exists());

        // With the server stopped, the same two images must still load, so they can only come from
        // the cache files.
        server.stop();
        WidgetPreview cached = open("com.example.clock");
        Gallery again = cached.findViewById(R.id.widget_preview_image_gallery);
        waitFor(() -> again.getAdapter() != null && again.getAdapter().getCount() == 2);
    }

    @Test
    public void aFailedLoadShowsAMessageThatReloadsWhenTapped() throws Exception {
        fetchList();
        server.stop();
        WidgetPreview preview = open("com.example.notes");
        TextView message = preview.findViewById(R.id.widget_preview_image_message_set_text);
        waitText(message, "The preview could not be loaded. Touch to try again.");
        assertEquals(View.VISIBLE, preview.findViewById(R.id.widget_preview_image_message_set).getVisibility());
        // Starts a new server on the port the stopped one used, taken from the part after ':' in
        // its address, so the widget's image URLs still reach it on retry.
        server = new host.WidgetServer(new File("stubs/server"), Integer.parseInt(server.address().split(":")[1]));
        message.performClick();
        Gallery gallery = preview.findViewById(R.id.widget_preview_image_gallery);
        // Notes has three preview images.
        waitFor(() -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 3);
    }

    @Test
    public void buttonsFollowTheStateAndItsChanges() {
        fetchList();
        WidgetPreview preview = open("com.example.clock");
        assertEquals(1, buttonSet(preview));
        assertEquals("Download", button(preview, R.id.btn_set_1, R.id.btn_set_1_1).getText().toString());
        assertEquals("Details", button(preview, R.id.btn_set_1, R.id.btn_set_1_2).getText().toString());

        // The downloading flag switches to set 4, cancel download, and the installing flag then
        // disables that button.
        WDMUtility.updateWidgetStatus(app, "com.example.clock", true, false, null);
        waitFor(() -> buttonSet(preview) == 4);
        assertEquals("Cancel download", button(preview, R.id.btn_set_4, R.id.btn_set_1_1).getText().toString());
        assertTrue(button(preview, R.id.btn_set_4, R.id.btn_set_1_1).isEnabled());
        WDMUtility.updateWidgetStatus(app, "com.example.clock", false, true, null);
        waitFor(() -> !button(preview, R.id.btn_set_4, R.id.btn_set_1_1).isEnabled());

        // With clock installed at 1.0 and both flags cleared, set 2 shows; installed at 0.9 it
        // shows set 3. This places the listed clock version above 0.9 and not above 1.0.
        install("com.example.clock", "1.0");
        WDMUtility.updateWidgetStatus(app, "com.example.clock", false, false, null);
        waitFor(() -> buttonSet(preview) == 2);
        assertEquals("Uninstall", button(preview, R.id.btn_set_2, R.id.btn_set_1_1).getText().toString());

        install("com.example.clock", "0.9");
        // The 0.9 case is checked on a freshly opened screen.
        assertEquals(3, buttonSet(open("com.example.clock")));
    }

    @Test
    public void downloadAddsATaskThenTheReceiverInstallsIt() {
        fetchList();
        WidgetPreview preview = open("com.example.weather");
        // Download finishes the screen, toasts, marks the widget downloading, and writes one task.
        // The task's uri points at the server's apk for the listed 2.1 with a nocache query, and
        // its notification class and extras route completion to WDMReceiver with the package name.
        button(preview, R.id.btn_set_1, R.id.btn_set_1_1).performClick();
        assertTrue(preview.isFinishing());
        assertEquals("Downloading the widget.", ShadowToast.getTextOfLatestToast());
        assertTrue(widget("com.example.weather").isDownloading());
        try (Cursor task = downloads()) {
            assertTrue(task.moveToFirst());
            assertTrue(task.getString(task.getColumnIndex("uri"))
                    .startsWith("https://" + server.address() + "/Widgets/com.example.weather/2.1/std/com.example.weather.apk?nocache="));
            assertEquals(WDMReceiver.class.getName(), task.getString(task.getColumnIndex("notificationclass")));
            assertEquals("com.example.weather", task.getString(task.getColumnIndex("notificationextras")));
        }

        // the download manager stand-in completes it; the receiver installs it through a session,
        // which the host's package installer reports installed
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // Completion is awaited through the everInstalled flag. One installer session is opened,
        // and both busy flags end cleared.
        waitFor(() -> widget("com.example.weather").isEverInstalled());
        assertEquals(1, installer.getAllSessions().size());
        assertFalse(widget("com.example.weather").isInstalling());
        assertFalse(widget("com.example.weather").isDownloading());
        // The task row is removed after the install, so the table is polled until it is empty.
        waitFor(() -> {
            try (Cursor tasks = downloads()) {
                return tasks.getCount() == 0;
            }
        });
    }

    @Test
    public void aFailedDownloadResetsTheStatus() {
        fetchList();
        // the server has no apk for this version
        android.content.ContentValues values = new android.content.ContentValues();
        // Only the clock row's version changes, and that version is part of the apk path the task
        // requests.
        values.put("version", "9.9");
        app.getContentResolver().update(com.htc.wdm.provider.WDMProvider.WDM_PROVIDER_URI_WIDGET_LIST, values,
                "packageName=?", new String[] { "com.example.clock" });
        WidgetPreview preview = open("com.example.clock");
        // A tap on a gallery item also starts a download, as the downloading flag being set right
        // away shows.
        preview.<Gallery>findViewById(R.id.widget_preview_image_gallery).performItemClick(null, 0, 0);
        assertTrue(widget("com.example.clock").isDownloading());
        // The failed task clears downloading without ever reaching installing, and no installer
        // session is opened.
        waitFor(() -> !widget("com.example.clock").isDownloading());
        assertFalse(widget("com.example.clock").isInstalling());
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void updateAsksForARestartThenDownloads() {
        fetchList();
        install("com.example.notes", "1.2");
        WidgetPreview preview = open("com.example.notes");
        Button update = preview.findViewById(R.id.btn_set_3_update);
        // The update click disables the button while a Restart dialog asks. Cancelling the dialog
        // re-enables the button.
        update.performClick();
        waitFor(() -> true);
        assertFalse(update.isEnabled());
        AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Restart", shadowOf(restart).getTitle().toString());
        restart.cancel();
        waitFor(update::isEnabled);

        update.performClick();
        waitFor(() -> true);
        // The negative button goes ahead: the screen finishes and the download toast shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(preview::isFinishing);
        assertEquals("Downloading the widget.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uninstallAsksForARestartThenDeletesThePackage() {
        fetchList();
        install("com.example.clock", "1.0");
        WidgetPreview preview = open("com.example.clock");
        WDMUtility.updateWidgetStatus(app, "com.example.clock", false, false, true);
        button(preview, R.id.btn_set_2, R.id.btn_set_1_1).performClick();
        waitFor(() -> true);
        assertEquals("Restart", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // As with update, the negative button proceeds. The uninstall completes only once the
        // pending uninstall callbacks run, after which set 1 shows and hasInstalled is false.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true);
        shadowOf(app.getPackageManager()).doPendingUninstallCallbacks();
        waitFor(() -> buttonSet(preview) == 1);
        assertFalse(widget("com.example.clock").hasInstalled());
    }

    @Test
    public void cancelDownloadRemovesTheTaskAndResetsTheStatus() throws Exception {
        fetchList();
        // a server that never answers keeps the download running
        java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        setSetting(com.htc.wdm.provider.WDMProvider.SETTING_KEY.server, "127.0.0.1:" + silent.getLocalPort());
        // The first screen starts the download and is left aside; a second one opened afterwards
        // sees the downloading state and shows set 4.
        open("com.example.clock").findViewById(R.id.btn_set_1).findViewById(R.id.btn_set_1_1).performClick();
        WidgetPreview preview = open("com.example.clock");
        assertEquals(4, buttonSet(preview));
        // Cancel deletes the task row before the click returns, as the count checked right after
        // shows; the status reset is polled.
        button(preview, R.id.btn_set_4, R.id.btn_set_1_1).performClick();
        try (Cursor tasks = downloads()) {
            assertEquals(0, tasks.getCount());
        }
        waitFor(() -> buttonSet(preview) == 1);
        assertFalse(widget("com.example.clock").isDownloading());
        silent.close();
    }

    @Test
    public void detailsOpensTheDetailScreen() {
        fetchList();
        WidgetPreview preview = open("com.example.weather");
        button(preview, R.id.btn_set_1, R.id.btn_set_1_2).performClick();
        // Details starts the detail screen with the same widget's info.
        Intent detail = shadowOf(preview).getNextStartedActivity();
        assertEquals("com.htc.wdm.activity.WidgetDetail", detail.getAction());
        WidgetInfo info = detail.getParcelableExtra("com.htc.wdm.activity.WidgetDetail.widgetInfo");
        assertEquals("Weather", info.getName());
    }

    @Test
    public void tappingTheDownloadNotificationOpensThePreview() {
        fetchList();
        server.stop();
        open("com.example.notes").findViewById(R.id.btn_set_1).findViewById(R.id.btn_set_1_1).performClick();
        Uri task;
        try (Cursor tasks = downloads()) {
            tasks.moveToFirst();
            // Builds the single task's row URI from its _id, the data the notification-click
            // broadcast carries.
            task = Uri.withAppendedPath(Downloads.Impl.CONTENT_URI, tasks.getString(tasks.getColumnIndex("_id")));
        }
        // Clearing earlier starts means the next started activity seen must come from the
        // receiver.
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED", task)
                .setClassName(app, WDMReceiver.class.getName()));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals("com.htc.wdm.activity.WidgetPreview", preview.getAction());
        WidgetInfo info = preview.getParcelableExtra(WidgetPreview.EXTRA_WIDGET_INFO);
        assertEquals("com.example.notes", info.getPackageName());
    }
}
