/*
 * Posts an offline message as eight string parts, most taken from the setter-filled fields. Two of
 * the parts are fixed: the department flag email_send is always "true". Values are read when
 * initHttpRequest runs, so every setter must be called before that. The target is the
 * chatOfflineMessage resource appended to chatBaseUrl.
 */
package com.lenovo.service.tablet.livechat.biz;

import com.pelsavex.framework.http.HttpRequest;
import com.pelsavex.framework.remote.ActionBase;
import com.pelsavex.framework.utility.AppUtility;
import com.lenovo.service.tablet.R;

public class ActionSendOfflineMessage extends ActionBase {

    protected String m_DepartmentId;
    protected String m_Name;
    protected String m_Phone;
    protected String m_Email;
    protected String m_Content;
    protected String m_Title;
    protected String m_IMEI;

    private String m_LastError;

    @Override
    protected void initHttpRequest() {
        super.initHttpRequest();
        // Field names differ from part names here: IMEI is sent as "sn", title as "subject", phone
        // as "telephone" and content as "message".
        HttpRequest request = getHttpRequest();
        request.addStringPart("departmentid", m_DepartmentId);
        request.addStringPart("email_send", "true");
        request.addStringPart("sn", m_IMEI);
        request.addStringPart("subject", m_Title);
        request.addStringPart("email", m_Email);
        request.addStringPart("telephone", m_Phone);
        request.addStringPart("message", m_Content);
        request.addStringPart("name", m_Name);
    }

    public String getLastError() {
        // A null is replaced by an empty string and kept, so callers never receive null from this
        // method.
        if (m_LastError == null) {
            m_LastError = "";
        }
        return m_LastError;
    }

    public boolean verifyInputData() {
        // Returns true without inspecting any field.
        return true;
    }


    @Override
    public String getApiUrl() {
        String url = AppUtility.getResourceString(R.string.chatBaseUrl);
        url += AppUtility.getResourceString(R.string.chatOfflineMessage);

        return url;
    }

    public String getDepartmentId() {
        return m_DepartmentId;
    }

    public void setDepartmentId(String departmentId) {
        m_DepartmentId = departmentId;
    }

    public String getName() {
        return m_Name;
    }

    public void setName(String name) {
        m_Name = name;
    }

    public String getPhone() {
        return m_Phone;
    }

    public void setPhone(String phone) {
        m_Phone = phone;
    }

    public String getEmail() {
        return m_Email;
    }

    public void setEmail(String email) {
        m_Email = email;
    }

    public String getTitle() {
        return m_Title;
    }

    public void setTitle(String title) {
        m_Title = title;
    }

    public String getContent() {
        return m_Content;
    }

    public void setContent(String content) {
        m_Content = content;
    }


    public String getIMEI() {
        return m_IMEI;
    }

    public void setIMEI(String IMEI) {
        this.m_IMEI = IMEI;
    }
}
