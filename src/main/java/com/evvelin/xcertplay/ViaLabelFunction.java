package com.evvelin.xcertplay;

import com.evvelin.xcertplay.network.Ipv6RouteRepair;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function1;

/** Maps an {@link Ipv6RouteRepair.Via} to its display label. */
public final class ViaLabelFunction implements Function1 {
	// Which call site created this function; both use the same mapping.
	private final int classId;
	private final SunTimes times;

	public ViaLabelFunction(SunTimes times, int classId) {
		this.classId = classId;
		this.times = times;
	}

	@Override
	public Object invoke(Object obj) {
		Ipv6RouteRepair.Via via = (Ipv6RouteRepair.Via) obj;
		// Cases follow the declaration order of Via, so reordering that enum changes the labels.
		switch (via.ordinal()) {
			case 0:
				return "su";
			case 1:
				// The label chosen by t for the device language is returned.
				return times.t("车机 ADB（root）", "head unit ADB (root)");
			case 2:
				return times.t("车机 ADB + su", "head unit ADB + su");
			case 3:
				return times.t("车机 ADB（系统服务）", "head unit ADB (system service)");
			case 4:
				return "-";
			default:
				// Only reached if Via gains a constant with no case here.
				throw new NoWhenBranchMatchedException();
		}
	}
}
