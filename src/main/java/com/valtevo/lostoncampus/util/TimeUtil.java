package com.valtevo.lostoncampus.util;

import android.util.FloatMath;
import android.util.Log;

import com.valtevo.lostoncampus.poi.PointOfInterestHours;

import java.util.Calendar;

/** 
 * This is the Time utility class.
*/
public class TimeUtil {
	
	/**
	 * Finds the open status of this POI
	 * @param pTimeObject	The time object for the current POI
	 * @return				An array of two objects relating to the open status.
	 * 							The first object in the array is either Open or Closed,
	 * 							the second is prepped for string appending. (title)
	 */
    public static String[] getHoursStatus(PointOfInterestHours pTimeObject){
        // These are returned unchanged when no day in the search yields a result, so a POI with no
        // hours on any day reads "Open" / "--".
        String openStatus = "Open";
        String status     = "--";
        
        Calendar calendar = Calendar.getInstance();
        
        // First, we need the day, hour, and minutes of time of day.
        int day  = calendar.get(Calendar.DAY_OF_WEEK);
        // HOUR_OF_DAY is 0-23, matching the 24-hour strings parsed by getTime.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min  = calendar.get(Calendar.MINUTE);
        
        // If the buildings are closed all day, they are technically Open.
        
        boolean finished = false;
        // count is the number of days ahead of today; 0 is today. It runs 0..7, so the same
        // weekday next week is checked last.
        int     count    = 0;
        
        String openClose[] = new String[2];
        
        // Go for the whole week, and on to the same day next week.
        while(!finished && count <= 7){
        	
        	// take into consideration day of week
        	int tmpDay = (day + (count));
        	while(tmpDay > 7) tmpDay -= 7;
        	
            // Calendar day constants run from 1 (Sunday) to 7 (Saturday), and the wrap above keeps
            // tmpDay in that range. Every pass therefore overwrites both slots of openClose.
            switch(tmpDay){
                case Calendar.SUNDAY:
                    Log.e("LoC", "Today is Sunday");
                    openClose[0] = pTimeObject.getSunOpen();
                    openClose[1] = pTimeObject.getSunClose();
                    break;
                case Calendar.MONDAY:
                    Log.e("LoC", "Today is Monday");
                    openClose[0] = pTimeObject.getMonOpen();
                    openClose[1] = pTimeObject.getMonClose();
                    break;
                case Calendar.TUESDAY:
                	Log.e("LoC", "Today is Tuesday");
                    openClose[0] = pTimeObject.getTueOpen();
                    openClose[1] = pTimeObject.getTueClose();
                    break;
                case Calendar.WEDNESDAY:
                    Log.e("LoC", "Today is Wednesday");
                    openClose[0] = pTimeObject.getWedOpen();
                    openClose[1] = pTimeObject.getWedClose();
                    break;
                case Calendar.THURSDAY:
                    Log.e("LoC", "Today is Thursday");
                    openClose[0] = pTimeObject.getThuOpen();
                    openClose[1] = pTimeObject.getThuClose();
                    break;
                case Calendar.FRIDAY:
                    Log.e("LoC", "Today is Friday");
                    openClose[0] = pTimeObject.getFriOpen();
                    openClose[1] = pTimeObject.getFriClose();
                    break;
                case Calendar.SATURDAY:
                	Log.e("LoC", "Today is Saturday");
                    openClose[0] = pTimeObject.getSatOpen();
                    openClose[1] = pTimeObject.getSatClose();
                    break;
            }

            if(openClose[0] != null && openClose[1] != null){
                // Found the times.
                // Get the revelant data.
                int openTime[]  = getTime(openClose[0]);
                // Hours on later days are shifted by 24 per day ahead so they still compare
                // against today's hour. A Tuesday 0900 opening seen on Sunday (count 2) becomes
                // hour 57, which is always later than now, so the first later day with hours gives
                // "Closed until" its opening.
                openTime[0] += count * 24;
                int closeTime[] = getTime(openClose[1]);
                closeTime[0] += count * 24;
                
                // An opening hour later than now means closed until then. The same hour falls
                // through to a minute comparison, and an earlier hour goes on to check the closing
                // time.
                if(openTime[0] >= hour){
                    if(openTime[0] == hour){
                        // Opens within this hour, compare the minutes.
                        if(openTime[1] > min){
                            // Yes, it is too early. 
                        	if (count != 0) {
                        		openStatus = "Closed";
                        		// One day ahead is shown as "tomorrow"; further days are shown by
                        		// weekday name.
                        		if (count==1) {
                        			status = " until " + Util.getTimeString(openClose[0]) + " " + "tomorrow";
                        		} else {
                        			status = " until " + Util.getTimeString(openClose[0]) + " " + getDay(tmpDay);
                        		}
                        		finished = true;
                        	} else {
                        		status = " until " + Util.getTimeString(openClose[0]);
                        		openStatus = "Closed";
                        		finished = true;
                        	}
                        } else {
                            // Get Closing Time.
                            if(closeTime[0] > hour || (closeTime[0] == hour && closeTime[1] >= min)){
                            	openStatus = "Open";
                            	status = " until " + Util.getTimeString(openClose[1]);
                            	finished = true;
                            }
                        }
                    }else{
                    	if (count != 0) {
                    		openStatus = "Closed";
                    		if (count==1) {
                    			status = " until " + Util.getTimeString(openClose[0]) + " " + "tomorrow";
                    		} else {
                    			status = " until " + Util.getTimeString(openClose[0]) + " " + getDay(tmpDay);
                    		}
                    		finished = true;
                    	} else {
                    		status = " until " + Util.getTimeString(openClose[0]);
                    		openStatus = "Closed";
                    		finished = true;
                    	}
                    }
                }else{
                    // Already opened, check the close time.
                    if(closeTime[0] >= hour){
                    	if(closeTime[0] == hour){
                            // Check minutes.
                            if(closeTime[1] < min){
                                finished = false;
                            }else{
                            	openStatus = "Open";
                            	status = " until " + Util.getTimeString(openClose[1]);
                                finished = true;
                            }
                        }else{
                        	openStatus = "Open";
                        	status = " until " + Util.getTimeString(openClose[1]);
                            finished = true;
                        }
                    }else{
                        // Check the next day.
                        finished = false;
                    }
                }

            }else{
                // No hours for this day, check the next day.
                finished = false;
            }
            count++;
        }
        
        String[] ret = {openStatus, status};
        return ret;
    }
    
    /**
     * Returns the weekday of the given integer.
     * @param day	The integer day corresponding to a particular day of the week.
     * @return		The String value of the day of the week.
     */
    private static String getDay(int day) {
    	// Any value outside 1-7 gives "".
    	String dayOfWeek;
        switch(day){
        	case Calendar.SUNDAY:
        		dayOfWeek = "Sunday";
        		break;
            case Calendar.MONDAY:
            	dayOfWeek = "Monday";
            	break;
            case Calendar.TUESDAY:
            	dayOfWeek = "Tuesday";
            	break;
            case Calendar.WEDNESDAY:
            	dayOfWeek = "Wednesday";
            	break;
            case Calendar.THURSDAY:
            	dayOfWeek = "Thursday";
            	break;
            case Calendar.FRIDAY:
            	dayOfWeek = "Friday";
            	break;
            case Calendar.SATURDAY:
            	dayOfWeek = "Saturday";
            	break;
            default:
            	dayOfWeek = "";
        }
        return dayOfWeek;
    }

    /** 
     * Wraps the modding into an easy to use method.
     * @param pTime		A four digit String time (500pm is 1700).
     * @return			An int array of two values, [hour, minutes] (ex: 1700 would be [17,0]).
     */
    public static int[] getTime(String pTime){
        // Expects "HHMM" in 24-hour form, and only the first four characters are read: "0930"
        // gives [9, 30]. Shorter strings throw StringIndexOutOfBoundsException and non-digits
        // throw NumberFormatException.
        String hour = pTime.substring(0, 2);
        String mins = pTime.substring(2, 4);
        int hourTime = Integer.parseInt(hour);
        int minTime  = Integer.parseInt(mins);
        return new int[]{hourTime, minTime};
    }
    
    /** Returns the amount of time that has passed between now and given time. */
    public static String getTimeAgo(long pUnixTimeMilli) {
    	String timeString = new String();
    	long time = System.currentTimeMillis()-pUnixTimeMilli;
    	// Each unit is computed on its own from the elapsed milliseconds. Minutes and hours are
    	// remainders (mod 60, mod 24); days, months and years are totals, using 30-day months and
    	// 360-day years. The largest non-zero unit wins: 90,000,000 ms (25 h) gives days = 1, so
    	// the result is "1 day ago".
    	int minutes = Math.round(FloatMath.floor(time/1000f/60f))%60;
    	int hours = Math.round(FloatMath.floor(time/1000f/60f/60f)%24);
    	int days = Math.round(FloatMath.floor(time/1000f/60f/60f/24f));
    	int months = Math.round(FloatMath.floor(time/1000f/60f/60f/24f/30f));
    	int years = Math.round(FloatMath.floor(time/1000f/60f/60f/24f/30f/12f));
    	if (years > 0) {
    		if (years == 1) {
    			timeString += years + " year ago";
    		} else {
    			timeString += years + " years ago";
    		}
    	} else if (years == -1){
    		timeString = "Just now";
    	} else if (months != 0) {
    		if (months == 1) {
    			timeString += months + " month ago";
    		} else {
    			timeString += months + " months ago";
    		}
    	} else if (days != 0) {
    		if (days == 1) {
    			timeString += days + " day ago";
    		} else {
    			timeString += days + " days ago";
    		}
    	} else if (hours != 0) {
    		if (hours == 1) {
    			timeString += hours + " hour ago";
    		} else {
    			timeString += hours + " hours ago";
    		}
    	} else if (minutes != 0) {
    		if (minutes == 1) {
    			timeString += minutes + " minute ago";
    		} else {
    			timeString += minutes + " minutes ago";
    		}
    	} else {
    		timeString += "Just now";
    	}
    	return timeString;
    }
    
    /**
     * Calendar.MONTH is zero-based, which is what getShortMonthName's constants expect. The fifth
     * of March gives "Mar 5, " followed by the year.
     */
    public static String getDate(Calendar c) {
    	int day = c.get(Calendar.DAY_OF_MONTH);
    	int month = c.get(Calendar.MONTH);
    	int year = c.get(Calendar.YEAR);
    	return getShortMonthName(month) + " " + day + ", " + year;
    }
    
    /**
     * Any value outside Calendar's month constants gives "".
     */
    public static String getShortMonthName(int month) {
    	switch (month) {
        case Calendar.JANUARY:
        	return "Jan";
        case Calendar.FEBRUARY:
        	return "Feb";
        case Calendar.MARCH:
        	return "Mar";
        case Calendar.APRIL:
        	return "Apr";
        case Calendar.MAY:
        	return "May";
        case Calendar.JUNE:
        	return "Jun";
        case Calendar.JULY:
        	return "Jul";
        case Calendar.AUGUST:
        	return "Aug";
        case Calendar.SEPTEMBER:
        	return "Sep";
        case Calendar.OCTOBER:
        	return "Oct";
        case Calendar.NOVEMBER:
        	return "Nov";
        case Calendar.DECEMBER:
        	return "Dec";
        default:
        	return "";
    	}
    }
}
