/*
 * Stand-in for droid-fu's BetterDefaultActivity (com.github.droidfu, served by no registry): the base class of the
 * app's screens, with the one member they call, isApplicationBroughtToBackground().
 */
package com.github.droidfu.activities;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

public class BetterDefaultActivity extends Activity {

    /** The app's activities that are started and not yet stopped, whatever their base class. */
    private static final Set<Activity> STARTED = new HashSet<Activity>();

    private static Application registered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Application application = getApplication();
        if (registered != application) {
            registered = application;
            STARTED.clear();
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityStarted(Activity activity) {
                    STARTED.add(activity);
                }

                public void onActivityStopped(Activity activity) {
                    STARTED.remove(activity);
                }

                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                public void onActivityResumed(Activity activity) {
                }

                public void onActivityPaused(Activity activity) {
                }

                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                public void onActivityDestroyed(Activity activity) {
                    STARTED.remove(activity);
                }
            });
        }
    }

    /**
     * True when, once this activity has stopped, none of the app's activities is started any more: the user has
     * left the app (Home key, another app), not moved to another of its screens, which starts before this one stops.
     */
    public boolean isApplicationBroughtToBackground() {
        STARTED.remove(this);
        return STARTED.isEmpty();
    }
}
