/*
 * Installs a process-wide RxJava error handler that drops undeliverable errors caused by a BLE
 * exception and turns any other error into a RuntimeException. Both classes are stateless
 * singletons built in static initializers, and installErrorHandler registers
 * BleErrorSuppressor.INSTANCE with RxJavaPlugins.
 */
package com.calbevo.sdk.communication;

import com.calbevo.sdk.Logger;

import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import com.polidea.rxandroidble2.exceptions.BleException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RxErrorHandler {

    @NotNull
    public static final RxErrorHandler INSTANCE;

    public final void installErrorHandler() {
        Logger.INSTANCE.log("RxErrorHandler init");
        // RxJavaPlugins holds a single error handler, so this replaces any handler set earlier,
        // and errors raised before this call get RxJava's default handling.
        RxJavaPlugins.setErrorHandler((Consumer) BleErrorSuppressor.INSTANCE);
    }

    private RxErrorHandler() {
    }

    static {
        RxErrorHandler handler = new RxErrorHandler();
        INSTANCE = handler;
    }

    // Swallows undeliverable BLE errors; anything else is rethrown.
    static final class BleErrorSuppressor<T> implements Consumer<Throwable> {

        public static final BleErrorSuppressor INSTANCE;

        @Override
        public final void accept(@Nullable Throwable it) {
            if (!(it instanceof UndeliverableException)) {
                throw new RuntimeException("Unexpected Throwable in RxJavaPlugins error handler", it);
            } else {
                Throwable cause = it.getCause();
                // Only the direct cause is checked, so a BleException wrapped one level deeper
                // still reaches the rethrow below.
                BleException bleException = cause instanceof BleException ? (BleException)cause : null;
                if (bleException != null) {
                    return;
                }

                throw new RuntimeException("Unexpected Throwable in RxJavaPlugins error handler", it);
            }
        }

        private BleErrorSuppressor(){
        }

        static {
            BleErrorSuppressor suppressor = new BleErrorSuppressor();
            INSTANCE = suppressor;
        }
    }

}
