package com.pelviza.support.digibar.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.StringTokenizer;

/**
 * Every getter reads the current time in the default time zone and locale.
 */
public class DateUtils {

	/**
	 * 
	 * MM-dd-yyyy dateformat
	 * 
	 */
	public static final String	DATE_FORMAT_NOW			= "MM-dd-yyyy";
	/**
	 * HH:mm:ss  Time Format
	 */
	public static final String	TIME_FORMAT_NOW			= "HH:mm:ss";

	/**
	 * Day String
	 */
	public static final String 	DAY							= "dd";
	/**
	 * Hour String
	 */
	public static final String 	HOUR						= "HH";
	/**
	 * Month String
	 */
	public static final String 	MONTH						= "MM";
	/**
	 * Minutes String
	 */
	public static final String 	MINUTES						= "mm";
	/**
	 * Year String
	 */
	public static final String 	YEAR						= "yyyy";
	/**
	 * Seconds string
	 */
	public static final String  SECONDS						= "ss";

	/**
	 * 
	 * Date and Time as String MM-dd-yyyy HH:mm:ss
	 * 
	 */
	public static final String 	DATETIME_FORMAT_NOW			= "MM-dd-yyyy HH:mm:ss";
	/**
	 * 
	 * Date and Time used for the backups
	 * 
	 */
	public static final String	DATETIME_FORMAT_BACKUP		= "MM-dd-yy+HH.mm.ss";

	/**
	 * Get the actual date with format defined by DATE_FORMAT_NOW
	 * @return DateNow
	 */
	public static  String getDateNow() {
		Calendar cal = Calendar.getInstance();
		// A new SimpleDateFormat is built on every call because instances are not thread-safe and
		// must not be shared.
		SimpleDateFormat sdf = new SimpleDateFormat(
				DATE_FORMAT_NOW);
		return (sdf.format(cal.getTime()));

	}

	/**
	 * Get the actual Time with format defined by TIME_FORMAT_NOW
	 * @return TimeNow
	 */
	public static String getTimeNow() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT_NOW);
		return (sdf.format(cal.getTime()));
	}

	/**
	 * Get the actual date and Time with format defined by DATETIME_FORMAT_NOW
	 * @return DateAndTimeNow
	 */
	public static  String getDateAndTimeNow() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(DATETIME_FORMAT_NOW);
		return (sdf.format(cal.getTime()));
	}
	/**
	 * Get the actual date and Time with the backup format defined by DATETIME_FORMAT_BACKUP
	 * @return DateAndTimeBackup
	 */
	public static  String getDateAndTimeBackups() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(DATETIME_FORMAT_BACKUP);
		return (sdf.format(cal.getTime()));
	}

	/**
	 * Get the actual YEAR 
	 * @return YEAR NOW
	 */
	public static  String getYear() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(YEAR);
		return (sdf.format(cal.getTime()));
	}
	/**
	 * Get the actual MONTH
	 * @return MONTH NOW
	 */
	public static  String getMonth() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(MONTH);
		return (sdf.format(cal.getTime()));
	}
	/**
	 * Get the actual DAY
	 * @return DAY NOW
	 */
	public static  String getDay() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(DAY);
		return (sdf.format(cal.getTime()));
	}
	/**
	 * Get the actual HOUR
	 * @return HOUR NOW
	 */
	public static  String getHour() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(HOUR);
		return (sdf.format(cal.getTime()));
	}
	/**
	 * Get the actual MINUTES
	 * @return MINUTES NOW
	 */
	public static  String getMinutes() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(MINUTES);
		return (sdf.format(cal.getTime()));
	}
	/**
	 * Get the actual SECONDS
	 * @return SECONDS NOW
	 */
	public static  String getSeconds() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(SECONDS);
		return (sdf.format(cal.getTime()));
	}

	/**
	 * Get the date resulting from adding the given hours to now
	 * @param hours number of hours to add
	 * @return the date as dd-MM-yyyy_HH-mm
	 */
	public static  String getFinalDate(int hours) {

		// Adds hours to now using fixed 24-hour days, 31-day months and 12-month years, carries
		// the day with the real month length, then corrects February and 30-day months. Minutes
		// are copied from now. Example: at 23:15 on
		// day 10 of month 3 with hours=50, days_to_add=2 and hours_to_add=2. final_hour=25 becomes
		// 01 and carries one day, giving "13-03-<year>_01-15".
		String final_date = "";
		int hours_to_add = hours;
		int days_to_add = 0;
		int months_to_add = 0;
		int years_to_add = 0;

		Calendar cal = Calendar.getInstance();
		int current_hour = cal.get(Calendar.HOUR_OF_DAY);
		int current_day = cal.get(Calendar.DAY_OF_MONTH);
		int current_month = cal.get(Calendar.MONTH) + 1;
		int current_year = cal.get(Calendar.YEAR);
		int current_minutes = cal.get(Calendar.MINUTE);

		int final_minutes = 0;
		int final_hour = 0;
		int final_day = 0;
		int final_month = 0;
		int final_year = 0;
		String day = "";
		String hour = "";
		String month = "";
		String year = "";
		String minutes = "";

		// Splits the hours into whole days, then the days into 31-day months, then the months into
		// years. For example, 800 hours becomes 33 days and 8 hours, which becomes 1 month and 2
		// days.
		if (hours_to_add >= 24){
			days_to_add = hours_to_add / 24;
			hours_to_add = hours_to_add % 24;

			if (days_to_add >= 31){
				months_to_add = days_to_add / 31;
				days_to_add = days_to_add % 31;

				if (months_to_add >= 12){
					years_to_add = months_to_add / 12;
					months_to_add = months_to_add % 12;
				}

			}
		}

		final_minutes = current_minutes;

		final_hour = current_hour + hours_to_add;

		// One carry is enough, because the current hour plus the remainder is at most 23 + 23 =
		// 46.
		if (final_hour >= 24){
			days_to_add++;
			final_hour -= 24;
		}

		final_day = current_day + days_to_add;

		// The day is carried using the real length of the month it lands in.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.add(Calendar.MONTH, months_to_add + 12 * years_to_add);
		int month_length = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		if (final_day > month_length){
			months_to_add++;
			final_day -= month_length;
		}

		final_month = current_month + months_to_add;

		if (final_month > 12){
			years_to_add++;
			final_month -= 12;
		}

		final_year = current_year + years_to_add;

		// Uses the Gregorian leap-year rule. Day 29 stays in a leap year; any other excess moves
		// into March. For example, day 30 in a non-leap year becomes day 02 of month 03.
		if (final_month == 2 && final_day > 28){ //february

			boolean bisiesto = false; //recalculate the day

			if ((final_year % 4 == 0) && ((final_year % 100 != 0) || (final_year % 400 == 0))) 
			{
				bisiesto = true;
			}

			if (final_day == 29 && bisiesto){
				//do nothing;
			}
			else
			{
				if (final_day != 29 && bisiesto){
					final_month = 3;
					final_day -= 29;
				}else{
					final_month = 3;
					final_day -= 28;
				}

			}
		}else{ 
			//recalculate month

			if ((final_day > 30 && final_month == 4)||
					(final_day > 30 && final_month == 6)||
					(final_day > 30 && final_month == 9)||
					(final_day > 30 && final_month == 11)){
				// Day 31 in a 30-day month becomes day 1 of the next month. Month 12 cannot reach
				// this branch.
				final_month++;
				final_day =1;
			}

		}

		//pad minutes, hour, day and month with a leading zero

		if (final_minutes < 10){
			minutes = "0"+String.valueOf(final_minutes);
		}else{
			minutes = String.valueOf(final_minutes);
		}

		if (final_hour < 10){
			hour = "0"+String.valueOf(final_hour);
		}else{
			hour = String.valueOf(final_hour);
		}

		if (final_day < 10){
			day = "0"+String.valueOf(final_day);
		}else{
			day = String.valueOf(final_day);
		}

		if (final_month < 10){
			month = "0"+String.valueOf(final_month);
		}else{
			month = String.valueOf(final_month);
		}

		// The year is written without padding.
		year = String.valueOf(final_year);

		// The order is day-month-year, unlike the month-day-year of DATE_FORMAT_NOW.
		final_date = day+"-"+month+"-"+year+"_"+hour+"-"+minutes;

		return final_date;
	}


	/**
	 * Returns the month's name
	 * @param month the number corresponding to the month
	 * @return the month's name
	 */
	public static String getMonthName(int month){
		// Returns an empty string for any value outside 1..12.
		String retMonth = "";
		switch (month) {
		case 1:
			retMonth = "January";
			break;
		case 2:
			retMonth = "February";
			break;
		case 3:
			retMonth = "March";
			break;
		case 4:
			retMonth = "April";
			break;
		case 5:
			retMonth = "May";
			break;
		case 6:
			retMonth = "June";
			break;
		case 7:
			retMonth = "July";
			break;
		case 8:
			retMonth = "August";
			break;
		case 9:
			retMonth = "September";
			break;
		case 10:
			retMonth = "October";
			break;
		case 11:
			retMonth = "November";
			break;
		case 12:
			retMonth = "December";
			break;

		default:
			break;
		}
		return retMonth;
	}

	/**
	 * Check if a date (dd/MM/yyyy) is before other date(dd/MM/yyyy).
	 * 
	 * @param date 
	 * @param packagedate 
	 * @return true if packagedate is before or equal to date.
	 */
	public static boolean checkbefore(String date, String packagedate) {
		// Splits both dates on '/' and compares year, then month, then day as integers, so equal
		// dates give true. Fewer than three parts throws NoSuchElementException, and a non-numeric
		// part throws NumberFormatException. Parts after the third are ignored.
		StringTokenizer st1 = new StringTokenizer(date,"/");
		StringTokenizer st2 = new StringTokenizer(packagedate,"/");
		boolean before=false;

		String day=st1.nextToken();
		String month=st1.nextToken();
		String year=st1.nextToken();

		String packday=st2.nextToken();
		String packmonth=st2.nextToken();
		String packyear=st2.nextToken();

		if(Integer.parseInt(packyear) == Integer.parseInt(year)){
			if(Integer.parseInt(packmonth) == Integer.parseInt(month)){
				if(Integer.parseInt(packday) <= Integer.parseInt(day)){
					before = true;
				}
			}else if(Integer.parseInt(packmonth) < Integer.parseInt(month)){
				before = true;
			}		
		}else	if(Integer.parseInt(packyear) < Integer.parseInt(year)){
			before = true;
		}
		return before;
	}

	/**
	 * Check if a date (dd/MM/yyyy) is after other date (dd/MM/yyyy).
	 * 
	 * @param date 
	 * @param packagedate 
	 * @return true if packagedate is after or equal to date.
	 */
	public static boolean checkafter(String date, String packagedate) {

		// Mirrors checkbefore with the comparisons reversed. Equal dates give true here as well,
		// so both methods return true for the same day.
		StringTokenizer st1 = new StringTokenizer(date,"/");
		StringTokenizer st2 = new StringTokenizer(packagedate,"/");
		boolean after=false;

		String day=st1.nextToken();
		String month=st1.nextToken();
		String year=st1.nextToken();

		String packday=st2.nextToken();
		String packmonth=st2.nextToken();
		String packyear=st2.nextToken();

		if(Integer.parseInt(packyear) == Integer.parseInt(year)){
			if(Integer.parseInt(packmonth) == Integer.parseInt(month)){
				if(Integer.parseInt(packday) >= Integer.parseInt(day)){
					after = true;
				}
			}else if(Integer.parseInt(packmonth) > Integer.parseInt(month)){
				after = true;
			}		
		}else if(Integer.parseInt(packyear) > Integer.parseInt(year)){
			after = true;
		}
		return after;
	}

}
