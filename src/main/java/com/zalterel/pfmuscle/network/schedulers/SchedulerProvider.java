/*
 * Hands out RxJava schedulers from one lazily created instance. applySchedulers bundles the io and
 * main-thread choice into a single transformer, which callers compose after
 * ResponseTransformer.handleResult.
 */
package com.zalterel.pfmuscle.network.schedulers;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Work runs on io(); results come back on the main thread, since every consumer touches views.
 */
public class SchedulerProvider implements BaseSchedulerProvider {

    private static SchedulerProvider INSTANCE;

    private SchedulerProvider() {
    }

    /**
     * synchronized so two threads asking at the same time still share one instance.
     */
    public static synchronized SchedulerProvider getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SchedulerProvider();
        }
        return INSTANCE;
    }

    @Override
    public Scheduler computation() {
        return Schedulers.computation();
    }

    @Override
    public Scheduler io() {
        return Schedulers.io();
    }

    @Override
    public Scheduler ui() {
        return AndroidSchedulers.mainThread();
    }

    @Override
    public <T> ObservableTransformer<T, T> applySchedulers() {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(Observable<T> upstream) {
                // subscribeOn sets where the upstream call and the unwrapping flatMap run.
                // observeOn moves every item and error onto the main looper, where the caller's
                // consumers run.
                return upstream.subscribeOn(io()).observeOn(ui());
            }
        };
    }
}
