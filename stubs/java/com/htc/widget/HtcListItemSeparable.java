// Stand-in for the device vendor's framework: a list row that says whether a separator follows it.
package com.htc.widget;

public interface HtcListItemSeparable {
    boolean shouldDrawOnThis();

    boolean shouldSeparate(Object nextId);
}
