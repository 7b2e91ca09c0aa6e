/*
 * Sends a message to the robot by URL-encoding the text into the chatRobotSendMessage resource,
 * which is appended to chatBaseUrl.
 */
package com.lenovo.service.tablet.livechat.biz;

import com.pelsavex.framework.remote.ActionBase;
import com.pelsavex.framework.utility.AppUtility;
import com.lenovo.service.tablet.R;

import java.net.URLEncoder;

public class ActionSendRobotMessage extends ActionBase {

    protected String m_Message;

    public void setMessage(String p_Message) {
        this.m_Message = p_Message;
    }

    @Override
    public String getMessage() {
        return m_Message;
    }

    @Override
    public String getApiUrl() {
        String msg = getMessage();
        String url = AppUtility.getResourceString(R.string.chatBaseUrl);
        // Encoding turns "how are you" into "how+are+you". A null message throws at this point, so
        // setMessage must be called first.
        url += AppUtility.getResourceStringFormat(R.string.chatRobotSendMessage, URLEncoder.encode(msg));
        return url;
    }
}
