package functions;

/** A one-argument callback whose answer, if any, the caller reads. */
public interface Callback {
    /**
     * The answer may be null. It is a Boolean when asked whether an image may be selected.
     */
    Object invoke(Object arg);
}
