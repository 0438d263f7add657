// Stand-in for the device vendor's framework: the resource ids the app uses, with the numbers
// that stubs/res pins for package com.htc.
package com.htc;

public final class R {
    public static final class id {
        public static final int title_bar_local = 34144635;
        public static final int title_text = 34144637;
        public static final int basetitle_text = 34144638;
    }
}
