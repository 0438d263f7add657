// Stand-in for the device vendor's framework: the adapter view type its list hands to item clicks.
package com.htc.widget;

import android.view.View;
import android.widget.Adapter;

public interface HtcAdapterView<T extends Adapter> {
    interface OnItemClickListener {
        void onItemClick(HtcAdapterView<?> parent, View view, int position, long id);
    }
}
