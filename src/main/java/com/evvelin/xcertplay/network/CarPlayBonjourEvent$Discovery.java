package com.evvelin.xcertplay.network;

/** mDNS discovery progress. */
public final class CarPlayBonjourEvent$Discovery implements CarPlayBonjourEvent {

    public final CarPlayBonjourEvent$Discovery$Stage stage;
    public final int ipv4Count;
    public final int ipv6Count;

    public CarPlayBonjourEvent$Discovery(CarPlayBonjourEvent$Discovery$Stage stage, int ipv4Count, int ipv6Count) {
        this.stage = stage;
        this.ipv4Count = ipv4Count;
        this.ipv6Count = ipv6Count;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CarPlayBonjourEvent$Discovery)) {
            return false;
        }
        CarPlayBonjourEvent$Discovery discovery = (CarPlayBonjourEvent$Discovery) o;
        // Enum constants are singletons, so identity comparison is enough.
        if (stage != discovery.stage) {
            return false;
        }
        if (ipv4Count != discovery.ipv4Count) {
            return false;
        }
        return ipv6Count == discovery.ipv6Count;
    }

    @Override
    public int hashCode() {
        // Example: with stage hash h and counts 2 and 1, the result is (h*31+2)*31+1 = h*961+63.
        // Int overflow wraps silently.
        return (stage.hashCode() * 31 + ipv4Count) * 31 + ipv6Count;
    }

    @Override
    public String toString() {
        return "Discovery(stage=" + stage + ", ipv4Count=" + ipv4Count + ", ipv6Count=" + ipv6Count + ")";
    }
}
