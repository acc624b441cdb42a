/*
 * Registers lifecycle callbacks on one activity after Kotlin null checks, which throw
 * NullPointerException when either the activity or the callback is null.
 */
package app.dns.reconnect;

import android.app.Activity;
import android.app.Application;

import kotlin.jvm.internal.Intrinsics;

public abstract class LifecycleRegistrar {
    public static final void register(Activity activity, Application.ActivityLifecycleCallbacks callback) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(callback, "callback");
        activity.registerActivityLifecycleCallbacks(callback);
    }
}
