/*
 * Builds the URL for polling a chat's messages, optionally carrying text the user is typing. The
 * chat id and the current time go into the chatUrl resource, and the typing text is URL-encoded
 * and appended as extra query parameters.
 */
package com.lenovo.service.tablet.livechat.biz;

import com.pelsavex.framework.remote.ActionBase;
import com.pelsavex.framework.utility.AppUtility;
import com.lenovo.service.tablet.R;

import java.net.URLEncoder;
import java.util.Date;

public class ActionGetMessage extends ActionBase {

    protected int m_ChatId;
    protected String m_TypingContent = null;

    public int getChatId() {
        return m_ChatId;
    }

    public void setChatId(int chatId) {
        m_ChatId = chatId;
    }

    public String getTypingContent() {
        return m_TypingContent;
    }

    public void setTypingContent(String content) {
        this.m_TypingContent = content;
    }

    @Override
    public String getApiUrl() {

        int chatId = getChatId();
        // The millisecond timestamp changes from call to call, so two calls a moment apart yield
        // different URLs.
        Date now = new Date();
        String url = AppUtility.getResourceString(R.string.chatBaseUrl);

        url += AppUtility.getResourceStringFormat(R.string.chatUrl, chatId, now.getTime());

        String typingContent = getTypingContent();
        // Both null and empty text skip the parameters; "hi there" is appended as "hi+there".
        if (typingContent != null && typingContent.length() > 0) {
            typingContent = URLEncoder.encode(typingContent);
            url += "&aardvark_typing=&aardvark_typingcontent=" + typingContent;
        }
        return url;
    }
}
