/*
 * Holds the app's custom message permission name as a constant.
 */
package jk.himoli.com.cn;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "jk.himoli.com.cn.permission.JPUSH_MESSAGE";
    }
}
