/*
 * Static attribute id arrays that mix framework attributes with fixed numeric ids. Each array is
 * built once in the static initializer, and its element order sets the index each attribute holds.
 */
package app.dns.reconnect;

public abstract class StyleIds {
    public static final int[] attrsPrimary;
    public static final int[] attrsSecondary;
    public static final int[] emptyArrayA;
    public static final int[] emptyArrayB;
    public static final int[] attrsTertiary;

    static {
        attrsPrimary = new int[]{android.R.attr.color, android.R.attr.alpha, android.R.attr.lStar, 2130903086, 2130903669};
        attrsSecondary = new int[]{2130903552, 2130903553, 2130903554, 2130903555, 2130903556, 2130903557, 2130903558, 2130903559};
        // Two separate zero-length arrays.
        emptyArrayA = new int[]{};
        emptyArrayB = new int[]{};
        attrsTertiary = new int[]{android.R.attr.color, android.R.attr.offset};
    }
}
