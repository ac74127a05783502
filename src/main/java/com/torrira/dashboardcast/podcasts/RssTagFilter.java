/*
 * Codes XML tags for the feed parser's filter: 4 whenever parentTag is null, 2 for the container
 * tags, 1 for the names in RSS_TAGS and 3 for any other tag.
 */
package com.torrira.dashboardcast.podcasts;

import com.torrira.dashboardcast.utils.xml.TagFilter;

public final class RssTagFilter implements TagFilter {
    private static String[] RSS_TAGS = {"title", "description", "itunes:image", "url", "feedburner:feedFlare", "item", "pubDate", "enclosure", "media:thumbnail", "image",  "url"};

    @Override
    public final int evaluate(String parentTag, String tag) {

        if(parentTag == null){
            return 4;
        }
        // Container tags
        if(tag.equals("rss") || tag.equals("channel") || tag.equals("item") || tag.equals("image") || tag.equals("media:thumbnail")){
            return 2;
        }
        // Tags listed in RSS_TAGS
        for(String typ: RSS_TAGS){
            if(tag.equals(typ)) {
                return 1;
            }
        }
        // Every other tag
        return 3;
    }
}
