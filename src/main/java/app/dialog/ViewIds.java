/*
 * Holds the view ids AdExitDialog looks up in its layout: the ad placeholder, the ad frame, and
 * the exit and dismiss buttons.
 */
package app.dialog;

public abstract class ViewIds{
    public static final int adPlaceholderId = 2131362496;
    public static final int adFrameId = 2131362125;
    public static final int exitButtonId = 2131362105;
    public static final int dismissButtonId = 2131361911;
}
