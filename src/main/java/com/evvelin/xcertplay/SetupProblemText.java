package com.evvelin.xcertplay;

import com.carup.car.R;

/**
 * Texts and the offered action for a setup problem.
 */
public final class SetupProblemText {
    private SetupProblemText() {
    }

    /**
     * Actions a setup problem can offer, each holding the string resource id of its label.
     */
    public enum Action {
        TRY_AGAIN(R.string.setup_try_again),
        ALLOW(R.string.setup_allow),
        OPEN_HOTSPOT_SETTINGS(R.string.open_car_hotspot_settings),
        USE_WIRELESS(R.string.row_use_wireless),
        USE_WIRED(R.string.row_use_wired);

        private final int label;

        Action(int label) {
            this.label = label;
        }

        public final int getLabel() {
            return this.label;
        }
    }

    /**
     * Title, reason and next-step ints for one setup problem. The constructor takes them in that
     * order.
     */
    public static final class Words {
        public final int next;
        public final int reason;
        public final int title;

        public Words(int title, int reason, int next) {
            this.title = title;
            this.reason = reason;
            this.next = next;
        }
    }
}
