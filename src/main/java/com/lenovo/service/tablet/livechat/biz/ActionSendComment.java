/*
 * Posts a rating and a comment for a chat. The chat id goes only into the URL, through the
 * chatCommentUrl resource. The review flag, the rating and the message travel as string parts of
 * the request body.
 */
package com.lenovo.service.tablet.livechat.biz;

import com.pelsavex.framework.http.HttpRequest;
import com.pelsavex.framework.remote.ActionBase;
import com.pelsavex.framework.utility.AppUtility;
import com.lenovo.service.tablet.R;

public class ActionSendComment extends ActionBase {

    protected int m_Level;
    protected int m_ChatId;
    protected String m_Message;

    @Override
    protected void initHttpRequest() {
        super.initHttpRequest();

        HttpRequest request = getHttpRequest();

        // The review part is always the literal "true".
        request.addStringPart("review", "true");
        // The level is converted to text, so level 4 is sent as rating "4".
        String level = String.valueOf(m_Level);
        request.addStringPart("rating", level);
        String comment = getMessage();
        // The message is read through the overriding getMessage, so it reflects whatever
        // setMessage last stored.
        request.addStringPart("message", comment);
    }

    @Override
    public String getApiUrl() {
        int chatId = getChatId();

        String url = AppUtility.getResourceString(R.string.chatBaseUrl);
        url += AppUtility.getResourceStringFormat(R.string.chatCommentUrl, chatId);
        return url;
    }

    public int getLevel() {
        return m_Level;
    }


    public void setLevel(int m_Level) {
        this.m_Level = m_Level;
    }

    public void setMessage(String m_Message) {
        this.m_Message = m_Message;
    }

    @Override
    public String getMessage() {
        return m_Message;
    }

    public int getChatId() {
        return m_ChatId;
    }

    public void setChatId(int m_ChatId) {
        this.m_ChatId = m_ChatId;
    }
}
