/*
 * Four int compile-time constants in an abstract holder, inlined wherever read.
 */
package resourceids;

public abstract class ThemeIds {

    public static final int theme1 = 2131886084;
    public static final int theme2 = 2131886615;
    public static final int theme3 = 2131886627;
    public static final int theme4 = 2131886628;
}
