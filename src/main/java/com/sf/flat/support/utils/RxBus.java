/*
 * A single shared bus built on a serialized PublishSubject, so posts from different threads reach
 * subscribers one at a time. An event posted before anyone subscribes is lost, because a
 * PublishSubject replays nothing.
 */
package com.sf.flat.support.utils;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * An event bus: every event posted reaches each current subscriber.
 */
public class RxBus {
    private static final RxBus instance = new RxBus();
    private final Subject<Object> bus = PublishSubject.create().toSerialized();

    public static RxBus getInstance() {
        return instance;
    }

    public Observable<Object> toObservable() {
        return bus;
    }

    public void post(Object event) {
        bus.onNext(event);
    }
}
