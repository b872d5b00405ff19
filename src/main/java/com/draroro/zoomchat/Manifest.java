/*
 * Defines the app's GCM_MESSAGE permission name as a constant.
 */
package com.draroro.zoomchat;

public final class Manifest {


    public static final class permission {
        public static final String GCM_MESSAGE="com.draroro.zoomchat.permission.GCM_MESSAGE";
    }

}
