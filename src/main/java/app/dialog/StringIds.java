/*
 * Holds the string resource id of the toast AdExitDialog shows after a first back press.
 */
package app.dialog;

public abstract class StringIds{
    public static final int exitMessageId = 2131951745;
}
