package com.talrarex.CUF.util.extension;

import com.valdador.pwfl.administration.configuration.CustomHolidaysHelper;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class HolidaysFunctions {

	public static Logger log = Logger.getLogger(HolidaysFunctions.class);

	private static final long ONE_HOUR = 60 * 60 * 1000L; /*
														 * 60*60*1000 ms/hour
														 */

	/**
	 * @param day
	 *            data poczatkowa (jest przesuwana)
	 * @param daysCount
	 *            - ilosc dni pracujacych, jaka ma upłynąć
	 * @return Calendar - data, ktora przesunieta jest o n-dni roboczych
	 */
	public static Calendar getDateWithoutHolidays(Calendar day, int daysCount) {

		log.trace("************************* getDateWithoutHolidays(Calendar, daysCount="
				+ String.valueOf(daysCount) + ") ********************");
		Calendar date = day;
		int licznik = 0;
		String sFreedays = SystemProperties
				.getString(DefinedSystemParameter.HOLIDAY_FUNCTIONS_ADDITIONAL_FREEDAYS);
		String[] freedays = null;
		// --- pobranie dodatkowych swiat z paramterow systemowych
		if (sFreedays != null && sFreedays.compareTo("") != 0) {
			freedays = sFreedays.split(";");
		}
		while (licznik < daysCount) {
			int status = checkHoliday(date, freedays);
			if (status < 0) {
				licznik++;
			}
			if (licznik != daysCount) {
				date.add(Calendar.DATE, 1);
			}
		}
		return date;
	}

	/**
	 * - long daysBetween(Date a, Date b). Zwraca liczbę dób między datami a i b
	 * (włącznie z obiema datami), 0 gdy b jest wcześniejsza niż a.
	 */
	public static long daysBetween(Date start, Date end) {
		log.trace("************************* daysBetween(Date, Date) ********************");
		long t1 = start.getTime();
		long t2 = end.getTime();
		long count = 0;
		if (t2 >= t1) {
			count = (t2 - t1 + ONE_HOUR) / (24 * ONE_HOUR) + 1;
		}
		return count;
	}

	public static long daysBetweenWithoutHolidaysWithWorkdays(Calendar day, Calendar endDay) {
		String sWorkDays = SystemProperties.getString(DefinedSystemParameter.HOLIDAY_FUNCTIONS_WORKDAYS);
		String[] workDays = null;
		if (StringUtils.isNotBlank(sWorkDays)) {
			workDays = sWorkDays.split(";");
		} else {
			workDays = new String[0];
		}
		return daysBetweenWithoutHolidays(day, endDay, workDays);
	}

	/**
	 * Funkcja: long daysBetweenWithoutHolidays(Calendar a, Calendar b).
	 * Działa jak daysBetween(Date a, Date b), z tą różnicą, że liczy tylko te
	 * doby, które nie wypadają w sobotę, niedzielę ani święto.
	 */
	public static long daysBetweenWithoutHolidays(Calendar day, Calendar endDay) {
		return daysBetweenWithoutHolidays(day, endDay, new String[0]);
	}

	private static long daysBetweenWithoutHolidays(Calendar day, Calendar endDay, String[] workDays) {
		log.trace("************************* daysBetweenWithoutHolidays(Calendar, Calendar) ********************");
		long lAllDaysCount = 0, lDaysWithoutHolidays = 0;
		try {
			lAllDaysCount = daysBetween(day.getTime(), endDay.getTime());
			String sFreedays = SystemProperties
					.getString(DefinedSystemParameter.HOLIDAY_FUNCTIONS_ADDITIONAL_FREEDAYS);
			String[] freedays = null;
			// --- pobranie dodatkowych swiat z paramterow systemowych
			if (sFreedays != null && sFreedays.compareTo("") != 0) {
				freedays = sFreedays.split(";");
			}
			for (int i = 0; i < lAllDaysCount; i++) {
				int status = checkHoliday(day, freedays, workDays);
				if (status < 0) {
					lDaysWithoutHolidays++;
				}
				day.add(Calendar.DATE, 1);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return lDaysWithoutHolidays;
	}

	private static int checkHoliday(Calendar day, String[] extraFreeDays, String[] workDays) {
		// --- zwraca -1 kiedy nie jest dzien wolny,
		// --- zwraca 0 gdy sobota
		// --- zwraca 1 gdy niedziela
		// --- zwraca 2 gdy Wielkanoc
		// --- zwraca 3 gdy Lany poniedzialek
		// --- zwraca 4 gdy Zeslanie Ducha Swietego
		// --- zwraca 5 gdy Boze Cialo
		// --- zwraca 6 gdy Nowy Rok
		// --- zwraca 7 gdy swieto pracy
		// --- zwraca 8 gdy trzeci maja
		// --- zwraca 9 gdy Wniebowziecie
		// --- zwraca 10 gdy Wszystkich Swietych
		// --- zwraca 11 Dzien Niepodleglosci
		// --- zwraca 12 Boze Narodzenie
		// --- zwraca 13 Drugi dzien Bozego Narodzenia
		// --- zwraca 14 Trzech Kroli
		// --- zwraca 15 Dodatkowy dzien wolny
		log.trace("************************* checkHoliday(Calendar, String[]) ********************");
		try {
			if (isWorkDay(day, workDays)) {
				return -1;
			}
			int weekDay = day.get(Calendar.DAY_OF_WEEK);
			if (weekDay == Calendar.SATURDAY) {
				return 0;
			} else if (weekDay == Calendar.SUNDAY) {
				return 1;
			}
			int year = day.get(Calendar.YEAR);
			HashMap<String, Calendar> swieta = getHoliday(year);
			if (swieta != null) {
				if (swieta.get("Wielkanoc") != null && isSameDay(day, swieta.get("Wielkanoc"))) {
					return 2;
				}
				if (swieta.get("Lany Poniedziałek") != null && isSameDay(day, swieta.get("Lany Poniedziałek"))) {
					return 3;
				}
				if (swieta.get("Zesłanie Ducha Świętego") != null && isSameDay(day, swieta.get("Zesłanie Ducha Świętego"))) {
					return 4;
				}
				if (swieta.get("Boże Ciało") != null && isSameDay(day, swieta.get("Boże Ciało"))) {
					return 5;
				}

				int month = day.get(Calendar.MONTH);
				int dayOfMonth = day.get(Calendar.DAY_OF_MONTH);
				// Sprawdź czy to nowy rok:
				if (month == 0 && dayOfMonth == 1) {
					return 6;
				}
				// Trzech Króli:
				if (month == 0 && dayOfMonth == 6) {
					return 14;
				}
				// Sprawdź czy to święto pracy:
				if (month == 4 && dayOfMonth == 1) {
					return 7;
				}
				// Sprawdź czy to 3 maja:
				if (month == 4 && dayOfMonth == 3) {
					return 8;
				}
				// Wniebowziecie
				if (month == 7 && dayOfMonth == 15) {
					return 9;
				}
				// Wszystkich Swietych
				if (month == 10 && dayOfMonth == 1) {
					return 10;
				}
				// Dzien Niepodleglosci
				if (month == 10 && dayOfMonth == 11) {
					return 11;
				}
				// Boze Narodzenie
				if (month == 11 && dayOfMonth == 25) {
					return 12;
				}
				// Drugi dzień Bozego Narodzenia
				if (month == 11 && dayOfMonth == 26) {
					return 13;
				}
				try {
					if (extraFreeDays == null || extraFreeDays.length == 0) {
						return -1;
					} else {
						for (int i = 0; i < extraFreeDays.length; i++) {
							int m1 = 0, d1 = 0;
							String[] tab = extraFreeDays[i].split("-");
							if (tab.length == 2) {
								m1 = Integer.valueOf(tab[0]) - 1;
								d1 = Integer.valueOf(tab[1]);
							}
							if ((month == m1) && (dayOfMonth == d1)) {
								return 15;
							}
						}
						return -1;
					}
				} catch (Exception e) {
					log.error("Błąd podczas analizy dodatkowych dni wolnych", e);
					return -1;
				}
			}
			return -1;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return -1;
		}
	}

	private static boolean isWorkDay(Calendar day, String[] workDays) {
		int date = day.get(Calendar.DATE);
		int month = day.get(Calendar.MONTH);
		month++;
		for (String sWorkDay : workDays) {
			String[] split = sWorkDay.split("-");
			if (split.length == 2) {
				int m = Integer.valueOf(split[0]);
				int d = Integer.valueOf(split[1]);
				if (date == d && month == m) {
					return true;
				}
			}
		}
		return false;
	}

	public static int checkHoliday(Calendar day, String[] extraFreeDays) {
		// --- zwraca -1 kiedy nie jest dzien wolny,
		// --- zwraca 0 gdy sobota
		// --- zwraca 1 gdy niedziela
		// --- zwraca 2 gdy Wielkanoc
		// --- zwraca 3 gdy Lany poniedzialek
		// --- zwraca 4 gdy Zeslanie Ducha Swietego
		// --- zwraca 5 gdy Boze Cialo
		// --- zwraca 6 gdy Nowy Rok
		// --- zwraca 7 gdy swieto pracy
		// --- zwraca 8 gdy trzeci maja
		// --- zwraca 9 gdy Wniebowziecie
		// --- zwraca 10 gdy Wszystkich Swietych
		// --- zwraca 11 Dzien Niepodleglosci
		// --- zwraca 12 Boze Narodzenie
		// --- zwraca 13 Drugi dzien Bozego Narodzenia
		// --- zwraca 14 Trzech Kroli
		// --- zwraca 15 Dodatkowy dzien wolny
		return checkHoliday(day, extraFreeDays, new String[0]);
	}

	public static HashMap<String, Calendar> getHoliday(int year) {
		log.trace("************************* getHoliday(year=" + String.valueOf(year) + ") ********************");
		if (!CustomHolidaysHelper.areEasterBasedHolidaysSetStatic()) {
			return new HashMap<String, Calendar>();
		}
		try {
			HashMap<String, Calendar> swieta = new HashMap<String, Calendar>();
			double yearFloor = Math.floor(year);
			int czy = 0; // --- czy przestepny
			if (yearFloor % 4.0 == 0.0) {
				czy = 1;
			}
			if (yearFloor % 100.0 == 0.0) {
				czy = 0;
			}
			if (yearFloor % 400.0 == 0.0) {
				czy = 1;
			}

			// --- wyliczenie dnia roku, w ktorym wypada Wielkanoc
			double golden = year - 19.0 * Math.floor(year / 19);
			double century = Math.floor(year / 100);
			double yearOfCentury = year - 100.0 * century;
			double centuryQuarter = Math.floor(century / 4.0);
			double centuryRest = century - 4.0 * centuryQuarter;
			double correctionBase = Math.floor((century + 8.0) / 25.0);
			double correction = Math.floor((century - correctionBase + 1.0) / 3.0);
			double epact = 19.0 * golden + century - centuryQuarter - correction + 15.0
					- 30.0 * Math.floor((19.0 * golden + century - centuryQuarter - correction + 15.0) / 30.0);
			double yearQuarter = Math.floor(yearOfCentury / 4.0);
			double yearRest = yearOfCentury - 4.0 * yearQuarter;
			double weekdayOffset = 32.0 + 2.0 * centuryRest + 2.0 * yearQuarter - epact - yearRest
					- 7.0 * Math.floor((32.0 + 2.0 * centuryRest + 2.0 * yearQuarter - epact - yearRest) / 7.0);
			double monthCorrection = Math.floor((golden + 11.0 * epact + 22.0 * weekdayOffset) / 451.0);
			double easterMonth = Math.floor((epact + weekdayOffset - 7.0 * monthCorrection + 114.0) / 31.0);
			double easterDay = epact + weekdayOffset - 7.0 * monthCorrection + 114.0 - 31.0 * easterMonth;
			double easterDayOfYear = -34.0 + 31.0 * easterMonth + easterDay + 1.0 + czy;

			swieta.put("Tłusty czwartek",
					getHolidayDate(czy, (int) easterDayOfYear - 52, year));
			swieta.put("Ostatnia sobota karnawału",
					getHolidayDate(czy, (int) easterDayOfYear - 50, year));
			swieta.put("Ostatki",
					getHolidayDate(czy, (int) easterDayOfYear - 47, year));
			swieta.put("Popielec",
					getHolidayDate(czy, (int) easterDayOfYear - 46, year));
			swieta.put("Niedziela Palmowa",
					getHolidayDate(czy, (int) easterDayOfYear - 7, year));
			swieta.put("Wielki Czwartek",
					getHolidayDate(czy, (int) easterDayOfYear - 3, year));
			swieta.put("Wielki Piątek",
					getHolidayDate(czy, (int) easterDayOfYear - 2, year));
			swieta.put("Wielka Sobota",
					getHolidayDate(czy, (int) easterDayOfYear - 1, year));
			swieta.put("Wielkanoc", getHolidayDate(czy, (int) easterDayOfYear, year));
			swieta.put("Lany Poniedziałek",
					getHolidayDate(czy, (int) easterDayOfYear + 1, year));
			swieta.put("Wniebowstąpienie",
					getHolidayDate(czy, (int) easterDayOfYear + 39, year));
			swieta.put("Zesłanie Ducha Świętego",
					getHolidayDate(czy, (int) easterDayOfYear + 49, year));
			swieta.put("Boże Ciało",
					getHolidayDate(czy, (int) easterDayOfYear + 60, year));

			return swieta;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	public static Calendar getHolidayDate(int pr, int kt, int year) {
		log.trace("************************* getHolidayDate(pr=" + String.valueOf(pr) + ", kt=" + String.valueOf(kt) + ", year=" + String.valueOf(year) + ") ********************");

		try {
			int month = 0, day = kt;

			if (kt > 31) {
				day = kt - 31;
				month = 1;
			}
			if (kt > 59 + pr) {
				day = kt - 59 - pr;
				month = 2;
			}
			if (kt > 90 + pr) {
				day = kt - 90 - pr;
				month = 3;
			}
			if (kt > 120 + pr) {
				day = kt - 120 - pr;
				month = 4;
			}
			if (kt > 151 + pr) {
				day = kt - 151 - pr;
				month = 5;
			}
			Calendar cal = new GregorianCalendar(year, month, day);
			year = cal.get(Calendar.YEAR);
			month = cal.get(Calendar.MONTH);
			day = cal.get(Calendar.DAY_OF_MONTH);
			return cal;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * <p>
	 * Checks if two calendars represent the same day ignoring time.
	 * </p>
	 * 
	 * @param cal1
	 *            the first calendar, not altered, not null
	 * @param cal2
	 *            the second calendar, not altered, not null
	 * @return true if they represent the same day
	 * @throws IllegalArgumentException
	 *             if either calendar is <code>null</code>
	 */
	public static boolean isSameDay(Calendar cal1, Calendar cal2) {
		log.trace("************************* isSameDay(Calendar, Calendar) ********************");
		if (cal1 == null || cal2 == null) {
			throw new IllegalArgumentException("The date must not be null");
		}
		int era1 = cal1.get(Calendar.ERA), year1 = cal1.get(Calendar.YEAR), day1 = cal1.get(Calendar.DAY_OF_YEAR);
		int era2 = cal2.get(Calendar.ERA), year2 = cal2.get(Calendar.YEAR), day2 = cal2.get(Calendar.DAY_OF_YEAR);
		return era1 == era2 && year1 == year2 && day1 == day2;

	}
}
