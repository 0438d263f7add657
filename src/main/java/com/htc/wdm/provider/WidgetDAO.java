/*
 * Holds one widget list row as public fields. It converts the row into ContentValues keyed by the
 * COLUMN_WIDGET_LIST names, or into a one-line "name: value" summary for logging.
 */
package com.htc.wdm.provider;

import android.content.ContentValues;

import com.htc.wdm.provider.WDMProvider.COLUMN_WIDGET_LIST;

public class WidgetDAO {
	/**
	 * Not copied into ContentValues, so the database assigns the id through autoincrement.
	 */
	public long _id = 0;
	public String packageName = "";
	public String version = "";
	public String preview = "";
	public String releaseDate = "";
	public String size = "";
	/**
	 * These four flags are stored as the text "true" or "false", since every non-id column is
	 * declared text.
	 */
	public boolean newItem = false;
	public boolean downloading = false;
	public boolean installing = false;
	public boolean everInstalled = false;
	public String dis = "";
	public String cat = "";
	public String debug = "";
	public String visible = "";
	
	/**
	 * Every column except _id is written, so the result suits both insert and update without
	 * overwriting the key.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		
		values.put(COLUMN_WIDGET_LIST.packageName.name(), packageName);
		values.put(COLUMN_WIDGET_LIST.version.name(), version);
		values.put(COLUMN_WIDGET_LIST.preview.name(), preview);
		values.put(COLUMN_WIDGET_LIST.releaseDate.name(), releaseDate);	
		values.put(COLUMN_WIDGET_LIST.size.name(), size);
		// Concatenating with "" turns the boolean into "true" or "false".
		values.put(COLUMN_WIDGET_LIST.newItem.name(), newItem+"");
		values.put(COLUMN_WIDGET_LIST.downloading.name(), downloading+"");
		values.put(COLUMN_WIDGET_LIST.installing.name(), installing+"");
		values.put(COLUMN_WIDGET_LIST.everInstalled.name(), everInstalled+"");
		values.put(COLUMN_WIDGET_LIST.dis.name(), dis);
		values.put(COLUMN_WIDGET_LIST.cat.name(), cat);
		values.put(COLUMN_WIDGET_LIST.debug.name(), debug);
		values.put(COLUMN_WIDGET_LIST.visible.name(), visible);
		
		return values;
	}
	
	/**
	 * Pairs are joined by ", ", and enum constants print as their names, e.g. "_id: 0,
	 * packageName: com.a, version: 1.0, ...".
	 */
	public String toDebugInfo() {
		StringBuilder sb = new StringBuilder("");
		
		sb.append("_id").append(": ").append(this._id)
		.append(", ").append(COLUMN_WIDGET_LIST.packageName).append(": ").append(this.packageName)
		.append(", ").append(COLUMN_WIDGET_LIST.version).append(": ").append(this.version)
		.append(", ").append(COLUMN_WIDGET_LIST.preview).append(": ").append(this.preview)
		.append(", ").append(COLUMN_WIDGET_LIST.releaseDate).append(": ").append(this.releaseDate)
		.append(", ").append(COLUMN_WIDGET_LIST.size).append(": ").append(this.size)
		.append(", ").append(COLUMN_WIDGET_LIST.newItem).append(": ").append(this.newItem)
		.append(", ").append(COLUMN_WIDGET_LIST.dis).append(": ").append(this.dis)
		.append(", ").append(COLUMN_WIDGET_LIST.cat).append(": ").append(this.cat)
		.append(", ").append(COLUMN_WIDGET_LIST.debug).append(": ").append(this.debug)
		.append(", ").append(COLUMN_WIDGET_LIST.visible).append(": ").append(this.visible);
			
		return sb.toString();
	}
}
