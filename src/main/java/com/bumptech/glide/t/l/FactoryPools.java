/*
 * Object pools that create instances through a Factory when empty and run a Resetter on release.
 * For Poolable objects they also flip the StateVerifier's recycled flag on both acquire and
 * release. The public builders wrap an androidx Pools.SynchronizedPool in the private FactoryPool,
 * which does all of this around the inner pool's acquire and release.
 */
package com.bumptech.glide.t.l;

import android.util.Log;

import androidx.core.util.Pools;

import com.bumptech.glide.util.pool.StateVerifier;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class FactoryPools {
    /**
     * One stateless no-op resetter is shared by every pool; emptyResetter() casts it to whatever element type
     * the caller needs.
     */
    private static final Resetter<Object> EMPTY_RESETTER = new Resetter<Object>() {
        @Override
        public void reset(Object object) {
        }
    };

    /**
     * Used for Poolable types that need no clearing; FactoryPool still handles their recycled
     * flag.
     */
    private static <T extends Poolable> Pools.Pool<T> build(Pools.Pool<T> pool, Factory<T> factory) {
        return build(pool, factory, emptyResetter());
    }

    private static <T> Pools.Pool<T> build(Pools.Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
        return new FactoryPool<>(pool, factory, resetter);
    }

    @SuppressWarnings("unchecked")
    private static <T> Resetter<T> emptyResetter() {
        return (Resetter) EMPTY_RESETTER;
    }

    /**
     * Pool whose objects get no reset on release; size goes straight to the Pools.SynchronizedPool constructor.
     */
    public static <T extends Poolable> Pools.Pool<T> threadSafe(int size, Factory<T> factory) {
        // SynchronizedPool rejects a size below 1 with IllegalArgumentException and keeps at most
        // size idle objects.
        return build(new Pools.SynchronizedPool<>(size), factory);
    }

    /**
     * List pool with a default size of 20.
     */
    public static <T> Pools.Pool<List<T>> threadSafeList() {
        return threadSafeList(20);
    }

    public static <T> Pools.Pool<List<T>> threadSafeList(int size) {
        return build(new Pools.SynchronizedPool<>(size), new Factory<List<T>>() {
            @Override
            public List<T> create() {
                return new ArrayList<>();
            }
        }, new Resetter<List<T>>() {
            @Override
            public void reset(List<T> list) {
                // Because lists are cleared on release, every list handed out by acquire starts
                // empty.
                list.clear();
            }
        });
    }

    /**
     * StateVerifier.setRecycled is package-private in the served Glide, so it is reached by
     * reflection from this package.
     */
    private static void setRecycled(StateVerifier verifier, boolean recycled) {
        try {
            // The method is looked up again on each call, and any reflective failure surfaces as
            // IllegalStateException from acquire or release.
            Method method = StateVerifier.class.getDeclaredMethod("setRecycled", boolean.class);
            method.setAccessible(true);
            method.invoke(verifier, recycled);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public interface Factory<T> {
        T create();
    }

    private static final class FactoryPool<T> implements Pools.Pool<T> {
        private final Factory<T> factory;
        private final Pools.Pool<T> pool;
        private final Resetter<T> resetter;

        FactoryPool(Pools.Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        /**
         * Release order: the Poolable's recycled flag is set, then the resetter runs, then the instance goes to
         * the underlying pool. The result is whatever that pool returns.
         */
        @Override
        public boolean release(T instance) {
            if (instance instanceof Poolable) {
                setRecycled(((Poolable) instance).getVerifier(), true);
            }

            this.resetter.reset(instance);
            // The flag is set and the resetter runs even when the inner pool then refuses the
            // instance. SynchronizedPool returns false when it is full and throws
            // IllegalStateException if it already holds the same instance.
            return this.pool.release(instance);
        }

        @Override
        public T acquire() {
            T instance = this.pool.acquire();
            // An empty inner pool falls back to the factory, as on every acquire before the first
            // release.
            if (instance == null) {
                instance = this.factory.create();
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    // The message is built but never written to the log.
                    StringBuilder message = new StringBuilder();
                    message.append("Created new ");
                    message.append(instance.getClass());
                    message.toString();
                }
            }

            // Cleared for new and reused instances alike, which marks the object as in use.
            if (instance instanceof Poolable) {
                setRecycled(((Poolable) instance).getVerifier(), false);
            }

            return instance;
        }
    }

    public interface Poolable {
        StateVerifier getVerifier();
    }

    public interface Resetter<T> {
        void reset(T value);
    }
}
