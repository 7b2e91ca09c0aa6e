/*
 * Builds the URL for ending a chat by appending the chatEndUrl resource, formatted with the chat
 * id, to the shared chatBaseUrl resource.
 */
package com.lenovo.service.tablet.livechat.biz;

import com.pelsavex.framework.remote.ActionBase;
import com.pelsavex.framework.utility.AppUtility;
import com.lenovo.service.tablet.R;

public class ActionEndChat extends ActionBase {

    protected int m_ChatId;

    public int getChatId() {
        return m_ChatId;
    }

    public void setChatId(int chatId) {
        m_ChatId = chatId;
    }

    @Override
    public String getApiUrl() {
        // The id is passed as the only format argument, so id 42 fills the resource's single
        // placeholder with 42.
        int chatId = getChatId();
        String url = AppUtility.getResourceString(R.string.chatBaseUrl);
        url += AppUtility.getResourceStringFormat(R.string.chatEndUrl, chatId);
        return url;
    }
}
