package com.valdador.precomponents.client.utils;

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
 */
public class IntersnackSequenceGenerator {

	private static Logger log = LoggerFactory.getLogger(IntersnackSequenceGenerator.class);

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

	public IntersnackSequenceGenerator(String format, String seqName) {
		this.format = format;
		this.seqName = seqName;
		this.sequenceService = ServiceFactory.getSequenceService();
	}

	/**
	 * Returns next number in sequence or current existing number
	 * 
	 * @param next If true, returns next number in sequence. If false, returns
	 *             current number
	 * @return generated compound number for this sequence
	 */
	public String generate(boolean next) {
		int yearLength = StringUtils.countOccurrencesOf(this.format, "R");
		String formattedYear = formatYear(getCurrentYear(), yearLength);

		int numberLength = StringUtils.countOccurrencesOf(this.format, "N");
		String sequenceNumber = "";
		if (next)
			sequenceNumber = getNextSequenceNumber(this.seqName, numberLength);
		else
			sequenceNumber = getCurrentSequenceNumber(this.seqName, numberLength);

		String finalNumber = format.replaceFirst("([N])+", sequenceNumber).replaceFirst("([R])+", formattedYear);
		log.debug("*** Generated formatted number: {}", finalNumber);
		return finalNumber;
	}

	private String getCurrentSequenceNumber(String sequenceName, int noOfDigits) {
		Long sequenceNumber = this.sequenceService.getCurrentSequenceValue(sequenceName);
		return addZeroesToSequenceNumber(String.valueOf(sequenceNumber), noOfDigits);
	}

	/**
	 * Full year for more than 2 "R" chars, otherwise its last two digits
	 */
	private String formatYear(String year, int yearLength) {
		if (yearLength > 2)
			return year;
		else
			return year.substring(year.length() - 2, year.length());
	}

	private String getCurrentYear() {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		return String.valueOf(year);
	}

	/**
	 * Gets the next number from sequence. If current sequence with specified name
	 * does not exist, than new sequence will be created with specified name
	 */
	private String getNextSequenceNumber(String sequenceName, int noOfDigits) {
		Long sequenceNumber = 0L;

		if (this.sequenceService.sequenceExist(sequenceName))
			sequenceNumber = this.sequenceService.getNextSequenceValue(sequenceName);
		else {
			this.sequenceService.createSequence(sequenceName, 0, 1);
			sequenceNumber = this.sequenceService.getNextSequenceValue(sequenceName);
		}
		return addZeroesToSequenceNumber(String.valueOf(sequenceNumber), noOfDigits);
	}

	/**
	 * Left-pads the sequence number with zeroes to noOfDigits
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

}
