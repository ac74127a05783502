/*
 * Parses a small RSS feed and several edge-case documents with XmlLoader and checks the XmlNode
 * tree that results. For the feed, the parser gets an RssTagFilter: the root holds the top-level
 * element, CDATA text comes through as written, attributes can be read, and tags the filter does
 * not keep are dropped. Other cases check that a nested element of the same name stays under its
 * parent and that XmlTextReader.readAll respects mark and reset. They also check that unclosed or
 * empty input gives no nodes and that an IOException from the stream becomes an XmlParseException
 * carrying it as its cause.
 */
package com.torrira.dashboardcast.utils.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.torrira.dashboardcast.podcasts.RssTagFilter;
import com.torrira.dashboardcast.utils.XmlTextReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlLoaderTest {

    /**
     * The feed has a declaration, a comment, a namespaced image tag and two items, one with a
     * pubDate and one with a guid.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!-- generated -->\n"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n"
            + "  <channel>\n"
            + "    <title>Morning Show</title>\n"
            + "    <description><![CDATA[News & <b>talk</b>]]></description>\n"
            + "    <language>en</language>\n"
            + "    <itunes:image href=\"http://127.0.0.1/cover.png\"/>\n"
            + "    <item>\n"
            + "      <title>Episode 2</title>\n"
            + "      <pubDate>Tue, 02 Jan 2018 06:00:00 GMT</pubDate>\n"
            + "      <enclosure url=\"http://127.0.0.1/ep2.mp3\" length=\"1\" type=\"audio/mpeg\"/>\n"
            + "    </item>\n"
            + "    <item>\n"
            + "      <title>Episode 1</title>\n"
            + "      <guid>ep1</guid>\n"
            + "      <enclosure url=\"http://127.0.0.1/ep1.mp3\" length=\"1\" type=\"audio/mpeg\"/>\n"
            + "    </item>\n"
            + "  </channel>\n"
            + "</rss>\n";

    private static XmlNode load(String content) throws XmlParseException {
        XmlLoader loader = new XmlLoader(content);
        // Replaces the parser's filter list with just the RSS filter. The other cases leave the
        // filters as XmlLoader sets them.
        loader.parser.filters = new ArrayList<TagFilter>(Collections.singletonList(new RssTagFilter()));
        return loader.load();
    }

    @Test
    public void rssFeedParsesIntoChannelAndItems() throws Exception {
        XmlNode root = load(FEED);

        XmlNode channel = root.findDescendant("channel");
        assertNotNull(channel);
        // findDescendant and the explicit rss/channel path must reach the very same node.
        assertSame(channel, root.getChild("rss").getChild("channel"));
        assertEquals("Morning Show", channel.getChild("title").text);
        // The CDATA content keeps its & and its markup as plain text.
        assertEquals("News & <b>talk</b>", channel.getChild("description").text);
        assertEquals("http://127.0.0.1/cover.png", channel.getChild("itunes:image").getAttribute("href"));
        // tags outside the RSS filter's list are skipped
        assertNull(channel.getChild("language"));

        ArrayList<XmlNode> items = new ArrayList<XmlNode>();
        // collectByName gathers the items in document order, so index 0 is Episode 2.
        root.collectByName(root, "item", items);
        assertEquals(2, items.size());
        assertEquals("Episode 2", items.get(0).getChild("title").text);
        assertEquals("Tue, 02 Jan 2018 06:00:00 GMT", items.get(0).getChild("pubDate").text);
        assertEquals("http://127.0.0.1/ep2.mp3", items.get(0).getChild("enclosure").getAttribute("url"));
        assertEquals("Episode 1", items.get(1).getChild("title").text);
        // guid is dropped like language, while title and enclosure are kept.
        assertNull(items.get(1).getChild("guid"));
        assertEquals("http://127.0.0.1/ep1.mp3", items.get(1).getChild("enclosure").getAttribute("url"));
    }

    @Test
    public void elementsAreAddedOnceUnderTheirParents() throws Exception {
        // a self-closing tag that ends the input
        assertEquals(1, new XmlLoader("<a/>").load().childCount());
        // a second top-level element
        assertEquals("y", new XmlLoader("<a>x</a><b>y</b>").load().getChild("b").text);
        // an element inside one of the same name
        XmlNode outer = new XmlLoader("<c t=\"1\"><c t=\"2\">z</c></c>").load().getChild("c");
        assertEquals("2", outer.getChild("c").getAttribute("t"));
    }

    @Test
    public void readAllAfterResetReadsFromTheMark() throws Exception {
        XmlTextReader reader = new XmlTextReader(new StringReader("<a>x</a>"));
        reader.mark(100);
        // Skips past the end of the 8-character input; the mark limit of 100 covers that.
        reader.skip(100);
        reader.reset();
        // After reset, readAll returns everything from the mark, which here is the whole input.
        assertEquals("<a>x</a>", reader.readAll().toString());
    }

    @Test
    public void malformedDocumentGivesNoNodes() throws Exception {
        // the channel is never closed, so no element matches and the root stays empty
        XmlNode root = load("<rss><channel><title>Broken</title>");
        assertEquals(0, root.childCount());
        // Empty input gives null, not an empty root.
        assertNull(load(""));
    }

    @Test
    public void unreadableStreamIsAParseError() {
        InputStream failing = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        };
        try {
            // The first read already throws, so parse cannot read anything.
            new XmlParser().parse(failing);
            fail("expected XmlParseException");
        } catch (XmlParseException e) {
            // The parse error keeps the stream's IOException as its cause.
            assertEquals("connection reset", e.getCause().getMessage());
        }
    }
}
