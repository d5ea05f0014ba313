/*
 * Collects lines timed in wall-clock milliseconds since the last start() or reset() and prints
 * them with System.out in dumpToLog(). start() replaces the line list and writes a header;
 * addSplit() appends the elapsed time and also passes the split to Util.log. timer1 and timer2 are
 * shared instances.
 */
package com.eldelin.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimingLogger {
    private static String          TAG    = "TimingLogger";
    private List<String>           logs;
    private long                   startTime                  = 0;

    public static TimingLogger timer1 = new TimingLogger("");
    public static TimingLogger timer2 = new TimingLogger("");

    public TimingLogger(String startTag) {
        start(startTag);
    }

    public synchronized void addSplit(String split) {
        logs.add(String.format(" %d ms, %s", getTimeSpent(), split));
        Util.log("TimingLogger split: " + split);
    }

    /**
     * END lines are added to the list itself, so a second dump prints the first dump's lines
     * again.
     */
    public synchronized void dumpToLog() {
        logs.add(String.format("END, %d ms.", getTimeSpent()));
        logs.add("-----------");
        for (String l : logs) {
            System.out.println(l);

        }
    }

    private long getTimeSpent() {
        return new Date().getTime() - startTime;
    }

    public void reset() {
        startTime = new Date().getTime();
    }

    public synchronized void start(String startTag) {
        logs = new ArrayList<String>();
        reset();
        logs.add("-----------");
        logs.add(TAG + startTag + " BEGIN:");
    }
}
