package app.res;

public abstract class ResIdsA {
    public static final int resId = 2130968949;
}
