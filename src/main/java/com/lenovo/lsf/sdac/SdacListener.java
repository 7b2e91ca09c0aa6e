/*
 * start returns nothing, so a step can only pass control on.
 */
package com.lenovo.lsf.sdac;

/** A step of the SDAC registration chain that the previous step starts. */
public interface SdacListener {
	void start();
}
