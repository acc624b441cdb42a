/*
 * Renders raw bytes as printable ASCII text, so that control characters, quotes, backslashes and
 * high bytes survive as escape sequences.
 */
package app.dns.reconnect;

public final class TextEscaper {
    // C-style escapes; other bytes outside printable ASCII become three octal digits.
    public static String escapeBytes(ByteSequence input) {
        StringBuilder sb = new StringBuilder(input.bytes.length);
        for (byte b : input.bytes) {
            switch (b) {
                case 0x07: sb.append("\\a"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case 0x0b: sb.append("\\v"); break;
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\\'"); break;
                case '"': sb.append("\\\""); break;
                default:
                    // Java bytes are signed, so every byte from 0x80 upward is negative here. Such
                    // bytes fail this test and take the octal branch.
                    if (b >= 0x20 && b <= 0x7e) {
                        sb.append((char) b);
                    } else {
                        // The shifts work on the sign-extended int, and the masks keep 2, 3 and 3
                        // bits. For example, -1 (0xff) gives the digits 3, 7 and 7, written as
                        // \377.
                        sb.append('\\').append((char) ('0' + ((b >>> 6) & 3)))
                            .append((char) ('0' + ((b >>> 3) & 7))).append((char) ('0' + (b & 7)));
                    }
            }
        }
        return sb.toString();
    }
}
