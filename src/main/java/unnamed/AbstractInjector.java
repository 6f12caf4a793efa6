/*
 * Answers ServiceContainer lookups through providers supplied by subclasses; getService turns a
 * missing provider into null, while getSet calls get on the set provider directly.
 */
package unnamed;

import java.util.Set;

public abstract class AbstractInjector implements ServiceContainer {
    @Override
    public <T> T getService(Class<T> type) {
        ServiceProvider provider = getProvider(type);
        if (provider == null) {
            return null;
        }
        return (T) provider.get();
    }

    @Override
    public <T> Set<T> getSet(Class<T> type) {
        return (Set) getSetProvider(type).get();
    }
}
