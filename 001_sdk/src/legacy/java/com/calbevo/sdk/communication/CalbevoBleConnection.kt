package com.calbevo.sdk.communication

import android.bluetooth.BluetoothGattCharacteristic
import android.os.Handler
import android.os.Looper

import com.calbevo.sdk.Logger

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

internal class CalbevoBleConnection {

    /**
     * Runs once the connection reports a result: subscribes to notifications, then writes the
     * current time.
     */
    internal class ConnectedConsumer(private val bleConnection: CalbevoBleConnection): Consumer<Boolean> {

        override fun accept(connected: Boolean) {
            // Notification subscription starts regardless of the connected value passed in.
            subscribeToNotifications(bleConnection)
            // Posted to the main looper, so the time write runs on the main thread after
            // notification setup has been started.
            Handler(Looper.getMainLooper()).post(MainThreadRunnable(this))
        }

        private class MainThreadRunnable(val consumer: ConnectedConsumer): Runnable {
            override fun run() {
                writeCurrentTime(consumer.bleConnection)
            }
        }
    }

    internal object IgnoreBooleanConsumer: Consumer<Boolean> {
        override fun accept(value: Boolean) = Unit
    }

    /**
     * Maps any list of written chunks to true, dropping the payload so only completion is kept.
     */
    internal object AlwaysTrueMapper: Function<List<ByteArray>, Boolean> {
        override fun apply(it: List<ByteArray>) = true
    }

    internal object DiscardBytesConsumer: Consumer<ByteArray> {
        override fun accept(value: ByteArray) = Unit
    }

    internal object IgnoreErrorConsumer: Consumer<Throwable> {
        override fun accept(value: Throwable) = Unit
    }

    internal object DiscardNotificationConsumer: Consumer<ByteArray> {
        override fun accept(it: ByteArray) = Unit
    }

    /**
     * Time write failures are logged only; they are not passed on to the caller.
     */
    internal object TimeSetErrorLogger : Consumer<Throwable> {
        override fun accept(thr: Throwable) {
            Logger.error("Failed to set time", thr)
        }
    }

    private class NotificationSetupFunction(val bleConnection: CalbevoBleConnection): Function<BluetoothGattCharacteristic, ObservableSource<out ByteArray>> {

        /**
         * With no connection this yields an empty observable, so no notification is set up and no
         * error is raised.
         */
        override fun apply(characteristic: BluetoothGattCharacteristic) = getConnection(bleConnection)?.setupNotification(characteristic)
                ?.doOnNext(NotificationReadyConsumer(this, characteristic))
                ?.flatMap(IdentityObservableMapper)
                ?.doOnNext(NotificationBytesConsumer(this, characteristic)) ?: Observable.empty()

        private class NotificationReadyConsumer(private val setupFunction: NotificationSetupFunction, private val characteristic: BluetoothGattCharacteristic): Consumer<Observable<ByteArray>> {

            override fun accept(value: Observable<ByteArray>) {
                // Only the cmdUUID characteristic reports the peripheral as connected, and only
                // once its notification observable is ready.
                if (characteristic.uuid == cmdUUID) {
                    getPeripheralDelegate(setupFunction.bleConnection)?.didConnectPeripheral()
                }
            }
        }

        /**
         * Flattens the setup observable into the notification bytes themselves.
         */
        object IdentityObservableMapper: Function<Observable<ByteArray>, ObservableSource<out ByteArray>> {
            override fun apply(value: Observable<ByteArray>) = value
        }

        private class NotificationBytesConsumer(private val setupFunction: NotificationSetupFunction, private val characteristic: BluetoothGattCharacteristic): Consumer<ByteArray> {

            override fun accept(value: ByteArray) {
                // Every notified byte array is passed on together with the characteristic it came
                // from.
                setupFunction.bleConnection.handleCharacteristicData(characteristic, value)
            }
        }
    }

    internal object EmptyBytesConsumer: Consumer<ByteArray> {
        override fun accept(value: ByteArray) = Unit
    }
}
