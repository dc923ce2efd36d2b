/*
 * Static entry points that forward coroutine launch calls, with arguments unchanged, to
 * CoroutineBuilders and return the Job it produces.
 */
package app.coroutines;

import coroutines.Continuation;
import app.coroutines.CoroutineContext;
import lang.Unit;
import functions.Block;

public final class CoroutineBuildersKt {

    public static final Job launch(CoroutineScope coroutineScope, CoroutineContext coroutineContext,
                                   ConfigProvider coroutineStart,
                                   Block<? super CoroutineScope, ? super Continuation<? super Unit>, ? extends Object> block)
    {
        return CoroutineBuilders.launch(coroutineScope, coroutineContext, coroutineStart, block);
    }

    /**
     * Overload taking a raw Block plus an int and an Object; these two extra arguments are passed
     * through untouched, and this class adds no logic of its own.
     */
    public static Job launch(CoroutineScope coroutineScope, CoroutineContext coroutineContext,
                             ConfigProvider coroutineStart,
                             Block block, int i, Object object) {
        return CoroutineBuilders.launch(coroutineScope, coroutineContext, coroutineStart, block, i, object);
    }

}
