package com.melbezo.newtoplib

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Wraps a two-argument callback as a Continuation whose context holds only the dispatcher.
 */
fun <R> get(dispatcher: CoroutineDispatcher = Dispatchers.Default, ready: (R?, Throwable?) -> Unit): Continuation<R> =
    object : Continuation<R> {
        override val context: CoroutineContext
            get() = dispatcher
        override fun resumeWith(result: Result<R>) {
              // Failure passes a null value with its exception; success passes the value, which
              // may be null, with a null exception.
              ready.invoke(
                if (result.isFailure) null
                else result.getOrNull(),
                result.exceptionOrNull()
              )
        }
    }

fun <R> get(ready: (R?, Throwable?) -> Unit): Continuation<R> =
    get(Dispatchers.Default, ready)
