/*
 * Fetches an RSS feed over HTTP and stores it as a podcast with its episodes. fixUrl first cleans
 * a feed URL and follows its redirects one hop at a time; loadFeed then downloads it and parses it
 * with RssTagFilter. loadPodcast inserts a new podcast and its episodes, while loadEpisodes
 * reloads an existing podcast and replaces its stored episodes. Both report through a LoadResult
 * whose value is the podcast or a message string, and they catch exceptions raised while loading.
 */
package com.torrira.dashboardcast.podcasts;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;

import com.torrira.dashboardcast.DashboardCastApplication;
import com.torrira.dashboardcast.database.DaoSession;
import com.torrira.dashboardcast.database.Podcast;
import com.torrira.dashboardcast.database.PodcastDao;
import com.torrira.dashboardcast.database.PodcastEpisode;
import com.torrira.dashboardcast.database.PodcastEpisodeDao;
import com.torrira.dashboardcast.retrofit.ApiClient;
import com.torrira.dashboardcast.utils.xml.TagFilter;
import com.torrira.dashboardcast.utils.xml.XmlLoader;
import com.torrira.dashboardcast.utils.xml.XmlNode;
import com.torrira.dashboardcast.utils.xml.XmlParseException;
import com.torrira.dashboardcast.utils.xml.XmlUtils;

import app.logging.ErrorReporter;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PodcastLoader {
    public static final String TAG = XmlUtils.class.getSimpleName();
    static int BUFFER_SIZE = 64000;
    private static final BitmapFactory.Options DECODE_OPTIONS;
    private static Pattern VIDEO_PATTERN;
    private static final Pattern DOUBLE_URL_PATTERN;

    static {
        DECODE_OPTIONS = new BitmapFactory.Options();
        DECODE_OPTIONS.inPreferredConfig = Bitmap.Config.RGB_565;
        DECODE_OPTIONS.inDither = false;
        VIDEO_PATTERN = Pattern.compile(".*(\\.m4v|\\.3gp|\\.mp4)", Pattern.DOTALL);
        DOUBLE_URL_PATTERN = Pattern.compile(".*http://.*http://.*", Pattern.DOTALL);
    }

    /**
     * Runs a blocking GET on the shared OkHttp client, reads the whole body into a string and
     * parses it, handing filters to the parser when one exists. IO and parse failures are logged
     * and give null. An address OkHttp cannot accept, such as one that is not http or https,
     * throws IllegalArgumentException out to the caller.
     */
    private static XmlNode loadFeed(URL url, List<TagFilter> filters){
        XmlNode node = null;
        try {
            OkHttpClient client = ApiClient.getInstance().httpClient;
            HttpUrl httpUrl = HttpUrl.get(url);
            if (httpUrl == null) {
                throw new IllegalArgumentException("unexpected url: " + url);
            }
            Request request = new Request.Builder().url(httpUrl).build();
            // execute blocks until the response arrives, so callers must not be on the main
            // thread, where Android rejects network access.
            Response response = client.newCall(request).execute();
            long start;
            try {
                XmlLoader loader = new XmlLoader(response.body().string());
                if(loader.parser != null) {
                    loader.parser.filters = filters;
                }
                start = System.currentTimeMillis();
                node = loader.load();
                ErrorReporter.debug("Total Podcast Loading took " + (System.currentTimeMillis() - start) + " milliseconds");
            } catch(XmlParseException ex){
                ErrorReporter.warn("Problems building nodes for " + url + " " + ex.getMessage());
            }
        } catch (IOException e) {
            ErrorReporter.error(e, null);
        }
        return node;
    }

    /**
     * Follows at most one hop: with redirects and proxies off and a 3-second connect timeout, it
     * returns the Location header if one is present, else the URL unchanged. Null or empty input
     * comes back as is, a FileNotFoundException also returns the URL, and any other failure is
     * wrapped in PodcastException.
     */
    private static String resolveRedirect(String inURL) throws PodcastException {
        String url = inURL;
        if(url != null && url.length() != 0) {
            try {
                HttpURLConnection connection = (HttpURLConnection) (new URL(url)).openConnection(Proxy.NO_PROXY);
                connection.setConnectTimeout(3000);
                connection.setInstanceFollowRedirects(false);
                connection.connect();
                String location = connection.getHeaderField("Location");
                if(location != null && location.length() > 0) {
                    url = location;
                }
            } catch (MalformedURLException ex) {
                ErrorReporter.warnException("resolveURL: MalformedURLException " + url, ex);
                throw new PodcastException("ResolveURL: Invalid URL: " + url, ex);
            } catch (FileNotFoundException ex) {
                return url;
            } catch (SocketTimeoutException ex) {
                ErrorReporter.warnException("resolveURL: SocketTimeoutException " + url, ex);
                throw new PodcastException("ResolveURL: Problems resolving URL: " + url, ex);
            } catch (IOException ex) {
                ErrorReporter.warnException("resolveURL: IOException " + url, ex);
                throw new PodcastException("ResolveURL: Problems resolving URL: " + url, ex);
            } catch (Exception ex) {
                ErrorReporter.warnException("resolveURL: " + url, ex);
                throw new PodcastException("ResolveURL: Problems resolving URL: " + url, ex);
            }
        }
        return url;
    }

    /**
     * Cleans the URL, then follows Location headers until a hop returns the same URL (ignoring
     * case); the last URL reached is returned. Past 20 hops it throws PodcastException.
     */
    public static String fixUrl(String inURL) throws PodcastException {
        // Null or empty input becomes null; resolveRedirect then returns null, both blocks below
        // are skipped and null is returned.
        String urlString = cleanupUrl(inURL);
        String redir = null;
        try {
            redir = resolveRedirect(urlString);
        } catch(PodcastException e){
            ErrorReporter.warn("fixURL: " + urlString + " " + e.getMessage());
            throw e;
        }
        if(redir != null && redir.equalsIgnoreCase(urlString) && DOUBLE_URL_PATTERN.matcher(urlString).find()){
            if(redir != null && redir.length() != 0) {
                int fpos = redir.lastIndexOf("http");
                if (fpos > 0) {
                    redir = redir.substring(fpos);
                }
            } else {
                ErrorReporter.warn("Null or Empty URL");
                redir = null;
            }
            try {
                redir = resolveRedirect(redir);
            } catch(PodcastException e){
                ErrorReporter.warn("fixURL: " + urlString + " " + e.getMessage());
                throw e;
            }
        }
        // Each pass moves one hop forward; past 20 hops, as with two URLs redirecting to each
        // other, it gives up with a PodcastException.
        int hops = 0;
        while(redir != null && !redir.equalsIgnoreCase(urlString)){
            try{
                if(++hops > 20){
                    throw new PodcastException("ResolveURL: Too many redirects: " + inURL, null);
                }
                // The next hop is fetched before urlString moves, so on exit urlString and redir
                // hold the last two URLs and agree. With A redirecting to B and B answering with
                // no Location, one pass leaves urlString as B and redir as B.
                String tmp = resolveRedirect(redir);
                urlString = redir;
                redir = tmp;
            } catch(PodcastException e){
                ErrorReporter.warn("fixURL: " + redir + " " + e.getMessage());
                throw e;
            }
        }
        // redir is null only when the cleaned URL was null.
        if(redir != null){
            urlString = redir;
        }
        return urlString;
    }

    /**
     * Resolves the URL, falling back to it as given when resolution fails, then loads the feed
     * and, if it has content, inserts a new Podcast and its episodes. The value is the podcast,
     * "No URL", "Could Not Load URL" or the message of any exception caught, which may itself be
     * null.
     */
    public static LoadResult loadPodcast(String inurl){
        LoadResult result = new LoadResult();
        String url = inurl;
        if(url == null || url.length() == 0){
            result.setValue("No URL");
        } else {
            DaoSession session = DashboardCastApplication.getDaoSession();
            PodcastDao podcastDao = session.getPodcastDao();
            PodcastEpisodeDao episodeDao = session.getPodcastEpisodeDao();
            try {
                try {
                    url = fixUrl(url);
                } catch (PodcastException e) {
                    // Fall back to the URL as given
                }
                URL feedUrl = new URL(url);
                List<TagFilter> filters = new ArrayList<TagFilter>();
                filters.add(new RssTagFilter());
                XmlNode node = loadFeed(feedUrl, filters);
                if(node != null && node.childCount() != 0) {
                    Podcast podcast = new Podcast();
                    podcast.readNode(node);
                    // The resolved URL is stored, not the one passed in, so a later loadEpisodes
                    // starts from it.
                    podcast.setUrl(url);
                    List<PodcastEpisode> episodes = podcast.getEpisodes();
                    int size = episodes.size();
                    Date maxDate = null;
                    ErrorReporter.debug("loadPodcast for " + url + " found " + size + " episodes");
                    for(int i = 0; i < size; i++){
                        PodcastEpisode episode = episodes.get(i);
                        Date date = episode.getDate();
                        if(date != null && maxDate == null){
                            maxDate = date;
                        } else if(date != null && date.after(maxDate)){
                            maxDate = date;
                        }
                    }
                    // TODO: Add Date for the newest item
                    podcastDao.insert(podcast);

                    // Write the episodes
                    List<PodcastEpisode> added = podcast.getEpisodes();
                    for(int i = 0; i < size; i++){
                        PodcastEpisode episode = added.get(i);
                        episode.setPodcastId(podcast.getId());
                        episodeDao.insert(episode);
                    }
                    result.setValue(podcast);
                } else {
                    result.setValue("Could Not Load URL");
                }
            } catch (Exception e){
                ErrorReporter.warnException("loadPodcast", e);
                result.setValue(e.getMessage());
            }
        }
        return result;
    }

    /**
     * Refetches the feed at the podcast's stored URL, rereads it into the same object, then swaps
     * its stored episodes for the fresh ones. Results match loadPodcast, plus "No Podcast" for a
     * null argument.
     */
    public static LoadResult loadEpisodes(Podcast podcast){
        LoadResult result = new LoadResult();
        if(podcast == null){
            result.setValue("No Podcast");
        } else {
            String url = podcast.getUrl();
            if (url == null || url.length() == 0) {
                result.setValue("No URL");
            } else {
                try {
                    try {
                        url = fixUrl(url);
                    } catch (PodcastException e) {
                        // Fall back to the stored URL
                    }
                    URL feedUrl = new URL(url);
                    List<TagFilter> filters = new ArrayList<TagFilter>();
                    filters.add(new RssTagFilter());
                    XmlNode node = loadFeed(feedUrl, filters);
                    if (node != null && node.childCount() != 0) {

                        podcast.readNode(node);
                        List<PodcastEpisode> episodes = podcast.getEpisodes();
                        int size = episodes.size();

                        DaoSession session = DashboardCastApplication.getDaoSession();
                        PodcastEpisodeDao episodeDao = session.getPodcastEpisodeDao();
                        // Deleting first makes the new list replace the old one rather than add to
                        // it; a podcast without an id deletes nothing, and its episodes are stored
                        // with a null podcast id.
                        if (podcast.getId() != null) {
                            episodeDao.queryBuilder().where(PodcastEpisodeDao.Properties.PodcastId.eq(podcast.getId())).buildDelete().executeDeleteWithoutDetachingEntities();
                        }
                        for (int i = 0; i < size; i++) {
                            PodcastEpisode episode = episodes.get(i);
                            episode.setPodcastId(podcast.getId());
                            episodeDao.insert(episode);
                        }
                        result.setValue(podcast);
                    } else {
                        result.setValue("Could Not Load URL");
                    }
                } catch (Exception e) {
                    ErrorReporter.warnException("loadEpisodes", e);
                    result.setValue(e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Repeatedly unescapes HTML entities (covering double escaping such as "&amp;amp;"),
     * URL-decodes, maps "|" to "&" and spaces to "%20". Empty input returns null.
     */
    private static String cleanupUrl(String inURL){
        String url = inURL;
        if(url != null && url.length() != 0) {
            try {
                // Matches "&" plus one to four characters other than ";" and then a closing ";",
                // so "&amp;" qualifies but longer names such as "&hellip;" do not.
                Pattern entityPattern = Pattern.compile("&[^;]{1,4};", Pattern.DOTALL);
                Matcher entityMatcher = entityPattern.matcher(url);
                String before = null;

                // Stops once a pass changes nothing, as with "&b=2;" that is no entity
                while(url.length() > 0 && entityMatcher.find() && !url.equals(before)) {
                    before = url;
                    url = Html.fromHtml(url).toString();
                    entityMatcher = entityPattern.matcher(url);
                }
                // Decoding runs after unescaping and turns "+" into a space, which the step below
                // rewrites, so "a+b" ends as "a%20b". A malformed percent sequence makes decode
                // throw IllegalArgumentException, which is not caught here.
                url = URLDecoder.decode(url, "UTF-8");
                if(url.contains("|")) {
                    // Pipes become "&", so "a=1|b=2" turns into "a=1&b=2".
                    url = url.replace("|", "&");
                }
                if(url.contains(" ")) {
                    url = url.replace(" ", "%20");
                }
            } catch (UnsupportedEncodingException e) {
                ErrorReporter.warnException("cleanupURL", e);
            }
        } else {
            ErrorReporter.warn("Null or Empty URL");
            url = null;
        }
        return url;
    }

}
