/*
 * Sends a chat message entirely in the URL. The chat id and the URL-encoded text are formatted
 * into the chatSendMessage resource.
 */
package com.lenovo.service.tablet.livechat.biz;

import com.pelsavex.framework.remote.ActionBase;
import com.pelsavex.framework.utility.AppUtility;
import com.lenovo.service.tablet.R;

import java.net.URLEncoder;

public class ActionSendMessage extends ActionBase {

    protected int m_ChatId;
    protected String m_Message;

    public int getChatId() {
        return m_ChatId;
    }

    public void setChatId(int chatId) {
        m_ChatId = chatId;
    }

    @Override
    public String getMessage() {
        return m_Message;
    }

    public void setMessage(String m_Message) {
        this.m_Message = m_Message;
    }

    @Override
    public String getApiUrl() {
        int chatId = getChatId();
        // Spaces become "+", so "hello world" is sent as "hello+world". setMessage must be called
        // first, because encoding a null string throws.
        String msg = URLEncoder.encode(m_Message);

        String url = AppUtility.getResourceString(R.string.chatBaseUrl);
        url += AppUtility.getResourceStringFormat(R.string.chatSendMessage, chatId, msg);

        return url;
    }
}
