package com.zallabex.zmnmodule.main.event;

import java.util.ArrayList;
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
        if (!subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
    }
}
