// Stand-in for the device's part of the host: loads the vendor framework's resources, registers
// the download manager stand-in, gives the device's cid, and points the app's server setting at
// the widget server stand-in (the device's user build, so releaseMode is true).
package host;

import android.app.Application;
import android.content.res.AssetManager;

import com.htc.wdm.WDMUtility;
import com.htc.wdm.provider.WDMProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;

public class Host {
    public static final String CID = "HTC__001";

    /** Call before an activity is built; stop the returned server when done. */
    public static WidgetServer setUp(Application app) throws Exception {
        AssetManager.class.getMethod("addAssetPath", String.class)
                .invoke(app.getAssets(), new File("target/vendor-res/vendor.apk").getAbsolutePath());
        Robolectric.setupContentProvider(DownloadProvider.class, DownloadProvider.AUTHORITY);
        ShadowSystemProperties.override("ro.cid", CID);
        WidgetServer server = new WidgetServer(new File("stubs/server"), 0);
        WDMUtility.insertOrUpdateSetting(app, WDMProvider.SETTING_KEY.server.name(), server.address());
        WDMUtility.insertOrUpdateSetting(app, WDMProvider.SETTING_KEY.releaseMode.name(), "true");
        return server;
    }
}
