/*
 * Callback contract receiving a numbered broadcast event type with its Intent.
 */
package app.link;

import android.content.Intent;

public interface IntentListener {
    void onEvent(int i, Intent intent);
}
