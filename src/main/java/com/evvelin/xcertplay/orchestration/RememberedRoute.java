/*
 * Holds the route remembered from the last session, plus the dongle when one was seen, as a value
 * object: equals and hashCode compare the route by reference and the dongle by value.
 */
package com.evvelin.xcertplay.orchestration;

import java.util.Objects;

/**
 * The route remembered from the last session.
 * <p>
 * [dongle] is the dongle the route went through, or null when none was seen.
 */
public final class RememberedRoute {
    public final WirelessBtRoute route;
    public final DongleIdentity dongle;

    public RememberedRoute(WirelessBtRoute route, DongleIdentity dongle) {
        // A null route throws NullPointerException here, while the dongle may be null.
        Objects.requireNonNull(route);
        this.route = route;
        this.dongle = dongle;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RememberedRoute)) return false;
        RememberedRoute rememberedRoute = (RememberedRoute) o;
        // Reference comparison, so equal but distinct route objects count as different.
        if (this.route != rememberedRoute.route) return false;
        if (!Objects.equals(this.dongle, rememberedRoute.dongle)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int i = this.route.hashCode() * 31;
        DongleIdentity dongleIdentity = this.dongle;
        // A null dongle adds 0, leaving the route's hash times 31.
        return i + (dongleIdentity == null ? 0 : dongleIdentity.hashCode());
    }

    @Override
    public final String toString() {
        return "RememberedRoute(route=" + this.route + ", dongle=" + this.dongle + ')';
    }
}
