// Stand-in for the Immersion haptics SDK's FileManager: a track path is the file itself here.
package com.dortara.haptics.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class IoUtils {
    public File resolveFile(String path) {
        return new File(path);
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
