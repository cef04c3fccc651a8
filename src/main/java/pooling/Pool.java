package pooling;

import androidx.core.util.Pools;

/** A thread-safe pool of at most maxPoolSize instances: androidx.core's SynchronizedPool. */
public class Pool<T> extends Pools.SynchronizedPool<T> {

    /**
     * maxPoolSize must be positive, or the androidx pool's constructor throws.
     */
    public Pool(int maxPoolSize) {
        super(maxPoolSize);
    }
}
