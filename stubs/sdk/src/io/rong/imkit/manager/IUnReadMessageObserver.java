/*
 * Stand-in for the Rong IM kit's unread-count observer (not the real SDK).
 * Told the total unread count of the conversation types it was registered for.
 */
package io.rong.imkit.manager;

public interface IUnReadMessageObserver {
    void onCountChanged(int count);
}
