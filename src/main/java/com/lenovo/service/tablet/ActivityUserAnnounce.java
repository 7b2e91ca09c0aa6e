package com.lenovo.service.tablet;

/**
 * Opened from the new-announcement notice; shows the announcement list of ActivityAnnounceList.
 */
public class ActivityUserAnnounce extends ActivityAnnounceList {
}
