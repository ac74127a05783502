package com.torrira.dashboardcast.retrofit.response;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * The Atom feed of a user's albums, as the Google Photos (Picasa Web Albums) data API sends it.
 * Elements are matched by local name: openSearch:totalResults, gphoto:albumType/name/numphotos,
 * media:group with media:title, media:description and media:thumbnail.
 */
public final class GooglePhotosResponse {

    @Root(name = "feed", strict = false)
    public static final class GooglePhotosUserFeedResponse {

        @Element(name = "totalResults", required = false)
        public String totalResults;

        @ElementList(entry = "entry", inline = true, required = false)
        public List<Entry> entries;

        @Root(name = "entry", strict = false)
        public static final class Entry {

            /** The Atom id (a URL ending in the album id) and gphoto:id (the album id). */
            @ElementList(entry = "id", inline = true, required = false)
            public List<String> ids;

            @Element(name = "albumType", required = false)
            public String albumType;

            @Element(name = "name", required = false)
            public String name;

            @Element(name = "numphotos", required = false)
            public String numPhotos;

            @Element(name = "group", required = false)
            public Group group;

            public String getCleanId() {
                if (ids == null || ids.isEmpty()) {
                    return null;
                }
                String id = ids.get(ids.size() - 1);
                return id.substring(id.lastIndexOf('/') + 1);
            }
        }

        @Root(name = "group", strict = false)
        public static final class Group {

            @Element(name = "title", required = false)
            public String title;

            @Element(name = "description", required = false)
            public String description;

            @Element(name = "thumbnail", required = false)
            public Image image;
        }

        @Root(name = "thumbnail", strict = false)
        public static final class Image {

            @Attribute(name = "url", required = false)
            public String url;
        }
    }
}
