/*
 * Walks MainActivity's Compose UI through pairing a Bluetooth clicker. A bonded low-energy device
 * and a GATT service with one notifying characteristic are set up in Robolectric's shadows. The
 * device is chosen under Settings, Push to Talk and Bluetooth Clicker, and its connection and
 * button notifications are then raised by hand. The button values 1 and 0 must switch the shared
 * repository's transmitting flag, and the characteristic's UUID must be saved in
 * SettingsRepository. Forgetting the clicker must clear that config again.
 */
package com.obberio.cq.input

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obberio.cq.MainActivity
import com.obberio.cq.data.MumbleRepositoryFactory
import com.obberio.cq.data.SettingsRepository
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class BleClickerTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * MumbleRepositoryFactory hands out a shared repository instance, so it is cleaned up after
     * the test.
     */
    @After fun tearDown() = MumbleRepositoryFactory.cleanup()

    @Suppress("DEPRECATION") // ShadowBluetoothDevice.newInstance, the characteristic's value
    @Test
    fun clickerPairsDrivesPttAndIsForgotten() {
        val app = rule.activity.application
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(device).setName("Clicker")
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE)
        // Makes the device one of the adapter's bonded devices, where the picker finds it under
        // its name.
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setBondedDevices(setOf(device))
        // With random UUIDs, the saved config can only match if it records the characteristic that
        // actually notified.
        val button = BluetoothGattCharacteristic(
            UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ,
        )
        val service = BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(button)

        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Push to Talk").performClick()
        rule.onNodeWithText("Bluetooth Clicker").performClick()
        rule.onNodeWithText("Clicker").performClick()

        // Choosing the device must have opened exactly one GATT connection.
        val gatt = shadowOf(device).bluetoothGatts.single()
        // The service is offered for discovery before the connection is reported.
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).notifyConnection(device.address)
        rule.waitUntilAtLeastOneExists(hasText("Connected to Clicker. Press its button now to confirm."), 5_000)

        // The clicker's notifications, as the framework delivers them.
        val notify = { value: Byte ->
            button.value = byteArrayOf(value)
            shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, button, byteArrayOf(value))
        }
        val repository = MumbleRepositoryFactory.instance
        // The first press both confirms the pairing and starts transmitting. The release is then
        // checked at once, without any wait.
        notify(1)
        rule.waitUntilAtLeastOneExists(hasText("Paired with Clicker."), 5_000)
        assertTrue(repository.isTransmitting)
        notify(0)
        assertEquals(false, repository.isTransmitting)
        // The config may be saved after the UI updates, so this waits for it.
        rule.waitUntil(5_000) { SettingsRepository.bleClickerConfig.value?.characteristicUuid == button.uuid.toString() }

        rule.onNodeWithText("Close").performClick()
        // After the dialog closes, the paired clicker's name shows in settings.
        rule.onNodeWithText("Clicker").assertExists()
        rule.onNodeWithText("Bluetooth Clicker").performClick()
        rule.onNodeWithText("Forget Clicker").performClick()
        rule.waitUntilAtLeastOneExists(hasText("None paired"), 5_000)
        assertEquals(null, SettingsRepository.bleClickerConfig.value)
    }
}
