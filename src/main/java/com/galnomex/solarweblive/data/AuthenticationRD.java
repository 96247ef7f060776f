/*
 * Holds the access and refresh token pair and the time they expire.
 */
package com.galnomex.solarweblive.data;

import java.util.Calendar;

public class AuthenticationRD
{
    public String AccessToken;
    public String RefreshToken;

    public Calendar ExpiryDate;
}
