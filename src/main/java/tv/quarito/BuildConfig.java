package tv.quarito;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
