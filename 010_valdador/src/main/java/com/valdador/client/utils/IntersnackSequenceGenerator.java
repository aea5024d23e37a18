/*
 * Builds formatted numbers by filling a format string with a zero-padded sequence value and the
 * current year. The sequence service is fixed at construction: either the one passed in or, when
 * that is null, the one from ServiceFactory. generate counts the N and R letters in the format to
 * get the two widths. It then reads the sequence through the service, either advancing it or only
 * reading its current value, and substitutes both parts into the format. synchronize rebuilds this
 * generator's sequence from the current value of another sequence.
 */
package com.valdador.client.utils;

import com.valdador.pwfl.database.sequence.SequenceService;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class IntersnackSequenceGenerator {
	private static Logger log = LoggerFactory.getLogger(IntersnackSequenceGenerator.class);

	private SequenceService sequenceService;

	/**
	 * The widths come from the count of all N and all R letters anywhere in the format, but only
	 * the first run of each letter is replaced.
	 */
	private String format;
	private String seqName;

	/**
	 * 
	 * @param format
	 *            - format of the generated number (run of N - sequence number
	 *            digits, run of R - year digits)
	 * @param seqName
	 *            Name of the sequence to get number from
	 * @param seqService
	 *            sequence service to use; if null, the default one is used
	 */
	public IntersnackSequenceGenerator(String format, String seqName, SequenceService seqService) {

		this.format = format;
		this.seqName = seqName;

		if (seqService != null) {
			this.sequenceService = seqService;
		} else {
			this.sequenceService = ServiceFactory.getSequenceService();
		}
	}

	public IntersnackSequenceGenerator(String format, String seqName) {
		this(format, seqName, null);
	}

	public String generate(boolean next) {
		log.debug("Wywołano funkcję generate dla seqName: " + this.seqName);
		// A yearLength of three or more keeps the full year. Any smaller count, including zero,
		// gives the last two digits.
		int yearLength = StringUtils.countOccurrencesOf(format, "R");

		String formattedYear = formatYear(getCurrentYear(), yearLength);

		int numberLength = StringUtils.countOccurrencesOf(format, "N");
		String sequenceNumber = "";

		// With next true the sequence is advanced, and created first if it does not exist. With
		// next false the current value is read and nothing changes.
		if (next) {
			sequenceNumber = getNextSequenceNumber(this.seqName, numberLength);
		} else {
			sequenceNumber = getCurrentSequenceNumber(this.seqName, numberLength);
		}

		// For example, format "NNNN/RR" with sequence value 42 gives "0042/" followed by the
		// year's last two digits. A format with no N or R leaves that part unchanged.
		String finalNumber = format.replaceFirst("([N])+", sequenceNumber).replaceFirst("([R])+", formattedYear);
		log.debug("*** Generated formatted number: {}", finalNumber);

		return finalNumber;
	}

	/**
	 * function: getCurrentSequenceNumber
	 * 
	 * @param sequenceName
	 * @return sequenceNumber
	 */
	public String getCurrentSequenceNumber(String sequenceName, int noOfDigits) {
		Long sequenceNumber = sequenceService.getCurrentSequenceValue(sequenceName);

		return addZeroesToSequenceNumber(String.valueOf(sequenceNumber), noOfDigits);
	}

	private String formatYear(String year, int yearLength) {
		if (yearLength > 2) {
			return year;
		} else {
			// This takes the last two characters of the year string.
			return year.substring(year.length() - 2, year.length());
		}

	}

	String getCurrentYear() {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		String sYear = String.valueOf(year);

		return sYear;
	}

	/**
	 * function: getNextSequenceNumber description: Function get next sequence
	 * value. If there is no such sequence, the function will create new one
	 * 
	 * @param sequenceName
	 *            - sequenceName to get sequence number from
	 * @return
	 */
	private String getNextSequenceNumber(String sequenceName, int noOfDigits) {
		Long sequenceNumber = 0L;
		log.debug("SequenceName z getNextSequenceNumber: " + sequenceName);
		// A missing sequence is created with the arguments 1, 1 before it is first advanced.
		if (this.sequenceService.sequenceExist(sequenceName)) {
			log.debug("Sekwencja istnieje");
			// The value returned by the advance is overwritten by a second read of the current
			// value, so the result is the current value after the advance.
			sequenceNumber = this.sequenceService.getNextSequenceValue(sequenceName);
			log.debug("Zwrócony następny numer sekwencji: " + sequenceNumber);
			sequenceNumber = this.sequenceService.getCurrentSequenceValue(sequenceName);
			log.debug("Zwrócony aktualny numer sekwencji: " + sequenceNumber);
		} else {
			log.debug("Sekwencja nie istnieje");
			log.debug("Tworzę kolejną sekwencję.");
			this.sequenceService.createSequence(sequenceName, 1, 1);
			sequenceNumber = this.sequenceService.getNextSequenceValue(sequenceName);
			log.debug("Numer następnej sekwencji: " + sequenceNumber);
			sequenceNumber = this.sequenceService.getCurrentSequenceValue(sequenceName);
			log.debug("Zwrócony aktualny numer sekwencji: " + sequenceNumber);
		}
		return addZeroesToSequenceNumber(String.valueOf(sequenceNumber), noOfDigits);
	}

	/**
	 * Zeros are prepended up to noOfDigits, and a longer number is never cut. For example, "42"
	 * with 4 digits becomes "0042", while "123456" with 4 digits stays "123456".
	 */
	private String addZeroesToSequenceNumber(String sequenceNumber, int noOfDigits) {
		String sequence = "";

		int numberOfZeroes = noOfDigits - sequenceNumber.length();

		while (numberOfZeroes > 0) {
			sequence = sequence + "0";
			numberOfZeroes--;
		}

		StringBuilder sb = new StringBuilder();
		sb.append(sequence).append(sequenceNumber);

		return sb.toString();

	}

	/**
	 * The sequence is deleted before it is recreated. The new one is given the main sequence's
	 * current value as an int and the second argument 1.
	 */
	public void synchronize(String mainSequenceName) {

		this.sequenceService.deleteSequence(seqName);
		this.sequenceService.createSequence(seqName,
				this.sequenceService.getCurrentSequenceValue(mainSequenceName).intValue(), 1);

	}

}
