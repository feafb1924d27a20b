package com.calbevo.sdk.communication

import android.bluetooth.BluetoothGattCharacteristic

import com.calbevo.sdk.Logger
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

import java.util.function.Predicate

class CalbevoConnection {
    /**
     * For each characteristic, sets up notifications and forwards every received packet to the
     * connection.
     */
    private class NotificationSetupFunction(private val calbevoConnection: CalbevoConnection) :
        Function<BluetoothGattCharacteristic, ObservableSource<out ByteArray>> {
        override fun apply(characteristic: BluetoothGattCharacteristic): ObservableSource<out ByteArray> {
            // Without an active connection this emits nothing instead of failing.
            return getConnection(calbevoConnection)
                ?.setupNotification(characteristic)
                ?.doOnNext(ConnectedNotifier(this, characteristic))
                ?.flatMap(IdentityObservableFunction)
                ?.doOnNext(NotificationBytesForwarder(this, characteristic))
                ?: Observable.empty()
        }

        // Reports the connection once notifications on the command characteristic are set up.
        private class ConnectedNotifier(
            private val setup: NotificationSetupFunction,
            private val characteristic: BluetoothGattCharacteristic
        ) : Consumer<Observable<ByteArray>> {
            override fun accept(observable: Observable<ByteArray>) {
                // Only the command characteristic signals a connection, so the delegate is told
                // once, not once per characteristic.
                if (characteristic.uuid == getCommandUuid()) {
                    getPeripheralDelegate(setup.calbevoConnection)?.didConnectPeripheral()
                }
            }
        }

        /**
         * Returns the inner stream unchanged so flatMap subscribes to it directly.
         */
        private object IdentityObservableFunction : Function<Observable<ByteArray>, ObservableSource<out ByteArray>> {
            override fun apply(notificationObservable: Observable<ByteArray>): ObservableSource<out ByteArray> {
                return notificationObservable
            }
        }

        private class NotificationBytesForwarder(
            private val setup: NotificationSetupFunction,
            private val characteristic: BluetoothGattCharacteristic
        ) : Consumer<ByteArray> {
            override fun accept(bytes: ByteArray) {
                setup.calbevoConnection.handleNotification(characteristic, bytes)
            }
        }
    }

    /**
     * Discards the payload when only completion matters.
     */
    private object EmptyByteConsumer : Consumer<ByteArray> {
        override fun accept(bs: ByteArray) {}
    }

    private object IgnoredByteConsumer : Consumer<ByteArray> {
        override fun accept(bs: ByteArray) {}
    }

    /**
     * Maps any batch of writes to true, discarding the returned bytes.
     */
    private object TrueResultMapper : Function<List<ByteArray>, Boolean> {
        override fun apply(it: List<ByteArray>): Boolean {
            return true
        }
    }

    /**
     * Swallows errors so a failed optional operation does not end the chain.
     */
    private object IgnoreErrorConsumer : Consumer<Throwable> {
        override fun accept(e: Throwable) {}
    }

    /**
     * Matches only the heart rate characteristic.
     */
    private object CharacteristicUuidFilter : Predicate<BluetoothGattCharacteristic> {
        override fun test(characteristic: BluetoothGattCharacteristic): Boolean {
            return characteristic.uuid == getHeartRateUuid()
        }
    }

    private object SetTimeSuccessLogger : Consumer<ByteArray> {
        override fun accept(bs: ByteArray) {
            Logger.log("Set time success")
        }
    }

    private object SetTimeErrorLogger : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            if (error is BleDisconnectedException) {
                // Disconnections are not reported.
                return
            }
            // Any error other than a disconnection is logged with its cause.
            Logger.error("Failed to set time", error)
        }
    }

    /**
     * Matches the heart rate characteristic, the same test as CharacteristicUuidFilter.
     */
    private object CharacteristicUuidFilterAlt : Predicate<BluetoothGattCharacteristic> {
        override fun test(characteristic: BluetoothGattCharacteristic): Boolean {
            return characteristic.uuid == getHeartRateUuid()
        }
    }
}
