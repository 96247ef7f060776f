package com.galnomex.solarweblive.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared enums and constants: data change types, device families, unit systems and the support
 * addresses by country.
 */
public class DisplayEnums
{
    /**
     * Some screens switch on the ordinal, so the order of these constants must not change.
     */
    public enum DataChangeType
    {
        SERVICE_MESSAGES,
        ERROR_USERNAME_MISSING,
        ERROR_PASSWORD_MISSING,
        ERROR_USERNAME_PASSWORD_MISSING,
        ERROR_AUTHENTICATION_FAILED,
        ERROR_NO_DATA,
        ERROR_HOST_UNAVAILABLE,
        ERROR_NO_INTERNET_CONNECTION,
        ERROR_CONNECTION_TIMEOUT,
        ERROR_UNKNOWN_HOST,
        /**
         * Ordinals count from SERVICE_MESSAGES = 0, so new constants go only after NONE.
         */
        NONE
    }

    /**
     * Sent by name in the discovery query, so the constant names are the wire values.
     */
    public enum DeviceFamily
    {
        /**
         * The lower-case "all" is the value sent, so renaming it changes the query.
         */
        all,
        Ohmpilot
    }

    public enum UnitSystem
    {
        METRIC,
        IMPERIAL
    }

    /**
     * Support address by two-letter upper-case country code; "DEFAULT" is the fallback.
     */
    public static final Map<String, String> SUPPORT_ADDRESSES;

    static
    {
        // A code not in the map gives null, so callers must fall back to "DEFAULT" themselves.
        Map<String, String> addresses = new HashMap<String, String>();
        addresses.put("AT", "support.at@example.com");
        addresses.put("DE", "support.de@example.com");
        addresses.put("CH", "support.ch@example.com");
        addresses.put("US", "support.us@example.com");
        addresses.put("GB", "support.gb@example.com");
        addresses.put("FR", "support.fr@example.com");
        addresses.put("IT", "support.it@example.com");
        addresses.put("ES", "support.es@example.com");
        addresses.put("AU", "support.au@example.com");
        addresses.put("DEFAULT", "support@example.com");
        // The map is read-only once built, and a put on it throws UnsupportedOperationException.
        SUPPORT_ADDRESSES = Collections.unmodifiableMap(addresses);
    }
}
