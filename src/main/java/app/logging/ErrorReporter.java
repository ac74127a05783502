package app.logging;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NonNls;

public final class ErrorReporter {
  private static final LogTree[] EMPTY_TREES = new LogTree[0];

  private static final List<LogTree> plantedTrees = new ArrayList<LogTree>();
  /**
   * Replaced as a whole array on each plant, so the logging loops read a fixed snapshot without
   * locking and never see a list being changed.
   */
  static volatile LogTree[] trees = EMPTY_TREES;

  /**
   * Passes every call on to each planted tree in turn; with none planted, calls do nothing.
   */
  private static final LogTree TREE_OF_SOULS = new LogTree() {
    @Override public final void debug(String message, Object... args) {
      for (LogTree tree : trees) {
        tree.debug(message, args);
      }
    }

    @Override public final void warn(String message, Object... args) {
      for (LogTree tree : trees) {
        tree.warn(message, args);
      }
    }

    @Override public final void error(String message, Object... args) {
      for (LogTree tree : trees) {
        tree.error(message, args);
      }
    }

    @Override public final void error(Throwable t, String message, Object... args) {
      for (LogTree tree : trees) {
        tree.error(t, message, args);
      }
    }

    // Never reached, because every public method here is overridden to pass the call on instead.
    @Override public final void log(int priority, String tag, String message, Throwable t) {
      throw new AssertionError("Missing override for log method.");
    }
  };

  /** Log a debug message with optional format args. */
  public static void debug(@NonNls String message, Object... args) {
    TREE_OF_SOULS.debug(message, args);
  }

  /** Log a warning message with optional format args. */
  public static void warn(@NonNls String message, Object... args) {
    TREE_OF_SOULS.warn(message, args);
  }

  /** Log an error message with optional format args. */
  public static void error(@NonNls String message, Object... args) {
    TREE_OF_SOULS.error(message, args);
  }

  /** Log an error exception and a message with optional format args. */
  public static void error(Throwable t, @NonNls String message, Object... args) {
    TREE_OF_SOULS.error(t, message, args);
  }

  /** Log a debug message; the name other callers use. */
  public static void log(@NonNls String message) {
    debug(message);
  }

  /** Log an error exception with an optional message. */
  public static void log(Throwable t, Object message) {
    error(t, message == null ? null : String.valueOf(message));
  }

  /** Log an error message with its exception. */
  public static void logError(@NonNls String message, Throwable t) {
    error(t, message);
  }

  /** Log a warning message with its exception. */
  public static void warnException(@NonNls String message, Throwable t) {
    warn(message + "\n" + t);
  }

  /** Add a new logging tree. */
  public static void plant(LogTree tree) {
    // Planting this tree into itself would make every call loop back into itself without end.
    if (tree == TREE_OF_SOULS) {
      throw new IllegalArgumentException("Cannot plant Timber into itself.");
    }
    synchronized (plantedTrees) {
      plantedTrees.add(tree);
      // plantedTrees is only changed under its own lock; the copy is published only when complete.
      trees = plantedTrees.toArray(new LogTree[plantedTrees.size()]);
    }
  }
  
  public static abstract class LogTree {
    final ThreadLocal<String> tag = new ThreadLocal<String>();

    /** Log a debug message with optional format args. */
    public void debug(String message, Object... args) {
      logMessage(Log.DEBUG, null, message, args);
    }

    /** Log a warning message with optional format args. */
    public void warn(String message, Object... args) {
      logMessage(Log.WARN, null, message, args);
    }

    /** Log an error message with optional format args. */
    public void error(String message, Object... args) {
      logMessage(Log.ERROR, null, message, args);
    }

    /** Log an error exception and a message with optional format args. */
    public void error(Throwable t, String message, Object... args) {
      logMessage(Log.ERROR, t, message, args);
    }

    private void logMessage(int priority, Throwable t, String message, Object... args) {
      // A tag applies to one call only: it is cleared once read, so later calls on this thread get
      // null unless it is set again.
      String tag = this.tag.get();
      if (tag != null) {
        this.tag.remove();
      }
      // An empty message is handled like null.
      if (message != null && message.length() == 0) {
        message = null;
      }
      if (message == null) {
        if (t == null) {
          return; // Swallow message if it's null and there's no throwable.
        }
        message = stackTraceToString(t);
      } else {
        // Formatting only happens when args are given, so a message holding a literal '%' with no
        // args passes through unchanged.
        if (args.length > 0) {
          message = String.format(message, args);
        }
        if (t != null) {
          message += "\n" + stackTraceToString(t);
        }
      }

      log(priority, tag, message, t);
    }

    /**
     * Renders the full printed stack trace, including causes, as one string.
     */
    private static String stackTraceToString(Throwable t) {
      StringWriter sw = new StringWriter(256);
      PrintWriter pw = new PrintWriter(sw, false);
      t.printStackTrace(pw);
      pw.flush();
      return sw.toString();
    }

    public abstract void log(int priority, String tag, String message, Throwable t);
  }
  }
