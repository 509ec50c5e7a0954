/*
 * Duplicate-free list of error listeners that hands one LinkusException to each listener on a task
 * submitted to TaskEngine, not on the caller's thread.
 */
package net.alnetro.linkus.sdk.listener.util;

import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.TaskEngine;
import net.alnetro.linkus.sdk.listener.ErrorListener;

public class ErrorListenerList extends ListenerList<ErrorListener> {

    private static final long serialVersionUID = 588429556931739331L;

    /**
     * The lock covers only submitting the task, so the caller returns at once and the loop later
     * runs outside it.
     */
    public synchronized void notfiyOnError(final LinkusException e) {
        final ErrorListenerList listeners = this;
        TaskEngine.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Listeners added or removed before the task runs change who is notified,
                    // because size() is read on each step.
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).onError(e);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }
}
