/*
 * Produces zero-padded numbers from named database sequences, using a SequenceService obtained
 * once when the class loads. getSequence appends the current year to the name, so each year uses
 * its own sequence and numbering starts over. getNonResettableSequence appends "_seq" and keeps a
 * single sequence. Both create the sequence on first use and pad its next value with leading
 * zeros.
 */
package com.valdador.cuf.common.utils;

import com.valdador.pwfl.database.sequence.SequenceService;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.Calendar;

public class SequenceUtils {

    /**
     * The service is fetched in the static initializer, so it must be obtainable when the class is
     * first used.
     */
    private static SequenceService sequenceService = ServiceFactory.getSequenceService();
    
    public static String getSequence(String name, int noOfDigits) {        
        // Name "INV" gives "INV_" followed by the four-digit current year, taken from the
        // default-time-zone Calendar.
        String sequenceName = name + "_" + getCurrentYear();        
        String sequence = getSequenceNumber(sequenceName, noOfDigits);            
        return sequence;
    }
    
    public static String getNonResettableSequence(String name, int noOfDigits) {        
        String sequenceName = name + "_seq";        
        String sequence = getSequenceNumber(sequenceName, noOfDigits);            
        return sequence;
    }
    
    public static String getCurrentYear() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        String sYear = String.valueOf(year);
        return sYear;
    }
    
    private static String getSequenceNumber(String sequenceName, int noOfDigits) {
        
        Long sequenceNumber = 0L;
        // A missing sequence is created with arguments 0 and 1 before its first value is taken,
        // and both branches then read the next value the same way.
        if(!sequenceService.sequenceExist(sequenceName)) {
            sequenceService.createSequence(sequenceName, 0, 1);
            sequenceNumber = sequenceService.getNextSequenceValue(sequenceName);
        } else {
            sequenceNumber = sequenceService.getNextSequenceValue(sequenceName);
        }
         
        return addZeroesToSequenceNumber(String.valueOf(sequenceNumber), noOfDigits);
    }
    
    private static String addZeroesToSequenceNumber(String sequenceNumber, int noOfDigits) {
        String sequence = "";
        // Padding happens only when the number is shorter: 7 with 4 digits gives "0007", while
        // 12345 with 4 digits stays "12345". A zero or negative digit count adds nothing.
        int numberOfZeroes = noOfDigits - sequenceNumber.length();
        while(numberOfZeroes > 0) {
            sequence = sequence + "0";
            numberOfZeroes--;
        }        
        StringBuilder sb = new StringBuilder();
        sb.append(sequence).append(sequenceNumber);
        return sb.toString();
    }
}
