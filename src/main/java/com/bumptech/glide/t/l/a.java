package com.bumptech.glide.t.l;

import android.util.Log;

import androidx.core.util.Pools;

import com.bumptech.glide.util.pool.StateVerifier;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class a {
    /**
     * One stateless no-op resetter is shared by every pool; c() casts it to whatever element type
     * the caller needs.
     */
    private static final g_2<Object> a = new g_2<Object>() {
        @Override
        public void a(Object object) {
        }
    };

    private static <T extends f_2> Pools.Pool<T> a(Pools.Pool<T> pool, d_2<T> factory) {
        return b(pool, factory, c());
    }

    private static <T> Pools.Pool<T> b(Pools.Pool<T> pool, d_2<T> factory, g_2<T> resetter) {
        return new e_2<>(pool, factory, resetter);
    }

    @SuppressWarnings("unchecked")
    private static <T> g_2<T> c() {
        return (g_2) a;
    }

    /**
     * Pool whose objects get no reset on release; size goes straight to the Pools.SynchronizedPool constructor.
     */
    public static <T extends f_2> Pools.Pool<T> d(int size, d_2<T> factory) {
        return a(new Pools.SynchronizedPool<>(size), factory);
    }

    /**
     * List pool with a default size of 20.
     */
    public static <T> Pools.Pool<List<T>> e() {
        return f(20);
    }

    public static <T> Pools.Pool<List<T>> f(int size) {
        return b(new Pools.SynchronizedPool<>(size), new d_2<List<T>>() {
            @Override
            public List<T> a() {
                return new ArrayList<>();
            }
        }, new g_2<List<T>>() {
            @Override
            public void a(List<T> list) {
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
            Method method = StateVerifier.class.getDeclaredMethod("setRecycled", boolean.class);
            method.setAccessible(true);
            method.invoke(verifier, recycled);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public interface d_2<T> {
        T a();
    }

    private static final class e_2<T> implements Pools.Pool<T> {
        private final d_2<T> a;
        private final Pools.Pool<T> c;
        private final g_2<T> b;

        e_2(Pools.Pool<T> pool, d_2<T> factory, g_2<T> resetter) {
            this.c = pool;
            this.a = factory;
            this.b = resetter;
        }

        /**
         * Release order: the f_2 flag is set, then the resetter runs, then the instance goes to
         * the underlying pool. The result is whatever that pool returns.
         */
        @Override
        public boolean release(T instance) {
            if (instance instanceof f_2) {
                setRecycled(((f_2) instance).f(), true);
            }

            this.b.a(instance);
            return this.c.release(instance);
        }

        @Override
        @SuppressWarnings("unchecked")
        public T acquire() {
            Object acquired = this.c.acquire();
            Object instance = acquired;
            if (acquired == null) {
                acquired = this.a.a();
                instance = acquired;
                if (Log.isLoggable("FactoryPools", 2)) {
                    // The message is built but never written to the log.
                    StringBuilder message = new StringBuilder();
                    message.append("Created new ");
                    message.append(acquired.getClass());
                    message.toString();
                    instance = acquired;
                }
            }

            if (instance instanceof f_2) {
                setRecycled(((f_2) instance).f(), false);
            }

            return (T) instance;
        }
    }

    public interface f_2 {
        StateVerifier f();
    }

    public interface g_2<T> {
        void a(T value);
    }
}
