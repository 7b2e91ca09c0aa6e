/*
 * The Show part of a message: its conditions and the URI that travels with its notification tap.
 */
package com.lenovo.lsf.push.ui;

public final class MessageShow {

    public MessageConditions conditions;
    public String messageIntentUri;
}
