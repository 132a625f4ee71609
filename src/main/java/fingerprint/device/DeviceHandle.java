/*
 * Holds an integer device handle id, -1 until assigned; two handles are equal when their ids
 * match.
 */
package fingerprint.device;

public final class DeviceHandle {
    public int id;

    public DeviceHandle() {
        id = -1;
    }

    @Override
    public boolean equals(final Object o) {
        return o != null && (o instanceof DeviceHandle) && id == ((DeviceHandle) o).id;
    }
}
