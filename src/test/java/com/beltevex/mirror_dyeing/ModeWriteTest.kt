/*
 * Drives RhythmForegroundService against Robolectric's shadow GATT and checks the bytes it writes.
 * Each test starts the service through start. It then plays the device side by hand on the shadow
 * of service.gatt, registering discoverable services and firing connection, discovery or
 * disconnection callbacks. Success and every failure end with the service stopping itself.
 */
package com.beltevex.mirror_dyeing

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothStatusCodes
import android.content.Intent
import com.beltevex.mirror_dyeing.Plans.A
import com.beltevex.mirror_dyeing.rhythm.RhythmForegroundService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** RhythmForegroundService writing a mode to the light, Robolectric's Bluetooth standing in for it. */
@RunWith(RobolectricTestRunner::class)
class ModeWriteTest {

  private val known = UUID.fromString("00001111-0000-1000-8000-00805f9b34fb")
  private val knownCharacteristic = UUID.fromString("00002222-0000-1000-8000-00805f9b34fb")

  /**
   * Runs onCreate and then onStartCommand, and returns the live service so its gatt can be
   * reached. A null deviceId leaves the extra out entirely, which models a missing address.
   */
  private fun start(deviceId: String?, modeId: Int): RhythmForegroundService {
    val intent = Intent(Plans.app(), RhythmForegroundService::class.java).putExtra("modeId", modeId)
    if (deviceId != null) intent.putExtra("deviceId", deviceId)
    return Robolectric.buildService(RhythmForegroundService::class.java, intent).create().startCommand(0, 1).get()
  }

  private fun gattService(uuid: UUID, vararg characteristics: BluetoothGattCharacteristic) =
    BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { characteristics.forEach { addCharacteristic(it) } }

  /**
   * Each call gets a fresh random UUID, so it never matches the known ones and only its properties
   * decide.
   */
  private fun characteristic(properties: Int) =
    BluetoothGattCharacteristic(UUID.randomUUID(), properties, BluetoothGattCharacteristic.PERMISSION_WRITE)

  /**
   * Copies the sequence byte at index 3 from what was sent, so the check does not depend on how
   * that byte is chosen. It rebuilds the frame around it, with index 2 holding seq + 3 + mode cut
   * to a byte: seq 0x10 and mode 3 give 55 AA 16 10 02 01 03.
   */
  private fun frame(bytes: ByteArray, mode: Int): ByteArray {
    val seq = bytes[3].toInt() and 0xff
    return byteArrayOf(0x55, 0xAA.toByte(), (seq + 3 + mode).toByte(), seq.toByte(), 2, 1, mode.toByte())
  }

  @Test
  fun writesTheModeFrameToTheKnownCharacteristicThenStops() {
    val service = start(A, 3)
    assertEquals(4402, shadowOf(service).lastForegroundNotificationId)
    val gatt = shadowOf(service.gatt)
    val target = BluetoothGattCharacteristic(knownCharacteristic, BluetoothGattCharacteristic.PROPERTY_WRITE, 0)
    // A writable characteristic under a random service is registered first, so a write landing on
    // target shows that the known UUIDs beat discovery order.
    gatt.addDiscoverableService(gattService(UUID.randomUUID(), characteristic(BluetoothGattCharacteristic.PROPERTY_WRITE)))
    gatt.addDiscoverableService(gattService(known, target))
    gatt.notifyConnection(A)

    val written = gatt.latestWrittenBytes
    assertArrayEquals(frame(written, 3), written)
    assertArrayEquals(written, target.value)
    assertTrue(gatt.isClosed)
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test
  fun fallsBackToTheFirstWritableCharacteristic() {
    // 258 does not fit the one mode byte, so the expected frame uses its low byte, 2, for both the
    // mode and the sum.
    val service = start(A, 258)
    val readOnly = characteristic(BluetoothGattCharacteristic.PROPERTY_READ)
    val writable = characteristic(BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)
    shadowOf(service.gatt).addDiscoverableService(gattService(UUID.randomUUID(), readOnly, writable))
    shadowOf(service.gatt).notifyConnection(A)

    // The read-only characteristic is listed first yet stays unwritten, and write-without-response
    // is enough for a characteristic to be chosen.
    assertNull(readOnly.value)
    assertArrayEquals(frame(writable.value, 2), writable.value)
  }

  @Test
  fun stopsWithoutWritingOnEachFailure() {
    // A missing address or a negative mode stops before any foreground notification is posted. A
    // malformed address posts one and then stops without opening a GATT.
    for (service in listOf(start(null, 3), start(A, -1))) {
      assertTrue(shadowOf(service).isStoppedBySelf)
      assertNull(shadowOf(service).lastForegroundNotification)
    }
    val malformed = start("not-an-address", 3)
    assertEquals(4402, shadowOf(malformed).lastForegroundNotificationId)
    assertTrue(shadowOf(malformed).isStoppedBySelf)
    assertNull(malformed.gatt)

    // These are the failures after the GATT opens: discovery fails, nothing is writable, the link
    // drops before discovery, or the write is refused as busy.
    val failed = start(A, 3)
    shadowOf(failed.gatt).gattCallback.onServicesDiscovered(failed.gatt, BluetoothGatt.GATT_FAILURE)
    val nothingWritable = start(A, 3)
    shadowOf(nothingWritable.gatt).addDiscoverableService(gattService(UUID.randomUUID(), characteristic(BluetoothGattCharacteristic.PROPERTY_READ)))
    shadowOf(nothingWritable.gatt).notifyConnection(A)
    val dropped = start(A, 3)
    shadowOf(dropped.gatt).notifyConnection(A)
    shadowOf(dropped.gatt).notifyDisconnection(A)
    val refused = start(A, 3)
    shadowOf(refused.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY)
    shadowOf(refused.gatt).addDiscoverableService(gattService(known, BluetoothGattCharacteristic(knownCharacteristic, BluetoothGattCharacteristic.PROPERTY_WRITE, 0)))
    shadowOf(refused.gatt).notifyConnection(A)
    for (service in listOf(failed, nothingWritable, dropped, refused)) {
      assertNull(shadowOf(service.gatt).latestWrittenBytes)
      assertTrue(shadowOf(service).isStoppedBySelf)
    }
    assertTrue(shadowOf(dropped.gatt).isClosed)
    assertTrue(shadowOf(refused.gatt).isClosed)
  }
}
