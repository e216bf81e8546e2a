package app.util;

/**
 * A fragment that may consume the back press before its activity does.
 */
public interface BackInterceptor {
    /**
     * Returns true when the back press was consumed.
     */
    boolean handleBackPress();
}
