package com.velvolia.pro.fakelocation.util;

public final class LocationProviders {
    public static final Companion Companion = new Companion((byte) 0);
    /**
     * These match the Android LocationManager provider names.
     */
    private static final String[] PROVIDERS = {
            "gps"
            , "network"
            , "passive"
    };

    /**
     * Returns the shared array itself, so a caller writing into it changes what every later caller
     * sees.
     */
    public static final String[] getProviders() {
        return PROVIDERS;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }
    }
}
