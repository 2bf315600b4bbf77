package com.evvelin.xcertplay;

/**
 * Title, reason and next-step ints for one setup problem. The constructor takes them in that
 * order.
 */
public final class SetupProblemText$Words {
    public final int next;
    public final int reason;
    public final int title;

    public SetupProblemText$Words(int title, int reason, int next) {
        this.title = title;
        this.reason = reason;
        this.next = next;
    }

}
