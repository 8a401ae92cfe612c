package jk.himoli.com.cn;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
