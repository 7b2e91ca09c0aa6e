/*
 * None of the fields is public, so only classes in the handler package can read or set them.
 */
package com.lenovo.lsf.push.net.handler;

/**
 * Plain holder of four package-private strings, each null until assigned.
 */
class TicketRecord {

    String sid;

    String expired;

    String pt;

    String error;
}
