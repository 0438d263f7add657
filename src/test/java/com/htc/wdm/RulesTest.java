/*
 * Checks rules in WDMUtility and WidgetInfo against fixed inputs: how download and preview URLs
 * are built, which widgets are visible, how the system locale maps to a list language code, and
 * how a setting is read from the provider. The widget helper varies only the debug value, the
 * visibility flag, release mode and the certificate flag, keeping host h.example, version 3, path
 * segment d, device flag 9 and IMEI IMEI1.
 */
package com.htc.wdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.htc.wdm.provider.WDMProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RulesTest extends HostTestCase {
    /**
     * Argument order follows the WidgetInfo constructor: debug and visible fill the two string
     * slots just before the release-mode and certificate flags.
     */
    private static WidgetInfo widget(String debug, String visible, boolean releaseMode, boolean certificate) {
        return new WidgetInfo(1, "p", "3", "2", "20100301", "1 KB", "P", "", false, false, false, false, "d", "",
                debug, visible, releaseMode, certificate, "h.example", "9", "IMEI1");
    }

    @Test
    public void urlsTakeTheFilePathOnlyInReleaseModeWithoutTheCertificate() {
        // In release mode without the certificate the URL is the host plus the file path and a
        // nocache query of digits; the device flag and IMEI are left out.
        String plain = WDMUtility.generateUrl(true, false, "h.example", "/T/9/Table.xml", "9", "I");
        assertTrue(plain, plain.matches("https://h\\.example/T/9/Table\\.xml\\?nocache=\\d+"));
        // Every other combination sends the path URL-encoded as target, followed by DeviceFlag and
        // IMEI; this form has no nocache part, so it can be compared exactly.
        String query = "https://h.example?target=%2FT%2F9%2FTable.xml&DeviceFlag=9&IMEI=I";
        assertEquals(query, WDMUtility.generateUrl(false, false, "h.example", "/T/9/Table.xml", "9", "I"));
        assertEquals(query, WDMUtility.generateUrl(true, true, "h.example", "/T/9/Table.xml", "9", "I"));
    }

    @Test
    public void apkUrlsUseTheTestingServerOnlyForADebugValueWithTheCertificate() {
        // Only a non-empty debug value with release mode and the certificate switches to the
        // testing server, and the debug value 7 then takes the place of version 3, with a
        // ReleaseKey segment added.
        assertEquals("https://test.server.example/wota/testing?target=%2FWidgets%2Fp%2F7%2Fd%2FReleaseKey%2Fp.apk"
                + "&DeviceFlag=9&IMEI=IMEI1", widget("7", "1", true, true).generateApkUrl(app));
        // An empty debug value, or no certificate, falls back to the widget's own host and version
        // 3; outside release mode the encoded target form is used.
        assertTrue(widget("", "1", true, true).generateApkUrl(app)
                .startsWith("https://h.example/Widgets/p/3/d/p.apk?nocache="));
        assertTrue(widget("7", "1", true, false).generateApkUrl(app)
                .startsWith("https://h.example/Widgets/p/3/d/p.apk?nocache="));
        assertTrue(widget("7", "1", false, true).generateApkUrl(app)
                .startsWith("https://h.example?target=%2FWidgets%2Fp%2F3%2Fd%2Fp.apk&"));
    }

    @Test
    public void previewImagesAreNamedByPackageVersionDisAndIndex() {
        WidgetInfo widget = widget("7", "1", true, true);
        // The cache name joins pre_, package, version, path segment and index with underscores
        // under the app's cache directory.
        assertEquals(app.getCacheDir().getPath() + "/pre_p_3_d_1", widget.generatePreviewImageCachePath(app, 1));
        // never the testing server, even with the certificate and a debug value
        assertTrue(widget.generatePreviewImageUrl(2).startsWith("https://h.example/Widgets/p/3/d/p_2.png?nocache="));
        // Outside release mode the preview URL takes the encoded target form, as the other files
        // do.
        assertEquals("https://h.example?target=%2FWidgets%2Fp%2F3%2Fd%2Fp_2.png&DeviceFlag=9&IMEI=IMEI1",
                widget("7", "1", false, true).generatePreviewImageUrl(2));
    }

    @Test
    public void visibilityFollowsTheFlagAndInReleaseModeTheCertificate() {
        // Visible "1" shows the widget in either mode, "0" shows it only in release mode with the
        // certificate, and a null flag hides it.
        assertTrue(widget("", "1", true, false).isVisible());
        assertTrue(widget("", "0", true, true).isVisible());
        assertFalse(widget("", "0", true, false).isVisible());
        assertTrue(widget("", "1", false, false).isVisible());
        assertFalse(widget("", "0", false, true).isVisible());
        assertFalse(widget("", null, false, false).isVisible());
    }

    private String lang(String qualifiers) {
        // setQualifiers changes the locale for the rest of the test, so each call sets language
        // and region before reading.
        RuntimeEnvironment.setQualifiers(qualifiers);
        return WDMUtility.getSystemLang(app);
    }

    @Test
    public void languagesMapToTheListCodes() {
        // Simplified Chinese is expected for CN and SG, traditional for TW and HK, and other
        // Chinese regions fall back to en; Portuguese gives ptpt only for PT, and other languages
        // drop the region.
        assertEquals("zhsc", lang("zh-rCN"));
        assertEquals("zhsc", lang("zh-rSG"));
        assertEquals("zhtc", lang("zh-rTW"));
        assertEquals("zhtc", lang("zh-rHK"));
        assertEquals("en", lang("zh-rMO"));
        assertEquals("ptbr", lang("pt-rBR"));
        assertEquals("ptpt", lang("pt-rPT"));
        assertEquals("ptbr", lang("pt-rAO"));
        assertEquals("de", lang("de-rAT"));
    }

    @Test
    public void aSettingIsReadOnlyFromExactlyOneRow() {
        // A missing key returns the default passed in.
        assertEquals("none", WDMUtility.getSetting(app, "missing", "none"));
        ContentValues duplicate = new ContentValues();
        duplicate.put("key", "sortType");
        duplicate.put("value", "release_date");
        // A raw insert adds a second sortType row beside the seeded one, and with two rows
        // getSetting is expected to give the default instead of choosing one.
        app.getContentResolver().insert(WDMProvider.WDM_PROVIDER_URI_SETTING, duplicate);
        assertEquals("none", WDMUtility.getSetting(app, "sortType", "none"));
        // insertOrUpdateSetting is expected to leave exactly one row again, after which the value
        // reads back.
        WDMUtility.insertOrUpdateSetting(app, "sortType", "release_date");
        assertEquals("release_date", WDMUtility.getSetting(app, "sortType", "none"));
        // No list has been fetched in this test, so the stored list version is expected to be
        // null.
        assertNull(WDMUtility.getCurrentWidgetListVersion(app));
    }
}
