/*
 * Loads a typeface from a list of font provider requests. The LoadResult it returns holds either
 * the typeface or the reason for the most recent failure.
 */
package app.dns.reconnect;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import androidx.core.graphics.TypefaceCompat;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;

import java.util.List;

public final class ResultLoader {
    // Fetches each request from its font provider in turn; the first one that builds a typeface wins.
    public static LoadResult load(String name, Context context, List<FontRequest> requests, int style) {
        // The code starts as the load-error reason, so an empty request list yields -3. After
        // failures, only the latest reason survives.
        int code = FontsContractCompat.FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR;
        for (FontRequest request : requests) {
            FontsContractCompat.FontFamilyResult family;
            try {
                // The fetch runs with no cancellation signal and returns only once the provider
                // has answered.
                family = FontsContractCompat.fetchFonts(context, null, request);
            } catch (PackageManager.NameNotFoundException e) {
                // A missing provider records provider-not-found, and the loop moves on to the next
                // request.
                code = FontsContractCompat.FontRequestCallback.FAIL_REASON_PROVIDER_NOT_FOUND;
                continue;
            }
            if (family.getStatusCode() != FontsContractCompat.FontFamilyResult.STATUS_OK) {
                // Wrong certificates get their own reason. Every other non-OK status counts as a
                // load error.
                code = family.getStatusCode() == FontsContractCompat.FontFamilyResult.STATUS_WRONG_CERTIFICATES
                        ? FontsContractCompat.FontRequestCallback.FAIL_REASON_WRONG_CERTIFICATES
                        : FontsContractCompat.FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR;
                continue;
            }
            Typeface typeface = TypefaceCompat.createFromFontInfo(context, null, family.getFonts(), style);
            // A null typeface keeps the earlier code. For example, if the first request has wrong
            // certificates and the second builds nothing, the result carries the
            // wrong-certificates reason.
            if (typeface != null) {
                return new LoadResult(typeface);
            }
        }
        return new LoadResult(code);
    }
}
