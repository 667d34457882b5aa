/*
 * Event properties by name; AnalyticsUtils.tagEvent logs them with their "Event Name" entry.
 */
package it.velderex.separatedphotoeditingapp.utils;

import java.util.HashMap;

public class AnalyticsParams extends HashMap<String, String> {
}
