package com.bumptech.glide.util.a;

import android.support.annotation.NonNull;
import android.support.v4.util.Pools;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class a_2 {
    /**
     * Shared resetter that does nothing, for pooled types that need no clearing before reuse.
     */
    private static final d<Object> a = new d<Object>() {
        @Override // com.bumptech.glide.util.a.a_2.d
        public void a(@NonNull Object t) {
        }
    };

    public interface d<T> {
        void a(@NonNull T t);
    }

    @NonNull
    public static <T> Pools.Pool<List<T>> a() {
        // Default capacity of 20 lists.
        return a(20);
    }

    @NonNull
    public static <T> Pools.Pool<List<T>> a(int size) {
        // The synchronized pool allows threads to share it. Lists are cleared on release, so a
        // reused list always starts empty.
        return a(new Pools.SynchronizedPool(size), new a_3<List<T>>() {
            @NonNull
            public List<T> a() {
                return new ArrayList<>();
            }

            @Override // com.bumptech.glide.util.a.a_2.a_3
            @NonNull
            public List<T> b() {
                return a();
            }
        }, new d<List<T>>() {
            @Override // com.bumptech.glide.util.a.a_2.d
            public void a(@NonNull List<T> object) {
                object.clear();
            }
        });
    }

    @NonNull
    public static <T extends c> Pools.Pool<T> a(int size, @NonNull a_3<T> factory) {
        // SimplePool is not synchronized, so a pool made here must stay on one thread. Use b() for
        // a shared pool.
        return a(new Pools.SimplePool(size), factory);
    }

    @NonNull
    public static <T extends c> Pools.Pool<T> b(int size, @NonNull a_3<T> factory) {
        return a(new Pools.SynchronizedPool(size), factory);
    }

    @NonNull
    private static <T extends c> Pools.Pool<T> a(@NonNull Pools.Pool<T> pool, @NonNull a_3<T> factory) {
        return a(pool, factory, a_2.<T>b());
    }

    @NonNull
    private static <T> Pools.Pool<T> a(@NonNull Pools.Pool<T> pool, @NonNull a_3<T> factory, @NonNull d<T> resetter) {
        return new b(pool, factory, resetter);
    }

    @NonNull
    private static <T> d<T> b() {
        // This unchecked cast is harmless because the shared resetter never touches its argument.
        return (d<T>) a;
    }

    private static final class b<T> implements Pools.Pool<T> {
        private final a_3<T> a;
        private final Pools.Pool<T> c;
        private final d<T> b;

        b(@NonNull Pools.Pool<T> pool, @NonNull a_3<T> factory, @NonNull d<T> resetter) {
            this.c = pool;
            this.a = factory;
            this.b = resetter;
        }

        @Override // android.support.v4.util.Pools.Pool
        public T acquire() {
            T instance = this.c.acquire();
            // An empty pool falls back to the factory, so acquire never returns null unless the
            // factory does.
            if (instance == null) {
                T instance2 = this.a.b();
                if (Log.isLoggable("FactoryPools", 2)) {
                    Log.v("FactoryPools", "Created new " + instance2.getClass());
                }
                instance = instance2;
            }
            // Instances of c get false on acquire and true on release, so the two paths always
            // flip the same flag.
            if (instance instanceof c) {
                ((c) instance).a_().a(false);
            }
            return instance;
        }

        @Override // android.support.v4.util.Pools.Pool
        public boolean release(@NonNull T instance) {
            if (instance instanceof c) {
                ((c) instance).a_().a(true);
            }
            // Reset runs before the instance goes back, so the next acquire gets cleared state.
            // The inner pool decides whether it is kept; a full pool drops it and returns false.
            this.b.a(instance);
            return this.c.release(instance);
        }
    }

    public interface c {
        @NonNull
        com.bumptech.glide.util.a.c a_();
    }

    public interface a_3<T> {
        T b();
    }
}
