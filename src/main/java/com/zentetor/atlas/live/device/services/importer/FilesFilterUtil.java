/*
 * Selects non-directory files whose modification time, in epoch milliseconds, lies in an inclusive
 * window. The Date overloads and the start-only overloads convert to the long form, using the
 * current time as the end when none is given. current() starts the window at the beginning of the
 * present minute, hour, day, month or year in UTC. last() starts it a given count of units before
 * now, and both end it at the moment of the call.
 */
package com.zentetor.atlas.live.device.services.importer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class FilesFilterUtil
{

    public static List<FlirFile> current( List<FlirFile> files, TimePeriod.PeriodType timePeriod)
    {
        // calendarTo keeps the current instant as the window end, while calendarFrom is truncated
        // below. Both use UTC, so day, month and year boundaries fall at UTC midnight.
        Calendar calendarTo = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );
        Calendar calendarFrom = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );
        // Milliseconds are cleared for every accepted type. For example, HOUR at 14:37:52.123
        // yields a start of 14:00:00.000.
        calendarFrom.set( Calendar.MILLISECOND, 0 );

        switch( timePeriod )
        {
            case SECOND:
                throw new IllegalArgumentException( "TimePeriod.PeriodType.SECOND is not allowed! You can use any other type." );
            case MINUTE:
                calendarFrom.set( Calendar.SECOND, 0 );
                break;
            case HOUR:
                calendarFrom.set( Calendar.SECOND, 0 );
                calendarFrom.set( Calendar.MINUTE, 0 );
                break;
            case DAY:
                calendarFrom.set( Calendar.SECOND, 0 );
                calendarFrom.set( Calendar.MINUTE, 0 );
                // HOUR is the 12-hour field, so it is set together with AM_PM = AM to land on hour
                // of day 0, midnight.
                calendarFrom.set( Calendar.HOUR, 0 );
                calendarFrom.set( Calendar.AM_PM, 0 ); // PM = 1, AM = 0
                break;
            case MONTH:
                calendarFrom.set( Calendar.SECOND, 0 );
                calendarFrom.set( Calendar.MINUTE, 0 );
                calendarFrom.set( Calendar.HOUR, 0 );
                calendarFrom.set( Calendar.AM_PM, 0 ); // PM = 1, AM = 0
                calendarFrom.set( Calendar.DAY_OF_MONTH, 1 );
                break;
            case YEAR:
                calendarFrom.set( Calendar.SECOND, 0 );
                calendarFrom.set( Calendar.MINUTE, 0 );
                calendarFrom.set( Calendar.HOUR, 0 );
                calendarFrom.set( Calendar.AM_PM, 0 ); // PM = 1, AM = 0
                // Day one of the year, combined with the midnight fields above, gives the first
                // instant of the current UTC year.
                calendarFrom.set( Calendar.DAY_OF_YEAR, 1 );
                break;
            default:
                throw new IllegalArgumentException( "Wrong TimePeriod type!" );
        }

        long from = calendarFrom.getTimeInMillis();
        long to = calendarTo.getTimeInMillis();

        return filter( files, from, to );
    }
    public static List<FlirFile> filter( List<FlirFile> files, long from)
    {
        return filter( files, from, System.currentTimeMillis() );
    }
    /**
     * Both bounds are inclusive and directories are always dropped. A from greater than to yields
     * an empty list. A null list throws NullPointerException in the for-each loop.
     */
    public static List<FlirFile> filter( List<FlirFile> files, long from, long to)
    {
        List<FlirFile> selectedFiles = new ArrayList<>();
            for( FlirFile file : files )
            {
                if(!file.isDirectory()
                        && file.getDateModified() >= from
                        && file.getDateModified() <= to)
                {
                    selectedFiles.add( file );
                }
            }
        return selectedFiles;
    }
    public static List<FlirFile> filter( List<FlirFile> files, Date from)
    {
        return filter( files, from.getTime(), System.currentTimeMillis());
    }
    public static List<FlirFile> filter( List<FlirFile> files, Date from, Date to)
    {
        return filter( files, from.getTime(), to.getTime() );
    }

    public static List<FlirFile> last(List<FlirFile> files, TimePeriod timePeriod)
    {
        // Negative counts are not rejected. They put the start after the end, so filter then
        // returns an empty list.
        if(timePeriod.TIME_UNIT_COUNT==0){
            throw new IllegalArgumentException( "Period time count cannot be 0!" );
        }

        Calendar calendarTo = GregorianCalendar.getInstance( TimeZone.getTimeZone( "UTC" ) );
        Calendar calendarFrom = GregorianCalendar.getInstance( TimeZone.getTimeZone( "UTC" ) );
        int period;

        switch( timePeriod.PERIOD_TYPE )
        {
            case SECOND:
                period = Calendar.SECOND;
                break;
            case MINUTE:
                period = Calendar.MINUTE;
                break;
            case HOUR:
                // add with Calendar.HOUR moves by whole hours just like HOUR_OF_DAY, so stepping
                // back N hours works with this field.
                period = Calendar.HOUR;
                break;
            case DAY:
                period = Calendar.DAY_OF_YEAR;
                break;
            case MONTH:
                period = Calendar.MONTH;
                break;
            case YEAR:
                period = Calendar.YEAR;
                break;
            default:
                throw new IllegalArgumentException( "Wrong TimePeriod type!" );
        }
        // Subtraction lets Calendar roll over larger fields. For example, DAY with count 3 at
        // 10:00 gives a start of 10:00 three days earlier, with the current seconds and
        // milliseconds kept.
        calendarFrom.add( period, -timePeriod.TIME_UNIT_COUNT );

        return filter(files, calendarFrom.getTimeInMillis(), calendarTo.getTimeInMillis());
    }

}
