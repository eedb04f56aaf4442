/*
 * Computes sky-timing values from the device clock and default time zone: a local clock string, a
 * day count from the J2000 epoch, the UT clock, local sidereal time and an hour angle. The day
 * count from getJ2000day feeds getLocalSiderealTime, and its degree result feeds
 * getPolarisHourAngle. All state sits in static fields shared by every instance, so getGMTString,
 * getGMTOffset, isDaylightSavings and getLocalSiderealTimeHMS return defaults or the last computed
 * values until getJ2000day or getLocalSiderealTime runs.
 */
package solvovex;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class AstroTime
{
    private static String strLocalSiderealTime="--:--:--";
    private static String strGMTtime="--:--:--";
    private static int iGMTOffset=0;
    private static boolean bDaylightSavings=false;

    
    public String getLocalTime(boolean use12HrFormat)
    {
    GregorianCalendar tm = new GregorianCalendar();

        long lTms = System.currentTimeMillis();

        tm.setTimeInMillis(lTms);

        // get the time information
        int pm   = tm.get(Calendar.AM_PM);
        int hour = tm.get(Calendar.HOUR);
        // Calendar.HOUR runs 0 to 11, so 24-hour output adds 12 after noon, and 12-hour output
        // shows hour 0 as 12.
        if ((!use12HrFormat) && (pm == Calendar.PM))
        {
            hour+=12;  // hour is either AM or PM - 24hr format
        }
        else if ((use12HrFormat) && (hour == 0))
        {
            hour=12;
        }
        int min  = tm.get(Calendar.MINUTE);
        int sec  = tm.get(Calendar.SECOND);

        // The hour gets a leading zero only in 24-hour form, so the same moment prints as 21:05:07
        // or 9:05:07 PM.
        String strTime="";

        // build the time string
        if ((hour<10) && (!use12HrFormat)) strTime+="0"; strTime+= String.valueOf(hour)+":";
        if  (min<10) strTime+="0"; strTime+= String.valueOf(min)+":";
        if  (sec<10) strTime+="0"; strTime+= String.valueOf(sec);
        if (use12HrFormat)
        {
            if (pm == Calendar.PM)
            {
                strTime+= " PM";
            }
            else
            {
                strTime+= " AM";
            }
        }

        return strTime;
    }

    public double getJ2000day()
    {
    GregorianCalendar tm = new GregorianCalendar();

        long lTms = System.currentTimeMillis();
        tm.setTimeInMillis(lTms);

        TimeZone tz = tm.getTimeZone();
        int gmtOffset = tz.getRawOffset();
        iGMTOffset=gmtOffset;
        // Negating the offset turns local hours into UT: at UTC-5 this starts at +5, so local
        // 22:00 becomes 27. TimeUnit truncates, so the leftover minutes of offsets like +5:30 are
        // handled below.
        double gmtHours = -1* (TimeUnit.HOURS.convert(gmtOffset, TimeUnit.MILLISECONDS));
        int savings=tz.getDSTSavings();
        boolean bDaylightOn=tz.inDaylightTime(tm.getTime()); bDaylightSavings=bDaylightOn;
        if (bDaylightOn) gmtHours-=TimeUnit.HOURS.convert(savings, TimeUnit.MILLISECONDS);

        // get the time information
        int pm   = tm.get(Calendar.AM_PM);
        int hour = tm.get(Calendar.HOUR);
        if (pm == Calendar.PM)
        {
            hour+=12;  // hour is either AM or PM - 24hr format
        }
                        
        gmtHours+=hour;


        // The parts of the offset and of the daylight saving past whole hours (+5:30, +5:45, -3:30,
        // a half-hour saving) are taken off the minutes.
        int min  = tm.get(Calendar.MINUTE) - (int)(TimeUnit.MINUTES.convert(gmtOffset, TimeUnit.MILLISECONDS) % 60);
        if (bDaylightOn) min -= (int)(TimeUnit.MINUTES.convert(savings, TimeUnit.MILLISECONDS) % 60);
        // Borrowing or carrying an hour keeps minutes in 0..59: at +5:30, local 10:15 gives
        // gmtHours 5 and min -15, which become 04:45 UT.
        if (min < 0) { min += 60; gmtHours -= 1; } else if (min >= 60) { min -= 60; gmtHours += 1; }
        int sec  = tm.get(Calendar.SECOND);

        int year =  tm.get(Calendar.YEAR);
        int month = tm.get(Calendar.MONTH);
        month++;    // Calendar months are zero-based
        int day =   tm.get(Calendar.DAY_OF_MONTH);

        double j2000day;
        int iDay = 0;

            // Integer division throughout; for 2000 Jan 1 this is 734000 - 3500 + 30 + 1 = 730531,
            // so the next line gives -0.5, and adding 12 UT hours as the fraction reaches 0.0.
            iDay = 367 * year -
                    7 * (year + ((month + 9) / 12)) / 4 +
                    275 * month / 9 +
                    day;
            j2000day = iDay - 730531.5  ;   // 2000 Jan 1.5

            // add the fraction of the day
            double frac = (min/60.0) + (sec/3600.0) + (gmtHours);
            frac = frac / 24.0;
            j2000day = j2000day + frac;

        strGMTtime="";
        // Wrapping is only for the display string, after the day count has used the unwrapped
        // hours.
        gmtHours = gmtHours % 24;
        if (gmtHours < 0) gmtHours += 24;
        if ((int)gmtHours<10) strGMTtime+= "0";
        strGMTtime+= String.valueOf((int)gmtHours)+":";
        if (min<10) strGMTtime+= "0";
        strGMTtime+=String.valueOf(min)+":";
        if (sec<10) strGMTtime+= "0";
        strGMTtime+=String.valueOf(sec);

        return j2000day;
    }

    public String getGMTString()
    {
        return strGMTtime;
    }

    public int getGMTOffset()
    {
    // convert from millis to hours (raw offset, without daylight savings)
        return iGMTOffset/3600000;
    }

    public boolean isDaylightSavings()
    {
        return bDaylightSavings;
    }

    public double getLocalSiderealTime ( double j2000day, double longitude )
    {
    double tJcenturies = j2000day/36525;  // centuries since J2000
    double QuadraticTerm = 0.0003875;
    double CubicTerm = 2.6 * Math.pow(10, -8);
    double Constant = 280.46061837;
    double Coefficient = 360.98564736629;
    double dGMST =  Constant + (j2000day * Coefficient) + (QuadraticTerm * Math.pow(tJcenturies,2)) - (CubicTerm*Math.pow(tJcenturies,3));
    // The longitude is added in degrees to the Greenwich mean sidereal angle.
    double dLMST = dGMST + longitude;
        dGMST = dGMST % 360;
        double dLMSTdeg=dLMST % 360;    // wrap to a single turn

    // Convert back to hours, minutes and seconds

    double dTmp = dLMSTdeg/15; int hour = (int)dTmp;
    dTmp = dTmp - hour; dTmp = dTmp * 60; int min = (int)dTmp;
    dTmp = dTmp - min; dTmp = dTmp * 60; int sec = (int)dTmp;
    String strTmp="";
        if (hour<10) {strTmp="0"+String.valueOf(hour)+":";} else {strTmp=String.valueOf(hour)+":";}
        if (min<10) {strTmp+="0"+String.valueOf(min)+":";} else {strTmp+=String.valueOf(min)+":";}
        if (sec<10) {strTmp+="0"+String.valueOf(sec);} else {strTmp+=String.valueOf(sec);}

        strLocalSiderealTime=strTmp;

        return dLMSTdeg;    // degrees
    }

    public String getLocalSiderealTimeHMS()
    {
        return strLocalSiderealTime;
    }

    public double getPolarisHourAngle(double locSiderealAng)
    {
    double polarisRA = (37.0 + 57.575/60.0);    // Decimal Degrees

    // This is a plain difference in degrees that is not wrapped, so it can be negative.
    double hA = locSiderealAng - polarisRA;

        return hA;
    }
}
