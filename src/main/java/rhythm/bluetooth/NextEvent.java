/*
 * Value type for one upcoming trigger: a device id, a mode id and a time in milliseconds.
 * Equality, hashing and text cover all three fields.
 */
package rhythm.bluetooth;

import java.util.Objects;

public final class NextEvent {
    public final String deviceId;
    public final int modeId;
    public final long triggerAtMillis;


    /**
     * The arguments come in a different order from the fields, with the trigger time first.
     */
    public NextEvent(long triggerAtMillis, String deviceId, int modeId) {
        this.deviceId = deviceId;
        this.modeId = modeId;
        this.triggerAtMillis = triggerAtMillis;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NextEvent)) {
            return false;
        }
        NextEvent other = (NextEvent) o;
        // deviceId is compared null-safely, and the two numbers by value.
        return Objects.equals(deviceId, other.deviceId)
                && modeId == other.modeId
                && triggerAtMillis == other.triggerAtMillis;
    }

    @Override
    public final int hashCode() {
        // hashCode dereferences deviceId, so an instance used as a hash key needs a non-null
        // device id.
        int result = deviceId.hashCode();
        result = result * 31 + Integer.hashCode(modeId);
        result = result * 31 + Long.hashCode(triggerAtMillis);
        return result;
    }

    @Override
    public final String toString() {
        return "NextEvent(deviceId=" + deviceId + ", modeId=" + modeId + ", triggerAtMillis=" + triggerAtMillis + ")";
    }
}
