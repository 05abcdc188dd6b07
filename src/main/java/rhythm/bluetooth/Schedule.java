/*
 * Immutable value type for a timed entry: a time of day, a repeat type string, an optional day of
 * month, a mode id and an enabled flag. Equality, hashing and text cover all seven fields.
 */
package rhythm.bluetooth;

import java.util.Objects;

public final class Schedule {
    public final int hour;
    public final int minute;
    public final int second;
    public final String repeatType;
    public final Integer dayOfMonth;
    public final int modeId;
    public final boolean enabled;


    /**
     * No range is checked. dayOfMonth may be null, and equals compares it null-safely.
     */
    public Schedule(int hour, int minute, int second, String repeatType, Integer dayOfMonth, int modeId, boolean enabled) {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.repeatType = repeatType;
        this.dayOfMonth = dayOfMonth;
        this.modeId = modeId;
        this.enabled = enabled;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Schedule)) {
            return false;
        }
        Schedule other = (Schedule) o;
        // Every field counts, so two schedules that differ only in enabled are not equal.
        return hour == other.hour
                && minute == other.minute
                && second == other.second
                && Objects.equals(repeatType, other.repeatType)
                && Objects.equals(dayOfMonth, other.dayOfMonth)
                && modeId == other.modeId
                && enabled == other.enabled;
    }

    @Override
    public final int hashCode() {
        int result = Integer.hashCode(hour);
        result = result * 31 + Integer.hashCode(minute);
        result = result * 31 + Integer.hashCode(second);
        // repeatType is dereferenced here, so a hashed schedule needs a non-null repeat type. A
        // null dayOfMonth, by contrast, adds 0.
        result = result * 31 + repeatType.hashCode();
        result = result * 31 + (dayOfMonth == null ? 0 : dayOfMonth.hashCode());
        result = result * 31 + Integer.hashCode(modeId);
        result = result * 31 + Boolean.hashCode(enabled);
        return result;
    }

    @Override
    public final String toString() {
        return "Schedule(hour=" + hour + ", minute=" + minute + ", second=" + second + ", repeatType=" + repeatType
                + ", dayOfMonth=" + dayOfMonth + ", modeId=" + modeId + ", enabled=" + enabled + ")";
    }
}
