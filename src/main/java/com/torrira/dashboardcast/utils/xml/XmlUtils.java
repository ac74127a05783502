/*
 * Holds no members; its private constructor blocks instances.
 */
package com.torrira.dashboardcast.utils.xml;

public final class XmlUtils {
    private XmlUtils() {
    }
}
