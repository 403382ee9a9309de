package app.alarm;

public abstract class AppSettings {

    /**
     * Public mutable static; it stays null until assigned.
     */
    public static String storedValue;
}
