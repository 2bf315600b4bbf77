package com.evvelin.xcertplay.hud;

import java.util.concurrent.ThreadFactory;

public final class NavigationOutputWorker$$ExternalSyntheticLambda0 implements ThreadFactory {
    public final String name;

    /**
     * Every created thread gets this same name. A null name makes newThread throw
     * NullPointerException.
     */
    public NavigationOutputWorker$$ExternalSyntheticLambda0(String name) {
        this.name = name;
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        // Named daemon thread, so it never keeps the process alive.
        Thread thread = new Thread(runnable, this.name);
        thread.setDaemon(true);
        return thread;
    }
}
