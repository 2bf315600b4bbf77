package com.evvelin.xcertplay.hud;

import java.util.concurrent.ThreadFactory;

public final class NavigationOutputWorker$$ExternalSyntheticLambda0 implements ThreadFactory {
    public final /* synthetic */ String f$0;

    /**
     * Every created thread gets this same name. A null name makes newThread throw
     * NullPointerException.
     */
    public NavigationOutputWorker$$ExternalSyntheticLambda0(String name) {
        this.f$0 = name;
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        // Named daemon thread, so it never keeps the process alive.
        Thread thread = new Thread(runnable, this.f$0);
        thread.setDaemon(true);
        return thread;
    }
}
