/*
 * Holds the podcast storage path under external storage, the action and extra strings used to tag
 * podcast events, and an HTML entity decoder. decodeHtmlEntities replaces known entities from a
 * lazily built list, then strips any entity-like text that is left.
 */
package com.torrira.dashboardcast.podcasts;

import android.os.Environment;

import com.torrira.dashboardcast.utils.Pair;
import com.torrira.dashboardcast.utils.PairList;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PodcastUtils{
    private static PairList<String, String> ENTITY_MAP = null;
    public static final String TAG = PodcastUtils.class.getSimpleName();
    public static String PODCAST_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/podcasts/";

    public static String PODCAST_EVENT_ACTION = "com.torrira.dashboardcast.podcast_event";
    public static String PODCAST_ADDED_ACTION = "com.torrira.dashboardcast.podcast_added_action";
    public static String PODCAST_EXTRA = "com.torrira.dashboardcast.podcast";
    public static String SUBSCRIBE_ACTION = "com.torrira.dashboardcast.subscribe_action";
    public static String DELETE_ACTION = "com.torrira.dashboardcast.delete_action";

    public PodcastUtils(){}


    public static String decodeHtmlEntities(String inStr){
        String ret = inStr;
        if(inStr != null && inStr.length() != 0) {

            Pattern pat = Pattern.compile("&#?[^;]{1,5};", Pattern.DOTALL);
            Matcher mat = pat.matcher(inStr);
            if(inStr.length() != 0 && mat.find()) {

                // Built on the first call that finds an entity and kept in a static field shared
                // by all later calls.
                if (ENTITY_MAP == null) {
                    ENTITY_MAP = new PairList<>();
                    ENTITY_MAP.addPair("&quot;", "\"");
                    ENTITY_MAP.addPair("&amp;", "&");
                    ENTITY_MAP.addPair("&amp;", "&");
                    ENTITY_MAP.addPair("&nbsp;", " ");
                    ENTITY_MAP.addPair("&lt;", "<");
                    ENTITY_MAP.addPair("&gt;", ">");
                    ENTITY_MAP.addPair("&lsquo;", "'");
                    ENTITY_MAP.addPair("&rsquo;", "'");
                    ENTITY_MAP.addPair("&tilde;", "~");
                    ENTITY_MAP.addPair("&nbsp;", " ");
                    ENTITY_MAP.addPair("&#8211;", "-");
                    ENTITY_MAP.addPair("&#8212;", "-");
                    ENTITY_MAP.addPair("&#8216;", "'");
                    ENTITY_MAP.addPair("&#8217;", "'");
                    ENTITY_MAP.addPair("&#8218;", "'");
                    ENTITY_MAP.addPair("&#8220;", "\"");
                    ENTITY_MAP.addPair("&#8221;", "\"");
                    ENTITY_MAP.addPair("&#8222;", "\"");
                    ENTITY_MAP.addPair("&#8230;", "...");
                }

                String replacement;
                // Entries run in list order, and each key is compiled as a regex and replaced
                // everywhere, so "&amp;lt;" first becomes "&lt;" and then "<" because the &amp;
                // entry comes before &lt;.
                for (Pair<String, String> entry : ENTITY_MAP) {
                    String key = entry.first;
                    replacement = entry.second;
                    Pattern p = Pattern.compile(key, Pattern.DOTALL);
                    Matcher m = p.matcher(inStr);

                    if (inStr.length() > 0 && m.find()) {
                        inStr = m.replaceAll(replacement);
                    }
                }
                // Whatever still looks like an entity, with up to five characters between "&" and
                // ";", is deleted, so "Tom &amp; Jerry &copy;" ends as "Tom & Jerry ". Null or
                // empty input, or input with no entity, is returned unchanged.
                pat = Pattern.compile("&#?[^;]{1,5};", Pattern.DOTALL);
                mat = pat.matcher(inStr);
                if(mat.find()) {
                    inStr = mat.replaceAll("");
                }
            }
            ret = inStr;
        }
        return ret;
    }

}
