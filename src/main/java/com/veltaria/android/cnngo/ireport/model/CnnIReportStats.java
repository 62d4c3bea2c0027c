/*
 * A read-only set of story, vetted and comment counts for one reporting period; the nested Period
 * maps a span in seconds to DAILY or ALL.
 */
package com.veltaria.android.cnngo.ireport.model;

public class CnnIReportStats {

    public enum Period {
        DAILY, ALL;

        /**
         * 86400 seconds (one day) gives DAILY and 0 gives ALL; any other value, such as 3600,
         * matches no case and returns null.
         */
        public static Period fromSecs(int secs) {
            Period period = null;
            switch (secs) {
            case 86400:
                period = DAILY;
                break;
            case 0:
                period = ALL;
                break;
            }

            return period;
        }
    }

    /**
     * Values are stored as given, so period may be null if it came from fromSecs.
     */
    public CnnIReportStats(Period period, int storyCount, int vettedCount, int commentCount) {
        this.period = period;
        this.storyCount = storyCount;
        this.vettedCount = vettedCount;
        this.commentCount = commentCount;
    }

    private Period period;
    private int storyCount;
    private int vettedCount;
    private int commentCount;

    public Period getPeriod() {
        return period;
    }

    public int getStoryCount() {
        return storyCount;
    }

    public int getVettedCount() {
        return vettedCount;
    }

    public int getCommentCount() {
        return commentCount;
    }
}
