package com.evvelin.xcertplay;

import java.util.List;

/**
 * Head-unit capability report: item statuses, report items and sections,
 * the overall verdict and the ADB persistence states.
 */
public final class HeadUnitCapabilities {

	public enum Status { GOOD, WARN, BAD, INFO }

	public static final class Item {
		public final String label;
		public final String value;
		public final Status status;
		/**
		 * Status comes first in the arguments, unlike the field order.
		 */
		public Item(Status s, String l, String v) { label = l; value = v; status = s; }
	}

	public static final class Section {
		public final String title;
		public final List items;
		/**
		 * The list is stored as passed, not copied.
		 */
		public Section(String t, List i) { title = t; items = i; }
	}

	/** Overall capability verdict. */
	public static final class Verdict {
		public final Status status;
		/** Short verdict title. */
		public final String title;
		/** Explanation shown with the verdict. */
		public final String text;
		/**
		 * Arguments are status, title, then explanation text.
		 */
		public Verdict(Status s, String t, String x) { status = s; title = t; text = x; }
	}

	/** Whether ADB access can be kept. */
	public enum KeepAdb {
		KEPT,
		UNSAFE,
		LAST_FAILED,
		ON_CONNECT,
		IMPOSSIBLE,
	}

}
