/*
 * Abstract function over Throwable whose subclasses supply handleException.
 */
package unnamed

public abstract class ExceptionHandler : (Throwable) -> Unit {

    abstract fun handleException(exception: Throwable)
}
