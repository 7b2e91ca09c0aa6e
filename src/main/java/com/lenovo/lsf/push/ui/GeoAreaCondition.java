/*
 * Holds one geographic condition of a message as raw strings plus an include flag.
 */
package com.lenovo.lsf.push.ui;

public final class GeoAreaCondition {

    public String geoRange;
    public boolean include;
    public String longitude;
    public String latitude;

}
