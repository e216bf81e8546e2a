/*
 * Contract for a load request's lifecycle controls and its running, complete and resource state.
 */
package app.request;

public interface Request {
    void begin();

    void clear();

    void pause();

    boolean recycle();

    boolean isRunning();

    boolean isComplete();

    boolean isResourceSet();

    boolean isEquivalentTo(Request request);
}
