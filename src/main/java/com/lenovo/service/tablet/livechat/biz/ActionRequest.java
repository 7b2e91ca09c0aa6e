/*
 * Posts a chat request to the chatRequestUrl endpoint as four string parts: department id,
 * nickname, IMEI and a submit label. The setters must be called before the request is initialized,
 * because initHttpRequest copies the field values into the request at that moment.
 */
package com.lenovo.service.tablet.livechat.biz;

import com.pelsavex.framework.http.HttpRequest;
import com.pelsavex.framework.remote.ActionBase;
import com.pelsavex.framework.utility.AppUtility;
import com.lenovo.service.tablet.R;

public class ActionRequest extends ActionBase {

    protected String m_DepartmentId;
    protected String m_NickName;
    protected String m_IMEI;
    /**
     * Sent unchanged as the submit part unless setSubmit replaces it.
     */
    protected String m_Submit = "Request Chat";


    @Override
    protected void initHttpRequest() {
        // The base initialization runs first; the parts below are then added to the request that
        // getHttpRequest returns.
        super.initHttpRequest();

        HttpRequest request = getHttpRequest();

        // Each part's value is read from its field at this point, so a setter called after
        // initialization does not change what is sent.
        request.addStringPart("departmentid", m_DepartmentId);
        request.addStringPart("nick", m_NickName);
        request.addStringPart("imei", m_IMEI);
        request.addStringPart("submit", m_Submit);
    }

    @Override
    public String getApiUrl() {
        String url = AppUtility.getResourceString(R.string.chatBaseUrl);
        url += AppUtility.getResourceString(R.string.chatRequestUrl);
        return url;
    }

    public String getDepartmentId() {
        return m_DepartmentId;
    }

    public void setDepartmentId(String departmentId) {
        m_DepartmentId = departmentId;
    }

    public String getIMEI() {
        return m_IMEI;
    }

    public void setIMEI(String IMEI) {
        this.m_IMEI = IMEI;
    }

    public String getNickName() {
        return m_NickName;
    }

    public void setNickName(String nickName) {
        m_NickName = nickName;
    }

    public String getSubmit() {
        return m_Submit;
    }

    public void setSubmit(String submit) {
        m_Submit = submit;
    }
}
