/*
 * Lists the GATT services the app uses, resolving each to a UUID either from a 16-bit short code
 * through BluetoothUtils or from a full UUID string; BluetoothCharacteristicType uses these
 * constants to group its characteristics.
 */
package ch.galmevel.windooble.android.bluetooth;

import ch.galmevel.windooble.android.utils.BluetoothUtils;

import java.util.UUID;

public enum BluetoothServiceType {
    GENERIC_ACCESS(0x1800),
    DEVICE_INFORMATION(0x180A),
    BATTERY_LEVEL(0x180F),
    ENVIRONMENTAL_SENSING(0x181A),
    GALMEVEL_DEVICE_CONTROL("3510f09a-d4c4-4812-b2fa-d0150cd06c8b"),
    BOOTLOADER("00060000-f8ce-11e4-abf4-0002a5d5c51b");

    private final UUID uuid;
    /**
     * UUID.fromString throws IllegalArgumentException on a malformed string, which would make enum
     * initialization fail.
     */
    BluetoothServiceType(String uuid) {
        this.uuid = UUID.fromString(uuid);
    }
    BluetoothServiceType(int shortCode) {
        this.uuid = BluetoothUtils.uuidFromShortCode(shortCode);
    }

    public UUID getUuid() {
        return this.uuid;
    }
    @Override
    public String toString() {
        return name() + (this.uuid == null ? "" : " (" + this.uuid.toString() + ")");
    }
}
