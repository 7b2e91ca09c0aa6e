/*
 * Sends a request to a URL fixed at construction.
 */
package com.lenovo.service.tablet.livechat.biz;

import com.pelsavex.framework.remote.ActionBase;

public class ActionLoadRobotMessage extends ActionBase {

    protected String m_Url;

    public ActionLoadRobotMessage(String p_Url) {
        m_Url = p_Url;
    }

    @Override
    public String getApiUrl() {
        // Returned verbatim, with no chatBaseUrl prefix.
        return m_Url;
    }
}
