/*
 * Holds one row of the widgetInfo table, a per-language name and description for a package, and
 * maps its four text fields into ContentValues, leaving _id to the database.
 */
package com.htc.wdm.provider;

import android.content.ContentValues;

import com.htc.wdm.provider.WDMProvider.COLUMN_WIDGET_INFO;

public class WidgetInfoDAO {
	public long _id = 0;
	public String packageName = "";
	public String lang = "";
	public String name = "";
	public String description = "";
	
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		
		values.put(COLUMN_WIDGET_INFO.packageName.name(), packageName);
		values.put(COLUMN_WIDGET_INFO.lang.name(), lang);
		values.put(COLUMN_WIDGET_INFO.name.name(), name);
		values.put(COLUMN_WIDGET_INFO.description.name(), description);
		
		return values;
	}
}
