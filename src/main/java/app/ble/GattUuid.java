/*
 * Maps named GATT services to UUIDs: integer constants are expanded through
 * BluetoothUtils.toBluetoothUuid, and string constants are parsed as full UUID text.
 */
package app.ble;

import java.util.UUID;

import app.util2.BluetoothUtils;

public enum GattUuid {
    GENERIC_ACCESS(6144),
    DEVICE_INFORMATION(6154),
    BATTERY_LEVEL(6159),
    ENVIRONMENTAL_SENSING(6170),
    GALMEVEL_DEVICE_CONTROL("3510f09a-d4c4-4812-b2fa-d0150cd06c8b"),
    BOOTLOADER("00060000-f8ce-11e4-abf4-0002a5d5c51b");
    private final UUID uuid;

    private GattUuid(int shortUuid){
        this.uuid = BluetoothUtils.toBluetoothUuid(shortUuid);
    }

    private GattUuid(String uuid){
        this.uuid = UUID.fromString(uuid);
    }

    public UUID getUuid()
    {
        return this.uuid;
    }

    public String toString()
    {
        // Appends the UUID in parentheses after the constant name.
        return name() + (this.uuid != null ? " (" + this.uuid.toString() + ")" : "");
    }
}
