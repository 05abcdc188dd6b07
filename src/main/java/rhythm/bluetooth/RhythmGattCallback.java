/*
 * Sends one mode command to a BLE device. On connection it discovers services, picks a
 * characteristic, writes a 7-byte frame built from modeId, then disconnects, closes and stops the
 * foreground service. A lost connection, a failed discovery, a missing characteristic and a
 * refused or finished write all end in service.stopSelf(), so each instance carries one command.
 */
package rhythm.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.beltevex.mirror_dyeing.rhythm.RhythmForegroundService;

import java.util.List;
import java.util.UUID;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

public final class RhythmGattCallback extends BluetoothGattCallback {
    public final RhythmForegroundService service;
    public final int modeId;

    public RhythmGattCallback(RhythmForegroundService service, int modeId) {
        this.service = service;
        this.modeId = modeId;
    }

    @SuppressLint("MissingPermission")
    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Any state other than connected, including connecting, closes the connection and stops the
        // service.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // onServicesDiscovered continues the flow once discovery completes.
            gatt.discoverServices();
            return;
        }

        try {
            // Close errors are swallowed so that stopSelf still runs.
            gatt.close();
        } catch (Throwable ignored) {
        }

        service.stopSelf();
    }

    @SuppressLint("MissingPermission")
    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            service.stopSelf();
            return;
        }

        // A null result, with no candidate characteristic, ends the command without writing.
        BluetoothGattCharacteristic c = findWritableCharacteristic(gatt);
        if (c == null) {
            service.stopSelf();
            return;
        }

        // seq is the low 8 bits of the current time in milliseconds: a time ending in 0x1234 gives
        // 0x34, which is 52.
        int seq = (int) (System.currentTimeMillis() & 0xffL);
        // Operator precedence makes the third byte (seq + 3 + mode) & 0xff, where 3 is the fixed
        // bytes 2 and 1. With seq 52 and mode 5 it is 60; with seq 250 and mode 10 the sum 263
        // wraps to 7.
        int mode = modeId & 0xff;
        // 0x55 0xAA header, then the sum of the following bytes, then sequence and payload
        byte[] value = {85, -86, (byte) (seq + 3 + mode & 0xff), (byte) seq, 2, 1, (byte) mode};
        // The default write type asks for a response, so an accepted write comes back through
        // onCharacteristicWrite.
        c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        c.setValue(value);
        // A refused write gets no write callback, so it is closed and stopped here the same way.
        if (!gatt.writeCharacteristic(c)) {
            onCharacteristicWrite(gatt, c, BluetoothGatt.GATT_FAILURE);
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        try {
            // The write status is ignored, so success and failure end the same way. Disconnect,
            // close and stop each run even if an earlier step throws.
            gatt.disconnect();
        } catch (Throwable ignored) {
        }
        try {
            gatt.close();
        } catch (Throwable ignored) {
        }
        service.stopSelf();
    }

    private BluetoothGattCharacteristic findWritableCharacteristic(BluetoothGatt gatt) {
        // Known service and characteristic pairs are tried in order, and the first pair where both
        // exist wins. The second pair uses one UUID for both.
        List<Pair> pairs = CollectionsKt.listOf(new Pair[]{
                new Pair(UUID.fromString("00001111-0000-1000-8000-00805f9b34fb"), UUID.fromString("00002222-0000-1000-8000-00805f9b34fb")),
                new Pair(UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2b11"), UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2b11"))
        });

        for (Pair pair : pairs) {
            BluetoothGattService s = gatt.getService((UUID) pair.getFirst());
            if (s == null) continue;
            BluetoothGattCharacteristic c = s.getCharacteristic((UUID) pair.getSecond());
            if (c != null) return c;
        }

        // fall back to any writable characteristic
        for (BluetoothGattService s : gatt.getServices()) {
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                int p = c.getProperties();
                // Either write property qualifies, and the first match in discovery order is
                // returned.
                if ((p & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 || (p & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                    return c;
                }
            }
        }
        return null;
    }
}
