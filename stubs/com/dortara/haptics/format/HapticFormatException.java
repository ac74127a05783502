// Stand-in for the Immersion haptics SDK's NotEnoughHapticBytesAvailableException: a haptic file
// cannot be read (yet).
package com.dortara.haptics.format;

public class HapticFormatException extends Exception {
    public HapticFormatException(String message) {
        super(message);
    }
}
