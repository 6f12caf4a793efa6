/*
 * Checks that a reference is non-null and returns it, or throws NullPointerException carrying the
 * given message.
 */
package unnamed;

import java.util.Objects;

public class Preconditions {

    /**
     * @noinspection unchecked
     */
    public static <T> T checkNotNull(T reference) {
        return checkNotNull(reference, "");
    }

    /**
     * @noinspection unchecked
     */
    public static <T> T checkNotNull(T reference, String message) {
        Objects.requireNonNull(reference, message);
        return reference;
    }

}
