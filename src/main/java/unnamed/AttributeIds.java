/*
 * Exposes a fixed table of ten integer ids as ATTRIBUTE_IDS.
 */
package unnamed;

public final class AttributeIds extends AttributeIdsBase {
    public static final int[] ATTRIBUTE_IDS = {0, 11, 13, 14, 19, 25, 28, 21, 22, 26};
}
