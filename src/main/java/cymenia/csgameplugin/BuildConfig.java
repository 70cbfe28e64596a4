package cymenia.csgameplugin;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
