package app.dns.reconnect;

import android.graphics.Typeface;

public final class LoadResult {
    public final Typeface typeface;
    // 0 when loaded, else a FontsContractCompat.FontRequestCallback failure reason (-3: load failed)
    public final int code;

    public LoadResult(Typeface typeface) {
        this.typeface = typeface;
        this.code = 0;
    }

    public LoadResult(int code) {
        this.typeface = null;
        this.code = code;
    }
}
