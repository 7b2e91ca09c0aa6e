package com.lenovo.lsf.push.net.handler;

/**
 * Plain holder of four package-private strings, each null until assigned.
 */
class PollRecord {

    String key;

    String value;

    String type;

    String extra;
}
