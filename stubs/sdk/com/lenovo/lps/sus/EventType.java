/*
 * Stand-in for the maker's Software Update Service (SUS) SDK, which no registry serves: the events
 * SUS reports to its listener.
 */
package com.lenovo.lps.sus;

public enum EventType {
	SUS_QUERY_RESP, SUS_DOWNLOADSTART, SUS_DOWNLOADPROGRESS, SUS_DOWNLOADCOMPLETE, SUS_DOWNLOADFAIL, SUS_FINISH
}
