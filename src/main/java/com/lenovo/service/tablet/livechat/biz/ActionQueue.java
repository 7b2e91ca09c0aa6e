/*
 * Targets the chat queue endpoint, built from two unformatted string resources, and names "data"
 * as its data field.
 */
package com.lenovo.service.tablet.livechat.biz;

import com.pelsavex.framework.remote.ActionBase;
import com.pelsavex.framework.utility.AppUtility;
import com.lenovo.service.tablet.R;

public class ActionQueue extends ActionBase {


    @Override
    protected String getDataFieldName() {
        return "data";
    }

    @Override
    public String getApiUrl() {
        String url = AppUtility.getResourceString(R.string.chatBaseUrl);
        url += AppUtility.getResourceString(R.string.chatApiQueue);
        return url;
    }
}
