/*
 * Holds the JPUSH_MESSAGE permission name as a string constant for code to reference.
 */
package com.dorsatro.hdtaxi;

public final class Manifest { 
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.dorsatro.hdtaxi.permission.JPUSH_MESSAGE";
    }
}
