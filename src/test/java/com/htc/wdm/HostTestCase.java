package com.htc.wdm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.htc.wdm.activity.WidgetList;
import com.htc.wdm.provider.WDMProvider;
import com.htc.wdm.service.WDMService;

import host.Host;
import host.WidgetServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

/** Runs each test in the host with its stand-ins loaded. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestCase {
    protected Application app;
    protected WidgetServer server;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Host.setUp(app);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Idles the main looper until the condition holds, for the app's background threads. */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Runs WDMService for the intent until it stops itself and its download thread ends. */
    protected WDMService runService(Intent intent) {
        ServiceController<WDMService> controller = Robolectric.buildService(WDMService.class, intent).create()
                .startCommand(0, 1);
        waitFor(() -> finished(controller.get()));
        return controller.get();
    }

    /** A new request is dropped until the last download thread has ended. */
    protected static boolean finished(WDMService service) {
        return shadowOf(service).isStoppedBySelf() && Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().endsWith("$DownloadWidgetList"));
    }

    /** Runs the service that the app started last, as the host would. */
    protected Intent runStartedService() {
        Intent started = shadowOf(app).getNextStartedService();
        runService(started);
        return started;
    }

    protected static Intent serviceIntent(boolean intentNotify, boolean statusBarNotify) {
        return new Intent("com.htc.wdm.service.WDMService")
                .putExtra(WDMService.INTENT_EXTRA_SEND_INTENT_NOTIFICATION, intentNotify)
                .putExtra(WDMService.INTENT_EXTRA_SHOW_STATUS_BAR_NOTIFICATION, statusBarNotify);
    }

    /** Fetches the widget list from the server stand-in into the provider. */
    protected void fetchList() {
        runService(serviceIntent(false, false));
    }

    protected String setting(WDMProvider.SETTING_KEY key) {
        return WDMUtility.getSetting(app, key.name(), null);
    }

    protected void setSetting(WDMProvider.SETTING_KEY key, String value) {
        WDMUtility.insertOrUpdateSetting(app, key.name(), value);
    }

    /** Marks the fee warning accepted, for the tests of the screens behind it. */
    protected void acceptFeeWarning() {
        app.getSharedPreferences("activity." + WidgetList.class.getSimpleName(), 0).edit()
                .putBoolean("displayFeeWarning", false).commit();
    }
}
