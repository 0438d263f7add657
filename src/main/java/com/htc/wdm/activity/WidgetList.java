/*
 * Shows a list of downloadable widgets, filling it from a local database and starting a background
 * service to fetch a fresh list from a server when needed. At start it either shows a fee warning
 * dialog, until the user has accepted it once, or goes straight to the entry flow. That flow
 * checks for an active network, shows a progress dialog, then either loads the stored list or
 * starts the service. All UI work goes through one Handler: the service's result broadcast, a
 * content observer on widget status, dialog buttons and menu choices all post messages that end in
 * a reload from the database, which also dismisses the progress dialog. The inner adapter holds
 * the current list and binds each row's icon, name and install status.
 */
package com.htc.wdm.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.wdm.R;
import com.htc.wdm.WDMSettingInfo;
import com.htc.wdm.WDMUtility;
import com.htc.wdm.WidgetInfo;
import com.htc.wdm.provider.WDMProvider;
import com.htc.wdm.service.WDMService;
import com.htc.widget.HtcAdapterView;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListItemSeparable;
import com.htc.widget.HtcListView;

import java.util.ArrayList;

/**
 * The receiver and content observer are registered in onCreate and released in onDestroy, so they
 * are active only while this screen exists.
 */
public class WidgetList extends Activity
{
    /**
     * Checked by logd, logi and logw; setting it false silences all three.
     */
    static final private boolean LOG_FLAG = true;
    static final private String LOG_TAG = "WDM";
    static final private String PREFIX = "[WidgetList] ";
    
    /**
     * Request codes that onActivityResult uses to tell the settings screen's result from the
     * network settings screen's result.
     */
    static final private int ACTIVITY_RESULT_WDM_SETTING = 1;
    static final private int ACTIVITY_RESULT_NETWORK_SETTING = 2;
    
    /**
     * Message codes handled by uiHandler.handleMessage; callers post these instead of touching
     * views directly, so the work runs on the handler's thread in the order it was queued.
     */
    static final private int MSG_DISPLAY_PROGRESS_DIALOG = 1;
    static final private int MSG_DISMISS_PROGRESS_DIALOG = 2;
    static final private int MSG_LOAD_WIDGET_LIST_FROM_DATABASE = 3;
    static final private int MSG_RECEIVE_WDM_SERVICE_RESULT_INTENT = 4;
    static final private int MSG_DISPLAY_NO_ACTIVE_NETWORK_DIALOG = 5;
    static final private int MSG_DISPLAY_FEE_WARNING_DIALOG = 6;
    
    /**
     * Ids for the options menu items, looked up again in onPrepareOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    static final private int MENU_UPDATE_WIDGET_LIST = Menu.FIRST;
    static final private int MENU_SETTINGS = Menu.FIRST + 1;
    static final private int MENU_SORT_BY_ALPHABET = Menu.FIRST + 2;
    static final private int MENU_SORT_BY_RELEASE_DATE = Menu.FIRST + 3;
    
    /**
     * Null means no progress dialog is showing; _displayProgressDialog creates one only while this
     * is null, so repeated display requests give a single dialog until _dismissProgressDialog
     * resets it.
     */
    private ProgressDialog progressDialog = null;
    
    private WidgetListAdapter widgetListAdapter = null;
    private HtcListView widgetListView = null;
    private TextView emptyWidgetListView = null;
    
    /**
     * Set by each service trigger and read when the result message arrives, so only the most
     * recent trigger decides whether a toast is shown: true for a forced update from the menu,
     * false for the download at entry.
     */
    private boolean WDMServiceResultFlagDisplayToast = false;
    
    /**
     * Preference key read with a default of true, so the fee warning appears on the first launch
     * and stays until updateFlagOfFeeWarningToFalse stores false.
     */
    static final private String SHARED_PREFERENCES_DISPLAY_FEE_WARNING = "displayFeeWarning";
    
    /**
     * Static filter shared by every instance, filled once in the static block below with the
     * service's notify action.
     */
    static final private IntentFilter INTENT_FILTER_WDM_SERVICE = new IntentFilter();
    static
    {
        INTENT_FILTER_WDM_SERVICE.addAction("com.htc.wdm.service.widgetlist.notify");
    }
    
    /**
     * Kept in a field so onDestroy can unregister the same observer instance that onCreate
     * registered.
     */
    private ContentObserverWidgetStatus contentObserverWidgetStatus = null;
    
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.widget_list);
        
        // The adapter starts with an empty list, so no rows appear until the first database load
        // message is handled.
        widgetListAdapter = new WidgetListAdapter(this);
        
        widgetListView = (HtcListView)findViewById(android.R.id.list);
        widgetListView.setListBackground(new ColorDrawable(Color.BLACK));
        widgetListView.setTopBorderHeight(0);
        widgetListView.setBottomBorderHeight(0);
        widgetListView.setBottomDivider(null);
        widgetListView.setAdapter(widgetListAdapter);
        // A row tap passes that row's WidgetInfo to the preview screen as a Parcelable extra; the
        // cast relies on WidgetInfo being Parcelable.
        widgetListView.setOnItemClickListener(new HtcAdapterView.OnItemClickListener() {
            public void onItemClick(HtcAdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent("com.htc.wdm.activity.WidgetPreview");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.htc.wdm.activity.WidgetPreview.widgetInfo", (Parcelable)widgetListAdapter.getItem(position));
                startActivity(intent);
            }
        });
        
        emptyWidgetListView = (TextView)findViewById(R.id.empty_list);
        // Tapping the empty-list text hides it and reruns the entry flow, which may show the
        // progress dialog or the no-network dialog again.
        emptyWidgetListView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                emptyWidgetListView.setVisibility(View.GONE);
                getWidgetListForAppEntrance();
            }
        });
        
        View titleBarView = findViewById(com.htc.R.id.title_bar_local);
        ((TextView)titleBarView.findViewById(com.htc.R.id.title_text)).setText(R.string.title_widget_list);
        ((TextView)titleBarView.findViewById(com.htc.R.id.basetitle_text)).setText(R.string.title_widget_list);
        
        // Registered before any service trigger further down in onCreate, so a result broadcast
        // sent after this call can reach this screen.
        registerReceiver(BROADCAST_RECEIVER_WDM_SERVICE, INTENT_FILTER_WDM_SERVICE);
        
        // register content observer of WDM provider category widget_status
        contentObserverWidgetStatus = new ContentObserverWidgetStatus();
        // The true argument also reports changes on URIs below the widget status URI, and each
        // change reloads the whole list.
        getContentResolver().registerContentObserver(
                WDMUtility.generateWidgetStatusNotificationUri(null),
                true,
                contentObserverWidgetStatus);
        
        // The entry flow waits behind the fee dialog; it runs only when the user presses OK there,
        // and cancelling closes the screen.
        if (shouldShowFeeWarningDialog())
        {
            uiHandler.sendEmptyMessage(MSG_DISPLAY_FEE_WARNING_DIALOG);
        }
        else
        {
            getWidgetListForAppEntrance();
        }
    }
    
    /**
     * Releases what onCreate registered; the handler is cleared and the dialog dismissed after
     * super so nothing queued acts on this destroyed screen.
     */
    protected void onDestroy()
    {
        super.onDestroy();
        
        unregisterReceiver(BROADCAST_RECEIVER_WDM_SERVICE);
        
        // unregister content observer of WDM provider category widget_status
        getContentResolver().unregisterContentObserver(contentObserverWidgetStatus);
        contentObserverWidgetStatus = null;
        
        // Queued UI messages would act on this destroyed screen, and a progress dialog still
        // showing would leak its window.
        uiHandler.removeCallbacksAndMessages(null);
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
    
    /**
     * A settings result is processed only with RESULT_OK, while a network settings result reloads
     * the stored list whatever its result code, without retrying a download.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        logd("onActivityResult, resultCode: " + resultCode + ", requestCode: " + requestCode);
        
        if (resultCode == RESULT_OK && requestCode == ACTIVITY_RESULT_WDM_SETTING)
        {
            // Both the settings before and after editing must be present; with either missing, the
            // result is only logged.
            WDMSettingInfo originalWDMSettingInfo
            = data.getParcelableExtra("com.htc.wdm.activity.WDMSetting.originalWDMSettingInfo");
            WDMSettingInfo newWDMSettingInfo
            = data.getParcelableExtra("com.htc.wdm.activity.WDMSetting.WDMSettingInfo");
            if (originalWDMSettingInfo != null && newWDMSettingInfo != null)
            {
                logd("original setting info: " + originalWDMSettingInfo.toString());
                logd("new setting info: " + newWDMSettingInfo.toString());
                
                processSettingResult(originalWDMSettingInfo, newWDMSettingInfo);
            }
            else
            {
                logw("no setting info from setting activity");
            }
        }
        else if (requestCode == ACTIVITY_RESULT_NETWORK_SETTING)
        {
            loadWidgetListFromDatabase();
        }
    }
    
    /**
     * Example: with a network and a stored list in the system language, the progress dialog is
     * posted and then the database load, which dismisses it; with a network but no such list, the
     * service is started with toasts off and the dialog stays until its result leads to a load;
     * with no network, the no-network dialog is posted instead.
     */
    private void getWidgetListForAppEntrance()
    {
        boolean hasActiveNetwork = WDMUtility.hasActiveNetwork(this);
        logd("PRO_APP_ENTRANCE, has actitive network:  " + hasActiveNetwork);
        if (hasActiveNetwork)
        {
            // Posted before the load or service start, so in queue order the dialog appears before
            // the load message that dismisses it.
            displayProgressDialog();
            boolean hasWidgetListInSystemLang = WDMUtility.hasWidgetListInSystemLang(this);
            logd("PRO_APP_ENTRANCE, has list in sys lang:  " + hasWidgetListInSystemLang);
            if (hasWidgetListInSystemLang)
            {
                loadWidgetListFromDatabase();
            }
            else
            {
                triggerWDMServiceToDownloadWidgetListFromServer(false);
            }
        }
        else // else, if (hasActiveNetwork)
        {
            uiHandler.sendEmptyMessage(MSG_DISPLAY_NO_ACTIVE_NETWORK_DIALOG);
        } // end if (hasActiveNetwork)
    }
    
    /**
     * Unlike the entry flow, this always asks the service to download when a network is present,
     * and passes true so the user gets a toast describing the result.
     */
    private void getWidgetListForForceUpdate()
    {
        boolean hasActiveNetwork = WDMUtility.hasActiveNetwork(this);
        logd("PRO_FORCE, has actitive network:  " + hasActiveNetwork);
        if (hasActiveNetwork)
        {
            displayProgressDialog();
            triggerWDMServiceToDownloadWidgetListFromServer(true);
        }
        else // else, if (hasActiveNetwork)
        {
            uiHandler.sendEmptyMessage(MSG_DISPLAY_NO_ACTIVE_NETWORK_DIALOG);
        } // end if (hasActiveNetwork)
    }
    
    /**
     * Only posts a message; the query, the adapter update, the switch between list and empty text,
     * and the dialog dismissal all happen later in handleMessage.
     */
    private void loadWidgetListFromDatabase()
    {
        uiHandler.sendEmptyMessage(MSG_LOAD_WIDGET_LIST_FROM_DATABASE);
    }
    
    private void displayProgressDialog()
    {
        // The Integer travels as the message object and is turned into the dialog text through
        // getResources().getText in handleMessage.
        uiHandler.sendMessage(uiHandler.obtainMessage(MSG_DISPLAY_PROGRESS_DIALOG,
                Integer.valueOf(34078883)));
    }
    
    private void triggerWDMServiceToDownloadWidgetListFromServer(boolean WDMServiceResultFlagDisplayToast)
    {
        logd("trigger WDMService to download widget list, toast: " + WDMServiceResultFlagDisplayToast);
        // Stored before the service is started so the flag is already set when the result message
        // is handled.
        this.WDMServiceResultFlagDisplayToast = WDMServiceResultFlagDisplayToast;
        Intent WDMServiceIntent = new Intent("com.htc.wdm.service.WDMService");
        // Setting the package limits the service intent to this app's own package.
        WDMServiceIntent.setPackage(getPackageName());
        // Extras set intentNotify true and statusBarNotify false; this screen depends on the
        // widgetlist.notify broadcast to reach a reload, since the progress dialog is dismissed
        // only after a load message.
        WDMServiceIntent.putExtra("com.htc.wdm.service.WDMService.intentNotify", true);
        WDMServiceIntent.putExtra("com.htc.wdm.service.WDMService.statusBarNotify", false);
        startService(WDMServiceIntent);
    }
    
    /**
     * Only the auto-sync flag is compared; other setting changes trigger nothing here. Example:
     * original false and new true sends the enable broadcast, and equal values send nothing.
     */
    private void processSettingResult(WDMSettingInfo originalSetting, WDMSettingInfo newSetting)
    {
        if (originalSetting.isAutoSync() != newSetting.isAutoSync())
        {
            Intent autoSyncIntent = new Intent(
                    newSetting.isAutoSync()
                            ? "com.htc.wdm.action.autosync.enable"
                            : "com.htc.wdm.action.autosync.disable");
            sendBroadcast(autoSyncIntent);
        }
    }
    
    /**
     * Called by the sort menu handlers before they post the reload, so the new value is already
     * stored when the load message runs.
     */
    private void updateSortType(String sortType)
    {
        WDMUtility.insertOrUpdateSetting(
                this,
                WDMProvider.SETTING_KEY.sortType.name(),
                sortType);
    }
    
    private boolean shouldShowFeeWarningDialog()
    {
        // getPreferences keeps this flag in a preferences file private to this activity, separate
        // from the settings kept through WDMUtility.
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        return sharedPreferences.getBoolean(SHARED_PREFERENCES_DISPLAY_FEE_WARNING, true);
    }
    
    private void updateFlagOfFeeWarningToFalse()
    {
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putBoolean(SHARED_PREFERENCES_DISPLAY_FEE_WARNING, false);
        // commit writes synchronously, so the flag is stored before the entry flow starts in the
        // same button handler.
        sharedPreferencesEditor.commit();
    }
    
    /**
     * Built once; both sort items start hidden, and onPrepareOptionsMenu decides which one to show
     * each time the menu opens.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem item = menu.add(
                Menu.NONE,
                MENU_UPDATE_WIDGET_LIST,
                Menu.NONE,
                R.string.menu_update_widget_list);
        item.setIcon(R.drawable.icon_menu_sync);
        item.setEnabled(true);
        
        item = menu.add(
                Menu.NONE,
                MENU_SORT_BY_ALPHABET,
                Menu.NONE,
                R.string.menu_sort_by_alphabel);
        item.setIcon(R.drawable.icon_menu_sort_alphabet);
        item.setEnabled(true);
        item.setVisible(false);
        
        item = menu.add(
                Menu.NONE,
                MENU_SORT_BY_RELEASE_DATE,
                Menu.NONE,
                R.string.menu_sort_by_release_date);
        item.setIcon(R.drawable.icon_menu_sort_release_date);
        item.setEnabled(true);
        item.setVisible(false);
        
        item = menu.add(
                Menu.NONE,
                MENU_SETTINGS,
                Menu.NONE,
                R.string.menu_settings);
        item.setIcon(R.drawable.icon_menu_settings);
        item.setEnabled(true);
        
        return true;
    }

    /**
     * Shows only the sort option that differs from the stored one, and enables it and the update
     * item only when the list has rows. Example: stored "release_date" with 5 rows makes the
     * alphabet item visible and enabled and hides the release-date item; an unknown value leaves
     * both sort items as they were and logs a warning.
     */
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        String sortType = WDMUtility.getSetting(
                this,
                WDMProvider.SETTING_KEY.sortType.name(),
                "alphabet");
        if (sortType.equals("alphabet"))
        {
            menu.findItem(MENU_SORT_BY_ALPHABET).setVisible(false);
            menu.findItem(MENU_SORT_BY_RELEASE_DATE).setVisible(true).setEnabled(widgetListAdapter.getCount() > 0);
        }
        else if (sortType.equals("release_date"))
        {
            menu.findItem(MENU_SORT_BY_ALPHABET).setVisible(true).setEnabled(widgetListAdapter.getCount() > 0);
            menu.findItem(MENU_SORT_BY_RELEASE_DATE).setVisible(false);
        }
        else
        {
            logw("unknown sort type: " + sortType);
        }
        
        menu.findItem(MENU_UPDATE_WIDGET_LIST).setEnabled(widgetListAdapter.getCount() > 0);
        
        return true;
    }

    /**
     * Returns true only for the four ids this screen handles, and false for anything else so the
     * default handling can run.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean returnValue = false;
        
        switch (item.getItemId())
        {
            case MENU_UPDATE_WIDGET_LIST:
                returnValue = true;
                getWidgetListForForceUpdate();
                break;
                
            case MENU_SETTINGS:
            {
                returnValue = true;
                
                Intent intent = new Intent("com.htc.wdm.activity.WDMSetting");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivityForResult(intent, ACTIVITY_RESULT_WDM_SETTING);
                
                break;
            }
            
            case MENU_SORT_BY_ALPHABET:
                returnValue = true;
                // The dialog is shown before the sort value is stored, and it is dismissed when
                // the posted reload is handled.
                displayProgressDialog();
                updateSortType("alphabet");
                loadWidgetListFromDatabase();
                break;
                
            case MENU_SORT_BY_RELEASE_DATE:
                returnValue = true;
                displayProgressDialog();
                updateSortType("release_date");
                loadWidgetListFromDatabase();
                break;
                
            default:
                break;
        }
        
        return returnValue;
    }
    
    /*
     * Broadcast receiver for wdm service result
     */
    private BroadcastReceiver BROADCAST_RECEIVER_WDM_SERVICE = new BroadcastReceiver()
    {
        // Forwards the service result to the UI handler rather than acting on it here; a missing
        // result extra arrives as 0.
        public void onReceive(Context context, Intent intent)
        {
            // The filter only carries this action, and this check also guards against any other
            // intent reaching the receiver.
            if (intent.getAction().equals("com.htc.wdm.service.widgetlist.notify"))
            {
                int result = intent.getIntExtra("com.htc.wdm.service.WDMService.result", 0);
                logi("receive WDMService intent notify, result: " + result);
                uiHandler.sendMessage(uiHandler.obtainMessage(MSG_RECEIVE_WDM_SERVICE_RESULT_INTENT, Integer.valueOf(result)));
            }
        }
    };
    
    /*
     * create and handle Message/MessageQueue for update UI
     */
    private Handler uiHandler = new Handler()
    {
        // Title is empty and the dialog is indeterminate; a call while a dialog is already showing
        // does nothing.
        private void _displayProgressDialog(CharSequence message)
        {
            if (progressDialog == null)
            {
                progressDialog = ProgressDialog.show(WidgetList.this, "", message, true);
            }
        }
        
        // Resets the field to null even when no dialog was showing, so the next display request
        // always creates a fresh dialog.
        private void _dismissProgressDialog()
        {
            if (progressDialog != null)
            {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
        
        // Every way out of this dialog except the setup button loads whatever list is already
        // stored: the cancel button, cancelling with back, and releasing the search key.
        private void _displayNoActiveNetworkDialog()
        {
            HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(WidgetList.this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(34078878);
            builder.setMessage(34078879);
            builder.setInverseBackgroundForced(false);
            // The setup button opens the system wireless settings with the network request code,
            // so returning from it reaches the reload branch in onActivityResult.
            builder.setPositiveButton(
                    getString(R.string.dialog_btn_setup),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.setClassName(
                                    "com.android.settings",
                                    "com.android.settings.WirelessSettings");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // A device without that settings screen only gets a warning in the
                            // log, and the dialog stays closed with no reload.
                            try
                            {
                                startActivityForResult(intent, ACTIVITY_RESULT_NETWORK_SETTING);
                            }
                            catch (ActivityNotFoundException anfe)
                            {
                                logw("can't launch Settings for network setting");
                            }
                        }
                    }
                    );
            builder.setNegativeButton(
                    getString(R.string.dialog_btn_cancel),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            loadWidgetListFromDatabase();
                        }
                    }
                    );
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    loadWidgetListFromDatabase();
                }
            });
            builder.setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    switch (keyCode)
                    {
                        case KeyEvent.KEYCODE_SEARCH:
                            // Acts only on key-up, so one press of the search key loads once, not
                            // on both down and up.
                            if (KeyEvent.ACTION_UP == event.getAction())
                            {
                                loadWidgetListFromDatabase();
                            }
                            break;
                    }
                    // Returning false lets the dialog's default key handling continue after the
                    // reload is posted.
                    return false;
                }
            });
            
            builder.create().show();
        }
        
        // OK stores the flag as false and starts the entry flow, while the cancel button or back
        // closes the screen, so no list is loaded until the warning has been accepted.
        private void _displayFeeDialog()
        {
            HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(WidgetList.this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(getString(R.string.dialog_fee_title));
            builder.setMessage(R.string.dialog_fee_text);
            builder.setInverseBackgroundForced(false);
            builder.setPositiveButton(
                    getString(R.string.dialog_btn_ok),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            updateFlagOfFeeWarningToFalse();
                            getWidgetListForAppEntrance();
                        }
                    }
                    );
            builder.setNegativeButton(
                    getString(R.string.dialog_btn_cancel),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            finish();
                        }
                    }
                    );
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    finish();
                }
            });
            
            builder.create().show();
        }
        
        public void handleMessage(Message message)
        {
            switch (message.what)
            {
                case MSG_DISPLAY_PROGRESS_DIALOG:
                    // The object must be an Integer, as displayProgressDialog sends; another type
                    // would throw a ClassCastException here.
                    _displayProgressDialog(getResources().getText((Integer)message.obj));
                    break;
                    
                case MSG_DISMISS_PROGRESS_DIALOG:
                    _dismissProgressDialog();
                    break;
                    
                case MSG_LOAD_WIDGET_LIST_FROM_DATABASE:
                {
                    // Runs on the handler's thread, the one that created the activity, so the
                    // adapter and view changes below happen on the same thread.
                    ArrayList<WidgetInfo> list = WDMUtility.loadWidgetList(WidgetList.this);
                    widgetListAdapter.updateWidgetList(list);
                    // An empty result hides the list and shows the empty text, which can be tapped
                    // to retry the entry flow.
                    if (list.size() > 0)
                    {
                        widgetListView.setVisibility(View.VISIBLE);
                        emptyWidgetListView.setVisibility(View.GONE);
                    }
                    else
                    {
                        widgetListView.setVisibility(View.GONE);
                        emptyWidgetListView.setVisibility(View.VISIBLE);
                    }
                    
                    // Dismissed last, so a progress dialog shown by any flow stays up until the
                    // list or empty text is in place.
                    _dismissProgressDialog();
                    break;
                }
                
                case MSG_RECEIVE_WDM_SERVICE_RESULT_INTENT:
                {
                    int wdmServiceExecutionResult = ((Integer)message.obj).intValue();
                    // Example: after a forced update, a new version gives the updated toast, the
                    // latest version gives the already-latest toast, a new language gives no
                    // toast, and any other code, including 0 from a missing extra, gives the
                    // failure toast; the list is reloaded in every case.
                    if (WDMServiceResultFlagDisplayToast)
                    {
                        switch (wdmServiceExecutionResult)
                        {
                            case WDMService.RESULT_STATUS_HAS_NEW_VERSION:
                                WDMUtility.showToast(WidgetList.this, R.string.toast_widget_list_updated);
                                break;
                                
                            case WDMService.RESULT_STATUS_ALREADY_HAS_LATEST_VERSION:
                                WDMUtility.showToast(WidgetList.this, R.string.toast_widget_list_already_has_latest_version);
                                break;
                                
                            case WDMService.RESULT_STATUS_ADD_NEW_LANG: // no toast for this result
                                break;
                                
                            default:
                                WDMUtility.showToast(WidgetList.this, R.string.toast_widget_list_update_failed);
                                break;
                        }
                    }
                    
                    loadWidgetListFromDatabase();
                    break;
                }
                
                case MSG_DISPLAY_NO_ACTIVE_NETWORK_DIALOG:
                    _displayNoActiveNetworkDialog();
                    break;
                    
                case MSG_DISPLAY_FEE_WARNING_DIALOG:
                    _displayFeeDialog();
                    break;
                    
                default:
                    break;
            }
        }
    };
    
    /**
     * Inner class that uses the enclosing activity for resources, inflation and icon paths; its
     * list is replaced whole on each database load.
     */
    public class WidgetListAdapter extends BaseAdapter
    {
        private Context context = null;
        private ArrayList<WidgetInfo> widgetList = new ArrayList<WidgetInfo>();
        
        public WidgetListAdapter(Context context)
        {
            this.context = context;
        }
        
        /**
         * Keeps the caller's list reference and tells the attached list view to redraw every row
         * from it.
         */
        public void updateWidgetList(ArrayList<WidgetInfo> widgetList)
        {
            this.widgetList = widgetList;
            notifyDataSetChanged();
        }
        
        @Override
        public int getCount()
        {
            return widgetList.size();
        }
        
        public Object getItem(int position)
        {
            return widgetList.get(position);
        }

        public long getItemId(int position)
        {
            // Row ids come from each WidgetInfo's getId rather than from the row position.
            return widgetList.get(position).getId();
        }
        
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            // Recycled rows keep their holder in the view tag, so only a new row goes through
            // newView; bindView relies on that tag being present.
            if (convertView == null)
            {
                view = newView(parent);
            }
            
            WidgetInfo info = widgetList.get(position);
            bindView(view, info);
            
            return view;
        }
        
        public void bindView(View view, WidgetInfo info)
        {
            ItemViewHolder viewHolder = (ItemViewHolder)view.getTag();
            
            // The icon is decoded from a local file whose path is built from the package, version
            // and dis values; when decodeFile cannot read it, it returns null and the row shows no
            // icon.
            viewHolder.icon.setImageBitmap(BitmapFactory.decodeFile(WDMUtility.generateWidgetIconLocalPath(WidgetList.this, info.getPackageName(), info.getVersion(), info.getDis())));
            viewHolder.name.setText(info.getName());
            // Resets the status colour to the name's colours on every bind, because a recycled row
            // may still carry the green colour of a new-item row.
            viewHolder.status.setTextColor(viewHolder.name.getTextColors());
            
            // Checks run in order, so downloading wins over installing, which wins over installed;
            // only rows that are none of these can show new or not installed. Example: installed
            // with a newer version shows update available.
            if (info.isDownloading())
            {
                viewHolder.status.setText(getResources().getText(R.string.widget_status_downloading));
            }
            else if (info.isInstalling())
            {
                viewHolder.status.setText(getResources().getText(R.string.widget_status_installing));
            }
            else if (info.hasInstalled())
            {
                if (info.hasNewVersion())
                {
                    viewHolder.status.setText(getResources().getText(R.string.widget_status_update_available));
                }
                else
                {
                    viewHolder.status.setText(getResources().getText(R.string.widget_status_installed));
                }
            }
            else
            {
                if (info.isNewItem())
                {
                    viewHolder.status.setText(getResources().getText(R.string.widget_status_new_item_in_this_version));
                    viewHolder.status.setTextColor(Color.GREEN);
                }
                else
                {
                    viewHolder.status.setText(getResources().getText(R.string.widget_status_not_installed));
                }
            }
        }
        
        public View newView(ViewGroup parent)
        {
            // Inflated with attachToRoot false, because the list view adds the row itself.
            View view = LayoutInflater.from(WidgetList.this).inflate(R.layout.widget_list_item, parent, false);
            
            ItemViewHolder viewHolder = new ItemViewHolder();
            viewHolder.icon = (ImageView)view.findViewById(R.id.widget_list_item_view_icon);
            viewHolder.name = (TextView)view.findViewById(R.id.widget_list_item_view_name);
            viewHolder.status = (TextView)view.findViewById(R.id.widget_list_item_view_status);
            // Caching the three child views in the tag lets bindView skip findViewById on every
            // bind.
            view.setTag(viewHolder);
            
            return view;
        }
        
        private class ItemViewHolder implements HtcListItemSeparable
        {
            public ImageView icon;
            public TextView name;
            public TextView status;
            
            /**
             * Both interface methods return false for every row.
             */
            public boolean shouldDrawOnThis()
            {
                return false;
            }
            
            public boolean shouldSeparate(Object nextId)
            {
                return false;
            }
        };
    }
    
    /*
     * local define logd, logi, and logw
     */
    static private void logd(String msg)
    {
        // All three helpers log under one tag with a common prefix, so this screen's lines can be
        // filtered from the rest of the app.
        if (LOG_FLAG) Log.d(LOG_TAG, PREFIX + msg);
    }
    
    static private void logi(String msg)
    {
        if (LOG_FLAG) Log.i(LOG_TAG, PREFIX + msg);
    }
    
    static private void logw(String msg)
    {
        if (LOG_FLAG) Log.w(LOG_TAG, PREFIX + msg);
    }

	/**
	 * Created in onCreate, so the Handler made in the constructor binds to that thread's looper
	 * and onChange runs there.
	 */
	private class ContentObserverWidgetStatus extends ContentObserver
	{
		public ContentObserverWidgetStatus()
		{
			super(new Handler());
		}
		
		public void onChange(boolean selfChange)
		{
		    logi("receive widget status changing notification");
			// The selfChange argument is ignored; every status change reloads the full list
			// through the UI handler.
			loadWidgetListFromDatabase();
		}
	}
}
