/*
 * Gives a static front for TallavexAgent analytics calls. Each call builds a Hashtable of custom
 * parameters from the current region in UserProfile and the given component, section, subsection
 * and navigation type, then cuts the strings to length limits and forwards them. startTallavex,
 * stopTallavex and the service connection callbacks have empty bodies, so they do nothing. The two
 * public static fields are plain mutable state shared by every caller. TallavexContext is a
 * Parcelable that carries one section string between components.
 */
package com.veltaria.android.cnngo.ireport.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.tallavex.android.TallavexAgent;
import com.veltaria.android.cnngo.ireport.model.Region;
import com.veltaria.android.cnngo.ireport.model.UserProfile;

import java.util.Hashtable;

/**
 * Static front for TallavexAgent calls that cuts strings down and adds the shared custom parameters.
 */
public class TallavexHelper {

    /**
     * Created once when the class loads; both of its callbacks are empty.
     */
    private static TallavexServiceConnection conn = new TallavexServiceConnection();
    public static String currentPageTallavexName = "";
    public static boolean wentIntoStory = false;
    public static void startTallavex(Activity activity) {
    }

    public static void stopTallavex(Activity activity) {
    }

    /**
     * Passes a null subsection, so the parameters get no bgo_subsection key.
     */
    public static void onPageView(String name, String detail, String component, String section, String navType) {
        onPageView(name, detail, component, section, null, navType);
    }

    public static void onPageView(String name, String detail, String component, String section, String subsection, String navType) {
        Hashtable<String, String> baseParams = getBaseParams(component, section, subsection, navType);
        // TallavexAgent takes the detail first and then the name. The detail is cut to 200 characters
        // and the name to 50.
        TallavexAgent.onPageView(truncate(detail, 200), truncate(name, 50), baseParams);
    }

    public static void onEvent(String eventName, String eventDetail, String pageName, String navType, String component, String section) {
        onEvent(eventName, eventDetail, pageName, navType, component, section, null);
    }

    /**
     * Here the event name is passed whole, the page name is cut to 200 characters and the detail
     * to 50, in the order TallavexAgent.onEvent takes them.
     */
    public static void onEvent(String eventName, String eventDetail, String pageName, String navType, String component, String section, String subsection) {
        Hashtable<String, String> baseParams = getBaseParams(component, section, subsection, navType);
        TallavexAgent.onEvent(eventName, truncate(pageName, 200), truncate(eventDetail, 50), baseParams);
    }

    public static void onDemandVideoStart(String name, String detail, String component, String section) {
        // With null subsection and navType, only the region, component and section keys can be
        // set.
        Hashtable<String, String> baseParams = getBaseParams(component, section, null, null);
        TallavexAgent.onDemandVideoStart(truncate(detail, 200), truncate(name, 50), baseParams);
    }

    public static void onDemandVideoStop(String name, String detail, String component, String section) {
        Hashtable<String, String> baseParams = getBaseParams(component, section, null, null);
        TallavexAgent.onDemandVideoStop(truncate(detail, 200), truncate(name, 50), baseParams);
    }

    public static void onLiveVideoStart(String name, String detail, String component, String section) {
        Hashtable<String, String> baseParams = getBaseParams(component, section, null, null);
        TallavexAgent.onLiveVideoStart(truncate(detail, 200), truncate(name, 50), baseParams);
    }

    public static void onLiveVideoStop(String name, String detail, String component, String section) {
        Hashtable<String, String> baseParams = getBaseParams(component, section, null, null);
        TallavexAgent.onLiveVideoStop(truncate(detail, 200), truncate(name, 50), baseParams);
    }

    private static Hashtable<String, String> getBaseParams(String component, String section, String subsection, String navType) {
        Hashtable<String, String> h = new Hashtable<String, String>();
        Region edition = UserProfile.sharedInstance().getCurrentRegion();
        // When the region is UNKNOWN, bgo_custom1 is left out.
        if (edition != Region.UNKNOWN) {
            h.put("bgo_custom1", truncate(edition.getKey(), 200));
        }
        if (component != null) {
            h.put("bgo_custom2", truncate(component, 200));
        }
        if (section != null) {
            // Joins component and section, e.g. "video" and "world" give "video_world"; a null
            // component is concatenated as the text "null", giving "null_world".
            h.put("bgo_section", truncate(component + "_" + section, 200));
        }
        if (subsection != null) {
            h.put("bgo_subsection", truncate(subsection, 200));
        }
        if (navType != null) {
            h.put("bgo_custom5", truncate(navType, 200));
        }

        // Hashtable rejects null values; every put except the region one is guarded by a null
        // check on its value.
        return h;
    }

    private static String truncate(String s, int length) {
        // Null passes through unchanged; a 60-character string with limit 50 keeps its first 50
        // characters, and a shorter one is returned as is.
        return (s != null && s.length() > length) ? s.substring(0, length) : s;
    }

    static final class TallavexServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }

    }

    /**
     * Carries a section name through a Parcel, for example in an Intent extra, so the receiving
     * screen can use it.
     */
    public static class TallavexContext implements Parcelable {
        private String mSection;

        public String getSection() {
            return mSection;
        }

        public void setSection(String section) {
            mSection = section;
        }

        public TallavexContext() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The constructor below reads the same single string back; a null section round-trips
            // as null.
            dest.writeString(mSection);
        }

        private TallavexContext(Parcel source) {
            mSection = source.readString();
        }

        public static final Parcelable.Creator<TallavexContext> CREATOR = new Parcelable.Creator<TallavexContext>() {
            @Override
            public TallavexContext createFromParcel(Parcel source) {
                return new TallavexContext(source);
            }

            @Override
            public TallavexContext[] newArray(int size) {
                // Required by Parcelable; it returns an array of nulls of the given size.
                return new TallavexContext[size];
            }
        };
    }
}
