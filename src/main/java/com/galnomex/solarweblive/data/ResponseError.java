/*
 * Error detail of a reply, held as a code string.
 */
package com.galnomex.solarweblive.data;

public class ResponseError
{
    public String Code;
}
