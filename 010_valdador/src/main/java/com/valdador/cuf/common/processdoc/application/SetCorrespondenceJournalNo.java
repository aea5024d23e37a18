/*
 * Fills a variable with a correspondence journal number built from the process context, but only
 * while the variable is still empty, so rerunning the step keeps a number already assigned. The
 * number is one type letter, then the first character of zaklad_symbol and of spolka_symbol, then
 * a value from a non-resettable sequence keyed by those two characters. All three context reads
 * happen before the sequence is drawn. Any exception is added as a comment on the activity and
 * then rethrown.
 */
package com.valdador.cuf.common.processdoc.application;

import com.valdador.cuf.common.Categories;
import com.valdador.cuf.common.application.ErrorMessageToCommentHandler;
import com.valdador.cuf.common.utils.SequenceUtils;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.application.ApplicationDefinitionBuilder;
import com.valdador.pwfl.workflow.application.annotation.Application;
import com.valdador.pwfl.workflow.variable.Variable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

@Application
public class SetCorrespondenceJournalNo {
	
	@Autowired
	private ErrorMessageToCommentHandler errorHandler;
	
	@Define
    public void definition(ApplicationDefinitionBuilder builder) {
        builder
        	.id("corr-journal-no")
        	.name("application.processdoc.set_journalcorrno.name")
        	.description("application.processdoc.set_journalcorrno.desc")
        	.category(Categories.PROCESS_DOCUMENT)
        	.icon(SilkIconPack.BOOK_ADD)
        	.parameter()
	    		.id("receivingVariable")
	    		.name("application.processdoc.set_journalcorrno.rec_parm.name")
	    		.description("application.processdoc.set_journalcorrno.rec_parm.desc")
	    		.type(Types.VARIABLE)
	    		.create()
	    	.parameter()
	    		.id("commentError")
	    		.name("application.database.defaults.comment_error.name")
	    		.description("application.database.defaults.comment_error.desc")
	    		.type(Types.BOOLEAN)
	    		.create();
    }
	
	public void execute(ActivityContextMap activityContext, @Param Variable receivingVariable, @Param Boolean commentError, Translator translator) {
		try {
			String originalNumber = (String) receivingVariable.getValue();
			// hasText treats null, empty and whitespace-only values as missing, so "  " is
			// overwritten while any other text is left as it is.
			if(!StringUtils.hasText(originalNumber)) {
				char firstPart = determineFirstPart(activityContext);
				char secondPart = determineSecondPart(activityContext);
				char thirdPart = determineThirdPart(activityContext);
		        String sequencedNumber = getSequencedNumber(secondPart, thirdPart);
				// For example, a non-invoice process with zaklad_symbol "Alpha" and spolka_symbol
				// "Beta" draws from the sequence "AB" and stores "SAB" followed by that sequence
				// value.
				String result = getUltimateNumber(firstPart, secondPart, thirdPart, sequencedNumber);
				receivingVariable.setValue(result);
			}
		} catch (Exception e) {
			handleError(activityContext, e.getMessage());
		}
	}
	
	// 'E' for electronic documents in invoice processes, 'S' otherwise
	private char determineFirstPart(ActivityContextMap activityContext) {
		String processId = activityContext.getProcessId();
		// This is a case-sensitive substring test, so any process id containing "fak" anywhere
		// counts as an invoice process.
		boolean isInvoiceProcess = processId.contains("fak");
		if (!isInvoiceProcess) {
			return 'S';
		}
		// Read only for invoice processes; a missing variable or null value throws and becomes a
		// commented error.
		String kodKreskowy = (String) activityContext.getVariable("kod_kreskowy").getValue();
		return (isInvoiceProcess && kodKreskowy.equals("elektroniczny")) ? 'E' : 'S';
	}
	
	private char determineSecondPart(ActivityContextMap activityContext) {
		String secondPart = (String) activityContext.getVariable("zaklad_symbol").getValue();
		// An empty symbol makes charAt(0) throw StringIndexOutOfBoundsException, and a null value
		// throws NullPointerException; both end in handleError.
		return secondPart.charAt(0);
	}
	
	private char determineThirdPart(ActivityContextMap activityContext) {
		String thirdPart = (String) activityContext.getVariable("spolka_symbol").getValue();
		return thirdPart.charAt(0);
	}
	
	private String getSequencedNumber(char secondPart, char thirdPart) {
    	StringBuffer sb = new StringBuffer();
		sb.append(secondPart).append(thirdPart);
	    // The key is only the two symbol characters, so the E/S letter does not split the counter:
	    // every process type shares one sequence per pair.
	    return SequenceUtils.getNonResettableSequence(sb.toString(), 6);
	}
	
	private void handleError(ActivityContextMap activityContext, String errorMsg) {
	 	errorHandler.addComment(activityContext.getProcessId(), activityContext.getActivityId(), errorMsg);
		// Rethrowing after the comment makes the activity fail instead of going on with an empty
		// variable; only the message is carried into the new exception.
		throw new RuntimeException(errorMsg);
	}
	
	private String getUltimateNumber(char firstPart, char secondPart, char thirdPart, String sequencedNumber) {
		StringBuffer sb = new StringBuffer();
	    sb.append(firstPart).append(secondPart).append(thirdPart).append(sequencedNumber);
		return sb.toString();
	}
}
