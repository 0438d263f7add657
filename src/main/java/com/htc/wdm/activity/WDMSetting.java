/*
 * Shows and edits the auto-sync setting, reading it from the settings database on each resume and
 * writing it back on each pause. On the first load it keeps a snapshot of the value, which
 * survives recreation through the saved instance state. On the back or home key it compares the
 * snapshot with the current value and finishes with RESULT_OK carrying both, or with
 * RESULT_CANCELED when nothing changed. Turning auto sync on opens a confirmation dialog whose
 * answer sets the final value.
 */
package com.htc.wdm.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.KeyEvent;

import com.htc.wdm.R;
import com.htc.wdm.WDMSettingInfo;
import com.htc.wdm.WDMUtility;
import com.htc.wdm.provider.WDMProvider;
import com.htc.widget.HtcAlertDialog;

public class WDMSetting extends PreferenceActivity {

    private static final String PREFIX = "[WDMSetting] ";
    private static final boolean LOG_FLAG = true;
    private static final String LOG_TAG = "WDM";
    
    /**
     * This key also serves as the action of the result Intent.
     */
    public static final String EXTRA_SETTING_INFO = "com.htc.wdm.activity.WDMSetting.WDMSettingInfo";
    public static final String EXTRA_ORIGINAL_SETTING_INFO = "com.htc.wdm.activity.WDMSetting.originalWDMSettingInfo";
    
    /**
     * Value as first loaded after the screen opened; the exit comparison in onKeyDown is made
     * against it.
     */
    private WDMSettingInfo originalWdmSettingInfo = null;    
    private WDMSettingInfo wdmSettingInfo = null;
    
    /**
     * Looked up in onCreate; _updateAutoSync writes to it, so it must be set before the first
     * resume.
     */
    private CheckBoxPreference category1_auto_sync = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference XML must be inflated before findPreference can find the checkbox.
        this.addPreferencesFromResource(R.xml.wdm_setting);
        
        // A recreated screen keeps the snapshot taken when the screen first opened.
        if( savedInstanceState!=null ){
            originalWdmSettingInfo = savedInstanceState.getParcelable(EXTRA_ORIGINAL_SETTING_INFO);
        }
        
        category1_auto_sync = (CheckBoxPreference) this.getPreferenceScreen().findPreference("category1_auto_sync");
        
        // register context menu for the preference list
        registerForContextMenu(getListView());
    }

    @Override
    protected void onResume() {
        // Loading must come first, because updatePreference reads the wdmSettingInfo that loading
        // creates.
        super.onResume();
        
        // load data
        loadWDMSettingInfoFromDatabase();
        // update preference settings
        updatePreference();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the snapshot is saved; the current value is read again from the database on the
        // next resume.
        outState.putParcelable(EXTRA_ORIGINAL_SETTING_INFO, originalWdmSettingInfo);
    }

    @Override
    protected void onPause() {
        // Saving on every pause stores the value even when the screen is left without the back
        // key.
        super.onPause();
        
        // save changes
        saveWDMSettingInfoToDatabase();
    }

    /**
     * The checkbox state read here is taken as the user's new choice; returning false leaves the
     * click to the default handling.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        
        // respond to user click a preference
        if(preference==category1_auto_sync){
            Log.d(LOG_TAG, PREFIX + "user change 'auto sync' to " + category1_auto_sync.isChecked());
            _updateAutoSync(category1_auto_sync.isChecked());
            // Only enabling asks for confirmation; disabling applies at once.
            if(category1_auto_sync.isChecked()){
                displayAutoSyncEnableWarning();
            }
        }
        return false;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
         // Back and home are handled the same way. Example: snapshot auto sync false and current
         // true are unequal under WDMSettingInfo.equals, so RESULT_OK is returned with both
         // values.
         switch(keyCode)
         {
         case KeyEvent.KEYCODE_BACK:
         case KeyEvent.KEYCODE_HOME:
             // A null on either side is treated as no change, so the caller receives no settings
             // in that case.
             if(originalWdmSettingInfo==null || wdmSettingInfo==null || originalWdmSettingInfo.equals(wdmSettingInfo)){
                 Log.d(LOG_TAG, PREFIX + "set activity result CANCELED, original setting is null? " + (originalWdmSettingInfo==null)
                         + ", new setting is null? " + (wdmSettingInfo==null)
                         + ", equals? " + (originalWdmSettingInfo != null && originalWdmSettingInfo.equals(wdmSettingInfo)));
                 this.setResult(RESULT_CANCELED);
                 this.finish();
             }else{
                 Log.d(LOG_TAG, PREFIX + "set activity result OK");
                 Intent data = new Intent(EXTRA_SETTING_INFO);
                 data.putExtra(EXTRA_SETTING_INFO, wdmSettingInfo);
                 data.putExtra(EXTRA_ORIGINAL_SETTING_INFO, originalWdmSettingInfo);
                 this.setResult(RESULT_OK, data);
                 this.finish();
             }
         }
         // The key is still passed on to the superclass after finish has been requested.
         return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Applies the loaded value to the checkbox and summary through _updateAutoSync, which also
     * writes the same value back into wdmSettingInfo.
     */
    private void updatePreference(){
        
        if( wdmSettingInfo != null ){
            Log.d(LOG_TAG, PREFIX + "update preference, setting info: " + wdmSettingInfo.toString());
            
            _updateAutoSync(wdmSettingInfo.isAutoSync());
        }else{
            Log.w(LOG_TAG, PREFIX + "preference are not updated, because the setting info is null");
        }
    }
    
    private void loadWDMSettingInfoFromDatabase(){
        Log.d(LOG_TAG, PREFIX + "load WDM setting from database");
        
        // The same object is reused across resumes, so its identity stays stable for the exit
        // comparison.
        if( wdmSettingInfo==null ){
            wdmSettingInfo = new WDMSettingInfo();
        }
        
        // The value is stored as text; parseBoolean gives true only for "true" ignoring case, and
        // the default is taken from SETTING_KEY_VALUE at the enum's ordinal.
        wdmSettingInfo.setAutoSync(Boolean.parseBoolean(
                WDMUtility.getSetting(this, 
                        WDMProvider.SETTING_KEY.autoSync.name(), 
                        WDMProvider.SETTING_KEY_VALUE[WDMProvider.SETTING_KEY.autoSync.ordinal()])));
        
        // The original snapshot is taken only on the first load since the screen opened; later
        // resumes and recreations keep it, so the exit comparison covers every change since then.
        if( originalWdmSettingInfo==null ){
            Log.d(LOG_TAG, PREFIX + "set original setting info");
            originalWdmSettingInfo = new WDMSettingInfo();
            originalWdmSettingInfo.setAutoSync(wdmSettingInfo.isAutoSync());
        }
    }
    
    private void saveWDMSettingInfoToDatabase(){
        if( wdmSettingInfo != null ){
            Log.d(LOG_TAG, PREFIX + "save WDM setting to database");
            
            // Stored as "true" or "false", which the parseBoolean in the load step reads back.
            WDMUtility.insertOrUpdateSetting(this,
                    WDMProvider.SETTING_KEY.autoSync.name(), 
                    "" + wdmSettingInfo.isAutoSync());
        }else{
            Log.w(LOG_TAG, PREFIX + "settings are not saved, because the setting info is null");
        }        
    }
    
    /**
     * Yes keeps auto sync on, while No or cancelling the dialog turns it back off, so the checkbox
     * is never left on without confirmation.
     */
    private void displayAutoSyncEnableWarning(){
        // dialog to confirm user's selection
        HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(this);
        
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        // Set the Dialog title (framework string resource)
        builder.setTitle(34078876);
        // Set the Dialog message (framework string resource)
        builder.setMessage(34078877);
        builder.setInverseBackgroundForced(false);

        builder.setPositiveButton(getString(R.string.dialog_btn_yes), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            _updateAutoSync(true);
            }
        });
        
        builder.setNegativeButton(getString(R.string.dialog_btn_no), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            _updateAutoSync(false);
            }
        });
        
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            _updateAutoSync(false);
            }
        });

        
        builder.create().show();
    }
    
    /**
     * Keeps the checkbox, its summary and wdmSettingInfo in step; both category1_auto_sync and
     * wdmSettingInfo must be non-null when it runs.
     */
    private void _updateAutoSync(boolean isAutoSync){
        //update UX
        category1_auto_sync.setChecked(isAutoSync);
        category1_auto_sync.setSummary(isAutoSync?
                R.string.setting_category1_auto_sync_summary_enable:R.string.setting_category1_auto_sync_summary_disable);
        
        wdmSettingInfo.setAutoSync(isAutoSync);
    }
}
