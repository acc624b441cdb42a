/*
 * Callable that runs ResultLoader.load, typically on a worker thread. Its type field decides how
 * arg is turned into the request list passed to the loader.
 */
package app.dns.reconnect;

import android.content.Context;

import androidx.core.provider.FontRequest;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

public final class LoadTask implements Callable {
    public final int type;
    public final String name;
    public final Context context;
    public final Object arg;
    public final int flags;

    @Override
    public final Object call() {
        switch (this.type) {
            case 0:
                // Type 0 expects one non-null FontRequest and wraps it in a one-element list. A
                // null arg throws NullPointerException here, outside any catch, so it reaches the
                // caller.
                return ResultLoader.load(this.name, this.context, Collections.singletonList(Objects.requireNonNull((FontRequest) this.arg)), this.flags);
            default:
                try {
                    // Every type other than 0 expects arg to already be a List of requests.
                    return ResultLoader.load(this.name, this.context, (List) this.arg, this.flags);
                } catch (Throwable unused) {
                    // Any failure is reported as result code -3.
                    return new LoadResult(-3);
                }
        }
    }

    public LoadTask(String name, Context context, Object arg, int flags, int type) {
        this.type = type;
        this.name = name;
        this.context = context;
        this.arg = arg;
        this.flags = flags;
    }
}
