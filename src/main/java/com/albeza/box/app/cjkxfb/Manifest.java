package com.albeza.box.app.cjkxfb;

/**
 * Holds the custom permission name used for push messages in this package.
 */
public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.albeza.box.app.cjkxfb.permission.JPUSH_MESSAGE";
    }
}
