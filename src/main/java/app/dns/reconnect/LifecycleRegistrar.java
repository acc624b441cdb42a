package app.dns.reconnect;

import android.app.Activity;
import android.app.Application;

public abstract class LifecycleRegistrar {
    public static final void register(Activity activity, Application.ActivityLifecycleCallbacks callback) {
        kp.h(activity, "activity");
        kp.h(callback, "callback");
        activity.registerActivityLifecycleCallbacks(callback);
    }
}
