/*
 * Broadcast receiver that dispatches on the intent action and does each recognized action's work
 * on a new thread, so onReceive itself returns at once. Refresh requests start the widget-list
 * service. Boot and customization changes re-arm auto sync through autoSyncAgent. Enable and
 * disable schedule or cancel a repeating alarm that re-broadcasts the refresh action. A finished
 * download is installed through a PackageInstaller session, whose result passes from
 * InstallSessionCallback through reportInstallResult to ApkInstallObserver; the observer updates
 * the widget status and deletes the download. Settings read and written through WDMUtility are the
 * state shared between branches.
 */
package com.htc.wdm.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Downloads;
import android.util.Log;

import com.htc.wdm.WDMUtility;
import com.htc.wdm.WidgetInfo;
import com.htc.wdm.provider.WDMProvider.SETTING_KEY;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public
class WDMReceiver extends BroadcastReceiver {
	/**
	 * Action carried by the alarm's pending intent and by app requests; EXTRA_SOURCE holds
	 * INTENT_SOURCE_ALARM or INTENT_SOURCE_APPLICATION and is only logged here.
	 */
	public final static String INTENT_ACTION_UPDATE_WIDGET_LIST = "com.htc.wdm.action.updatewidgetlist";
	public final static String INTENT_ACTION_AUTOSYNC_ENABLE  = "com.htc.wdm.action.autosync.enable";
	public final static String INTENT_ACTION_AUTOSYNC_DISABLE = "com.htc.wdm.action.autosync.disable";
	public final static String EXTRA_SOURCE = "source";
	public final static String INTENT_SOURCE_ALARM = "alarm";
	public final static String INTENT_SOURCE_APPLICATION = "app";

	private final static String LOG_TAG = "WDM";
	private final static boolean LOG_FLAG = true;
	private final static String PREFIX = "[WDMReceiver] ";

	/**
	 * The customization branch also requires the boolean extra "CID" to be true; otherwise that
	 * action falls through to the final branch and is only logged as unsupported.
	 */
	@Override
	public
	void onReceive (final Context context, final Intent intent) {
		String action = intent.getAction();

		if (action.equals (INTENT_ACTION_UPDATE_WIDGET_LIST)) {
			new Thread(new Runnable() {
					@Override
					public
					void run() {
						String source = intent.getStringExtra (EXTRA_SOURCE);
						if (LOG_FLAG) Log.d (LOG_TAG, PREFIX + "receive intent from " + source + ", start WDMService to load widget list");

						Intent WDMServiceIntent = new Intent ("com.htc.wdm.service.WDMService");
						// Setting the package makes the service intent resolve only inside this
						// application, as Android requires for startService with an action-only
						// intent.
						WDMServiceIntent.setPackage (context.getPackageName());
						WDMServiceIntent.putExtra ("com.htc.wdm.service.WDMService.intentNotify", false);
						WDMServiceIntent.putExtra ("com.htc.wdm.service.WDMService.statusBarNotify", true);
						context.startService (WDMServiceIntent);
					}
				}).start();
		}
		else if (action.equals (Intent.ACTION_BOOT_COMPLETED)) {
			new Thread(new Runnable() {
					@Override
					public
					void run() {
						if (LOG_FLAG) Log.i (LOG_TAG, PREFIX + "receive boot completed notification, start auto sync agent");
						autoSyncAgent (context);
					}
				}).start();
		}
		else if (action.equals (INTENT_ACTION_AUTOSYNC_ENABLE)) {
			new Thread(new Runnable() {
					@Override
					public
					void run() {
						// 604800000 ms is seven days; the first-run delay is five seconds.
						final long INTERVAL_DEFAULT = 604800000;
						final long FIRST_INTERVAL_DEFAULT = 5000;
						PendingIntent pendingIntent = generateAutoSyncPendingIntent (context, INTENT_SOURCE_ALARM);
						
						// The setting is parsed as milliseconds between syncs; an empty or missing
						// value falls back to the seven-day default.
						String updateFrequence = WDMUtility.getSetting(context, SETTING_KEY.updateFrequence.name(), "");
						if (updateFrequence == null || updateFrequence.length() < 1) {
							if (LOG_FLAG) Log.w (LOG_TAG, PREFIX + "no update frequence in settings, using default setting " + INTERVAL_DEFAULT + " ms");
							updateFrequence = Long.toString (INTERVAL_DEFAULT);
						}
						long interval = Long.parseLong (updateFrequence);
						long lastUpdate = Long.parseLong (WDMUtility.getSetting(context, SETTING_KEY.lastWidgetListUpdate.name(), "0"));
						long current = System.currentTimeMillis();
						// Picks the first trigger time: if a full interval has passed since the
						// last update, fire 5 s from now; otherwise fire one interval after the
						// last update. With a 7-day interval and a last update 3 days ago, the
						// alarm fires 4 days from now; with the default "0" the difference always
						// exceeds the interval, so it fires after 5 s.
						if ((current - lastUpdate) >= interval) {
							lastUpdate = current + FIRST_INTERVAL_DEFAULT;
						}
						else {
							lastUpdate = lastUpdate + interval;
						}
						
						if (LOG_FLAG) Log.d (LOG_TAG, PREFIX + "enable auto sync, next: " + new Date(lastUpdate) + ", interval: " + interval);
						
						AlarmManager am = (AlarmManager) context.getSystemService (Context.ALARM_SERVICE);
						// RTC alarms do not wake the device. An equal PendingIntent replaces any
						// earlier alarm, so enabling again reschedules rather than adding a second
						// alarm.
						am.setRepeating (AlarmManager.RTC, lastUpdate, interval, pendingIntent);
					}
				}).start();
		}
		else if (action.equals (INTENT_ACTION_AUTOSYNC_DISABLE)) {
			new Thread(new Runnable() {
					@Override
					public
					void run() {
						// Builds the same action with request code 0 that enable used; extras do
						// not affect PendingIntent equality, so cancel matches the scheduled
						// alarm.
						PendingIntent pendingIntent = generateAutoSyncPendingIntent (context, INTENT_SOURCE_ALARM);
						if (LOG_FLAG) Log.d (LOG_TAG, PREFIX + "disable auto sync");
						
						AlarmManager am = (AlarmManager) context.getSystemService (Context.ALARM_SERVICE);
						am.cancel (pendingIntent);
					}
				}).start();
		}
		else if (action.equals ("android.intent.action.DOWNLOAD_COMPLETED")) {
			new Thread(new Runnable() {
					private
					void installApk (Uri packageUri, String packageName, String downloadUri) {
						WDMUtility.updateWidgetStatus(context, packageName, false, true, null); // begin to install
						IPackageInstallObserver observer = new ApkInstallObserver (context, packageName, downloadUri);

						int installFlags = 0;
						PackageManager pm = context.getPackageManager();
						try {
							PackageInfo pi = pm.getPackageInfo (packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
							if (pi != null) {
								// Package already exists, replace it.
								installFlags |= PackageManager.INSTALL_REPLACE_EXISTING;
							}
						} catch (PackageManager.NameNotFoundException e) {
							// not exist, do nothing because default is no flag
						}

						// Replacing existing?
						if ((installFlags & PackageManager.INSTALL_REPLACE_EXISTING) != 0) {
							if (LOG_FLAG) Log.d (LOG_TAG, PREFIX + "replacing package: " + packageName);
						}

						// install through a PackageInstaller session; its result reaches the observer
						PackageInstaller installer = pm.getPackageInstaller();
						// The session gets the replace flag computed above, so an update is
						// accepted for an existing package.
						PackageInstaller.SessionParams params = new PackageInstaller.SessionParams (PackageInstaller.SessionParams.MODE_FULL_INSTALL);
						params.installFlags |= installFlags;
						try {
							int sessionId = installer.createSession (params);
							PackageInstaller.Session session = installer.openSession (sessionId);
							InputStream in = new FileInputStream (packageUri.getPath());
							OutputStream out = session.openWrite (packageName, 0, -1);
							// Copies the downloaded file into the session in 64 KiB chunks; the
							// loop ends when read returns -1 at end of file.
							byte[] buffer = new byte[65536];
							for (int n; (n = in.read (buffer)) > 0;) {
								out.write (buffer, 0, n);
							}
							in.close();
							// fsync must precede close so the written bytes are persisted before
							// commit.
							session.fsync (out);
							out.close();
							// The callback is registered before commit so the session's finish
							// event cannot be missed; it runs on the main thread.
							installer.registerSessionCallback (new InstallSessionCallback (installer, sessionId, observer, packageName), new Handler (Looper.getMainLooper()));
							// commit needs an IntentSender; this one is a broadcast to this
							// package with the session id as request code, while the result itself
							// is delivered through the session callback.
							session.commit (PendingIntent.getBroadcast (context, sessionId, new Intent().setPackage (context.getPackageName()), 0).getIntentSender());
							session.close();
						} catch (IOException e) {
							if (LOG_FLAG) Log.w (LOG_TAG, PREFIX + "can't install " + packageUri + ", " + e.getMessage());
							// A copy failure reports INSTALL_FAILED_INVALID_APK so the observer
							// still resets the status and deletes the download.
							reportInstallResult (observer, packageName, false);
						}
					}
					
					@Override
					public
					void run() {
						// The data URI identifies the download row; the package name travels in
						// the "notificationextras" extra.
						String downloadUri = intent.getDataString();
						String packageName = intent.getStringExtra ("notificationextras");
						if (LOG_FLAG) Log.i (LOG_TAG, PREFIX + "receive intent of download completed/cancel download, uri: " + downloadUri + ", pkg name: " + packageName);

						Cursor cursor = null;
						try {
							cursor = context.getContentResolver().query(Uri.parse(downloadUri),
										 new String[]{ "status", "title", "_data" },
										 null, null, null);
							// Acts only when the query returns exactly one row; otherwise nothing
							// is installed and the widget status is left as it was.
							if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) {
								int status = cursor.getInt (0);
								String title = cursor.getString (1);
								String localFileName = cursor.getString (2);

								// A successful download installs the file at the row's "_data"
								// path; any other status clears the widget's in-progress state.
								if (Downloads.Impl.isStatusSuccess(status)) {
									if (LOG_FLAG) Log.i (LOG_TAG, PREFIX + title + " was downloaded to " + localFileName);
									Uri installFile = Uri.fromFile (new File(localFileName));
									installApk (installFile, packageName, downloadUri);
								}
								else {
									if (LOG_FLAG) Log.w (LOG_TAG, PREFIX + "can't download " + title + ", status: " + status + ", reset widget status");
									
									// download failed, reset widget status
									WDMUtility.updateWidgetStatus(context, packageName, false, false, null);
								}
							}
						} finally {
							if (cursor != null) {
								cursor.close();
							}
						}
					}
				}).start();
		}
		else if (action.equals ("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED")) {
			new Thread(new Runnable() {
					@Override
					public
					void run() {
						// The click intent carries only the download URI, so the package name is
						// read back from that row's "notificationextras" column.
						String downloadUri = intent.getDataString();
						if (LOG_FLAG) Log.i (LOG_TAG, PREFIX + "receive notification click, uri: " + downloadUri);

						String packageName = null;
						Cursor cursor = null;
						try {
							cursor = context.getContentResolver().query(Uri.parse(downloadUri),
										 new String[]{ "notificationextras" },
										 null, null, null);
							if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) {
								packageName = cursor.getString (0);
							}
						} finally {
							if (cursor != null) {
								cursor.close();
							}
						}

						if (packageName != null) {
							WidgetInfo widgetInfo = WDMUtility.loadWidget(context, packageName);

							// This local intent shadows the received one; it opens the preview for
							// the loaded widget in a new task, which a non-activity context
							// requires.
							Intent intent = new Intent ("com.htc.wdm.activity.WidgetPreview");
							intent.addCategory (Intent.CATEGORY_DEFAULT);
							intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra ("com.htc.wdm.activity.WidgetPreview.widgetInfo", widgetInfo);

							context.startActivity (intent);
						}
						else {
							if (LOG_FLAG) Log.w (LOG_TAG, PREFIX + "can't get widget package name from download manager by uri: " + downloadUri);
						}
					}
				}).start();
		}
		else if ("android.htc.intent.action.CUSTOMIZATION_FORCE_CHANGE".equals (action) && intent.getBooleanExtra("CID", false)) {
				new Thread(new Runnable() {
						@Override
						public
						void run() {
							if (LOG_FLAG) Log.i (LOG_TAG, PREFIX + "receive customization notification, add default settings");					
							loadCustomization();
						}
						
						private
						void loadCustomization() {
							// Reads the customization row whose "value" blob is a marshalled
							// Parcel holding a Bundle.
							final String uri = "content://customization_settings/SettingTable/application_widget_download_manager";
							Cursor cursor = null;
							byte[] bytes = null;
							try {
								try {
									cursor = context.getContentResolver().query (Uri.parse(uri), null, null, null, null);
									if (cursor != null && cursor.moveToFirst()) {
										bytes = cursor.getBlob (cursor.getColumnIndexOrThrow("value"));
									}
								}
								finally {
									if (cursor != null) cursor.close();
								}

								if (bytes != null)
								{
									Parcel parcel = Parcel.obtain();
									parcel.unmarshall (bytes, 0, bytes.length);
									// Unmarshalling leaves the position at the end, so it is reset
									// to 0 before the Bundle is read.
									parcel.setDataPosition (0);

									Bundle bundle = new Bundle();
									bundle.readFromParcel (parcel);
									Bundle bundleSettings = bundle.getBundle ("settings");
									// When the blob has no "settings" bundle, the autoSync setting
									// is left unchanged; a missing "auto_sync" entry stores
									// "false".
									if (bundleSettings != null) {
										String value = bundleSettings.getString ("auto_sync");
										if (value != null) {
											if (LOG_FLAG) Log.i (LOG_TAG, PREFIX + "set custimization autoSync value: " + value);									
											WDMUtility.insertOrUpdateSetting (context, SETTING_KEY.autoSync.name(), value);
										}
										else {
											if (LOG_FLAG) Log.w (LOG_TAG, PREFIX + " no customization autoSync value, set default: false");									
											WDMUtility.insertOrUpdateSetting (context, SETTING_KEY.autoSync.name(), "false");
										}
									}
								}
								else {
									if (LOG_FLAG) Log.w (LOG_TAG, PREFIX + "no customization data, set all customization to default values");									
									// autoSync
									WDMUtility.insertOrUpdateSetting (context, SETTING_KEY.autoSync.name(), "false");
								}
								// start auto sync after customization value be updated
								autoSyncAgent (context);
							}
							catch (Exception e) {
								if (LOG_FLAG) Log.w (LOG_TAG, PREFIX + "loading customization failed, " + e.getMessage());
							}
						}
					}).start();
		}
		else {
			if (LOG_FLAG) Log.w (LOG_TAG, PREFIX + "unsupport action: " + action);
		}
	}

	/* enables auto sync when a server is configured and auto sync is on */
	private
	static
	void autoSyncAgent (Context context) {
		// Only broadcasts the enable action when a server is set and autoSync parses as true; a
		// false value does not send the disable action, so an existing alarm stays.
		String server = WDMUtility.getSetting(context, SETTING_KEY.server.name(), "");
		
		if (server != null && server.length() >= 1) {
			boolean autoSync = Boolean.parseBoolean(WDMUtility.getSetting(context, SETTING_KEY.autoSync.name(), "false"));
			if (LOG_FLAG) Log.d (LOG_TAG, PREFIX + "autoSyncAgent, is auto-sync? " + autoSync + ", server: " + server);
			if (autoSync) {
				Intent autoSyncEnableIntent = new Intent (INTENT_ACTION_AUTOSYNC_ENABLE);
				context.sendBroadcast (autoSyncEnableIntent);
			}
		}
		else {
			if (LOG_FLAG) Log.w (LOG_TAG, "no customization data");
		}
	}

	private
	static
	PendingIntent generateAutoSyncPendingIntent (Context context, String source) {
		Intent updateIntent = new Intent (INTENT_ACTION_UPDATE_WIDGET_LIST);
		updateIntent.putExtra (EXTRA_SOURCE, source);
		// Request code 0 and flags 0 make every call return the same PendingIntent for this
		// action, which enable and disable both rely on.
		PendingIntent pendingIntent = PendingIntent.getBroadcast (context, 0, updateIntent, 0);

		return pendingIntent;
	}
	
	private
	static
	void reportInstallResult (IPackageInstallObserver observer, String packageName, boolean succeeded) {
		try {
			// Maps the outcome to one of two codes, so the observer sees either INSTALL_SUCCEEDED
			// or INSTALL_FAILED_INVALID_APK from this path.
			observer.packageInstalled (packageName, succeeded ? PackageManager.INSTALL_SUCCEEDED : PackageManager.INSTALL_FAILED_INVALID_APK);
		} catch (RemoteException e) {
			if (LOG_FLAG) Log.w (LOG_TAG, PREFIX + "can't report install result, " + e.getMessage());
		}
	}

	/* hands the result of one install session to its observer */
	private static class InstallSessionCallback extends PackageInstaller.SessionCallback {
		private final PackageInstaller installer;
		private final int sessionId;
		private final IPackageInstallObserver observer;
		private final String packageName;

		public
		InstallSessionCallback (PackageInstaller installer, int sessionId, IPackageInstallObserver observer, String packageName) {
			this.installer = installer;
			this.sessionId = sessionId;
			this.observer = observer;
			this.packageName = packageName;
		}

		@Override
		public
		void onFinished (int sessionId, boolean success) {
			// Callbacks arrive for other sessions of the installer too; only this session's finish
			// is handled, and unregistering makes the report happen once.
			if (sessionId == this.sessionId) {
				installer.unregisterSessionCallback (this);
				reportInstallResult (observer, packageName, success);
			}
		}

		@Override
		public
		void onCreated (int sessionId) {}

		@Override
		public
		void onBadgingChanged (int sessionId) {}

		@Override
		public
		void onActiveChanged (int sessionId, boolean active) {}

		@Override
		public
		void onProgressChanged (int sessionId, float progress) {}
	}

	/**
	 * Receives the install outcome; installFile holds the download URI passed in, not the local
	 * file path.
	 */
	private static class ApkInstallObserver extends IPackageInstallObserver.Stub {
		private Context context = null;
		private String packageName = null;
		private String installFile = null;

		public
		ApkInstallObserver (Context context, String packageName, String installFile) {
			this.context = context;
			this.packageName = packageName;
			this.installFile = installFile;
		}

		@Override
		public
		void packageInstalled (String packageName, int returnCode) throws RemoteException {
			if (LOG_FLAG) Log.i (LOG_TAG, PREFIX + "package installed: " + packageName + ", return code: " + returnCode);

			// everInstalled is passed as true only when the install succeeded and the widget was
			// not recorded as installed before; otherwise it is null.
			Boolean everInstalled = null;
			if (returnCode == PackageManager.INSTALL_SUCCEEDED) {
				if (!WDMUtility.isWidgetEverInstalled(context, packageName)) {
					everInstalled = true;
				}
			}
			else {
				// On failure a null name falls back to the package name given at construction.
				if (packageName == null) {
					packageName = this.packageName;
				}
			}

			WDMUtility.updateWidgetStatus(context, packageName, false, false, everInstalled); // install finished
			
			if (LOG_FLAG) Log.i (LOG_TAG, PREFIX + "delete " + installFile);
			// Deleting through the download URI removes the download row.
			context.getContentResolver().delete (Uri.parse(installFile), null, null);

			// The context is dropped after the report, so the observer serves a single install.
			context = null;
		}
	}
}
