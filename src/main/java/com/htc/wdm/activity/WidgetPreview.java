/*
 * Shows one widget's preview screen. It reads a WidgetInfo from the launching intent, loads the
 * widget's preview images on a background thread, and offers download, update, uninstall, cancel
 * and details actions that depend on the widget's current status. The loader thread and the status
 * observer reach the views only through uiHandler messages. A ContentObserver on the widget's
 * status URI reloads the WidgetInfo from the database and picks which of four button bars to show.
 * Download and update add a row to the platform download provider and close the screen once the
 * row is added, while uninstall goes through the package manager with a delete observer.
 */
package com.htc.wdm.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Downloads;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.util.media.ImageUtil;
import com.htc.wdm.HttpURLConnectionHelper;
import com.htc.wdm.R;
import com.htc.wdm.WDMConsts;
import com.htc.wdm.WDMUtility;
import com.htc.wdm.WidgetInfo;
import com.htc.wdm.receiver.WDMReceiver;
import com.htc.widget.HtcAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class WidgetPreview extends Activity {

	/**
	 * Intent extra key under which callers must pass the Parcelable WidgetInfo; onCreate reads it
	 * and calls methods on it without a null check.
	 */
	public static final String					EXTRA_WIDGET_INFO								= "com.htc.wdm.activity.WidgetPreview.widgetInfo";

	private static final String					LOG_TAG											= "WDM";
	private static final String					PREFIX											= "[WidgetPreview] ";
	private static final boolean				LOG_FLAG										= true;

	/**
	 * Message codes for uiHandler; messages 1 and 6 carry a string resource id as their obj, and
	 * the others carry nothing.
	 */
	private static final int					MSG_DISPLAY_PROGRESS_DIALOG						= 1;
	private static final int					MSG_DISMISS_PROGRESS_DIALOG						= 2;
	private static final int					MSG_RELAYOUT									= 3;
	private static final int					MSG_RELOAD_WIDGET_INFO_FROM_DATABASE			= 4;
	private static final int					MSG_SET_PREVIEW_IMAGE							= 5;
	private static final int					MSG_SET_PREVIEW_IMAGE_MESSAGE					= 6;
	private static final int					MSG_SET_DISPLAY_ROSIE_RESTART_DIALOG_FOR_UNINSTALL				= 7;
	private static final int					MSG_SET_DISPLAY_ROSIE_RESTART_DIALOG_FOR_UPDATE	= 8;

	/**
	 * Current widget state. The status observer replaces it with a fresh database load each time
	 * it fires, so don't hold references to an older instance.
	 */
	private WidgetInfo							widgetInfo														= null;
	/**
	 * The loader thread fills this in preview-index order, and the gallery adapter and index text
	 * read it. loadPreviewImages takes an empty list to mean the images still need loading.
	 */
	private ArrayList<Bitmap>					previewImages													= new ArrayList<Bitmap>();
	/**
	 * Null whenever no progress dialog is on screen, which lets the handler skip a second show and
	 * accept a dismiss with nothing open.
	 */
	private ProgressDialog						progressDialog													= null;
	private PreviewImagesLoader					previewImagesLoader												= null;
	/**
	 * Four alternative button bars; each setButtonSetN shows exactly one of them and hides the
	 * other three.
	 */
	private LinearLayout						btnSet1															= null;
	private LinearLayout						btnSet2															= null;
	private LinearLayout						btnSet3															= null;
	private LinearLayout						btnSet4															= null;
	private Button								btnSet1Download													= null;
	private Button								btnSet1Detail													= null;
	private Button								btnSet2Uninstall												= null;
	private Button								btnSet2Detail													= null;
	private Button								btnSet3Update													= null;
	private Button								btnSet3Uninstall												= null;
	private ImageButton							btnSet3Detail													= null;
	private Button								btnSet4CancelDownload											= null;
	private LinearLayout						widgetPreviewImageSet											= null;
	private LinearLayout						widgetPreviewImageMessageSet									= null;
	private Gallery								previewImageGallery												= null;
	private TextView							previewImageIndexText											= null;
	private TextView							previewImageMessageText											= null;
	/**
	 * Held so onDestroy can unregister the same instance that onCreate registered.
	 */
	private ContentObserverWidgetStatus			contentObserverWidgetStatus										= null;

	/**
	 * Tapping a preview image acts like the bar's main button; the gallery has these listeners
	 * only while bar 1 (download) or bar 3 (update) is shown.
	 */
	private AdapterView.OnItemClickListener		onItemClickListenerDownload										= new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			onClickToDownload();
		}
	};
	private View.OnClickListener				btnOnClickListenerDownload										= new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			onClickToDownload();
		}
	};
	private AdapterView.OnItemClickListener		onItemClickListenerUpdate										= new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			onClickToUpdate();
		}
	};
	private View.OnClickListener				btnOnClickListenerUpdate										= new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			onClickToUpdate();
		}
	};
	/**
	 * The clicked button is disabled at once so a second tap can't queue another confirmation
	 * dialog; cancelling that dialog re-enables both uninstall buttons.
	 */
	private View.OnClickListener				btnOnClickListenerUninstall										= new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			v.setEnabled(false);
			displayRosieRestartDialogForUninstall();
		}
	};
	private View.OnClickListener				btnOnClickListenerCancelDownload								= new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (LOG_FLAG)
				Log.i(LOG_TAG, PREFIX + "cancel download: " + widgetInfo.getPackageName());
			// Matches the rows downloadApk inserted, since it stores the widget's package name in
			// the notificationextras column, so every pending download row for this package is
			// removed.
			String where = "notificationextras=?";
			getContentResolver().delete(Downloads.Impl.CONTENT_URI, where, new String[] { widgetInfo.getPackageName() });
			WDMUtility.updateWidgetStatus(WidgetPreview.this, widgetInfo.getPackageName(), false, false, null);
		}
	};
	/**
	 * Attached only to the message shown after a failed load, so tapping it retries;
	 * loadPreviewImages ignores the tap while a loader is still running.
	 */
	private View.OnClickListener				onClickListenerReloadPreviewImage								= new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (LOG_FLAG)
				Log.i(LOG_TAG, PREFIX + "reloading preview images");
			loadPreviewImages();
		}
	};
	/**
	 * Opens the details screen by action string, handing over the same WidgetInfo instance.
	 */
	private View.OnClickListener				btnOnClickListenerDetail										= new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent("com.htc.wdm.activity.WidgetDetail");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.htc.wdm.activity.WidgetDetail.widgetInfo", widgetInfo);
			startActivity(intent);
		}
	};

	/**
	 * Created with the default constructor while the activity is being built, so it is bound to
	 * the main thread's looper and every case below runs there, whatever thread sent the message.
	 */
	private Handler								uiHandler														= new Handler() {

																													// Only one dialog shows at a time: a request while
																													// one is showing is dropped, so the dialog keeps the
																													// text it was first shown with.
																													private void _displayProgressDialog(CharSequence message) {
																														if (progressDialog == null) {
																															progressDialog = ProgressDialog.show(WidgetPreview.this, "", message, true);
																														}
																													}

																													private void _dismissProgressDialog() {
																														if (progressDialog != null) {
																															progressDialog.dismiss();
																														}
																														progressDialog = null;
																													}

																													// Picks the bar by priority: downloading or
																													// installing comes first, then installed with a
																													// newer version, then installed, and otherwise not
																													// installed. For example, a widget that is
																													// installed, has a new version and is downloading
																													// gets bar 4, not bar 3. It also closes the loading
																													// dialog that onCreate opened, so the first relayout
																													// ends the loading state.
																													private void _refreshLayout() {
																														if (widgetInfo.isDownloading() || widgetInfo.isInstalling()) {
																															setButtonSet4();
																														}
																														else if (widgetInfo.hasInstalled() && widgetInfo.hasNewVersion()) {
																															setButtonSet3();
																														}
																														else if (widgetInfo.hasInstalled()) {
																															setButtonSet2();
																														}
																														else {
																															setButtonSet1();
																														}
																														_dismissProgressDialog();
																													}

																													@Override
																													public void handleMessage(Message msg) {
																														switch (msg.what) {
																														case MSG_DISPLAY_PROGRESS_DIALOG:
																															_displayProgressDialog(getResources().getText((Integer)msg.obj));
																															break;
																														case MSG_DISMISS_PROGRESS_DIALOG:
																															_dismissProgressDialog();
																															break;
																														case MSG_RELAYOUT:
																															_refreshLayout();
																															break;
																														case MSG_RELOAD_WIDGET_INFO_FROM_DATABASE:
																															// The package name is taken from the old instance
																															// before it is replaced, so the same package stays
																															// in view.
																															widgetInfo = WDMUtility.loadWidget(WidgetPreview.this, widgetInfo.getPackageName());
																															_refreshLayout();
																															break;
																														case MSG_SET_PREVIEW_IMAGE:
																															// A new adapter is set each time so the gallery
																															// picks up the full list the loader just finished.
																															previewImageGallery.setAdapter(new PreviewImageAdapter(WidgetPreview.this));
																															widgetPreviewImageSet.setVisibility(View.VISIBLE);
																															widgetPreviewImageMessageSet.setVisibility(View.GONE);
																															break;
																														case MSG_SET_PREVIEW_IMAGE_MESSAGE:
																															int resid = (Integer)msg.obj;
																															previewImageMessageText.setText(resid);
																															// Only the failure text becomes tappable to retry;
																															// the loading text clears any retry listener left
																															// from an earlier failure.
																															if (resid == R.string.widget_preview_image_message_set_text_failed) {
																																previewImageMessageText.setOnClickListener(onClickListenerReloadPreviewImage);
																															}
																															else {
																																previewImageMessageText.setOnClickListener(null);
																															}
																															widgetPreviewImageSet.setVisibility(View.GONE);
																															widgetPreviewImageMessageSet.setVisibility(View.VISIBLE);
																															break;
																														case MSG_SET_DISPLAY_ROSIE_RESTART_DIALOG_FOR_UNINSTALL:
																															_displayRosieRestartDialogForUninstall();
																															break;
																														case MSG_SET_DISPLAY_ROSIE_RESTART_DIALOG_FOR_UPDATE:
																															_displayRosieRestartDialogForUpdate();
																															break;
																														default:
																															break;
																														}
																													}
																												};

	/**
	 * Disables both ways of starting a download before the download is added, so a double tap
	 * can't add two download rows.
	 */
	private void onClickToDownload() {
		btnSet1Download.setEnabled(false);
		previewImageGallery.setOnItemClickListener(null);
		downloadApk();
	}

	/**
	 * Same guard as for download; the update itself starts only when the confirmation dialog's OK
	 * is pressed, which calls downloadApk.
	 */
	private void onClickToUpdate() {
		btnSet3Update.setEnabled(false);
		previewImageGallery.setOnItemClickListener(null);
		displayRosieRestartDialogForUpdate();
	}

	/**
	 * Adds the apk to the platform download provider and asks for a completion notification sent
	 * to WDMReceiver. The widget's package name goes in notificationextras so the receiver and the
	 * cancel button can tell which widget a row belongs to. The file goes to the cache partition.
	 * Once the row is added, the status is updated, a toast is shown and the screen closes; the
	 * isFinishing check keeps finish from being called twice.
	 */
	private void downloadApk() {
		String url = widgetInfo.generateApkUrl(this);
		if (LOG_FLAG) {
			Log.v(LOG_TAG, PREFIX + "download " + widgetInfo.getPackageName() + " apk from " + url);
		}
		ContentValues values = new ContentValues();
		values.put("uri", url);
		values.put("mimetype", "application/vnd.android.package-archive");
		values.put("visibility", Downloads.Impl.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		values.put("notificationpackage", getPackageName());
		values.put("notificationclass", WDMReceiver.class.getName());
		values.put("notificationextras", widgetInfo.getPackageName());
		values.put("title", widgetInfo.getName());
		values.put("destination", Downloads.Impl.DESTINATION_CACHE_PARTITION);
		// insert returns null when the provider did not take the row; in that case only a warning
		// is logged.
		Uri uri = getContentResolver().insert(Downloads.Impl.CONTENT_URI, values);
		if (uri != null) {
			if (LOG_FLAG) {
				Log.i(LOG_TAG, PREFIX + "download task was added: " + uri.toString());
			}
			WDMUtility.updateWidgetStatus(WidgetPreview.this, widgetInfo.getPackageName(), true, false, null);
			WDMUtility.showToast(this, R.string.toast_widget_start_downloading);
			if (!isFinishing()) {
				if (LOG_FLAG) {
					Log.i(LOG_TAG, PREFIX + "WidgetPreview is not finishing, to finish it");
				}
				WidgetPreview.this.finish();
			}
			else {
				if (LOG_FLAG) {
					Log.i(LOG_TAG, PREFIX + "WidgetPreview is finishing.");
				}
			}
		}
		else {
			if (LOG_FLAG) {
				Log.w(LOG_TAG, PREFIX + "can't add download task");
			}
		}
	}

	/**
	 * Asks the package manager to remove the widget's package; the result arrives later in
	 * ApkDeleteObserver, not here. The update button is disabled too, so an update can't start
	 * while the removal is under way.
	 */
	private void uninstallApk() {
		if (LOG_FLAG)
			Log.i(LOG_TAG, PREFIX + "uninstall widget: " + widgetInfo.getPackageName());
		btnSet3Update.setEnabled(false);
		String packageName = widgetInfo.getPackageName();
		PackageManager pm = getPackageManager();
		int deleteFlags = 0;
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
		}
		catch (PackageManager.NameNotFoundException e) {
		}
		pm.deletePackage(packageName, new ApkDeleteObserver(this, packageName), deleteFlags);
	}

	/**
	 * Order matters here: widgetInfo must be set before loadPreviewImages, because the loader
	 * thread reads it at once. The loader and relayout only post messages, and those run on the
	 * main thread after onCreate returns, when every view field below has been assigned.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widget_preview);
		displayProgressDialog();

		widgetInfo = getIntent().getParcelableExtra(EXTRA_WIDGET_INFO);
		loadPreviewImages();

		btnSet1 = (LinearLayout)findViewById(R.id.btn_set_1);
		btnSet2 = (LinearLayout)findViewById(R.id.btn_set_2);
		btnSet3 = (LinearLayout)findViewById(R.id.btn_set_3);
		btnSet4 = (LinearLayout)findViewById(R.id.btn_set_4);

		// Bars 1, 2 and 4 reuse the same child ids btn_set_1_1 and btn_set_1_2, so each lookup is
		// scoped to its own container; bar 3 has unique ids and is looked up from the activity
		// root.
		btnSet1Download = (Button)btnSet1.findViewById(R.id.btn_set_1_1);
		btnSet1Download.setText(R.string.widget_preview_btn_download);
		btnSet1Download.setOnClickListener(btnOnClickListenerDownload);
		btnSet1Detail = (Button)btnSet1.findViewById(R.id.btn_set_1_2);
		btnSet1Detail.setText(R.string.widget_preview_btn_details);
		btnSet1Detail.setOnClickListener(btnOnClickListenerDetail);

		btnSet2Uninstall = (Button)btnSet2.findViewById(R.id.btn_set_1_1);
		btnSet2Uninstall.setText(R.string.widget_preview_btn_uninstall);
		btnSet2Uninstall.setOnClickListener(btnOnClickListenerUninstall);
		btnSet2Detail = (Button)btnSet2.findViewById(R.id.btn_set_1_2);
		btnSet2Detail.setText(R.string.widget_preview_btn_details);
		btnSet2Detail.setOnClickListener(btnOnClickListenerDetail);

		btnSet3Update = (Button)findViewById(R.id.btn_set_3_update);
		btnSet3Update.setOnClickListener(btnOnClickListenerUpdate);
		btnSet3Uninstall = (Button)findViewById(R.id.btn_set_3_uninstall);
		btnSet3Uninstall.setOnClickListener(btnOnClickListenerUninstall);
		btnSet3Detail = (ImageButton)findViewById(R.id.btn_set_3_detail);
		btnSet3Detail.setOnClickListener(btnOnClickListenerDetail);

		btnSet4CancelDownload = (Button)btnSet4.findViewById(R.id.btn_set_1_1);
		btnSet4CancelDownload.setText(R.string.widget_preview_btn_canceldownload);
		btnSet4CancelDownload.setOnClickListener(btnOnClickListenerCancelDownload);

		widgetPreviewImageSet = (LinearLayout)findViewById(R.id.widget_preview_image_set);
		widgetPreviewImageMessageSet = (LinearLayout)findViewById(R.id.widget_preview_image_message_set);
		previewImageGallery = (Gallery)findViewById(R.id.widget_preview_image_gallery);
		// Negative spacing makes neighbouring preview items overlap by two pixels.
		previewImageGallery.setSpacing(-2);
		previewImageGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Shows a one-based index; for example, position 0 with three images reads "(1 of
				// 3)".
				previewImageIndexText.setText("(" + (position + 1) + " of " + previewImages.size() + ")");
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		previewImageIndexText = (TextView)findViewById(R.id.widget_preview_image_index_text);
		previewImageMessageText = (TextView)findViewById(R.id.widget_preview_image_message_set_text);

		TextView widgetName = (TextView)findViewById(R.id.widget_preview_name);
		widgetName.setText(widgetInfo.getName());

		// The observer URI is built from the package name, so only status changes for this widget
		// trigger a reload.
		contentObserverWidgetStatus = new ContentObserverWidgetStatus(widgetInfo.getPackageName());
		getContentResolver().registerContentObserver(WDMUtility.generateWidgetStatusNotificationUri(widgetInfo.getPackageName()), false, contentObserverWidgetStatus);
		relayout();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering here stops database reloads and relayouts once the activity is destroyed.
		getContentResolver().unregisterContentObserver(contentObserverWidgetStatus);
		contentObserverWidgetStatus = null;
	}

	/**
	 * These helpers only post messages, so any thread can call them; the work itself happens in
	 * uiHandler.
	 */
	private void displayProgressDialog() {
		uiHandler.sendMessage(uiHandler.obtainMessage(MSG_DISPLAY_PROGRESS_DIALOG, R.string.progress_dialog_loading));
	}

	private void relayout() {
		uiHandler.sendEmptyMessage(MSG_RELAYOUT);
	}

	private void reloadWidgetInfoFromDatabase() {
		uiHandler.sendEmptyMessage(MSG_RELOAD_WIDGET_INFO_FROM_DATABASE);
	}

	private void setPreviewImage() {
		uiHandler.sendEmptyMessage(MSG_SET_PREVIEW_IMAGE);
	}

	private void setPreviewImageMessage(int resid) {
		uiHandler.sendMessage(uiHandler.obtainMessage(MSG_SET_PREVIEW_IMAGE_MESSAGE, resid));
	}

	private void displayRosieRestartDialogForUninstall() {
		uiHandler.sendEmptyMessage(MSG_SET_DISPLAY_ROSIE_RESTART_DIALOG_FOR_UNINSTALL);
	}

	private void displayRosieRestartDialogForUpdate() {
		uiHandler.sendEmptyMessage(MSG_SET_DISPLAY_ROSIE_RESTART_DIALOG_FOR_UPDATE);
	}

	private void setButtonSet1() {
		btnSet1.setVisibility(View.VISIBLE);
		btnSet2.setVisibility(View.GONE);
		btnSet3.setVisibility(View.GONE);
		btnSet4.setVisibility(View.GONE);
		btnSet1Download.setEnabled(true);
		btnSet1Detail.setEnabled(true);
		previewImageGallery.setOnItemClickListener(onItemClickListenerDownload);
	}

	private void setButtonSet2() {
		btnSet1.setVisibility(View.GONE);
		btnSet2.setVisibility(View.VISIBLE);
		btnSet3.setVisibility(View.GONE);
		btnSet4.setVisibility(View.GONE);
		btnSet2Uninstall.setEnabled(true);
		btnSet2Detail.setEnabled(true);
		previewImageGallery.setOnItemClickListener(null);
	}

	private void setButtonSet3() {
		btnSet1.setVisibility(View.GONE);
		btnSet2.setVisibility(View.GONE);
		btnSet3.setVisibility(View.VISIBLE);
		btnSet4.setVisibility(View.GONE);
		btnSet3Update.setEnabled(true);
		btnSet3Uninstall.setEnabled(true);
		btnSet3Detail.setEnabled(true);
		previewImageGallery.setOnItemClickListener(onItemClickListenerUpdate);
	}

	private void setButtonSet4() {
		btnSet1.setVisibility(View.GONE);
		btnSet2.setVisibility(View.GONE);
		btnSet3.setVisibility(View.GONE);
		btnSet4.setVisibility(View.VISIBLE);
		// While installing, the bar is shown but cancel stays disabled, since the cancel handler
		// only deletes download rows.
		if (widgetInfo.isDownloading()) {
			btnSet4CancelDownload.setEnabled(true);
		}
		else {
			btnSet4CancelDownload.setEnabled(false);
		}
		previewImageGallery.setOnItemClickListener(null);
	}

	/**
	 * Starts a loader only if nothing is loaded yet and no loader is alive, so repeated retries
	 * never run two loaders at once. After a successful load of one or more images, later calls do
	 * nothing.
	 */
	private void loadPreviewImages() {
		if (previewImages.size() < 1) {
			if (previewImagesLoader == null || !previewImagesLoader.isAlive()) {
				previewImagesLoader = new PreviewImagesLoader();
				previewImagesLoader.start();
			}
		}
	}

	/**
	 * Each change notification causes a full reload of the widget row and a relayout; selfChange
	 * is ignored. Passing a new Handler makes onChange run on the thread that created the
	 * observer, which here is the main thread.
	 */
	private class ContentObserverWidgetStatus extends ContentObserver {

		private String	packageName	= null;

		public ContentObserverWidgetStatus(String packageName) {
			super(new Handler());
			this.packageName = packageName;
		}

		@Override
		public void onChange(boolean selfChange) {
			if (LOG_FLAG) {
				Log.i(LOG_TAG, PREFIX + "receive widget status changing notification, package: " + this.packageName);
			}
			reloadWidgetInfoFromDatabase();
		}
	}

	/**
	 * Loads previews 0 to getPreview()-1 in order, each from its local cache file if that file
	 * exists, and otherwise from the server, saving the downloaded bitmap to the cache as PNG. The
	 * first image that can't be had from either place clears the list and stops the loop, so the
	 * gallery gets all images or none. For example, with three previews where image 1 fails, image
	 * 0 is thrown away and the tappable failure message is shown. With zero previews the loop
	 * doesn't run and an empty gallery is shown.
	 */
	private class PreviewImagesLoader extends Thread {

		@Override
		public void run() {
			setPreviewImageMessage(R.string.widget_preview_image_message_set_text_loading);
			boolean loadPreviewImagesSuccessful = true;
			int totalPreview = widgetInfo.getPreview();
			for (int id = 0; id < totalPreview; id++) {
				String localCachePath = widgetInfo.generatePreviewImageCachePath(WidgetPreview.this, id);
				File localCacheFile = new File(localCachePath);
				Bitmap previewImage;
				if (localCacheFile.exists()) {
					if (LOG_FLAG) {
						Log.i(LOG_TAG, PREFIX + "load preview image " + id + " from " + localCachePath);
					}
					previewImage = ImageUtil.loadBitmap(localCachePath);
				}
				else {
					previewImage = HttpURLConnectionHelper.getImage(widgetInfo.generatePreviewImageUrl(id), WDMConsts.WIDGET_PREVIEW_IMAGE_CONNECTION_TIMEOUT, WDMConsts.WIDGET_PREVIEW_IMAGE_READ_TIMEOUT);
					if (previewImage != null) {
						// A failed cache write is only logged; the bitmap already in memory is
						// still used.
						try {
							if (LOG_FLAG) {
								Log.i(LOG_TAG, PREFIX + "save preview image to " + localCachePath);
							}
							FileOutputStream out = new FileOutputStream(localCacheFile);
							previewImage.compress(Bitmap.CompressFormat.PNG, 100, out);
							out.close();
						}
						catch (IOException e) {
							if (LOG_FLAG) {
								Log.w(LOG_TAG, PREFIX + "can't save preview image to " + localCachePath + ", " + e.getMessage());
							}
						}
					}
				}
				if (previewImage != null) {
					previewImages.add(previewImage);
				}
				else {
					if (LOG_FLAG) {
						Log.w(LOG_TAG, PREFIX + "can't get preview image from local or server");
					}
					loadPreviewImagesSuccessful = false;
					previewImages.clear();
					break;
				}
			}
			if (loadPreviewImagesSuccessful) {
				setPreviewImage();
			}
			else {
				setPreviewImageMessage(R.string.widget_preview_image_message_set_text_failed);
			}
		}
	}

	/**
	 * The package manager calls this when the removal ends. The widget status is updated the same
	 * way whether or not the removal succeeded; the result only goes to the log. context is
	 * dropped after the call so the observer no longer holds the activity.
	 */
	private static class ApkDeleteObserver extends IPackageDeleteObserver.Stub {

		private Context	context			= null;
		private String	packageName		= null;

		public ApkDeleteObserver(Context context, String packageName) {
			this.context = context;
			this.packageName = packageName;
		}

		@Override
		public void packageDeleted(String deletedPackageName, int returnCode) throws RemoteException {
			boolean succeeded = returnCode == PackageManager.DELETE_SUCCEEDED;
			if (LOG_FLAG) {
				Log.i(LOG_TAG, PREFIX + "package uninstalled: " + packageName + ", result: " + succeeded);
			}
			WDMUtility.updateWidgetStatus(context, packageName, false, false, null);
			context = null;
		}
	}

	/**
	 * Confirms the uninstall. OK, wired as the negative button, runs uninstallApk; cancelling
	 * re-enables both uninstall buttons that the click handler disabled.
	 */
	private void _displayRosieRestartDialogForUninstall() {
		HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(this.getString(R.string.dialog_rosie_restart_title));
		builder.setMessage(R.string.dialog_rosie_restart_text);
		builder.setInverseBackgroundForced(false);
		builder.setNegativeButton(this.getString(R.string.dialog_btn_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				uninstallApk();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				WidgetPreview.this.btnSet2Uninstall.setEnabled(true);
				WidgetPreview.this.btnSet3Uninstall.setEnabled(true);
			}
		});
		builder.create().show();
	}

	/**
	 * Same confirmation for update: OK starts downloadApk, and cancelling re-enables only the
	 * update button.
	 */
	private void _displayRosieRestartDialogForUpdate() {
		HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(this.getString(R.string.dialog_rosie_restart_title));
		builder.setMessage(R.string.dialog_rosie_restart_text);
		builder.setInverseBackgroundForced(false);
		builder.setNegativeButton(this.getString(R.string.dialog_btn_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				downloadApk();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				WidgetPreview.this.btnSet3Update.setEnabled(true);
			}
		});
		builder.create().show();
	}

	/**
	 * Serves previewImages to the gallery by position, using the position itself as the item id.
	 */
	public class PreviewImageAdapter extends BaseAdapter {

		private Context	context	= null;

		public PreviewImageAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return previewImages.size();
		}

		@Override
		public Object getItem(int position) {
			return previewImages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled item view when the gallery offers one, and inflates a new one only
			// otherwise.
			View view = (convertView == null ? createItemView(parent) : convertView);
			ImageView image = (ImageView)view.findViewById(R.id.widget_preview_image);
			image.setImageBitmap(previewImages.get(position));
			return view;
		}

		private View createItemView(ViewGroup parent) {
			return (LayoutInflater.from(this.context).inflate(R.layout.preview_image_item, parent, false));
		}
	}

	/**
	 * Returns the application label of the launcher package named below, or an empty string when
	 * that package is not installed.
	 */
	private CharSequence _getRosieName() {
		CharSequence name = "";
		PackageManager pm = this.getPackageManager();
		try {
			PackageInfo p = pm.getPackageInfo("com.htc.launcher", PackageManager.GET_ACTIVITIES);
			if (p != null) {
				name = pm.getApplicationLabel(p.applicationInfo);
			}
		}
		catch (PackageManager.NameNotFoundException e) {
			if (LOG_FLAG) {
				Log.w(LOG_TAG, PREFIX + "can't find Rosie infomation");
			}
		}
		return name;
	}
}
