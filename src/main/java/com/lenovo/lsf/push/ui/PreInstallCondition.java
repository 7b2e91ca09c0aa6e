/*
 * One package condition; the version bounds are strings parsed as ints on each check, and an empty
 * bound is open.
 */
package com.lenovo.lsf.push.ui;

public final class PreInstallCondition {

    public String versionCodeEnd;
    public String versionCodeBegin;
    public boolean include;

    public String packageName;
}
