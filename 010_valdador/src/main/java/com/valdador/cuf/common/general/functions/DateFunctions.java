package com.valdador.cuf.common.general.functions;

import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameterService;
import com.valdador.pwfl.core.function.annotation.Function;
import com.valdador.pwfl.core.function.annotation.Functions;
import com.valdador.pwfl.core.function.annotation.FunctionsScript;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTimeConstants;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.springframework.beans.factory.annotation.Autowired;

@Functions
@FunctionsScript("/functions/date-functions.js")
public class DateFunctions {
	
	/**
	 * Rebuilt on every calculateDaysDifference call, so it reflects the current CustomHolidays
	 * parameter but is not meant to be shared between calls.
	 */
	private List<LocalDate> customHolidays = new ArrayList<LocalDate>();	
	@Autowired
	SystemParameterService systemParameterService;

	/**
	 * Returns number of days from firstDate to secondDate, both included. 
	 * If secondDate < firstDate - returns positive value. 
	 * If includeFreeDays is set to false  days that belongs to weekend or are public holidays 
	 * will not be included in the count of the days.
	 */
	@Function
	public int calculateDaysDifference (LocalDate firstDate, LocalDate secondDate, Boolean includeFreeDays){
		// includeFreeDays is unboxed at the comparison below, so it must not be null. Example: the
		// same date twice counts as 1 day.
		if(firstDate != null && secondDate != null){
			LocalDate earlierDate = getEarlierDate(firstDate,secondDate);
			LocalDate laterDate = getLaterDate(firstDate,secondDate);
	        
	        // Must run before the loop, because isHolidayOrWeekend reads customHolidays.
	        loadSystemCustomHolidays();
	        
			int dayDifference = 0;
	        int absoluteDayDifference = Days.daysBetween(earlierDate, laterDate).getDays();
	        
	        if(includeFreeDays == false){
		        for(int i = 0; i <= absoluteDayDifference; i++){
		        	LocalDate dayInCheck = earlierDate.plusDays(i);
		        	if(isHolidayOrWeekend(dayInCheck) == false){
		        		dayDifference++;
		        	}
		        }
	        }
	        else{
	        	// Inclusive count: Jan 1 to Jan 3 gives daysBetween 2, plus 1, which is 3.
	        	dayDifference = absoluteDayDifference + 1;
	        }

	        return dayDifference;
		}else{
			return 0;
		}
	}
	
	private void loadSystemCustomHolidays(){
		customHolidays = new ArrayList<LocalDate>();
		LocalDate tempDate = null;

		SystemParameter systemCustomHolidays = systemParameterService.getParameter("CustomHolidays");
		if(systemCustomHolidays != null && systemCustomHolidays.getValueString() != null){
			// Entries are separated by ';'. An entry is either MM-dd (5 chars) or yyyy-MM-dd (10
			// chars); any other length is skipped silently.
			String[] customHolidays = systemCustomHolidays.getValueString().split(";");
		
			for(String freeCustomDay : customHolidays){
				if(!StringUtils.isBlank(freeCustomDay)){
					if(freeCustomDay.length() == 5){
						// The MM-dd form is bound to today's year, not the year being counted, so
						// ranges in other years do not see it.
						tempDate = new LocalDate(Integer.toString(new LocalDate().getYear()) + "-" + freeCustomDay);
					}
					else if(freeCustomDay.length() == 10){
						tempDate = new LocalDate(freeCustomDay);
					}
					else{
						continue;
					}
					this.customHolidays.add(tempDate);
				}	
			}
		}
	}
	
	private LocalDate getEarlierDate(LocalDate firstDate, LocalDate secondDate){
        if(firstDate.isBefore(secondDate)){
        	return firstDate;
        }
        else{
        	return secondDate;
        }
	}
	
	private LocalDate getLaterDate(LocalDate firstDate, LocalDate secondDate){
        if(firstDate.isAfter(secondDate)){
        	return firstDate;
        }
        else{
        	return secondDate;
        }
	}
		
	private boolean isHolidayOrWeekend(LocalDate dayInCheck){
        if(customHolidays.contains(dayInCheck)){
        	return true;
        }
        else if(belongsToWeekend(dayInCheck) || isStaticHoliday(dayInCheck)){
        	return true;
        }
        else if (dayInCheck.getMonthOfYear() < 3 && dayInCheck.getMonthOfYear() > 6){
        	return false;
        }
        else{
        	return isMovingHoliday(dayInCheck);
        }
	}
	
	private boolean belongsToWeekend(LocalDate dayInCheck){
		return (dayInCheck.getDayOfWeek() == DateTimeConstants.SATURDAY || dayInCheck.getDayOfWeek() == DateTimeConstants.SUNDAY) ? true : false;
	}

	//Date based holidays that the same every year.
	private boolean isStaticHoliday(LocalDate dayInCheck){
		
		// Months not listed fall to default and return false directly.
		switch(dayInCheck.getMonthOfYear()){
		case 1:
			if(dayInCheck.getDayOfMonth() == 1 || dayInCheck.getDayOfMonth() == 6){
				return true;
			}
			break;
		case 5:
			if(dayInCheck.getDayOfMonth() == 1 || dayInCheck.getDayOfMonth() == 3){
				return true;
			}
			break;
		case 8:
			if(dayInCheck.getDayOfMonth() == 15){
				return true;
			}
			break;
		case 11:
			if(dayInCheck.getDayOfMonth() == 1 || dayInCheck.getDayOfMonth() == 11){
				return true;
			}
			break;
		case 12:
			if(dayInCheck.getDayOfMonth() == 25 || dayInCheck.getDayOfMonth() == 26){
				return true;
			}
			break;	
		default:
			return false;
		}
		
		return false;
	}
	
	//Day of week based holidays that vary every year.
	//Easter Sunday is computed with the Gregorian computus, the other holidays are offsets from it.
	private boolean isMovingHoliday(LocalDate dayInCheck){
		
		// Worked example for 2024: a=10, b=20, h=4, l=5, m=0, and h+l+114=123, so month=123/31=3
		// and day=123%31+1=31, giving 31 March 2024. All operands are non-negative ints, so
		// integer division already floors.
		int a = dayInCheck.getYear() % 19;
		int b = (int) Math.floor(dayInCheck.getYear() / 100);
		int c = dayInCheck.getYear() % 100;
		int d = (int) Math.floor(b / 4);
		int e = b % 4;
		int f = (int) Math.floor((b+8) / 25);
		int g = (int) Math.floor((b-f+1) / 3);
		int h = (19*a + b - d - g + 15) % 30;
		int i = (int) Math.floor(c / 4);
		int k = c % 4;
		int l = (32 + 2*e + 2*i - h - k) % 7;
		int m = (int) Math.floor((a + 11*h + 22*l) / 451);
		int p = (h + l - 7*m + 114) % 31;
		int day = p+1;
		int month = (int) Math.floor((h + l - 7*m + 114) / 31);
		LocalDate easterFirst = new LocalDate(dayInCheck.getYear(), month, day);
		LocalDate easterSecond = new LocalDate(easterFirst.plusDays(1));
		// The two extra holidays are fixed offsets of 49 and 60 days after Easter Sunday.
		LocalDate ZDS = easterFirst.plusDays(49);
		LocalDate BC = easterFirst.plusDays(60);
		
		if(dayInCheck.equals(easterFirst) || dayInCheck.equals(easterSecond) || dayInCheck.equals(ZDS) || dayInCheck.equals(BC)){
			return true;
		}
		
		return false;
	}
}
