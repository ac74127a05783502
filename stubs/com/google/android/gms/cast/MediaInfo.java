// Stand-in for the Cast SDK's MediaInfo: the stream type, content type and metadata, checked by
// validate before use; Builder.mediaInfo is the info being built.
package com.google.android.gms.cast;

public final class MediaInfo {
    public static final int STREAM_TYPE_INVALID = -1;
    public static final int STREAM_TYPE_LIVE = 2;

    public int streamType = STREAM_TYPE_INVALID;
    public String contentType;
    public MediaMetadata metadata;

    MediaInfo() {
    }

    public static void validate(MediaInfo info) {
        if (info.contentType == null || info.contentType.isEmpty()) {
            throw new IllegalArgumentException("content type cannot be null or empty");
        }
        if (info.streamType == STREAM_TYPE_INVALID) {
            throw new IllegalArgumentException("a valid stream type must be specified");
        }
    }

    public static class Builder {
        public final MediaInfo mediaInfo;

        public Builder(String contentId) {
            if (contentId == null || contentId.isEmpty()) {
                throw new IllegalArgumentException("content ID cannot be empty");
            }
            mediaInfo = new MediaInfo();
        }
    }
}
