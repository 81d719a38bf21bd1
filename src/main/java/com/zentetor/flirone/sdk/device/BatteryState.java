/*
 * Maps battery status codes to named states, and valueOf(int) picks a constant by its position in
 * declaration order, which matches the code for 0 through 9.
 */
package com.zentetor.flirone.sdk.device;

public enum BatteryState
{
    DEVELOPER(0),
    DISCHARGING(1),
    CHARGING(2),
    CHARGING_SMART_PHONE(3),
    FAULT(4),
    FAULT_HEAT(5),
    FAULT_BAD_CHARGER(6),
    CHARGING_SMART_PHONE_FAULT_HEAT(7),
    CHARGE_ONLY(8),
    CHARGE_ONLY_PHONE(9),
    INVALID(255);

    private final int value;
    private BatteryState(int value)
    {
        this.value = value;
    }

    /**
     * This is a lookup by index, so valueOf(3) gives CHARGING_SMART_PHONE; index 10 gives INVALID,
     * and any index outside 0..10, including a negative one or 255 itself, lands in the catch and
     * also yields INVALID.
     */
    public static BatteryState valueOf(int x)
    {
        try
        {
            return BatteryState.values()[x];
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            return BatteryState.INVALID;
        }
    }

    public int getValue()
    {
        return value;
    }
}
