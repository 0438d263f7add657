/*
 * Shows one widget's details from the WidgetInfo passed in the launching Intent: the name in the
 * title bar, then version, release date, size and description. The release date is parsed as
 * yyyyMMdd and shown as "MMM dd, yyyy", and the raw text is shown when it does not parse.
 */
package com.htc.wdm.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.htc.wdm.R;
import com.htc.wdm.WidgetInfo;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class WidgetDetail extends Activity {

    private static final String LOG_TAG            = "WDM";
    private static final String PREFIX             = "[WidgetDetail] ";
    private static final boolean LOG_FLAG          = true;
    public final static String EXTRA_WIDGET_INFO  = "com.htc.wdm.activity.WidgetDetail.widgetInfo";
    /**
     * Parses catalog release dates such as "20120315", which the display step turns into "Mar 15,
     * 2012".
     */
    private static final DateFormat dateParser = new SimpleDateFormat("yyyyMMdd");
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_detail);
        
        // The extra must be present, because its name is read on the next lines without a null
        // check.
        WidgetInfo widgetInfo = getIntent().getParcelableExtra(EXTRA_WIDGET_INFO);
        // title bar views come from framework resource ids
        View titleBarView = this.findViewById(com.htc.R.id.title_bar_local);
        ((TextView)titleBarView.findViewById(com.htc.R.id.title_text)).setText(widgetInfo.getName());
        ((TextView)titleBarView.findViewById(com.htc.R.id.basetitle_text)).setText(widgetInfo.getName());
        ((TextView)this.findViewById(R.id.widget_detail_value_version)).setText(widgetInfo.getVersion());
        
        CharSequence releaseDateStr;
        try {
             // Parses the stored text with dateParser, then formats the Date for display; a
             // ParseException skips the formatting.
             releaseDateStr = android.text.format.DateFormat.format("MMM dd, yyyy",
                     dateParser.parse(widgetInfo.getReleaseDate()));
        } catch (ParseException e) {
            if (LOG_FLAG) {
                Log.w(LOG_TAG, PREFIX + "can't parse " + widgetInfo.getReleaseDate() + ", " + e.getMessage());
            }
            // Falls back to the unparsed release-date text, so the field is never left empty
            // because of a bad format.
            releaseDateStr = widgetInfo.getReleaseDate();
        }
        ((TextView)this.findViewById(R.id.widget_detail_value_release_date)).setText(releaseDateStr);
        ((TextView)this.findViewById(R.id.widget_detail_value_size)).setText(widgetInfo.getSize());
        ((TextView)this.findViewById(R.id.widget_detail_value_description)).setText(widgetInfo.getDescription());
    }
    
    
}
