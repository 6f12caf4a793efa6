/*
 * Abstracts creating an ExecutorService from a thread factory and a thread count.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

public interface ExecutorFactory {
    ExecutorService newExecutorService(ThreadFactory threadFactory, int threadCount);
}
