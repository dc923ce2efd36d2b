/*
 * Static forwarders that hand cancellation of a coroutine context straight to CancellationHelper.
 */
package app.coroutines;

import java.util.concurrent.CancellationException;

import app.coroutines.CoroutineContext;

public final class CoroutineContextKt {

    public static final void cancel(CoroutineContext coroutineContext, CancellationException cancellationException)
    {
        CancellationHelper.cancel(coroutineContext, cancellationException);
    }

    /**
     * The extra int and Object are forwarded unchanged; nothing is checked or defaulted here.
     */
    public static void cancel(CoroutineContext coroutineContext, CancellationException cancellationException, int i, Object object) {
        CancellationHelper.cancel(coroutineContext, cancellationException, i, object);
    }

}
