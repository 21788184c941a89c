/*
 * Date and time helpers: they turn epoch milliseconds into yyyy-MM-dd, yyyy-MM-dd HH:mm:ss and
 * shorter strings, find week and month boundaries, parse those strings back, compare and count
 * days, and render elapsed seconds as text. Most millisecond-based methods share one static
 * Calendar and a set of static SimpleDateFormat objects. Each method that uses the Calendar first
 * clears it, sets the current default time zone and loads its own instant, so no state from an
 * earlier call leaks into its result. The current time comes from getCurDate, which trusts the
 * device clock for years after 2013 and otherwise starts a background HTTP lookup that later
 * writes the static sysDate. The static methods need no instance; the instance methods are reached
 * through getInstance.
 */
package com.zalterel.pfmuscle.util;

import android.text.TextUtils;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtil {
	
	/**
	 * One shared formatter per output pattern; the same objects serve both formatting and parsing,
	 * so a pattern change here changes what the parse methods accept.
	 */
	private static SimpleDateFormat date_time_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	private static SimpleDateFormat time_format = new SimpleDateFormat("HH:mm", Locale.getDefault());
	private static SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	private static SimpleDateFormat format_MM_dd = new SimpleDateFormat("MM-dd", Locale.getDefault());
	private static SimpleDateFormat format_yyyy_MM = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
	private static SimpleDateFormat format_MM = new SimpleDateFormat("MM", Locale.getDefault());
	private static SimpleDateFormat format_dd = new SimpleDateFormat("dd", Locale.getDefault());

	/**
	 * Shared working Calendar. Every method that touches it resets zone and time first, so callers
	 * must not rely on its contents between calls.
	 */
	private static Calendar calendar = Calendar.getInstance(Locale.CHINA);
	static {
		// The week helpers count weeks from Monday to Sunday; Locale.CHINA would start them on Sunday.
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
	}
	/**
	 * Used only for the zone offset; its zone is the default zone at class load.
	 */
	private static Calendar _mCalendar = Calendar.getInstance();
	
	/**
	 * 24 * 3600 * 1000 = 86,400,000, which fits in int before widening to long.
	 */
	private static long oneDayInMillis = 24 * 3600 *1000;
	/**
	 * Shared with the network thread: isOk ends its retry loop, and _iConnNum counts failed
	 * attempts up to 3.
	 */
	private static boolean isOk = false;

	private static int _iConnNum = 0;
	/**
	 * Last known current time, written by setCurTime or by the network thread.
	 */
	public static Date sysDate;

	public static long systemBaseTime = 0;
	
	private static int onedayTime = 24 * 60 * 60;
	/**
	 * Seconds in an hour, 3600; used by the seconds-to-text converters and calculateHours.
	 */
	private static int onehourTime = 60 * 60;
	
	/**
	 * 获取时区
	 * 
	 * @return
	 */
	public int getUTCTimePoor() {
		// ZONE_OFFSET is the raw offset in milliseconds without daylight saving, e.g. 28,800,000
		// for UTC+8.
		return _mCalendar.get(Calendar.ZONE_OFFSET);
	}
	
	private TimeUtil(){
		
	}
	
	private static TimeUtil timeUtil = null;
	
	/**
	 * Lazy singleton; an instance is needed for getUTCTimePoor, getQuiteDays, compareTime,
	 * getDayOfWeek, getDayOfMonth and calculateMonthPeriod.
	 */
	public static TimeUtil getInstance(){
		if(timeUtil == null){
			timeUtil = new TimeUtil();
		}
		
		return timeUtil;
	}

	/**
	 * 获取当前时间
	 * @return
	 */
	public static Date getCurDate() {

		// Resets the flags so a lookup started below gets a fresh run of up to three attempts.
		isOk = false;
		_iConnNum = 0;
		// A device year after 2013 is taken as a set clock: sysDate becomes
		// System.currentTimeMillis, and no network lookup starts.
		int year = Calendar.getInstance().get(Calendar.YEAR);
		if(year > 2013){
			setCurTime(currentTimeInMills());
			isOk = true;
			return sysDate;
		}
		// Below that year the device clock is not trusted; the lookup runs on a background thread, so
		// until it has answered, the device clock stands in rather than returning null.
		if (sysDate == null) {
			setCurTime(currentTimeInMills());
		}
		// getNetDate returns at once; the Date returned here is the value at this moment, and a
		// network answer replaces sysDate only for later calls.
		getNetDate();
		return sysDate;
	}

	/**
	 * 获取当前年分
	 * 
	 * @return
	 */
	public static int getCurYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	/**
	 * 获取当前月份
	 * @return
	 */
	public static int getCurMonth() {
		// Calendar.MONTH is zero-based, so adding 1 gives 1 to 12.
		return Calendar.getInstance().get(Calendar.MONTH) + 1;
	}

	/**
	 * 获取当前日
	 */
	public static int getCurDay() {
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * 获取上周星期一的日期
	 * @param currentDate		当前日期
	 * @return
	 */
	public static String getFirstDayOfLastWeek(long currentDate) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(currentDate);
		// Step back a week, then move to the Monday of that Monday-to-Sunday week. A Wednesday
		// gives the Monday nine days earlier; a Sunday gives the Monday thirteen days earlier.
		calendar.add(Calendar.WEEK_OF_YEAR, -1);
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		return date_format.format(calendar.getTime());
	}

	/**
	 * 获取上周星期日的日期
	 * @param currentDate		当前日期
	 * @return
	 */
	public static String getLastDayOfLastWeek(long currentDate) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(currentDate);
		// A Wednesday gives the Sunday three days earlier; a Sunday gives the Sunday seven days
		// earlier.
		calendar.add(Calendar.WEEK_OF_YEAR, -1);
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		return date_format.format(calendar.getTime());
	}

	/**
	 * 获取星期一的日期
	 * @param currentDate		当前日期
	 * @return
	 */
	@SuppressWarnings("static-access")
	public static String getFirstDayOfTheWeek(long currentDate) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(currentDate);
		// The Monday on or before the given day; a Sunday gives the Monday six days earlier.
		calendar.set(Calendar.DAY_OF_WEEK, calendar.MONDAY);
		return date_format.format(calendar.getTime());
	}

	/**
	 * 获取星期日的日期
	 * @param currentDate		当前日期
	 * @return
	 */
	public static String getLastDayOfTheWeek(long currentDate) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(currentDate);
		// Setting DAY_OF_WEEK stays within the week as this calendar counts it, Monday to Sunday, so
		// the Sunday is the last day of this week.
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		return date_format.format(calendar.getTime());
	}

	/**
	 * 获取下周星期一的日期
	 * @param currentDate		当前日期
	 * @return
	 */
	public static String getFirstDayOfNextWeek(long currentDate) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(currentDate);
		// A Wednesday gives the Monday five days later; a Sunday gives the next day.
		calendar.add(Calendar.WEEK_OF_YEAR, 1);
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		return date_format.format(calendar.getTime());
	}

	/**
	 * 获取下周星期日的日期
	 * @param currentDate		当前日期
	 * @return
	 */
	public static String getLastDayOfNextWeek(long currentDate) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(currentDate);
		// A one-week shift, then the Sunday in that calendar week.
		calendar.add(Calendar.WEEK_OF_YEAR, 1);
		// A Wednesday gives the Sunday eleven days later.
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		return date_format.format(calendar.getTime());
	}

	/**
	 * 获取上月第一天的日期
	 * @param currentMonth		当前月
	 * @return
	 */
	public static String getFirstDayOfLastMonth(long currentMonth) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(currentMonth);
		// Shifting the month may clamp the day, e.g. the 31st into a 30-day month, but the day is
		// then set to 1 anyway; the time of day is kept but not printed.
		calendar.add(calendar.MONTH, -1);
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(calendar.DAY_OF_MONTH));
		return date_format.format(calendar.getTime());
	}

	/**
	 * 获取上月最后一天的日期
	 * @param currentMonth		当前月
	 * @return
	 */
	public static String getLastDayOfLastMonth(long currentMonth) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(currentMonth);
		calendar.add(Calendar.MONTH, -1);
		// getActualMaximum is read after the shift, so it is the previous month's length: any day
		// in March gives the 28th or 29th of February.
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(calendar.DAY_OF_MONTH));
		return date_format.format(calendar.getTime());
	}

	/**
	 * 获取本月第一天的日期
	 * @param currentMonth		当前月
	 * @return
	 */
	public static String getFirstDayOfTheMonth(long currentMonth) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(currentMonth);
		// getActualMinimum of DAY_OF_MONTH is 1 for the Gregorian calendar.
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(calendar.DAY_OF_MONTH));
		return date_format.format(calendar.getTime());
	}

	/**
	 * 获取本月最后一天的日期
	 * @param currentMonth		当前月
	 * @return
	 */
	public static String getLastDayOfTheMonth(long currentMonth) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(currentMonth);
		// The month's own length: 28 to 31 depending on month and leap year.
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(calendar.DAY_OF_MONTH));
		return date_format.format(calendar.getTime());
	}

	/**
	 * 获取下月第一天的日期
	 * @param currentMonth		当前月
	 * @return
	 */
	public static String getFirstDayOfNextMonth(long currentMonth) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(currentMonth);
		calendar.add(Calendar.MONTH, 1);
		// The month is shifted before the day is set, so December rolls into January of the next
		// year.
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(calendar.DAY_OF_MONTH));
		return date_format.format(calendar.getTime());
	}

	/**
	 * 获取下月最后一天的日期
	 * @param currentMonth		当前月
	 * @return
	 */
	public static String getLastDayOfNextMonth(long currentMonth) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(currentMonth);
		calendar.add(Calendar.MONTH, 1);
		// Length read after the shift, so a January input gives the last day of February of that
		// year.
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(calendar.DAY_OF_MONTH));
		return date_format.format(calendar.getTime());
	}
	
	/**
	 * 获取格式化当前日期
	 * @return
	 */
	public static String getCurDateTimeStr(){
		// Goes through getCurDate, so for device years up to 2013 this can start a network lookup.
		return date_time_format.format(getCurDate());
	}
	
	/**
	 * 获取格式化当前日期
	 * @return
	 */
	public static String getCurDateStr(){
		return date_format.format(getCurDate());
	}

	/**
	 * 获取格式化当前时间
	 * */
	public static String getCurTimeStr(){
		return time_format.format(getCurDate());
	}

	/**
	 * 获取格式化日期
	 * @param timeInMillis
	 * @return
	 */
	public static String getDateString(long timeInMillis) {
		// calendar.getTime() is the same instant as timeInMillis, so the printed date is decided
		// by date_format's own time zone.
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(timeInMillis);
		return date_format.format(calendar.getTime());
	}

	/**
	 * 获取格式化日期
	 * @param timeInMillis
	 * @return
	 */
	public static String getYMString(long timeInMillis) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(timeInMillis);
		return format_yyyy_MM.format(calendar.getTime());
	}

	/**
	 * 获取月份和日期
	 * @param timeInMillis
	 * @return
	 */
	public static String getMDString(long timeInMillis) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(timeInMillis);
		return format_MM_dd.format(calendar.getTime());
	}

	/**
	 * 获取格式化某月
	 * @param timeInMillis
	 * @return
	 */
	public static String getMonthString(long timeInMillis) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(timeInMillis);
		return format_MM.format(calendar.getTime());
	}

	/**
	 * 获取格式化某天
	 * @param timeInMillis
	 * @return
	 */
	public static String getDayString(long timeInMillis) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(timeInMillis);
		return format_dd.format(calendar.getTime());
	}

	/**
	 * 获取格式化日期
	 * 
	 * @param timeInMillis
	 * @return
	 */
	public static String getDateTimeString(long timeInMillis) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(timeInMillis);
		return date_time_format.format(calendar.getTime());
	}
	
	/**
	 * Formats the Date directly, without the shared Calendar.
	 */
	public static String getDateString(Date date){
		return date_format.format(date);
	}
	
	public static String getDateTimeString(Date date){
		return date_time_format.format(date);
	}

	/**
	 * 是否为当天
	 * @param timeInMillis
	 * @return
	 */
	public static boolean isToday(long timeInMillis) {
		// Both calendars use the default zone, so "today" is the local calendar day; only year,
		// month and day are compared.
		Calendar todayCalendar = Calendar.getInstance(Locale.getDefault());
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(timeInMillis);
		return todayCalendar.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) &&
           todayCalendar.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) &&
           todayCalendar.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * 是否为昨天
	 * @param timeInMillis
	 * @return
	 */
	public static boolean isYesterday(long timeInMillis) {
		// This local calendar shadows the static one, which is reached as TimeUtil.calendar.
		// Subtracting a day rolls over month and year, so on the 1st yesterday is the last day of
		// the previous month.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		TimeUtil.calendar.clear();
		TimeUtil.calendar.setTimeZone(TimeZone.getDefault());
		TimeUtil.calendar.setTimeInMillis(timeInMillis);
		return calendar.get(Calendar.YEAR) == TimeUtil.calendar.get(Calendar.YEAR) &&
           calendar.get(Calendar.MONTH) == TimeUtil.calendar.get(Calendar.MONTH) &&
           calendar.get(Calendar.DAY_OF_MONTH) == TimeUtil.calendar.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * 是否为同一天
	 * @param timeInMillis
	 * @param time
	 * @return
	 */
	public static boolean isSameDay(long timeInMillis, long time) {
		// The times of day are ignored; only the local year, month and day must match.
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(timeInMillis);
		Calendar sameDayCalendar = Calendar.getInstance(Locale.getDefault());
		sameDayCalendar.setTimeInMillis(time);
		return sameDayCalendar.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) &&
           sameDayCalendar.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) &&
           sameDayCalendar.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * 计算两个时间之间有几天
	 * @param startDateInMillis
	 * @param endDateInMillis
	 * @return
	 */
	public static int calcDayInterval(long startDateInMillis, long endDateInMillis) {
		// Counts whole-day steps between the two instants, moving the earlier one a day at a time
		// until it reaches the later one's midnight.
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(startDateInMillis);
		Calendar endCalendar = Calendar.getInstance(Locale.getDefault());
		calendar.setTimeZone(TimeZone.getDefault());
		endCalendar.setTimeInMillis(endDateInMillis);
		int interval = 0;
		if (startDateInMillis < endDateInMillis) {
			// The later instant is cut to its midnight. Example: start 10:00 on day D, end 09:00
			// on D+2 gives end 00:00 on D+2; the start steps to D+1 (1) and D+2 (2) and stops, so
			// 2. Start 08:00 and end 20:00 on the same day gives 0.
			endCalendar.set(Calendar.HOUR_OF_DAY, 0);
			endCalendar.set(Calendar.MINUTE, 0);
			endCalendar.set(Calendar.SECOND, 0);
			endCalendar.set(Calendar.MILLISECOND, 0);
			while (endCalendar.after(calendar)) {
				interval++;
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			}
		} else {
			// Mirror case with the start later; equal instants give 0 because the truncated start
			// is not after the end.
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			while (calendar.after(endCalendar)) {
				interval++;
				endCalendar.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
		return interval;
	}

	/**
	 * 此方法会在新线程中连接网络获取Server当前系统时间，最多尝试3次
	 */
	
	private static void getNetDate(){
		
		 // Each attempt reads the Date header of the response; URLConnection.getDate gives 0 when
		 // the header is absent. After a failure it waits two seconds, and after three failures
		 // sysDate keeps its earlier value.
		 new Thread(new Runnable() {
			URLConnection uc;
			@Override
			public void run() {
				// The loop also ends if getCurDate sets isOk meanwhile. Each getCurDate call for a
				// year up to 2013 starts another thread and resets the counter.
				while (isOk != true && _iConnNum < 3) {
					try {
						URL url = new URL("http://www.bjtime.cn");
						uc = url.openConnection();
			            uc.connect();
			            sysDate=new Date(uc.getDate());
			            isOk = true;
					} catch (IOException e) {
			            isOk = false;
			            _iConnNum++;
			            try {
							Thread.sleep(2000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
		}).start();
	}
	
	private static void setCurTime(long time) {
		sysDate = new Date(time);
	}

	/**
	 * 根据给定的时间获取系统毫秒时间
	 * @param year
	 * @param month
	 * @param day
	 * @return
	 */
	public static long getTimeInMillis(int year, int month, int day) {
		// Month is 1-based here and converted to Calendar's 0-based month. clear() zeroes the time
		// fields, so the result is local midnight; out-of-range days roll into the next month,
		// since the Calendar is lenient.
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.set(year, month - 1, day);
		return calendar.getTimeInMillis();
	}

	/**
	 * 获取日期，只保留年，月，日（yyyy-MM-dd）
	 * @param timeInMillis
	 * @return
	 */
	public static long getDayTimeInMillis(long timeInMillis) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(timeInMillis);
		// Cuts the instant to 00:00:00.000 of its local day.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	/**
	 * 返回Calendar对象
	 * @param timeInMillis
	 * @return
	 */
	public static Calendar getCalendarInMillis(long timeInMillis) {
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(timeInMillis);
		// Returns the shared Calendar itself; the next call to any method using it overwrites its
		// time, so callers must copy it if they keep it.
		return calendar;
	}
	
	private static Date strToDate(SimpleDateFormat formatter, String strValue) {
		Date date = null;
		try {
			// DateFormat.parse(String) need not use the whole text, so trailing characters after a
			// match are ignored; on ParseException the result is null.
			date = formatter.parse(strValue);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * 获取对应日期的系统毫秒值
	 * @param dateTime
	 * @return
	 */
	public static long getTimeInMillis(String dateTime) {
		// Null or empty input gives 0; otherwise the result is the parsed instant in milliseconds.
		if (!TextUtils.isEmpty(dateTime)) {
			Date date = strToDate(date_time_format, dateTime);
			calendar.clear();
			calendar.setTimeZone(TimeZone.getDefault());
			calendar.setTime(date);
			return calendar.getTimeInMillis();
		}
		return 0;
	}

	/**
	 * 根据时间字符串求对应的Date对象
	 * @param time
	 * @return
	 */
	public static Date getDate(String time){
		Date date = null;
		// Null or empty input gives null; an unparseable string also gives null, through
		// strToDate.
		if (TextUtils.isEmpty(time)){
			return date;
		}else{
			date = strToDate(date_time_format, time);
			return date;
		}
	}

	/**
	 * 获取日期（yyyy-MM-dd）的系统毫秒值
	 * @param date yyyy-MM-dd
	 * @return
	 */
	public static long getDayTimeInMillis(String date) {
		// Parsed as yyyy-MM-dd, so the result is midnight of that day in date_format's zone; null
		// or empty input gives 0.
		if (!TextUtils.isEmpty(date)) {
			Date parsedDate = strToDate(date_format, date);
			calendar.clear();
			calendar.setTimeZone(TimeZone.getDefault());
			calendar.setTime(parsedDate);
			return calendar.getTimeInMillis();
		}
		return 0;
	}

	/**
	 * 得到字符串yyyy-MM-dd HH:mm:ss 的date对象
	 * @param time
	 * @return
	 */
	public static Date strTimeToDate(String time){
		Date date = null;
		// Same behaviour as getDate: null for empty input, a parsed yyyy-MM-dd HH:mm:ss date
		// otherwise.
		if (TextUtils.isEmpty(time)){
			return date;
		}else{
			date = strToDate(date_time_format, time);
			return date;
		}
	}

	/**
	 * 得到字符串yyyy-MM-dd 的date对象
	 * @param time
	 * @return
	 */
	public static Date strDateToDate(String time){
		Date date = null;
		// Parsed with date_format, so any time after the date is ignored.
		if (TextUtils.isEmpty(time)){
			return date;
		}else{
			date = strToDate(date_format, time);
			return date;
		}
	}
	
	/**
	 * 将秒数转换为时间，格式x时x分x秒
	 * @param sec
	 * @return
	 */
	public static String convertElapsedTime(float sec) {
		// Zero and negative input fall through to the empty string. Seconds keep their fraction:
		// 75.5 gives "1分15.5秒", and 3725 gives "1小时2分钟5.0秒".
		if (0 < sec && sec < 60) {
			return sec + "秒";		
		} else if (60 <= sec && sec < 60 * 60) {
			return (int)sec / 60 + "分" + (sec - (int)(sec / 60f) * 60) + "秒";
		} else if (60 * 60 <= sec) {
			return (int)sec / (60 * 60) + "小时"
					+ (int)(sec - ((int)(sec / (60 * 60f)) * 60 * 60)) / 60 + "分钟"
							+ (sec - (int)(sec / (60 * 60f)) * 60 * 60 - (int)(((int)(sec - (int)(sec / (60 * 60f)) * 60 * 60)) / 60f) * 60) + "秒";
		}
		return "";
	}
	
	/**
	 * 将秒数转换为时间，格式x时x分（不包括秒）
	 * 
	 * @param sec
	 * @return
	 */
	public static String convertElapsedTime2(float sec) {
		// Truncates to whole units and drops the seconds once a minute is reached: 90 gives "1分",
		// and 3725 gives "1小时2分钟".
		if (0 < sec && sec < 60) {
			return (int)sec + "秒";
		} else if (60 <= sec && sec < 60 * 60) {
			return (int)sec / 60 + "分";
		} else if (60 * 60 <= sec) {
			return (int)sec / (60 * 60) + "小时"
					+ (int)(sec - ((int)(sec / (60 * 60f)) * 60 * 60)) / 60 + "分钟";
		}
		return "";
	}

	/**
	 * 自定义时间格式
	 * @param time 时间单位秒
	 * @return 时间格式HH:mm:ss
	 */
	public static String convertTimeToDateFormat(long time){
        // 3725 gives hour 1, minute 2 and second 5, so "01:02:05". Hours are not wrapped at 24:
        // 90000 gives "25:00:00".
        int hour = (int) (time / 60/ 60);
        int minute = (int) ((time - (onehourTime * hour)) / 60);
        int second = (int) (time % 60);
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hour, minute, second);
	}

	/**
	 * 获取时间
	 * @param time 单位秒
	 * @return 格式：mm:ss
     */
	public static String convertTimeToDate(long time) {
		// Minutes are not capped at 60: 3725 gives "62:05".
		int minute = (int) (time / 60);
		int second = (int) (time % 60);
		return String.format(Locale.getDefault(),"%02d:%02d", minute, second);
	}

	/**
	 * 自定义时间单位和格式
	 * @param time 时间单位秒
	 * @return 时间格式H.MM
	 */
	public static String convertTimeToDecimalsFormat(int time){//秒数
		int h;
		int m;

		h = time/60/60;
		// The part after the point is hundredths of an hour, not minutes: 5400 gives "1.50", and
		// 3725 gives 125/3600 * 100 = 3.47, truncated, so "1.03".
		m = (int) (((time%onehourTime)/60F/60F)*100);

		return String.format("%d.%02d",h,m);
	}
	
	public static long getDayTimeInMillisByInterval(long milli, long days){
		// Plain arithmetic with 24-hour days; a negative day count moves backwards.
		return milli+oneDayInMillis*days;
	}

	/**
	 * 获取指定月最后一天最后
	 * @param year
	 * @param month
	 * @return
	 */
	public static long getMonthLastDay(int year, int month) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month - 1);
		// Moving to day 1 before the month shift keeps a large current day, such as the 31st, from
		// rolling past a shorter month. Adding a month and subtracting a day then lands on the
		// last day at 23:59:59.999, e.g. the 29th for month 2 of a leap year.
		cal.set(Calendar.DAY_OF_MONTH, 1);// 开始日期
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		cal.add(Calendar.MONTH, 1);
		cal.add(Calendar.DAY_OF_MONTH, -1);// 获取结束日期
		return cal.getTime().getTime();
	}

	/**
	 * 获取指定月第一天第一毫秒
	 * @param year
	 * @param month
	 * @return
	 */
	public static long getMonthFirstDay(int year, int month) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month - 1);
		// Local 00:00:00.000 on the 1st of the given 1-based month.
		cal.set(Calendar.DAY_OF_MONTH, 1);// 开始日期
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime().getTime();
	}
	
	public static boolean isLeapYear(String date) {
		if(date.length()<4)
			return false;
		// The year is the first four characters; strings shorter than 4 give false, and non-digits
		// make Integer.parseInt throw.
		int year = Integer.parseInt(date.substring(0, 4));
		/**
		 * 被400整除是闰年
		*/
		if (year % 400 == 0) {
			return true;
		}
		
		/**
		 * 不能被400整除，但能被4整除，不能被100整除是闰年
		*/
		if (year % 4 == 0) {
			if (year % 100 == 0) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}
	
	public static int getDayNumOfMonth(String date) {
		if (date.length() < 7)
			return -1;
		// The month is read from characters 5 to 6 of yyyy-MM-dd; strings shorter than 7, or
		// months outside 1 to 12, give -1.
		int month = Integer.parseInt(date.substring(5, 7));
		if (month == 1 || month == 3 || month == 5 || month == 7 || month == 8
				|| month == 10 || month == 12) {
			return 31;
		}
		if (month == 4 || month == 6 || month == 9 || month == 11) {
			return 30;
		}
		if (month == 2) {
			if (isLeapYear(date)) {
				return 29;
			} else {
				return 28;
			}
		}
		return -1;
	}

	public static String getDay(long timeInMillis){
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(timeInMillis);
		String dayStr = format_MM_dd.format(calendar.getTime());
		// Takes the part after the dash of MM-dd, so the day keeps its leading zero, e.g. "05".
		return dayStr.split("-")[1];
	}

	public static String getMonth(long timeInMillis){
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(timeInMillis);
		String monthStr = format_MM_dd.format(calendar.getTime());
		// The part before the dash: a two-digit month.
		return monthStr.split("-")[0];
	}

	/**
	 * HH:mm格式时间
	 * @param timeInMillis
	 * @return
	 */
	public static String getTime(long timeInMillis){
		calendar.clear();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(timeInMillis);
		return time_format.format(calendar.getTime());
	}
	
	/**
	 * The local calendar day of the calendar's time, counted from 1970-01-01.
	 */
	private static int localDay(Calendar ca) {
		// Adding the zone and DST offsets turns the UTC millis into local wall time before the
		// division. At UTC+8, 20:00 UTC is 04:00 of the next local day, so the count advances by
		// one.
		return (int) ((ca.getTimeInMillis() + ca.get(Calendar.ZONE_OFFSET) + ca.get(Calendar.DST_OFFSET)) / oneDayInMillis);
	}

	/**
	 * Days are counted as local calendar days since 1970, so the gap also holds across a new year.
	 */
	public static boolean quiteDays(long baseDay, long checkDay, int length){
		Calendar ca = Calendar.getInstance();
		ca.setTimeInMillis(baseDay);
		int day1 = localDay(ca);
		ca.setTimeInMillis(checkDay);
		int day2 = localDay(ca);
		// Times of day do not matter: base 23:00 and check 01:00 the next day with length 1 gives
		// true.
		if(day2 - day1 >= length)
			return true;
		return false;
	}
	
	/** 
	     * 得到当前的日期和选择的日期，不去掉时分秒，直接获取相差天数
	     * @param baseTimeString
	     * @param checkDay
	     * @return
	     */    
	    public int getQuiteDays(String baseTimeString, long checkDay) {        
	        // The base string is parsed as yyyy-MM-dd. As in quiteDays, days are counted as local
	        // calendar days since 1970, so the year is part of the gap.
	        long baseDay = getDayTimeInMillis(baseTimeString);
	        Calendar ca = Calendar.getInstance();
	        ca.setTimeInMillis(baseDay);
	        int day1 = localDay(ca);
	        ca.setTimeInMillis(checkDay);
	        int day2 = localDay(ca);
	        // Negative when checkDay falls on an earlier local day than the base date.
	        return day2 - day1;
	    }
	    
	    /** 
	     * 比较两个时间字符串的大小,返回是否大于checkDay
	     * @param baseTimeString
	     * @param checkDay
	     * @return
	     */
	    public boolean compareTime(String baseTimeString , String checkDay){
	    	long base = getDayTimeInMillis(baseTimeString);
	    	long check = getDayTimeInMillis(checkDay);
	    	// Both strings are read as yyyy-MM-dd midnights; the same day gives false, and an
	    	// empty string counts as 0.
	    	if(base > check)
	    		return true;
	    	else
	    		return false;
	    }
	    
		/**
		 * 获取星期几
		 * @param timeInMillis
		 * @return
		 */
		public int getDayOfWeek(long timeInMillis) {		
			calendar.clear();
			calendar.setTimeZone(TimeZone.getDefault());
			calendar.setTimeInMillis(timeInMillis);	
			// Uses Calendar's constants, SUNDAY = 1 through SATURDAY = 7, whatever the first day
			// of the week is.
			return calendar.get(Calendar.DAY_OF_WEEK);
		}
		
		/**
		 * 获取哪一天
		 * @param timeInMillis
		 * @return
		 */
		public int getDayOfMonth(long timeInMillis){
			calendar.clear();
			calendar.setTimeZone(TimeZone.getDefault());
			calendar.setTimeInMillis(timeInMillis);			
			return calendar.get(Calendar.DAY_OF_MONTH);
		}
		
		/**
		 * 比较两个 日期 哪个最大
		 * 传递的date 格式为  yyyy-mm-dd  date1 >date2  true
		 * @return
		 */
		public static boolean compareStrDate(String date1,String date2){			
			// Only year and month are compared and the day is ignored, so the same month gives
			// true; each string needs at least two numeric parts separated by "-".
			int year1=Integer.valueOf(date1.split("-")[0]);
			int month1=Integer.valueOf(date1.split("-")[1]);					
			
			int year2=Integer.valueOf(date2.split("-")[0]);
			int month2=Integer.valueOf(date2.split("-")[1]);
			
			if(year1>year2)
				return true;
			else if(year1==year2 && month1>=month2)
				return true;
			return false;
		}
		
		/**
		 * 比较两个日期是否同个月
		 * @return
		 */
		public static boolean isSameMonth(String date1, String date2){
			// Days are ignored; "yyyy-MM" input is enough.
			int year1=Integer.valueOf(date1.split("-")[0]);
			int month1=Integer.valueOf(date1.split("-")[1]);					
			
			int year2=Integer.valueOf(date2.split("-")[0]);
			int month2=Integer.valueOf(date2.split("-")[1]);
			
			if(year1==year2 && month1==month2)
				return true;
			return false;
		}
		
		/**
		 * 根据给定的基准时间 获取对应的基准系统毫秒时间
		 * @param time
		 */
		public static void setSystemBaseTime(long time){
			systemBaseTime = time;
		}

		/**
		 * 获取当前时间的系统毫秒值
		 * @return
		 */
		public static long currentTimeInMills() {
			return System.currentTimeMillis();
		}
		
		/**
		 * 计算date1 与date2 相差几月
		 * 传递的date 格式为  yyyy-mm-dd
		 * @param date1
		 * @param date2
		 * @return
		 */
		public int calculateMonthPeriod(String date1, String date2) {
			int year1 = Integer.valueOf(date1.split("-")[0]);
			int month1 = Integer.valueOf(date1.split("-")[1]);

			int year2 = Integer.valueOf(date2.split("-")[0]);
			int month2 = Integer.valueOf(date2.split("-")[1]);

			// Days are ignored. From year Y month 11 to year Y+1 month 3 gives 12 + 3 - 11 = 4;
			// the result is negative when date2 is earlier.
			return (year2 - year1) * 12 + month2 - month1;
		}
		
		/**
		 * 根据出生日期计算年龄
		 * @param birthDate
		 *
		 */
		public static int getAge(long birthDate) {
			// Both dates go through the same formatter, so their fields are read in one time zone.
			String currentDate = getDateString(currentTimeInMills());
			String birthDay = getDateString(birthDate);
			int curYear = Integer.valueOf(currentDate.split("-")[0]);
			int curMonth = Integer.valueOf(currentDate.split("-")[1]);
			int curDay = Integer.valueOf(currentDate.split("-")[2]);
			int birthYear = Integer.valueOf(birthDay.split("-")[0]);
			int birthMonth = Integer.valueOf(birthDay.split("-")[1]);
			int birthDayOfMonth = Integer.valueOf(birthDay.split("-")[2]);
			// A birth year at or after the current year gives 1. Otherwise the result is the year
			// difference, less one before the birthday in this year. Example: a difference of 24
			// gives 24 on and after the birthday and 23 before it.
			if (curYear - birthYear <= 0)
				return 1;
			else if (curMonth - birthMonth > 0
					|| (curMonth - birthMonth == 0 && curDay - birthDayOfMonth >= 0))
				return curYear - birthYear;
			else
				return curYear - birthYear - 1;
		}
		/**
		 * 获取指定日期之后第day天的日期
		 * @return
		 */
		public static Date getDateAfter(Date d, int day) {
			 Calendar now = Calendar.getInstance();
			 now.setTime(d);
			 // The lenient Calendar rolls an out-of-range day into later or earlier months: day 30
			 // plus 5 in a 31-day month gives the 4th of the next month.
			 now.set(Calendar.DATE, now.get(Calendar.DATE) + day);
			 return now.getTime();
		 }
		/**
		 * 计算两个时间之间的小时
		 * @param date1
		 * @param date2
		 * @return
		 */ 
		public static int calculateHours(long date1, long date2, int day) {
			// Whole hours, truncated, from date1 to the local midnight that starts the day `day`
			// days after date2. Example: date1 at 20:00 with date2 on the same day and day 1 gives
			// 4.
			return (int) ((getDayTimeInMillis(getDateAfter(new Date(date2), day).getTime())- date1)/1000/onehourTime);
		}
		

		public static long getMonthFirstDay(){
			Calendar instance = Calendar.getInstance();
			instance.setTimeInMillis(currentTimeInMills());
			// Adding zero months leaves the date unchanged; the result is local midnight on the
			// 1st of the current month.
			instance.add(Calendar.MONTH, 0);
			instance.set(Calendar.DAY_OF_MONTH, 1);
			instance.set(Calendar.HOUR_OF_DAY, 0);
			instance.set(Calendar.MINUTE, 0);
			instance.set(Calendar.SECOND, 0);
			instance.set(Calendar.MILLISECOND, 0);

			return instance.getTimeInMillis();
		}

		/**
		 * 转成MM'SS''
		 * @param seconds
		 * @return
		 */
		public static String getTimeBySeconds(int seconds) {
			// Seconds are not zero-padded: 125 gives 2'5''.
			return seconds/60+"\'"+seconds%60+"\'\'";
		}

		/**
		 *   converting number to month(Chinese)
		 * */
		public static String numToMonth(int num){
			String month = "";
			// Values outside 1 to 12 give the empty string.
			switch (num){
				case 1:
					month = "1 月";
					break;
				case 2:
					month = "2 月";
					break;
				case 3:
					month = "3 月";
					break;
				case 4:
					month = "4 月";
					break;
				case 5:
					month = "5 月";
					break;
				case 6:
					month = "6 月";
					break;
				case 7:
					month = "7 月";
					break;
				case 8:
					month = "8 月";
					break;
				case 9:
					month = "9 月";
					break;
				case 10:
					month = "10 月";
					break;
				case 11:
					month = "11 月";
					break;
				case 12:
					month = "12 月";
					break;
			}
			return month;
		}

		/**
		 *   converting number to month (english)
		 * */
		public static String numToShortMonth(int num){
			String month = "";
			// Values outside 1 to 12 give the empty string; May is written without a period.
			switch (num){
				case 1:
					month = "Jan.";
					break;
				case 2:
					month = "Feb.";
					break;
				case 3:
					month = "Mar.";
					break;
				case 4:
					month = "Apr.";
					break;
				case 5:
					month = "May";
					break;
				case 6:
					month = "Jun.";
					break;
				case 7:
					month = "Jul.";
					break;
				case 8:
					month = "Aug.";
					break;
				case 9:
					month = "Sep.";
					break;
				case 10:
					month = "Oct.";
					break;
				case 11:
					month = "Nov.";
					break;
				case 12:
					month = "Dec.";
					break;
			}
			return month;
		}
}
