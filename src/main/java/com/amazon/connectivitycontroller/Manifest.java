/*
 * Holds permission name strings as compile-time constants in a nested permission class, so code
 * can refer to them without repeating the literal text.
 */
package com.amazon.connectivitycontroller;

public final class Manifest
{
    public static final class permission
    {
        public static final String CONNECTIVITY="com.amazon.device.permission.CONNECTIVITY";
        public static final String IRFallback="com.amazon.policy.keypolicymanager.IRFallback";
        public static final String LIGHTNING_UPDATE="com.amazon.device.permission.LIGHTNING_UPDATE";
    }
}
