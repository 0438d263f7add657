// Stand-in for the device vendor's framework: a platform ListView with the vendor's calls.
package com.htc.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Border heights become top or bottom padding, a bottom divider only toggles footer dividers, and
 * vendor click listeners receive this view as parent.
 */
public class HtcListView extends ListView implements HtcAdapterView<ListAdapter> {
    public HtcListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListBackground(Drawable background) {
        setBackground(background);
    }

    public void setTopBorderHeight(int height) {
        setPadding(getPaddingLeft(), height, getPaddingRight(), getPaddingBottom());
    }

    public void setBottomBorderHeight(int height) {
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), height);
    }

    public void setBottomDivider(Drawable divider) {
        setFooterDividersEnabled(divider != null);
    }

    public void setOnItemClickListener(final HtcAdapterView.OnItemClickListener listener) {
        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemClick(HtcListView.this, view, position, id);
            }
        });
    }
}
