/*
 * Carries one widget's catalog record between components as a Parcelable, decides whether the
 * widget may be listed, and builds its download URL, preview-image URL and preview cache path. The
 * public constructor fills the record from catalog values, while hasInstalled, installedVersion
 * and hasNewVersion keep their defaults until a setter or a parcel round trip changes them. The
 * parcel constructor and writeToParcel must walk the fields in exactly the same order. Each
 * network address is built as a path under /Widgets/ and passed, with the release mode, host,
 * device flag and IMEI, to WDMUtility.generateUrl.
 */
package com.htc.wdm;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.htc.wdm.provider.WDMProvider;

public class WidgetInfo implements Parcelable {

    private static final String PREFIX = "[WidgetInfo] ";
    private static final boolean LOG_FLAG = true;
    private static final String LOG_TAG = "WDM";

    private long _id                = 0;
    private String packageName      = "";    
    private String version          = "";
    private String preview          = "";      
    private String releaseDate      = "";
    private String size             = "";
    /**
     * Each boolean flag is a one-element array because Parcel.readBooleanArray fills an existing
     * array and needs its length to match the written one; index 0 holds the real value.
     */
    private boolean[] isNewItem     = new boolean[] { false }; // a flag if it is first shown on the list
    private String name             = "";
    private String description      = ""; 
    private boolean[] hasInstalled  = new boolean[] { false };
    private String installedVersion = "";
    private boolean[] hasNewVersion = new boolean[] { false };
    private boolean[] isDownloading = new boolean[] { false };
    private boolean[] isInstalling  = new boolean[] { false };
    private boolean[] everInstalled  = new boolean[] { false };
    private String dis              = "";
    private String cat              = "";
    private String debug            = "";
    private String visible          = "";
    /**
     * Together with visible, these two flags decide isVisible and whether generateApkUrl goes to
     * the testing server.
     */
    private boolean[] isReleaseMode       = new boolean[] { false };
    private boolean[] hasHtcCertificate   = new boolean[] { false };
    private String host             = "";
    private String deviceFlag       = "";
    private String IMEI             = "";
    
    /**
     * The three fields it does not take (hasInstalled, installedVersion, hasNewVersion) stay false
     * or "" here and are set later through their setters.
     */
    public WidgetInfo(
            long _id, 
            String packageName, 
            String version, 
            String preview, 
            String releaseDate, 
            String size, 
            String name, 
            String description,
            boolean isNewItem,
            boolean isDownloading,
            boolean isInstalling,
            boolean everInstalled,
            String dis,
            String cat,
            String debug,
            String visible,
            boolean isReleaseMode,
            boolean hasHtcCertificate,
            String host,
            String deviceFlag,
            String IMEI)
    {
        this._id                      = _id;
        this.packageName            = packageName;    
        this.version                = version;
        this.preview                = preview;      
        this.releaseDate            = releaseDate;
        this.size                   = size;
        this.name                   = name;
        this.description            = description;   
        // Flags are written into element 0 of the existing arrays rather than replacing them, so
        // each array keeps length one for the parcel round trip.
        this.isNewItem[0]           = isNewItem;
        this.isDownloading[0]       = isDownloading;
        this.isInstalling[0]        = isInstalling;
        this.everInstalled[0]       = everInstalled;
        this.dis                    = dis;
        this.cat                    = cat;
        this.debug                  = debug;
        this.visible                = visible;
        this.isReleaseMode[0]        = isReleaseMode;
        this.hasHtcCertificate[0]    = hasHtcCertificate;
        this.host                   = host;
        this.deviceFlag             = deviceFlag;
        this.IMEI                   = IMEI;
    }
    
    /**
     * Reads fields in the same order writeToParcel writes them; adding, removing or reordering a
     * field in one of the two methods without the other shifts every later value.
     */
    private WidgetInfo(Parcel in)
    {   
        this._id               = in.readLong();
        this.packageName            = in.readString();    
        this.version                = in.readString();
        this.preview                = in.readString();     
        this.releaseDate            = in.readString();
        this.size                   = in.readString();
        // The array is filled in place, so its length (one) must equal the length written by
        // writeBooleanArray.
        in.readBooleanArray(this.isNewItem);
        this.name                   = in.readString();
        this.description            = in.readString();   
        in.readBooleanArray(this.hasInstalled);
        this.installedVersion       = in.readString();      
        in.readBooleanArray(this.hasNewVersion);
        in.readBooleanArray(this.isDownloading);
        in.readBooleanArray(this.isInstalling);
        in.readBooleanArray(this.everInstalled);
        this.dis                    = in.readString();
        this.cat                    = in.readString();
        this.debug                  = in.readString();
        this.visible                = in.readString();
        in.readBooleanArray(this.isReleaseMode);
        in.readBooleanArray(this.hasHtcCertificate);
        this.host                   = in.readString();
        this.deviceFlag             = in.readString();
        this.IMEI                   = in.readString();        
    }

    /**
     * The parcel holds only primitives, strings and boolean arrays, with no file descriptors, so
     * no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * The write order here is the contract read back by the private Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(this._id);
        out.writeString(this.packageName);    
        out.writeString(this.version);
        out.writeString(this.preview);      
        out.writeString(this.releaseDate);
        out.writeString(this.size);
        out.writeBooleanArray(this.isNewItem);
        out.writeString(this.name);
        out.writeString(this.description);   
        out.writeBooleanArray(this.hasInstalled);
        out.writeString(this.installedVersion);      
        out.writeBooleanArray(this.hasNewVersion);
        out.writeBooleanArray(this.isDownloading);
        out.writeBooleanArray(this.isInstalling);
        out.writeBooleanArray(this.everInstalled);
        out.writeString(this.dis);
        out.writeString(this.cat);
        out.writeString(this.debug);
        out.writeString(this.visible);
        out.writeBooleanArray(this.isReleaseMode);
        out.writeBooleanArray(this.hasHtcCertificate);
        out.writeString(this.host);
        out.writeString(this.deviceFlag);
        out.writeString(this.IMEI);        
    }
    
    /**
     * Unmarshalling goes through the private Parcel constructor, so any change to the parcel
     * layout applies here automatically.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public WidgetInfo createFromParcel(Parcel in) {
            return new WidgetInfo(in);
        }

        @Override
        public WidgetInfo[] newArray(int size) {
            return new WidgetInfo[size];
        }
    };
    
    /**
     * Release mode shows a widget whose visible flag is "1" or that has the certificate flag;
     * debug mode follows only the visible flag. Example: release mode, visible "0", certificate
     * true gives true; debug mode with the same values gives false.
     */
    public boolean isVisible(){  
        
        boolean _isReleaseMode      = this.isReleaseMode[0];
        // Calling equals on the literal means a null visible value just counts as not visible.
        boolean _isVisible          = "1".equals(this.visible);
        boolean _hasHtcCertificate  = this.hasHtcCertificate[0];
        
        boolean ret = false;
        if( _isReleaseMode){
            if( _isVisible ){
                // release mode, visible flag set
                ret = true;
            }else{
                if( _hasHtcCertificate ) {
                    // official widget
                    ret = true;
                }else{
                    // non-official widget
                    ret = false;
                }
            }
        }else{
            // debug mode: follow the visible flag
            ret = _isVisible;
        }

        // Logs only hidden widgets, with the three inputs, so a missing list entry can be traced.
        if( !ret ){
            Log.i(LOG_TAG, PREFIX + packageName
                    + " is not visible, relMode: " + _isReleaseMode
                    + ", visible: " + _isVisible
                    + ", hasCert: " + _hasHtcCertificate);
        }
        return ret;
    }
    
    /**
     * Release mode, the certificate flag and a non-empty debug value together send the request to
     * the testing server, with debug in place of version in the path. Example: package "a.b",
     * debug "2", dis "x" gives "/Widgets/a.b/2/x/ReleaseKey/a.b.apk"; otherwise version "1.0"
     * gives "/Widgets/a.b/1.0/x/a.b.apk" on host.
     */
    public String generateApkUrl(Context context){
        boolean _isReleaseMode      = this.isReleaseMode[0];
        boolean _hasHtcCertificate  = this.hasHtcCertificate[0];
        boolean _hasDebugValue      = false;
        
        if( this.debug.length() > 0 ){
            _hasDebugValue = true;
        }
        
        String target;
        String apkHost;
        boolean isTestingServer = false;
        
        if( _isReleaseMode && _hasHtcCertificate && _hasDebugValue ){
            // get url from testing server
            apkHost = WDMUtility.getSetting(context, WDMProvider.SETTING_KEY.releaseModeTestingServer.name(), "");
            target = "/Widgets/" + packageName + "/" + debug + "/" + dis + "/ReleaseKey/" + packageName + ".apk";
            isTestingServer = true;
        }else{
            apkHost = host;
            target = "/Widgets/" + packageName + "/" + version + "/" + dis + "/" + packageName + ".apk";
        }
        
        // isTestingServer tells generateUrl which of the two branches built the host and target.
        String url = WDMUtility.generateUrl(_isReleaseMode, isTestingServer, apkHost, target, deviceFlag, IMEI);
        return url;
    }
    
    /**
     * The cache file name keys on package, version, dis and index, e.g. "<cache>/pre_a.b_1.0_x_0",
     * so a new version or dis never reuses an old image.
     */
    public String generatePreviewImageCachePath(Context context, int previewIndex){
        return context.getCacheDir().getPath() + "/pre_" + packageName + "_" + version + "_" + dis + "_" + previewIndex;
    }
    
    /**
     * Preview images always come from host, with isTestingServer false, even where generateApkUrl
     * would use the testing server. Example: index 2 gives "/Widgets/a.b/1.0/x/a.b_2.png".
     */
    public String generatePreviewImageUrl(int previewIndex){
        String url;
        String target = "/Widgets/" + packageName + "/" + version + "/" + dis + "/" + packageName + "_" + previewIndex + ".png";
        url = WDMUtility.generateUrl(isReleaseMode[0], false, host, target, deviceFlag, IMEI);
        
        return url;
    }


    public long getId() {
        return _id;
    }
    public String getName() {
        return name;
    }
    public String getReleaseDate() {
        return releaseDate;
    }
    public String getVersion() {
        return version;
    }
    public String getSize() {
        return size;
    }
    public String getDescription() {
        return description;
    }
    public String getPackageName(){
        return packageName;
    }
    public boolean isDownloading() {
        return isDownloading[0];
    }
    public boolean isInstalling() {
        return isInstalling[0];
    }
    public boolean hasInstalled() {
        return hasInstalled[0];
    }
    
    public boolean isNewItem() {
        return isNewItem[0];
    }
    /**
     * Setters change element 0 in place, keeping the one-element layout the parcel code expects.
     */
    public void setInstalled(boolean hasInstalled) {
        this.hasInstalled[0] = hasInstalled;
    }
    public boolean hasNewVersion() {
        return hasNewVersion[0];
    }
    public void setInstalledVersion(String installedVersion) {
        this.installedVersion = installedVersion;
    }
    public void setHasNewVersion(boolean hasNewVersion) {
        this.hasNewVersion[0] = hasNewVersion;
    }
    
    public boolean isEverInstalled() {
        return everInstalled[0];
    }

    public void setNewItem(boolean isNewItem) {
        this.isNewItem[0] = isNewItem;
    }

    /**
     * The preview count is kept as text and parsed on each call, so a value that is not a decimal
     * integer throws NumberFormatException here.
     */
    public int getPreview() {
        return Integer.parseInt(preview);
    }

    public String getDis() {
        return dis;
    }
    
    /**
     * Builds a single log line with every field, reading each flag from element 0.
     */
    public String toDebugInfo() {
        StringBuilder buf = new StringBuilder("");
        buf.append("pkg: ").append(this.packageName)
            .append(", ver: ").append(this.version)
            .append(", pre: ").append(this.preview)
            .append(", rel: ").append(this.releaseDate)
            .append(", size: ").append(this.size)
            .append(", nweItem: ").append(this.isNewItem[0])
            .append(", hasInstalled: ").append(this.hasInstalled[0])
            .append(", instVer: ").append(this.installedVersion)
            .append(", hasNewVer: ").append(this.hasNewVersion[0])
            .append(", downloading: ").append(this.isDownloading[0])
            .append(", installing: ").append(this.isInstalling[0])
            .append(", ever installed: ").append(this.everInstalled[0])
            .append(", dis: ").append(dis)
            .append(", cat: ").append(this.cat)
            .append(", debug: ").append(this.debug)
            .append(", visible: ").append(this.visible)
            .append(", isReleaseMode: ").append(this.isReleaseMode[0])
            .append(", hasHtcCertificate: ").append(this.hasHtcCertificate[0])
            .append(", host: ").append(this.host)
            .append(", deviceFlag: ").append(this.deviceFlag)
            .append(", IMEI: ").append(this.IMEI);
        
        return buf.toString();
    }
}
