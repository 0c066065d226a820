/*
 * Logging contract with tagged methods for many severity levels, plus untagged format variants for
 * verbose, debug, info and warn.
 */
package com.valrara.chunyu.widget;

public interface Logger {

    public void verbose(String tag, String text);

    /**
     * The format variants take a format string and arguments instead of a tag and text.
     */
    public void verboseFormat(String format, Object... args);

    public void debug(String tag, String text);

    public void debugFormat(String format, Object... args);

    public void info(String tag, String text);

    public void infoFormat(String format, Object... args);

    public void warn(String tag, String text);

    public void warnFormat(String format, Object... args);

    public void error(String tag, String text);

    public void fatal(String tag, String text);

    public void trace(String tag, String text);

    public void notice(String tag, String text);

    public void alert(String tag, String text);

    public void emergency(String tag, String text);

    public void critical(String tag, String text);

    public void dump(String tag, String text);

    public void fine(String tag, String text);

    public void report(String tag, String text);
}
