/*
 * Reply data holding a single URL string.
 */
package com.galnomex.solarweblive.data;

public class ResponseData
{
    public String Url;
}
