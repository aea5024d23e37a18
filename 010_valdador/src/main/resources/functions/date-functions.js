/*
 * The functions of DateFunctions for form expressions evaluated in the form.
 *
 * calculateDaysDifference(firstDate, secondDate, includeFreeDays): the number of days from the
 * earlier to the later date, both counted (the same day twice is 1; no date gives 0). With
 * includeFreeDays false, Saturdays, Sundays, Polish public holidays (1 and 6 January, Easter Sunday
 * and Monday, 1 and 3 May, Pentecost Sunday, Corpus Christi, 15 August, 1 and 11 November, 25 and 26
 * December) and the days of the system parameter CustomHolidays ("MM-dd" for this year or
 * "yyyy-MM-dd", separated by ';') are not counted. Dates are Date objects or "yyyy-MM-dd" text.
 */
var DAY = 24 * 60 * 60 * 1000;
var STATIC_HOLIDAYS = ['01-01', '01-06', '05-01', '05-03', '08-15', '11-01', '11-11', '12-25', '12-26'];

function dayOf(value) {
    if (value instanceof Date) {
        return Date.UTC(value.getFullYear(), value.getMonth(), value.getDate());
    }
    var parts = String(value).substring(0, 10).split('-');
    return Date.UTC(Number(parts[0]), Number(parts[1]) - 1, Number(parts[2]));
}

function isoOf(day) {
    return new Date(day).toISOString().substring(0, 10);
}

function easterSunday(year) {
    var a = year % 19, b = Math.floor(year / 100), c = year % 100, d = Math.floor(b / 4), e = b % 4;
    var f = Math.floor((b + 8) / 25), g = Math.floor((b - f + 1) / 3), h = (19 * a + b - d - g + 15) % 30;
    var i = Math.floor(c / 4), k = c % 4, l = (32 + 2 * e + 2 * i - h - k) % 7, m = Math.floor((a + 11 * h + 22 * l) / 451);
    return Date.UTC(year, Math.floor((h + l - 7 * m + 114) / 31) - 1, (h + l - 7 * m + 114) % 31 + 1);
}

function customHolidays() {
    var text = typeof host !== 'undefined' && host != null ? host.systemParameter('CustomHolidays') : null;
    var year = new Date().getFullYear();
    return String(text == null ? '' : text).split(';').map(function (entry) {
        entry = entry.trim();
        return entry.length === 5 ? year + '-' + entry : entry.length === 10 ? entry : null;
    }).filter(function (entry) {
        return entry != null;
    });
}

function isFreeDay(day, custom) {
    var date = new Date(day);
    var iso = isoOf(day);
    var easter = easterSunday(date.getUTCFullYear());
    return date.getUTCDay() === 0 || date.getUTCDay() === 6 || custom.indexOf(iso) >= 0 || STATIC_HOLIDAYS.indexOf(iso.substring(5)) >= 0
        || [0, 1, 49, 60].some(function (offset) {
            return day === easter + offset * DAY;
        });
}

function calculateDaysDifference(firstDate, secondDate, includeFreeDays) {
    if (firstDate == null || secondDate == null) {
        return 0;
    }
    var from = Math.min(dayOf(firstDate), dayOf(secondDate));
    var to = Math.max(dayOf(firstDate), dayOf(secondDate));
    if (includeFreeDays !== false) {
        return Math.round((to - from) / DAY) + 1;
    }
    var custom = customHolidays();
    var count = 0;
    for (var day = from; day <= to; day += DAY) {
        count += isFreeDay(day, custom) ? 0 : 1;
    }
    return count;
}
