/*
 * Pairs a unit with a count for FilesFilterUtil.last, which steps back that many units from now.
 * Nothing is checked here, so a count of 0 is rejected only there.
 */
package com.zentetor.atlas.live.device.services.importer;

public class TimePeriod
{
    public final int TIME_UNIT_COUNT;
    public final PeriodType PERIOD_TYPE;

    public TimePeriod( PeriodType periodType, int count)
    {
        PERIOD_TYPE = periodType;
        TIME_UNIT_COUNT = count;
    }

    public enum PeriodType
        {
            SECOND,
            MINUTE,
            HOUR,
            DAY,
            MONTH,
            YEAR
        }
}
