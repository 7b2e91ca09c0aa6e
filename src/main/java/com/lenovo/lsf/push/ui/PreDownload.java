/*
 * A message's pre-download part: the address to fetch and its conditions.
 */
package com.lenovo.lsf.push.ui;

public final class PreDownload {

    public MessageConditions conditions;
    public String url;

}
