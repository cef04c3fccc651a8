package flags;

/** Set once a one-time step has happened. */
public final class CompletionFlag {
    /**
     * A plain field that starts false, with no synchronization.
     */
    public boolean isComplete;
}
