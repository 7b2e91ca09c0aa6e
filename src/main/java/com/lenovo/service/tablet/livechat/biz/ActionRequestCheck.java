/*
 * Builds the URL that checks a chat request. The chat id, the current millisecond time and a fixed
 * domain literal are formatted into the chatRequestCheck resource.
 */
package com.lenovo.service.tablet.livechat.biz;

import com.pelsavex.framework.remote.ActionBase;
import com.pelsavex.framework.utility.AppUtility;
import com.lenovo.service.tablet.R;

import java.util.Date;

public class ActionRequestCheck extends ActionBase {


    /**
     * Held as a String here, unlike the int chat id in the other actions.
     */
    protected String m_ChatId;

    @Override
    public String getApiUrl() {
        String chatId = getChatId();

        Date date = new Date();
        String domain = "pelsavex";
        String url = AppUtility.getResourceString(R.string.chatBaseUrl);
        // The format arguments go in this order: chat id, timestamp, domain. The resource's
        // placeholders must match that order.
        url += AppUtility.getResourceStringFormat(R.string.chatRequestCheck, chatId, date.getTime(), domain);
        return url;
    }

    public String getChatId() {
        return m_ChatId;
    }

    public void setChatId(String chatId) {
        m_ChatId = chatId;
    }
}
