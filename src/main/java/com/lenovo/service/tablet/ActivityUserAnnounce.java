package com.lenovo.service.tablet;

/**
 * Adds nothing to BaseActivity; all behaviour comes from it.
 */
public class ActivityUserAnnounce extends BaseActivity {
}
