package com.valdador.client.utils;

import com.valdador.pwfl.database.sequence.SequenceService;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * 
 * Usage Example: IntersnackSequenceGenerator formattedNumber = new
 * IntersnackSequenceGenerator("NNNNNN/RR", "strata"); String number =
 * formattedNumber.generate(true);
 * 
 *
 */

public class IntersnackSequenceGenerator {

	private static Logger log = LoggerFactory.getLogger(IntersnackSequenceGenerator.class);

	/**
	 * Sequence service used to process with sequences in process aplication
	 */
	private SequenceService sequenceService;
	/**
	 * Format for generator. Must contain at least one N char and may contain R
	 * char.
	 */
	private String format;

	/**
	 * Name of sequence backed into process application database
	 */
	private String seqName;

	/**
	 * 
	 * @param format     Format for generator. Must contain at least one N char and
	 *                   may contain R char.
	 * @param seqName    Name of sequence used in this generated number. This
	 *                   sequence will be stored in process application database or
	 *                   used (if exist) to generate next number
	 * @param seqService SequenceService for process aplication
	 */
	public IntersnackSequenceGenerator(String format, String seqName, SequenceService seqService) {
		this.format = format;
		this.seqName = seqName;

		// A null service falls back to the one from ServiceFactory, which the two-argument
		// constructor always relies on.
		if (seqService != null)
			sequenceService = seqService;
		else
			sequenceService = ServiceFactory.getSequenceService();
	}

	/**
	 * 
	 * @param format  Format for generator. Must contain at least one N char and may
	 *                contain R char.
	 * @param seqName Name of sequence used in this generated number. This sequence
	 *                will be stored in process application database or used (if
	 *                exist) to generate next number
	 */
	public IntersnackSequenceGenerator(String format, String seqName) {
		this(format, seqName, null);
	}

	/**
	 * Returns next number in sequence or current existing number
	 * 
	 * @param next If true, returns next number in sequence. If false, returns
	 *             current number
	 * @return generated compound number for this sequence
	 */
	public String generate(boolean next) {
		// Counts every R in the format, not only the first run, so scattered R chars all add to
		// the length used by formatYear.
		int yearLength = StringUtils.countOccurrencesOf(this.format, "R");
		// Pobranie przetworzonego roku
		String formattedYear = formatYear(getCurrentYear(), yearLength);

		// Proces sformatowania sekwencji
		int numberLength = StringUtils.countOccurrencesOf(this.format, "N");
		String sequenceNumber = "";
		if (next)
			sequenceNumber = getNextSequenceNumber(this.seqName, numberLength);
		else
			sequenceNumber = getCurrentSequenceNumber(this.seqName, numberLength);

		// Only the first run of N and the first run of R are replaced, and N is replaced before R.
		// For format "NNNNNN/RR" in 2024 with sequence value 42 the result is "000042/24". If the
		// R run were replaced first, digits of the year could not be mistaken for N, but the order
		// still matters when either pattern is missing.
		String finalNumber = format.replaceFirst("([N])+", sequenceNumber).replaceFirst("([R])+", formattedYear);
		log.debug("*** Generated formatted number: {}", finalNumber);
		return finalNumber;
	}

	/**
	 * Returns current number in sequence
	 * 
	 * @param sequenceName name of sequence
	 * @param noOfDigits   number of digits the number should be formatted in the
	 *                     output
	 * @return current value of sequence
	 */

	public String getCurrentSequenceNumber(String sequenceName, int noOfDigits) {
		// The current value is read without checking that the sequence exists, unlike the
		// next-value path.
		Long sequenceNumber = this.sequenceService.getCurrentSequenceValue(sequenceName);
		return addZeroesToSequenceNumber(String.valueOf(sequenceNumber), noOfDigits);
	}

	/**
	 * Returns the full year or only its last two digits
	 * 
	 * @param year       full year
	 * @param yearLength number of "R" chars in instance format
	 * @return full year if there are more than 2 "R" chars, otherwise last two
	 *         digits of year
	 */
	private String formatYear(String year, int yearLength) {
		// Any count of three or more gives the full four-digit year; zero, one or two R chars give
		// the last two digits, so "R" alone still yields "24" for 2024.
		if (yearLength > 2)
			return year;
		else
			return year.substring(year.length() - 2, year.length());
	}

	/**
	 * Returns current year as String
	 * 
	 * @return current year
	 */
	String getCurrentYear() {
		// Uses the default time zone and locale of the JVM, so the year turns over at local
		// midnight on New Year.
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		String sYear = String.valueOf(year);

		return sYear;
	}

	/**
	 * Gets the next number from sequence. If current sequence with specified name
	 * does not exist, than new sequence will be created with specified name
	 * 
	 * @param sequenceName Name of sequence used in this generated number. This
	 *                     sequence will be stored in process application database
	 * @param noOfDigits   number of digits the number should be formatted in the
	 *                     output
	 * @return Next number in sequence
	 */
	private String getNextSequenceNumber(String sequenceName, int noOfDigits) {
		Long sequenceNumber = 0L;

		// Existence check and creation are separate calls, so two callers at the same time may
		// both see the sequence as missing.
		if (this.sequenceService.sequenceExist(sequenceName))
			sequenceNumber = this.sequenceService.getNextSequenceValue(sequenceName);
		else {
			// The sequence is created with 0 and 1 as its parameters, then read at once so the
			// first call returns a value rather than failing.
			this.sequenceService.createSequence(sequenceName, 0, 1);
			sequenceNumber = this.sequenceService.getNextSequenceValue(sequenceName);
		}
		return addZeroesToSequenceNumber(String.valueOf(sequenceNumber), noOfDigits);

	}

	/**
	 * 
	 * @param sequenceNumber input sequenece as string
	 * @param noOfDigits     number of digits the number should have formatted in
	 *                       the output
	 * @return sequence number left-padded with zeroes to noOfDigits
	 */
	private String addZeroesToSequenceNumber(String sequenceNumber, int noOfDigits) {
		String sequence = "";
		// A value longer than noOfDigits is never truncated; the count goes negative and the loop
		// below adds nothing, so 1234567 with six N chars stays "1234567".
		int numberOfZeroes = noOfDigits - sequenceNumber.length();

		while (numberOfZeroes > 0) {
			sequence = sequence + "0";
			numberOfZeroes--;
		}

		StringBuilder sb = new StringBuilder();

		sb.append(sequence).append(sequenceNumber);
		return sb.toString();

	}

}
