/*
 * Holds the layout resource id that AdExitDialog inflates, as a fixed int constant.
 */
package app.dialog;

public abstract class LayoutIds{
    public static final int dialogLayoutId = 2131558475;
}
