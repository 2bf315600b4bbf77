package com.evvelin.xcertplay.orchestration;

import kotlin.ExceptionsKt;
import kotlin.text.StringsKt;

public final class UsbHolderFinder$Holder {
    public final int pid;
    public final String processName;
    public final String user;

    /**
     * Argument order is processName, pid, user, which is not the field order.
     */
    public UsbHolderFinder$Holder(String processName, int pid, String user) {
        ExceptionsKt.checkNotNullParameter("processName", processName);
        ExceptionsKt.checkNotNullParameter("user", user);
        this.pid = pid;
        this.processName = processName;
        this.user = user;
    }

    /**
     * The package behind a process. A process's name may carry a ':service'
     * suffix. The suffix says where inside the app, never which app.
     */
    public final String getPackageName() {
        String name = this.processName;
        // With no ':' the whole name comes back: "a.b:svc" gives "a.b", and "a.b" gives itself.
        return StringsKt.substringBefore(name, ':', name);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UsbHolderFinder$Holder)) return false;
        UsbHolderFinder$Holder holder = (UsbHolderFinder$Holder) o;
        // Two holders match only when pid, process name and user all match.
        if (this.pid != holder.pid) return false;
        if (!ExceptionsKt.areEqual(this.processName, holder.processName)) return false;
        if (!ExceptionsKt.areEqual(this.user, holder.user)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Hashes the same three fields that equals() compares.
        return this.user.hashCode() + (this.processName.hashCode() + this.pid * 31) * 31;
    }

    @Override
    public final String toString() {
        return "Holder(pid=" + this.pid + ", processName=" + this.processName + ", user=" + this.user + ')';
    }
}
