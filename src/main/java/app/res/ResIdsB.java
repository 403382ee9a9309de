package app.res;

public abstract class ResIdsB {
    public static final int resId = 2132018440;
}
