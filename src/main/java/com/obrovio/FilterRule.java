/*
 * Holds one filter rule's required and excluded tag ids and its parameters.
 */
package com.obrovio;

import java.util.List;

final class FilterRule {
    List<Integer> requiredIds;
    List<Integer> excludeIds;
    List<KeyValue> params;
    Integer minVersion;
    Integer maxVersion;
}
