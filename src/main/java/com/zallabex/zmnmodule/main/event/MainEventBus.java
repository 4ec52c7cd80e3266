package com.zallabex.zmnmodule.main.event;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The patrol main page's own register: the main activity registers itself when it is created,
 * once, however often it is created again.
 */
public class MainEventBus {
    private static final MainEventBus instance = new MainEventBus();
    private final List<Object> subscribers = new ArrayList<>();

    public static MainEventBus getInstance() {
        return instance;
    }

    public synchronized void register(Object subscriber) {
        for (Iterator<Object> it = subscribers.iterator(); it.hasNext(); ) {
            Object registered = ((WeakReference<?>) it.next()).get();
            if (registered == null) {
                it.remove();
            } else if (registered.equals(subscriber)) {
                return;
            }
        }
        subscribers.add(new WeakReference<>(subscriber));
    }
}
