/*
 * Typed list of success listeners that hands one result of type T to each listener on a task
 * submitted to TaskEngine, not on the caller's thread.
 */
package net.alnetro.linkus.sdk.listener.util;

import net.alnetro.linkus.sdk.TaskEngine;
import net.alnetro.linkus.sdk.listener.SuccessListener;

public class SuccessListenerList<T> extends ListenerList<SuccessListener<T>> {

    private static final long serialVersionUID = 1119203140774060247L;

    /**
     * Being synchronized only guards the submission; the iteration runs later, so the list's
     * contents at that moment decide who is called.
     */
    public synchronized void notfiyOnSuccess(final T t) {
        final SuccessListenerList<T> listeners = this;
        TaskEngine.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                // If any listener throws, the listeners after it get nothing and the exception is
                // only printed, never rethrown.
                try {
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).onSuccess(t);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
