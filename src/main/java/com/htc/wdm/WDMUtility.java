/*
 * Static helpers that sit on top of the app's content provider. They read and write key/value
 * settings, turn widget list rows plus their per-language info rows into WidgetInfo objects, and
 * notify observers when a widget's status changes. Loading runs loadWidgetList or loadWidget, then
 * _loadWidgets, then cursorToWidgetInfo for each row, then updateWidgetPackageInfo to add
 * installed-package state from PackageManager, and finally, for the full list, a sort by the
 * stored sortType setting. Settings are written by deleting and then inserting, so each key keeps
 * a single row for the getSetting lookup. The helpers also map the system locale to the language
 * codes used in the info table and build download URLs.
 */
package com.htc.wdm;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.htc.wdm.provider.WDMProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Holds no mutable state; every method is static and works only through the Context passed in.
 */
public class WDMUtility {

    private static final String LOG_TAG = "WDM";

    /**
     * Compile-time constant; while it is true, every log call guarded by it is emitted.
     */
    private static final boolean LOG_FLAG = true;

    /**
     * Fallback that getSystemLang returns for a Chinese locale whose country is not CN, TW, HK or
     * SG.
     */
    private static final String DEFAULT_LANG = "en";

    private static final String PREFIX = "[WDMUtility] ";

    /**
     * Base of the status notification URIs; per-package URIs are its children, so an observer
     * registered here with descendant notification enabled also receives per-package changes.
     */
    private static final Uri WIDGET_STATUS_NOTIFICATION_URI = Uri.withAppendedPath(WDMProvider.WDM_PROVIDER_AUTHORITY,
            "widgetStatus");

    /**
     * Content URI of an external provider; hasHtcCertificate queries it.
     */
    private static final Uri DCSUtilityProviderCheckFileUri = Uri
            .parse("content://com.htc.dcs.provider.utility/checkfile");

    /**
     * A null package gives the base URI; otherwise the package is appended as one path segment,
     * e.g. "com.example.w" becomes base + "/com.example.w".
     */
    public static Uri generateWidgetStatusNotificationUri(String widgetPackageName) {
        Uri notifyUri;
        if (widgetPackageName == null) {
            notifyUri = WIDGET_STATUS_NOTIFICATION_URI;
        } else {
            notifyUri = Uri.withAppendedPath(WIDGET_STATUS_NOTIFICATION_URI, widgetPackageName);
        }
        return notifyUri;
    }

    /**
     * Both a missing setting (default "") and a stored empty value come back as null, so callers
     * need only a null check.
     */
    public static String getCurrentWidgetListVersion(Context context) {
        String version = getSetting(context, WDMProvider.SETTING_KEY.widgetListVersion.name(), "");
        if (version == null || version.length() <= 0) {
            version = null;
        }
        return version;
    }

    public static Uri insertOrUpdateCurrentWidgetListVersion(Context context, String version) {
        return insertOrUpdateSetting(context, WDMProvider.SETTING_KEY.widgetListVersion.name(), version);
    }

    public static Uri insertOrUpdateCurrentWidgetListCategoryFlag(Context context, String categoryFlag) {
        return insertOrUpdateSetting(context, WDMProvider.SETTING_KEY.widgetListCategoryFlag.name(), categoryFlag);
    }

    /**
     * Three separate delete-then-insert writes, so they are not atomic. Numbers are stored as
     * decimal strings, e.g. status 2 becomes "2", and the third value is the language code from
     * getSystemLang at the time of the call.
     */
    public static void insertOrUpdateWidgetListUpdateResultInfo(Context context, long lastUpdate, int status) {
        insertOrUpdateSetting(context, WDMProvider.SETTING_KEY.lastWidgetListUpdate.name(), "" + lastUpdate);
        insertOrUpdateSetting(context, WDMProvider.SETTING_KEY.lastWidgetListUpdateStatus.name(), "" + status);
        insertOrUpdateSetting(context, WDMProvider.SETTING_KEY.lastWidgetListUpdateLang.name(),
                WDMUtility.getSystemLang(context));
    }

    /**
     * Returns the stored value only when exactly one row matches the key; zero or several matches
     * give defaultValue. The cursor is closed in finally even if the query throws.
     */
    public static String getSetting(Context context, String key, String defaultValue) {
        String v = defaultValue;
        Cursor c = null;
        try {
            c = context.getContentResolver().query(WDMProvider.WDM_PROVIDER_URI_SETTING,
                    new String[] { WDMProvider.COLUMN_SETTING.value.name() },
                    WDMProvider.COLUMN_SETTING.key.name() + "=?", new String[] { key }, null);
            if (c != null && c.getCount() == 1) {
                if (c.moveToFirst()) {
                    v = c.getString(0);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return v;
    }

    /**
     * Deleting before inserting keeps at most one row per key as long as every write goes through
     * here, which getSetting's single-row check relies on. A reader between the two steps sees the
     * default value. Returns the URI from the provider's insert.
     */
    public static Uri insertOrUpdateSetting(Context context, String key, String value) {
        // delete old one
        context.getContentResolver().delete(WDMProvider.WDM_PROVIDER_URI_SETTING,
                WDMProvider.COLUMN_SETTING.key.name() + "=?", new String[] { key });
        // insert
        ContentValues values = new ContentValues();
        values.put(WDMProvider.COLUMN_SETTING.key.name(), key);
        values.put(WDMProvider.COLUMN_SETTING.value.name(), value);
        return context.getContentResolver().insert(WDMProvider.WDM_PROVIDER_URI_SETTING, values);
    }

    /**
     * Counts info rows tagged with the mapped system language, e.g. a zh-TW device looks for
     * "zhtc"; true when at least one exists.
     */
    public static boolean hasWidgetListInSystemLang(Context context) {
        int totalWidgets = 0;
        String systemLang = getSystemLang(context);
        Cursor widgetInfoCursor = null;
        try {
            widgetInfoCursor = context.getContentResolver().query(WDMProvider.WDM_PROVIDER_URI_WIDGET_INFO,
                    new String[] { WDMProvider.COLUMN_WIDGET_INFO._id.name() },
                    WDMProvider.COLUMN_WIDGET_INFO.lang.name() + "=?", new String[] { systemLang }, null);
            if (widgetInfoCursor != null) {
                totalWidgets = widgetInfoCursor.getCount();
            }
        } finally {
            if (widgetInfoCursor != null) {
                widgetInfoCursor.close();
            }
        }
        return totalWidgets > 0;
    }

    /**
     * The flag is stored as text; parseBoolean accepts "true" in any case. A missing row,
     * duplicate rows or a null cursor all give false.
     */
    public static boolean isWidgetEverInstalled(Context context, String widgetPackageName) {
        boolean everInstalled = false;
        Cursor c = null;
        try {
            c = context.getContentResolver().query(
                    WDMProvider.WDM_PROVIDER_URI_WIDGET_LIST,
                    new String[] { WDMProvider.COLUMN_WIDGET_LIST.everInstalled.name() },
                    WDMProvider.COLUMN_WIDGET_LIST.packageName.name() + "=?", new String[] { widgetPackageName }, null);
            if (c != null && c.getCount() == 1 && c.moveToFirst()) {
                everInstalled = Boolean.parseBoolean(c.getString(0));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return everInstalled;
    }

    /**
     * @return the loaded widget list
     */
    public static ArrayList<WidgetInfo> loadWidgetList(Context context) {
        if (LOG_FLAG) {
            Log.v(LOG_TAG, PREFIX + "loading widget list from database");
        }
        // A null package name makes _loadWidgets query every widget row.
        ArrayList<WidgetInfo> widgets = _loadWidgets(context, null);
        // update package info
        if (widgets.size() > 0) {
            updateWidgetPackageInfo(context, widgets);
            // sort by the stored sort type
            String sortType = getSetting(context, WDMProvider.SETTING_KEY.sortType.name(), "null");
            Collections.sort(widgets, new WidgetListComparator(sortType));
        }

        return widgets;
    }

    /**
     * @return the loaded widget, or null if none is found
     */
    public static WidgetInfo loadWidget(Context context, String widgetPackageName) {
        if (LOG_FLAG) {
            Log.v(LOG_TAG, PREFIX + "load widget, pkg: " + widgetPackageName);
        }
        ArrayList<WidgetInfo> widgets = _loadWidgets(context, widgetPackageName);
        WidgetInfo widgetInfo;
        // update package info
        if (widgets.size() > 0) {
            updateWidgetPackageInfo(context, widgets);
            widgetInfo = widgets.get(0);
        } else {
            widgetInfo = null;
        }

        return widgetInfo;
    }

    /**
     * A null or empty package name means no where clause, so every row is read. Release mode,
     * certificate presence, server host, device flag and device id are fetched once per call and
     * handed to each WidgetInfo. Rows that cursorToWidgetInfo rejects are left out, so the result
     * may be shorter than the cursor.
     */
    private static ArrayList<WidgetInfo> _loadWidgets(Context context, String widgetPackageName) {
        String where = null;
        String[] whereArgs = null;
        if (widgetPackageName != null && widgetPackageName.length() > 0) {
            where = WDMProvider.COLUMN_WIDGET_LIST.packageName.name() + "=?";
            whereArgs = new String[] { widgetPackageName };
        }
        final boolean isReleaseMode = isReleaseMode(context);
        final boolean hasHtcCertificate = hasHtcCertificate(context);
        final String host = WDMUtility.getSetting(context, WDMProvider.SETTING_KEY.server.name(), "");
        final String deviceFlag = "" + WDMUtility.getDeviceFlag();
        // Device identifier from TelephonyManager, copied into each WidgetInfo; generateUrl puts
        // it in the IMEI query parameter.
        final String IMEI = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        ArrayList<WidgetInfo> rets = new ArrayList<WidgetInfo>();
        WidgetInfo widgetInfo;
        Cursor widgetListCursor = null;
        try {
            // query widgets, all of them when no package is given
            widgetListCursor = context.getContentResolver().query(WDMProvider.WDM_PROVIDER_URI_WIDGET_LIST, null, where,
                    whereArgs, null);
            // The count check and moveToFirst guard the do-while, which reads the current row
            // before it first calls moveToNext.
            if (widgetListCursor != null && widgetListCursor.getCount() > 0 && widgetListCursor.moveToFirst()) {
                do {
                    widgetInfo = WDMUtility.cursorToWidgetInfo(context, widgetListCursor, isReleaseMode,
                            hasHtcCertificate, host, deviceFlag, IMEI);
                    if (widgetInfo != null) {
                        rets.add(widgetInfo);
                    }
                } while (widgetListCursor.moveToNext());
            }
        } finally {
            if (widgetListCursor != null) {
                widgetListCursor.close();
            }
        }

        return rets;
    }

    /**
     * Mutates each WidgetInfo in place. A package that PackageManager cannot find is marked not
     * installed and keeps an installed version of "".
     */
    private static void updateWidgetPackageInfo(Context context, ArrayList<WidgetInfo> widgets) {
        PackageManager pm = context.getPackageManager();
        String pkgVersion;
        boolean hasInstalled;
        for (WidgetInfo wi : widgets) {
            pkgVersion = "";
            try {
                PackageInfo pkgInfo = pm.getPackageInfo(wi.getPackageName(), PackageManager.GET_ACTIVITIES);
                hasInstalled = true;
                pkgVersion = pkgInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                hasInstalled = false;
            }
            wi.setInstalled(hasInstalled);
            wi.setInstalledVersion(pkgVersion);
            // Only installed widgets are compared; for example, installed "1.0" against listed
            // "1.1" sets hasNewVersion, and a package that is not installed is always false.
            wi.setHasNewVersion(wi.hasInstalled() ? WDMUtility.hasNewVersion(pkgVersion, wi.getVersion()) : false);
            if (LOG_FLAG && wi.hasNewVersion()) {
                Log.i(LOG_TAG, PREFIX + "widget " + wi.getName() + " has new version, installed: " + pkgVersion
                        + ", list: " + wi.getVersion());
            }
            // Clears the new-item mark on the loaded object only; the database row keeps its
            // newItem value.
            if (wi.isNewItem() && wi.isEverInstalled()) {
                wi.setNewItem(false);
            }
        }
    }

    /**
     * Booleans are stored as "true"/"false" text. everInstalled is boxed so that null leaves that
     * column unchanged while downloading and installing are always written.
     */
    public static void updateWidgetStatus(Context context, String packageName, boolean isDownloading,
            boolean isInstalling, Boolean everInstalled) {
        if (LOG_FLAG) {
            Log.d(LOG_TAG, PREFIX + "try to update widget status, isDownloading: " + isDownloading + ", isInstalling: "
                    + isInstalling + ", everInstalled: " + everInstalled);
        }
        ContentValues values = new ContentValues();
        values.put(WDMProvider.COLUMN_WIDGET_LIST.downloading.name(), "" + isDownloading);
        values.put(WDMProvider.COLUMN_WIDGET_LIST.installing.name(), "" + isInstalling);
        if (everInstalled != null) {
            values.put(WDMProvider.COLUMN_WIDGET_LIST.everInstalled.name(), "" + everInstalled);
        }
        int updated = context.getContentResolver().update(WDMProvider.WDM_PROVIDER_URI_WIDGET_LIST, values,
                WDMProvider.COLUMN_WIDGET_LIST.packageName.name() + "=?", new String[] { packageName });
        // Observers are told only when at least one row matched the package; an unknown package
        // only logs a warning.
        if (updated > 0) {
            Uri uri = WDMUtility.generateWidgetStatusNotificationUri(packageName);
            context.getContentResolver().notifyChange(uri, null);
            if (LOG_FLAG) {
                Log.d(LOG_TAG, PREFIX + "updating widget status is successful, send notify: " + uri.toString());
            }
        } else {
            if (LOG_FLAG) {
                Log.w(LOG_TAG, PREFIX + "updating widget status is failed, package: " + packageName);
            }
        }
    }

    /**
     * True as soon as getActiveNetworkInfo returns an object; its connection state is not
     * inspected.
     */
    public static boolean hasActiveNetwork(Context context) {
        ConnectivityManager connectivityManager = ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null;
    }

    /**
     * Plain string inequality with no version ordering: "2.0" against "1.9" and "1.9" against
     * "2.0" both count as new. installedVersion is dereferenced, so it must be non-null.
     */
    private static boolean hasNewVersion(String installedVersion, String widgetVersion) {
        boolean ret = false;
        // any difference from the listed version counts as a new version
        if (!installedVersion.equals(widgetVersion)) {
            ret = true;
        }
        return ret;
    }

    /**
     * Builds a WidgetInfo from the cursor's current row without moving it. Returns null for a null
     * cursor, for a package with no info row in the system language, or when the built object
     * reports itself not visible. Each row costs two more queries: an existence check and then the
     * name/description fetch.
     */
    private static WidgetInfo cursorToWidgetInfo(Context context, Cursor widgetListCursor, boolean isReleaseMode,
            boolean hasHtcCertificate, String host, String deviceFlag, String IMEI) {
        WidgetInfo wi = null;
        if (widgetListCursor != null) {
            long _id = widgetListCursor.getLong(widgetListCursor
                    .getColumnIndex(WDMProvider.COLUMN_WIDGET_LIST._id.name()));
            String packageName = widgetListCursor.getString(widgetListCursor
                    .getColumnIndex(WDMProvider.COLUMN_WIDGET_LIST.packageName.name()));
            String version = widgetListCursor.getString(widgetListCursor
                    .getColumnIndex(WDMProvider.COLUMN_WIDGET_LIST.version.name()));
            String preview = widgetListCursor.getString(widgetListCursor
                    .getColumnIndex(WDMProvider.COLUMN_WIDGET_LIST.preview.name()));
            String releaseDate = widgetListCursor.getString(widgetListCursor
                    .getColumnIndex(WDMProvider.COLUMN_WIDGET_LIST.releaseDate.name()));
            String size = widgetListCursor.getString(widgetListCursor.getColumnIndex(WDMProvider.COLUMN_WIDGET_LIST.size
                    .name()));
            // Boolean columns are stored as text and parsed with parseBoolean, so null or any
            // value other than "true" reads as false.
            boolean isNewItem = Boolean.parseBoolean(widgetListCursor.getString(widgetListCursor
                    .getColumnIndex(WDMProvider.COLUMN_WIDGET_LIST.newItem.name())));
            boolean isDownloading = Boolean.parseBoolean(widgetListCursor.getString(widgetListCursor
                    .getColumnIndex(WDMProvider.COLUMN_WIDGET_LIST.downloading.name())));
            boolean isInstalling = Boolean.parseBoolean(widgetListCursor.getString(widgetListCursor
                    .getColumnIndex(WDMProvider.COLUMN_WIDGET_LIST.installing.name())));
            boolean everInstalled = Boolean.parseBoolean(widgetListCursor.getString(widgetListCursor
                    .getColumnIndex(WDMProvider.COLUMN_WIDGET_LIST.everInstalled.name())));
            // Stay empty if the info query does not return exactly one row, even though the
            // existence check passed.
            String name = "";
            String description = "";
            String dis = widgetListCursor.getString(widgetListCursor.getColumnIndex(WDMProvider.COLUMN_WIDGET_LIST.dis
                    .name()));
            String cat = widgetListCursor.getString(widgetListCursor.getColumnIndex(WDMProvider.COLUMN_WIDGET_LIST.cat
                    .name()));
            String debug = widgetListCursor.getString(widgetListCursor.getColumnIndex(WDMProvider.COLUMN_WIDGET_LIST.debug
                    .name()));
            String visible = widgetListCursor.getString(widgetListCursor
                    .getColumnIndex(WDMProvider.COLUMN_WIDGET_LIST.visible.name()));

            // Recomputed for every row, so all rows of one load use the locale current at the time
            // of each call.
            String systemLang = getSystemLang(context);
            boolean hasSystemLangInfo = isSystemLangInfoExisted(context, packageName, systemLang);
            if (hasSystemLangInfo) {
                Cursor widgetInfoCursor = null;
                try {
                    widgetInfoCursor = context.getContentResolver().query(WDMProvider.WDM_PROVIDER_URI_WIDGET_INFO,
                            null,
                            WDMProvider.COLUMN_WIDGET_INFO.lang.name() + "=? AND "
                                    + WDMProvider.COLUMN_WIDGET_INFO.packageName + "=?",
                            new String[] { systemLang, packageName }, null);
                    if (widgetInfoCursor != null && widgetInfoCursor.getCount() == 1 && widgetInfoCursor.moveToFirst()) {
                        name = widgetInfoCursor.getString(widgetInfoCursor.getColumnIndex(WDMProvider.COLUMN_WIDGET_INFO.name
                                .name()));
                        description = widgetInfoCursor.getString(widgetInfoCursor
                                .getColumnIndex(WDMProvider.COLUMN_WIDGET_INFO.description.name()));
                    }
                } finally {
                    if (widgetInfoCursor != null) {
                        widgetInfoCursor.close();
                    }
                }

                wi = new WidgetInfo(_id, packageName, version, preview, releaseDate, size, name, description, isNewItem,
                        isDownloading, isInstalling, everInstalled, dis, cat, debug, visible, isReleaseMode,
                        hasHtcCertificate, host, deviceFlag, IMEI);
                // Visibility is decided by WidgetInfo from the values passed in; hidden rows are
                // dropped here rather than filtered in the query.
                if (!wi.isVisible()) {
                    wi = null;
                }
            }
        }
        return wi;
    }

    /**
     * Returns the bare language code except for Chinese and Portuguese, which are split by
     * country. Examples: zh_CN and zh_SG give "zhsc", zh_TW and zh_HK give "zhtc", zh with any
     * other country gives "en", pt_PT gives "ptpt", pt with any other country gives "ptbr", and
     * fr_FR gives "fr".
     */
    public static String getSystemLang(Context context) {
        Locale systemLocale = context.getResources().getConfiguration().locale;
        String systemLanguage = systemLocale.getLanguage();
        String systemCountry = systemLocale.getCountry();
        String lang = systemLanguage;
        if ("zh".equals(lang)) {
            if ("CN".equals(systemCountry)) {
                lang = "zhsc";
            } else if ("TW".equals(systemCountry)) {
                lang = "zhtc";
            } else if ("HK".equals(systemCountry)) {
                lang = "zhtc";
            } else if ("SG".equals(systemCountry)) {
                lang = "zhsc";
            } else {
                // Logged whatever LOG_FLAG is set to.
                Log.w(LOG_TAG, PREFIX + "can't find the language definition in 'zh', country: " + systemCountry);

                // use default
                lang = DEFAULT_LANG;
            }
        } else if ("pt".equals(lang)) {
            if ("BR".equals(systemCountry)) {
                lang = "ptbr";
            } else if ("PT".equals(systemCountry)) {
                lang = "ptpt";
            } else {
                lang = "ptbr";
            }
        }
        return lang;
    }

    /**
     * True when at least one info row matches both language and package; a null cursor counts as
     * no info.
     */
    private static boolean isSystemLangInfoExisted(Context context, String packageName, String lang) {
        boolean ret = true;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(WDMProvider.WDM_PROVIDER_URI_WIDGET_INFO,
                    new String[] { WDMProvider.COLUMN_WIDGET_INFO._id.name() },
                    WDMProvider.COLUMN_WIDGET_INFO.lang.name() + "=? AND "
                            + WDMProvider.COLUMN_WIDGET_INFO.packageName + "=?",
                    new String[] { lang, packageName }, null);
            if (cursor == null || cursor.getCount() < 1) {
                if (LOG_FLAG) {
                    Log.w(LOG_TAG, PREFIX + packageName + " has no info in language " + lang);
                }
                ret = false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Shows the string resource for the long toast duration.
     */
    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }

    /**
     * "alphabet" sorts by name; "release_date" puts the newer release first and breaks ties by
     * name; any other value treats all widgets as equal. Release dates are compared as strings, so
     * the order is chronological only for zero-padded, most-significant-first formats.
     */
    private static class WidgetListComparator implements Comparator<WidgetInfo> {
        /**
         * Fixed at construction; compare dereferences it on every call, so it must be non-null.
         */
        private String sortType = null;

        public WidgetListComparator(String sortType) {
            this.sortType = sortType;
        }

        @Override
        public int compare(WidgetInfo w1, WidgetInfo w2) {
            int ret = 0;
            if (sortType.equals("alphabet")) {
                // String.compareTo is case-sensitive, so uppercase names sort before lowercase
                // ones.
                ret = w1.getName().compareTo(w2.getName());
            } else if (sortType.equals("release_date")) {
                if (w1.getReleaseDate().equals(w2.getReleaseDate())) {
                    ret = w1.getName().compareTo(w2.getName());
                } else {
                    // newest first
                    ret = w2.getReleaseDate().compareTo(w1.getReleaseDate());
                }
            }
            return ret;
        }
    }

    /**
     * The version and dis value are part of the file name, so each combination gets its own icon
     * file in the app's files directory; e.g. package "p", version "1.2", dis "x" gives files dir
     * + "/icon_p_1.2_x".
     */
    public static String generateWidgetIconLocalPath(Context context, String packageName, String version, String dis) {
        return context.getFilesDir().getPath() + "/" + "icon_" + packageName + "_" + version + "_" + dis;
    }

    /**
     * Passes a fixed file path as the selection string to the external provider; true only when
     * exactly one row comes back, so a null cursor gives false.
     */
    public static boolean hasHtcCertificate(Context context) {
        boolean hasHtcCertificate = false;
        Cursor c = context.getContentResolver().query(DCSUtilityProviderCheckFileUri, null, "/sdcard/HTCWOTACert", null,
                null);
        if (c != null && c.getCount() == 1) {
            hasHtcCertificate = true;
        }
        if (c != null) {
            c.close();
        }
        return hasHtcCertificate;
    }

    /**
     * A missing setting defaults to "false"; only "true" in any case enables release mode.
     */
    public static boolean isReleaseMode(Context context) {
        return Boolean.parseBoolean(getSetting(context, WDMProvider.SETTING_KEY.releaseMode.name(), "false"));
    }

    public static String generateUrl(boolean isReleaseMode, boolean hasHtcCertificate, String host, String target,
            String deviceFlag, String IMEI) {
        String url;
        if (!hasHtcCertificate && isReleaseMode) {
            // The current time in milliseconds makes each generated URL distinct.
            url = "https://" + host + target + "?nocache=" + System.currentTimeMillis();
        } else {
            try {
                url = "https://" + host + "?target=" + URLEncoder.encode(target, "UTF-8") + "&DeviceFlag="
                        + deviceFlag + "&IMEI=" + IMEI;
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported on the platform, so this fallback, which inserts
                // target unencoded, is not expected to run.
                Log.w(LOG_TAG, PREFIX + e.getMessage(), e);
                url = "https://" + host + "?target=" + target + "&DeviceFlag=" + deviceFlag + "&IMEI=" + IMEI;
            }
        }
        return url;
    }

    /**
     * Returns a fixed value; _loadWidgets turns it into the deviceFlag string, e.g. "9".
     */
    public static int getDeviceFlag() {
        return 9;
    }

    public static int getProjectFlag() {
        return 1;
    }

}
