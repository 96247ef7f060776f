/*
 * Callback that receives a DmUrlResponseData object as a response.
 */
package com.galnomex.solarweblive.main;

import com.galnomex.solarweblive.data.DmUrlResponseData;

public interface DmUrlResponseListener {

    public void onResponse(DmUrlResponseData response);
}
