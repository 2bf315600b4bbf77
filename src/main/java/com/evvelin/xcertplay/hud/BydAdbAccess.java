package com.evvelin.xcertplay.hud;

/** The result of the local-ADB check: how far access got and, when ready, what the car reported. */
public final class BydAdbAccess {
    private BydAdbAccess() {
    }

    public enum State { OFF, PAIRING_ONLY, UNAUTHORIZED, READY }

    /**
     * dashboardMode, batteryPercent and rangeKm are null when not read; dashboardShowsMap says
     * whether the cluster's navi mode can show the map.
     */
    public static final class Status {
        public final State state;
        public final BydClusterNaviMode dashboardMode;
        public final boolean dashboardShowsMap;
        public final Double batteryPercent;
        public final Integer rangeKm;

        public Status(State state, BydClusterNaviMode dashboardMode, boolean dashboardShowsMap, Double batteryPercent, Integer rangeKm) {
            this.state = state;
            this.dashboardMode = dashboardMode;
            this.dashboardShowsMap = dashboardShowsMap;
            this.batteryPercent = batteryPercent;
            this.rangeKm = rangeKm;
        }

        @Override public String toString() {
            return "Status(state=" + state + ", dashboardMode=" + dashboardMode + ", dashboardShowsMap="
                    + dashboardShowsMap + ", batteryPercent=" + batteryPercent + ", rangeKm=" + rangeKm + ")";
        }
    }
}
