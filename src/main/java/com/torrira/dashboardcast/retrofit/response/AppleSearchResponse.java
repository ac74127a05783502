/*
 * Gson-shaped holder for the search answer: a result count and a list of results. Each result
 * carries a collection id, the artist and collection names, a feed URL and a small artwork URL.
 */
package com.torrira.dashboardcast.retrofit.response;

import java.util.List;

/**
 * Answer of the podcast search service.
 */
public final class AppleSearchResponse {
    private int resultCount;
    private List<Result> results;

    public List<Result> getResults() {
        return results;
    }

    public static final class Result {
        /**
         * collectionId is a boxed Long, so an absent id reads as null rather than zero.
         */
        private Long collectionId;
        private String artistName;
        private String collectionName;
        private String feedUrl;
        private String artworkUrl30;

        public Long getCollectionId() {
            return collectionId;
        }

        public String getArtistName() {
            return artistName;
        }

        public String getCollectionName() {
            return collectionName;
        }

        public String getFeedUrl() {
            return feedUrl;
        }

        public String getArtworkUrl30() {
            return artworkUrl30;
        }
    }
}
