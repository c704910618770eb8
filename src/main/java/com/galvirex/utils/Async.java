package com.galvirex.utils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Waits for deferred steps. It resolves when a deferred step completes and none is pending, or when
 * resolve() is called with none pending; then the onResolved callbacks run, once.
 */
public class Async {
    private int mPending;
    private boolean mResolved;
    private final List<Runnable> mOnResolved = new ArrayList<Runnable>();

    /**
     * @return a step to run when done; running it more than once counts once
     */
    public Runnable defer() {
        mPending++;
        return new Runnable() {
            private boolean mDone;

            @Override
            public void run() {
                if (!mDone) {
                    mDone = true;
                    mPending--;
                    resolve();
                }
            }
        };
    }

    /**
     * @return a T whose first call completes a deferred step
     */
    public <T> T defer(Class<T> type) {
        final Runnable deferred = defer();
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("equals")) {
                    return proxy == args[0];
                } else if (method.getName().equals("hashCode")) {
                    return System.identityHashCode(proxy);
                } else if (method.getName().equals("toString")) {
                    return "deferred " + type.getSimpleName();
                }
                deferred.run();
                return null;
            }
        }));
    }

    public void resolve() {
        if (mPending == 0 && !mResolved) {
            mResolved = true;
            for (Runnable runnable : new ArrayList<Runnable>(mOnResolved)) {
                runnable.run();
            }
            mOnResolved.clear();
        }
    }

    public void onResolved(Runnable runnable) {
        if (mResolved) {
            runnable.run();
        } else {
            mOnResolved.add(runnable);
        }
    }
}
