/*
 * Stand-in for the platform's com.amazon.connectivitymanager.ConnectivityManager, which cannot be
 * had here: only its static category matching and MAC masking helpers, which the app calls.
 */
package com.amazon.connectivitymanager;

import java.util.List;

/**
 * Category matching and address masking shared by the connectivity clients and the service.
 */
public final class ConnectivityManager {
    private ConnectivityManager() {
    }

    /**
     * True when any of the device's categories is one of the wanted ones. A null or empty side
     * never matches.
     */
    public static boolean matchCategory(int[] categories, List<Integer> wanted) {
        if (categories == null || wanted == null) {
            return false;
        }
        for (int category : categories) {
            if (wanted.contains(category)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any of the device's categories is one of the wanted ones. A null or empty side
     * never matches.
     */
    public static boolean matchCategory(List<Integer> categories, List<Integer> wanted) {
        if (categories == null || wanted == null) {
            return false;
        }
        for (Integer category : categories) {
            if (wanted.contains(category)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the list holds the category; a null list holds none.
     */
    public static boolean matchCategory(List<Integer> categories, int category) {
        return categories != null && categories.contains(category);
    }

    /**
     * Masks all but the last two octets of a MAC address for logging, "XX:XX:XX:XX:EE:FF".
     */
    public static String maskMACAddress(String address) {
        if (address == null || address.length() < 6) {
            return String.valueOf(address);
        }
        int keep = address.length() - 5;
        return address.substring(0, keep).replaceAll("[0-9A-Fa-f]", "X") + address.substring(keep);
    }
}
