/*
 * Holds the SID and Body text of one Message element from a poll reply.
 */
package com.lenovo.lsf.push.net.handler;

class PollMessage {

    String sid;
    String body;
}
