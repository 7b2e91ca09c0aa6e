/*
 * A message's display conditions, kept as raw strings and untyped lists that DisplayTrigger parses
 * when it checks them.
 */
package com.lenovo.lsf.push.ui;

import java.util.List;

public final class MessageConditions {

    public String netModes;

    public String rangeBegin;

    public String rangeEnd;

    public List geoAreas;

    public List preInstalls;
}
