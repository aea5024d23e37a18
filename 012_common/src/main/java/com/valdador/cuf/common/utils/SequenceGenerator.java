package com.valdador.cuf.common.utils;

import com.valdador.pwfl.database.sequence.SequenceService;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats the next number of a sequence. In the format, [Nx] is the number padded with zeros to x
 * digits and [Rx] the current year in x digits (2 or 4), e.g. "[N4]/[R2]" gives "0007/24"; other
 * text is kept. Without a sequence name, the format names the sequence.
 */
public class SequenceGenerator {

    private static final Pattern TOKEN = Pattern.compile("\\[([NR])(\\d+)\\]");

    private final String format;
    private final String sequenceName;
    private final SequenceService sequenceService;

    public SequenceGenerator(String format, String sequenceName, SequenceService sequenceService) {
        this.format = format;
        this.sequenceName = sequenceName == null || sequenceName.isEmpty() ? format : sequenceName;
        this.sequenceService = sequenceService;
    }

    public String generate() {
        Matcher matcher = TOKEN.matcher(format);
        StringBuffer result = new StringBuffer();
        Long number = null;
        while (matcher.find()) {
            int digits = Integer.parseInt(matcher.group(2));
            String value;
            if (matcher.group(1).equals("N")) {
                if (number == null) {
                    number = next();
                }
                value = String.format("%0" + digits + "d", number);
            } else {
                String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
                value = year.substring(Math.max(0, year.length() - digits));
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private long next() {
        if (!sequenceService.sequenceExist(sequenceName)) {
            sequenceService.createSequence(sequenceName, 0, 1);
        }
        return sequenceService.getNextSequenceValue(sequenceName);
    }
}
