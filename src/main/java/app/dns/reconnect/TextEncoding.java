/*
 * Exposes UTF-8 as a single shared Charset constant from the standard library.
 */
package app.dns.reconnect;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class TextEncoding {
    public static final Charset CHARSET = StandardCharsets.UTF_8;
}
