/*
 * Open subclass of ServiceBaseParent that adds no members of its own.
 */
package unnamed

public open class ServiceBase : ServiceBaseParent()
