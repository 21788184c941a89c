/*
 * Supplies RxJava computation, IO and UI schedulers, and a transformer that keeps the stream's
 * item type.
 */
package com.zalterel.pfmuscle.network.schedulers;

import io.reactivex.ObservableTransformer;
import io.reactivex.Scheduler;

public interface BaseSchedulerProvider {

    Scheduler computation();

    Scheduler io();

    Scheduler ui();

    <T> ObservableTransformer<T,T> applySchedulers();


}
