/*
 * Log tag shared by the live chat classes.
 */
package com.lenovo.service.tablet.livechat;

public final class GlobalConst
{
    public final static String APPID = "LIVECHAT";   
}
