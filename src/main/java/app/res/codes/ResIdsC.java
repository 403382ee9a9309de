package app.res.codes;

public abstract class ResIdsC {
    public static final int resId = 2131362663;
}
