/*
 * Uploads a local file to a chat. The path is opened and streamed as a request part named "file",
 * along with a fixed "submit" part. The chat id is formatted into the chatUploadUrl resource,
 * appended to chatBaseUrl. setFilePath must be called before initialization, since the path is
 * opened then.
 */
package com.lenovo.service.tablet.livechat.biz;

import com.pelsavex.framework.http.HttpRequest;
import com.pelsavex.framework.remote.ActionBase;
import com.pelsavex.framework.utility.AppUtility;
import com.lenovo.service.tablet.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

public class ActionUpload extends ActionBase {

    protected int m_ChatId;
    protected String m_FilePath;

    public int getChatId() {
        return m_ChatId;
    }

    public void setChatId(int chatId) {
        m_ChatId = chatId;
    }


    @Override
    protected void initHttpRequest() {
        super.initHttpRequest();

        HttpRequest request = getHttpRequest();

        // A null path makes the File constructor throw before the try block.
        File file = new File(m_FilePath);
        FileInputStream inputStream = null;
        try {
            // The opened stream is handed to the request and is not closed in this method.
            inputStream = new FileInputStream(file);
            // The name's UTF-8 bytes are reread as ISO-8859-1, one character per byte, so "é"
            // (bytes C3 A9) becomes the two characters "Ã©".
            String fileName = new String(file.getName().getBytes("UTF-8"), "ISO8859_1");
            // The declared length comes from the file on disk at this moment.
            request.addStreamPart("file", inputStream, fileName, file.length());
            request.addStringPart("submit", "android");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getApiUrl() {
        int chatId = getChatId();
        String url = AppUtility.getResourceString(R.string.chatBaseUrl);
        url += AppUtility.getResourceStringFormat(R.string.chatUploadUrl, chatId);
        return url;
    }

    public String getFilePath() {
        return m_FilePath;
    }

    public void setFilePath(String filePath) {
        m_FilePath = filePath;
    }
}
