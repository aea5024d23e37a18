/*
 * Classifies a request against its invoice data into one matching outcome, exposed as text through
 * getMatchingResult. Callers set the container and comparator first, then call calcMatchingType,
 * which derives the request type from the first typ_wniosku value and asks a MatchingTypeChecker a
 * fixed series of questions; the first one that holds sets the result.
 */
package com.valdador.cuf.common.invoices;

import org.apache.log4j.Logger;

public class MatchingService {

	public enum ProposalTypes {
		EMPTY,
		AEMEC,
		OTHER,
		C,
		B
	}

	private MatchingContainer matchingContainer;
	private MatchingComparator matchingComparator;
	private MatchingTypes matchingResult;
	private MatchingTypeChecker matchingTypeChecker;

	/**
	 * MatchingInitiator.getDetailsTable compares these toString texts literally, so the two must
	 * stay in step.
	 */
	private enum MatchingTypes {
		MATCHOWANIE("matchowanie"), MATCHOWANIE1_1("matchowanie 1:1"),
		MATCHOWANIE1_1_JEDEN_WIERSZ("matchowanie 1:1" + "JEDEN WIERSZ"),
		BRAK_WNIOSKU("Negatywne automatyczne parowanie/matchowanie"), BRAK_ODBIORU("brak odbioru"),
		WNIOSEK_ZREALIZOWANY("wniosek zrealizowany");

		private final String name;

		private MatchingTypes(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	private static Logger log = Logger.getLogger(MatchingService.class);

	/**
	 * Throws NullPointerException if calcMatchingType has not yet set a result.
	 */
	public String getMatchingResult() {
		return matchingResult.toString();
	}

	/**
	 * Order matters: a missing request is checked before missing reception, then a realized
	 * request, then matching; within matching, full 1:1 wins over one-row 1:1, and anything else
	 * is partial. The nr_dostawcy argument is read before isNoProposal runs, so purchases needs at
	 * least one nr_dostawcy value or get(0) throws IndexOutOfBoundsException.
	 */
	public void calcMatchingType() {
		matchingTypeChecker = new MatchingTypeChecker(getProposalType(), matchingComparator);
		if (matchingTypeChecker.isNoProposal(matchingContainer.getErpNumber(),
				(String) matchingContainer.getPurchases().get("nr_dostawcy").get(0))) {
			log.debug("Brak wniosku.");
			matchingResult = MatchingTypes.BRAK_WNIOSKU;

		} else if (matchingTypeChecker.isNoReception())
			matchingResult = MatchingTypes.BRAK_ODBIORU;
		else if (matchingTypeChecker.isApplicationRealized(matchingContainer))
			matchingResult = MatchingTypes.WNIOSEK_ZREALIZOWANY;
		else if (matchingTypeChecker.isMatching()) {
			if (matchingTypeChecker.isFullMatching(matchingContainer))
				matchingResult = MatchingTypes.MATCHOWANIE1_1;
			else {
				if (matchingTypeChecker.isOneRowFullMatch(matchingContainer))
					matchingResult = MatchingTypes.MATCHOWANIE1_1_JEDEN_WIERSZ;
				else
					matchingResult = MatchingTypes.MATCHOWANIE;
			}
		} else {
			// Reached only when no checker test holds; the previous result field is left
			// unchanged.
			throw new java.lang.IllegalArgumentException("Wynik matchowania nierozpoznany.");
		}
	}

	public MatchingContainer getInvoicesContainer() {
		return matchingContainer;
	}

	public void setInvoicesContainer(MatchingContainer invoicesContainer) {
		this.matchingContainer = invoicesContainer;
	}

	public MatchingComparator getInvoicesComparator() {
		return matchingComparator;
	}

	public void setInvoicesComparator(MatchingComparator invoicesComparator) {
		this.matchingComparator = invoicesComparator;
	}

	/**
	 * Codes are compared case-sensitively against the first typ_wniosku value only; for example
	 * "em" maps to OTHER, while "EM" maps to AEMEC.
	 */
	private ProposalTypes getProposalType() {
		if (matchingContainer.getPurchases().size() == 0
				|| matchingContainer.getPurchases().get("typ_wniosku").size() == 0) {
			log.debug("Nie znaleziono wniosku o podanym id");
			return ProposalTypes.EMPTY;
		}

		String proposalType = (String) matchingContainer.getPurchases().get("typ_wniosku").get(0);

		if (proposalType == null || proposalType.equals("")) {
			log.debug("Wniosek nie posiada typu");
			return ProposalTypes.EMPTY;
		} else if (proposalType.equals("A") || proposalType.equals("EM") || proposalType.equals("EC")) {
			log.debug("Wniosek typu A, EM lub EC");
			return ProposalTypes.AEMEC;
		} else if (proposalType.equals("C")) {
			log.debug("Wniosek typu C");
			return ProposalTypes.C;
		} else if (proposalType.equals("B")) {
			log.debug("Wniosek typu B");
			return ProposalTypes.B;
		} else {
			log.debug("Typ wniosku inny");
			return ProposalTypes.OTHER;
		}
	}
}
