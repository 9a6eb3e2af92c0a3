/*
 * Fixed-capacity object pools that hand out and take back instances in last-in, first-out order,
 * using an array filled from index 0 up to size. SimplePool does no locking. SynchronizedPool runs
 * both calls through the parent logic under one private lock, so acquire and release on it never
 * interleave.
 */
package android.support.pool;

public final class Pools {

    public static class SimplePool<T> {
        /**
         * Slots 0 to size-1 hold pooled objects; every slot from size upward is null.
         */
        private final Object[] pool;
        private int size;

        public SimplePool(int maxPoolSize) {
            if (maxPoolSize <= 0) {
                throw new IllegalArgumentException("The max pool size must be > 0");
            }
            this.pool = new Object[maxPoolSize];
        }

        public T acquire() {
            if (this.size <= 0) {
                return null;
            }
            Object instance = this.pool[this.size - 1];
            // Clears the vacated slot so the pool keeps no reference to an instance it has handed
            // out.
            this.pool[this.size - 1] = null;
            this.size--;
            return (T) instance;
        }

        public boolean release(T instance) {
            if (isInPool(instance)) {
                throw new IllegalStateException("Already in the pool!");
            } else if (this.size >= this.pool.length) {
                return false;
            } else {
                this.pool[this.size] = instance;
                this.size++;
                return true;
            }
        }

        /**
         * Scans only the filled slots and compares by identity (==), so the cost grows with size
         * and two equal but distinct objects can both be pooled.
         */
        private boolean isInPool(T instance) {
            boolean found = false;
            for (int i = 0; i < this.size; i++) {
                if (this.pool[i] == instance) {
                    found = true;
                    break;
                }
            }
            return found;
        }
    }

    public static class SynchronizedPool<T> extends SimplePool<T> {
        private final Object lock = new Object();

        public SynchronizedPool(int maxPoolSize) {
            super(maxPoolSize);
        }

        @Override
        public T acquire() {
            synchronized (this.lock) {
                return super.acquire();
            }
        }

        @Override
        public boolean release(T instance) {
            synchronized (this.lock) {
                return super.release(instance);
            }
        }
    }
}
