// Stand-in for the Cast SDK's MediaInfo (minified fields b = stream type, c = content type,
// d = metadata; a(info) = check before use; Builder.a = the info being built).
package com.google.android.gms.cast;

public final class MediaInfo {
    public int b = -1;
    public String c;
    public MediaMetadata d;

    MediaInfo() {
    }

    public static void a(MediaInfo info) {
        if (info.c == null || info.c.isEmpty()) {
            throw new IllegalArgumentException("content type cannot be null or empty");
        }
        if (info.b == -1) {
            throw new IllegalArgumentException("a valid stream type must be specified");
        }
    }

    public static class Builder {
        public final MediaInfo a;

        public Builder(String contentId) {
            if (contentId == null || contentId.isEmpty()) {
                throw new IllegalArgumentException("content ID cannot be empty");
            }
            a = new MediaInfo();
        }
    }
}
