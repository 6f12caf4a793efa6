/*
 * Defines three priority levels; declaration order sets their ordinal and compareTo order.
 */
package unnamed;

public enum Priority {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}
