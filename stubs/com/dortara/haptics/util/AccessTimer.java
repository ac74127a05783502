// Stand-in for the Immersion haptics SDK's Profiler: holds the time of the last file access.
package com.dortara.haptics.util;

public class AccessTimer {
    public long lastAccessTime;
}
