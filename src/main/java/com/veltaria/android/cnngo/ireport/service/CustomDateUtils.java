package com.veltaria.android.cnngo.ireport.service;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.widget.TextView;

import com.veltaria.android.cnngo.R;
import com.veltaria.android.cnngo.ireport.model.Region;
import com.veltaria.android.cnngo.ireport.model.UserProfile;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Utility class for formatting dates in different locales. Typically these formatters
 * are used to format the timestamps displayed while browsing articles.
 */
public class CustomDateUtils {
    private static final String TAG = CnnLog.getTag(CustomDateUtils.class);

    public static final long SECOND_IN_MILLIS = 1000;
    public static final long MINUTE_IN_MILLIS = 60 * SECOND_IN_MILLIS;
    public static final long HOUR_IN_MILLIS = 60 * MINUTE_IN_MILLIS;
    /**
     * 86,400,000 ms per day; a week is 604,800,000.
     */
    public static final long DAY_IN_MILLIS = 24 * HOUR_IN_MILLIS;
    public static final long WEEK_IN_MILLIS = 7 * DAY_IN_MILLIS;
    
    /** GMT timezone */
    public static final TimeZone TZ_GMT = TimeZone.getTimeZone("Etc/GMT");

    /** Timezone for Hong Kong */
    public static final TimeZone TZ_HK = TimeZone.getTimeZone("Asia/Hong_Kong");

    /** US Eastern timezone used for feed and article timestamps */
    public static final TimeZone TZ_CNN = TimeZone.getTimeZone("America/New_York");

    private static final String ARTICLE_TIMESTAMP_FORMAT = "MMMMM d, yyyy h:mm aaa";
    /**
     * "kk" is the 1–24 hour, so 14:05 prints "1405" and five past midnight prints "2405".
     */
    private static final String HONG_KONG_EXTENSTION  = "kkmm";
    
    private static final String LONG_ARTICLE_TIMESTAMP_FORMAT = "h:mmaaa z, E MMMMM d, yyyy";
    private static final String LONG_ARTICLE_TIMESTAMP_FORMAT_INTL = "MMMM d, yyyy '-- Updated' kkmm 'GMT'";
    
    private static final String WEATHER_TIMESTAMP_FORMAT = "h:mm a";
    
    private CustomDateUtils() { }
    
    /**
     * Returns a format for article timestamps, shown in the
     * US Eastern timezone.
     */
    public static DateFormat getArticleTimestampFormat() {
        // Each getter builds a new SimpleDateFormat, so a caller can change or use its copy
        // without affecting anyone else.
        DateFormat ret = new SimpleDateFormat(ARTICLE_TIMESTAMP_FORMAT);
        ret.setTimeZone(TZ_CNN);
        return ret;
    }

    /**
     * Weather timestamps should always be shown in the users default
     * timezone.
     */
    public static DateFormat getWeatherTimestampFormat() {
        DateFormat ret = new SimpleDateFormat(WEATHER_TIMESTAMP_FORMAT);
        ret.setTimeZone(TimeZone.getDefault());
        return ret;
    }

    /**
     * Returns a format for displaying the long version of
     * an article timestamp (ie, while reading an article).
     */
    public static DateFormat getLongArticleTimestampFormat() {
        DateFormat ret;
        // The region is read on every call, so a region change takes effect the next time a format
        // is requested.
        if (UserProfile.sharedInstance().getCurrentRegion() == Region.INTERNATIONAL) {
            ret = new SimpleDateFormat(LONG_ARTICLE_TIMESTAMP_FORMAT_INTL);
            ret.setTimeZone(TZ_GMT);
        } else {
            ret = new SimpleDateFormat(LONG_ARTICLE_TIMESTAMP_FORMAT);
            ret.setTimeZone(TZ_CNN);
        }
        return ret;
    }

    public static DateFormat getHongKongExtension() {
        DateFormat ret = new SimpleDateFormat(HONG_KONG_EXTENSTION);
        ret.setTimeZone(TZ_HK);
        return ret;
    }
    
    /**
     * Properly formats the timestamp relative to the current time.
     * Note that the view will be modified synchronously and must be
     * called from the main thread. 
     */
    public static void setUpdatedText(TextView updatedTextView, long updatedTimestamp, DateFormat longFormat) {
        long now = System.currentTimeMillis();
        
        // Equal timestamps count as past. Under 60,000 ms always shows "1 minute ago". From 4
        // hours on, the absolute longFormat text is shown instead.
        boolean showRelativeTimestamp = now >= updatedTimestamp;
        if (showRelativeTimestamp) {
            // note that we might need to switch to an intl format anyway.
            final long delta = Math.abs(now - updatedTimestamp);
            
            int color = android.graphics.Color.WHITE;
            // Color is set only on this path. The future-timestamp path leaves whatever color the
            // view already had.
            updatedTextView.setTextColor(color);
        
            final String relativeUpdateTimestamp;
            if (delta < MINUTE_IN_MILLIS) {
                relativeUpdateTimestamp = "1 minute ago";
            } else if (delta < HOUR_IN_MILLIS) {
                // Integer division truncates: 150,000 ms gives "2 minutes ago", and 9,000,000 ms
                // (2.5 h) later gives "2 hours ago".
                relativeUpdateTimestamp = delta / MINUTE_IN_MILLIS + " minutes ago";
            } else if (delta < 2 * HOUR_IN_MILLIS) {
                relativeUpdateTimestamp = delta / HOUR_IN_MILLIS + " hour ago";
            } else if (delta < 4 * HOUR_IN_MILLIS) {
                relativeUpdateTimestamp = delta / HOUR_IN_MILLIS + " hours ago";
            } else {
                // International users also get the Hong Kong time appended, e.g. "... (1405 HKT)".
                if (UserProfile.sharedInstance().getCurrentRegion() == Region.INTERNATIONAL) {
                    relativeUpdateTimestamp = longFormat.format(new Date(updatedTimestamp)) + " (" + getHongKongExtension().format(new Date(updatedTimestamp)) + " HKT)";
                } else {
                    relativeUpdateTimestamp = longFormat.format(new Date(updatedTimestamp));
                }
            }
            updatedTextView.setText(relativeUpdateTimestamp);
        } else {
            // This happens if someone updates the timestamp into the future
            // so we'd rather show nothing than something bogus
            // like "-99 minutes ago" 
            Log.e(TAG, "Time is in the future: " + new Date(updatedTimestamp));
            updatedTextView.setText("");
        }
    }
    
    // Formats a radio date, prepending "Today" or "Yesterday" where it applies
    public static String formatRadioDate(Context context, Date rawDate) {
        StringBuilder createdAt = new StringBuilder();
        
        // Day boundaries use the device's default time zone.
        Calendar startOfToday = Calendar.getInstance();
        startOfToday.set(Calendar.HOUR_OF_DAY, 0);
        startOfToday.set(Calendar.MINUTE, 0);
        startOfToday.set(Calendar.SECOND, 0);
        startOfToday.set(Calendar.MILLISECOND, 0);

        Calendar startOfYesterday = Calendar.getInstance();
        startOfYesterday.setTime(startOfToday.getTime());
        startOfYesterday.add(Calendar.DATE, -1);
        
        Calendar changeTSCal = Calendar.getInstance();
        changeTSCal.setTime(rawDate);
        Resources res = context.getResources();
        // after() is strict. A time exactly at midnight today falls into "Yesterday", and exactly
        // midnight yesterday gets the full date.
        if (changeTSCal.after(startOfToday)) {
            // Today
            createdAt.append(res.getString(R.string.radio_date_today)).append(',');
        } else if (changeTSCal.after(startOfYesterday)) {
            // Yesterday
            createdAt.append(res.getString(R.string.radio_date_yesterday)).append(',');
        } else {
            // further in the past, just use a date
            createdAt.append(android.text.format.DateFormat.getDateFormat(context).format(rawDate));
        }
        // Gives e.g. "Today, 3:07 PM" with the label from resources. The time follows the device's
        // 12/24-hour setting.
        createdAt.append(" "); //$NON-NLS-1$
        createdAt.append(android.text.format.DateFormat.getTimeFormat(context).format(rawDate));

        return createdAt.toString();
    }

}
