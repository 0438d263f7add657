/*
 * Carries a single auto-sync setting that can be passed through an Android Parcel. The flag sits
 * in a one-element boolean array so that writeToParcel and the Parcel constructor can use
 * writeBooleanArray and readBooleanArray, and equals and hashCode compare only that flag.
 */
package com.htc.wdm;

import android.os.Parcel;
import android.os.Parcelable;

public class WDMSettingInfo implements Parcelable{
	
	private boolean[] isAutoSync = new boolean[]{false};
	
	public WDMSettingInfo(){
		
	}

	private WDMSettingInfo(Parcel in) {  
		// readBooleanArray fills the existing one-element array, so the parcel must hold an array
		// of length one, as writeToParcel writes it.
		in.readBooleanArray(isAutoSync);
    }
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {  
		public WDMSettingInfo createFromParcel(Parcel in) {  
            return new WDMSettingInfo(in);  
        }  
  
        public WDMSettingInfo[] newArray(int size) {  
            return new WDMSettingInfo[size];  
        }
    };  
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeBooleanArray(isAutoSync);
	}
	
	@Override
	public String toString(){
		StringBuilder result = new StringBuilder("");
		result.append("[");
		result.append("isAutoSync:").append(isAutoSync[0]).append("]");
		return result.toString();
	}
	
	@Override
	public boolean equals(Object o){
		boolean result = false;
		if (!(o instanceof WDMSettingInfo)) {
			return false;
		}
		WDMSettingInfo other = (WDMSettingInfo)o;
		
		if (
				(this.isAutoSync() == other.isAutoSync())
		){
			result = true;
		}
		
		return result;
	}
	
	@Override
	public int hashCode(){
		// Keeps hashCode consistent with equals: settings with the same flag always hash to the
		// same value, 1 or 0.
		return isAutoSync() ? 1 : 0;
	}
	
	public void setAutoSync(boolean isAutoSync){
		this.isAutoSync[0] = isAutoSync;
	}
	
	public boolean isAutoSync(){
		return this.isAutoSync[0];
	}
}
