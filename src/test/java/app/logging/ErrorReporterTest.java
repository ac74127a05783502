/*
 * Plants a recording log tree in ErrorReporter and checks the priority, formatted message and
 * throwable that each logging call passes on to it.
 */
package app.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorReporterTest {

    static final class Recorder extends ErrorReporter.LogTree {
        final List<Object[]> lines = new ArrayList<Object[]>();

        @Override
        public void log(int priority, String tag, String message, Throwable t) {
            lines.add(new Object[] {priority, message, t});
        }
    }

    @Test
    public void plantedTreesReceiveFormattedMessages() {
        Recorder recorder = new Recorder();
        ErrorReporter.plant(recorder);
        IllegalStateException failure = new IllegalStateException("boom");

        ErrorReporter.debug("loaded %d of %s", 3, "feeds");
        // With no arguments the message is passed through unchanged, so the lone % is not read as
        // a format specifier.
        ErrorReporter.warn("100% literal");
        ErrorReporter.error(failure, "server %s", "stopped");
        // A null message with a throwable still logs, with only the stack trace as the message.
        ErrorReporter.error(failure, null);
        // A null message without a throwable logs nothing, which is why five calls give four
        // lines.
        ErrorReporter.debug(null);

        assertEquals(4, recorder.lines.size());
        assertEquals(Log.DEBUG, recorder.lines.get(0)[0]);
        assertEquals("loaded 3 of feeds", recorder.lines.get(0)[1]);
        assertEquals(Log.WARN, recorder.lines.get(1)[0]);
        assertEquals("100% literal", recorder.lines.get(1)[1]);
        assertEquals(Log.ERROR, recorder.lines.get(2)[0]);
        String withTrace = (String) recorder.lines.get(2)[1];
        // The formatted text is followed by a newline and the stack trace, and the same throwable
        // object is also handed over.
        assertTrue(withTrace, withTrace.startsWith("server stopped\njava.lang.IllegalStateException: boom"));
        assertSame(failure, recorder.lines.get(2)[2]);
        assertTrue(((String) recorder.lines.get(3)[1]).startsWith("java.lang.IllegalStateException: boom"));
    }
}
