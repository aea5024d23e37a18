/*
 * Copies prepared matching tables and single values into workflow Variable objects, each table
 * column going to one Variable as an array. The caller builds the setter with the target Variables
 * and their column arrays, then calls setPurchaseTable, setDetailsTable and setAssignmentTable
 * with table models filled elsewhere. Each table setter takes the row count from one key column
 * and turns every other column list into an array of that length before it writes the value. The
 * column arrays are read by fixed index, so the order of the Variables the caller passes decides
 * which list lands in which column.
 */
package com.valdador.cuf.common.invoices;

import com.valdador.cuf.common.invoices.models.AssignmentTable;
import com.valdador.cuf.common.invoices.models.PurchaseDetailsTable;
import com.valdador.cuf.common.invoices.models.PurchaseTable;
import com.valdador.cuf.common.utils.ListUtils;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.Arrays;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

public class MatchingSetter {
	
	private static Logger log = Logger.getLogger(MatchingSetter.class);
	private String matchingResult;
	
	private Variable matchingResultVariable;
	/**
	 * Columns are addressed by fixed position: orderTableColumns needs at least 11 entries,
	 * detailsTableColumns at least 28 and assigmentTableColumns at least 17, or the matching
	 * setter throws ArrayIndexOutOfBoundsException part way through, after some columns are
	 * already written.
	 */
	private Variable[] orderTableColumns;
	private Variable[] detailsTableColumns;
	private Variable iloscZFaktury;
	private Variable wartoscZFaktury;
	private Variable[] assigmentTableColumns;
	private Variable applicant;
	private Variable description;

	/**
	 * Keeps the given references as they are, with no null checks, so a null Variable or array
	 * only fails when a setter reaches it.
	 */
	public MatchingSetter(Variable matchingResultVariable, Variable[] orderTableColumns, Variable[] detailsTableColumns,
			Variable iloscZFaktury, Variable wartoscZFaktury, Variable[] assigmentTableColumns, Variable applicant, Variable description) {
		this.matchingResultVariable = matchingResultVariable;
		this.orderTableColumns = orderTableColumns;
		this.detailsTableColumns = detailsTableColumns;
		this.iloscZFaktury = iloscZFaktury;
		this.wartoscZFaktury = wartoscZFaktury;
		this.assigmentTableColumns = assigmentTableColumns;
		this.applicant = applicant;
		this.description =description;
	}

	public void setMatchingResult(String matchingResult) {
		this.matchingResult = matchingResult;
		// Writes the value both to the field and to the workflow variable, so both hold the same
		// string.
		this.matchingResultVariable.setValue(matchingResult);
	}
	
	public void setApplicant(String applicantValue) {
		log.debug("Ustawiam wnioskującego: " + applicantValue);
	    this.applicant.setValue(applicantValue);
	}
	
	public void setDescription(String description) {
		log.debug("Ustawiam opis wniosku: " + description);
	    this.description.setValue(description);
	}
	
	public void setAssignmentTable(AssignmentTable assignmentTable ) {
		log.debug("Pobieram dane do zapisu w tabeli dekretacji");
		log.debug("Zapisuję przygotowane wiersze do tabeli dekretacji");
		
		// The CK column sets the row count for every list-based column below. List.toArray with an
		// array of this length returns that array with nulls after the data when a list is
		// shorter. For example, 3 CK rows and 2 Brand rows give Brand {b0, b1, null}. A longer
		// list is returned whole in a new array, so that column ends up longer than CK.
		int size = assignmentTable.getCk().size();
		log.debug("Zapisuję kolumnę CK o rozmiarze: " + assignmentTable.getCk().size());
		assigmentTableColumns[0].setValue(assignmentTable.getCk().toArray(new String[size]));
		log.debug("Zapisuję kolumnę rep_line o rozmiarze: " + assignmentTable.getRepLine().size());
		assigmentTableColumns[1].setValue(assignmentTable.getRepLine().toArray(new String[size]));
		log.debug("Zapisuję kolumnę Projekt o rozmiarze: " + assignmentTable.getProjekt().size());
		assigmentTableColumns[2].setValue(assignmentTable.getProjekt().toArray(new String[size]));
		log.debug("Zapisuję kolumnę Klient o rozmiarze: " + assignmentTable.getKlient().size());
		assigmentTableColumns[3].setValue(assignmentTable.getKlient().toArray(new String[size]));
		log.debug("Zapisuję kolumnę Brand o rozmiarze: " + assignmentTable.getBrand().size());
		assigmentTableColumns[4].setValue(assignmentTable.getBrand().toArray(new String[size]));
		log.debug("Zapisuję kolumnę Product Category o rozmiarze: " + assignmentTable.getProductCategory().size());
		assigmentTableColumns[5].setValue(assignmentTable.getProductCategory().toArray(new String[size]));
		log.debug("Zapisuję kolumnę Unit o rozmiarze: " + assignmentTable.getUnit().size());
		assigmentTableColumns[6].setValue(assignmentTable.getUnit().toArray(new String[size]));
		log.debug("Zapisuję kolumnę Region o rozmiarze: " + assignmentTable.getRegion().size());
		assigmentTableColumns[7].setValue(assignmentTable.getRegion().toArray(new String[size]));
		log.debug("Zapisuję kolumnę Kwota Netto o rozmiarze: " + assignmentTable.getKwotaNetto().size());
		// Amount columns are written as Double arrays and text columns as String arrays, so each
		// target Variable must accept the element type its index receives.
		assigmentTableColumns[8].setValue(assignmentTable.getKwotaNetto().toArray(new Double[size]));
		log.debug("Zapisuję kolumnę Numer Cer o rozmiarze: " + assignmentTable.getNumerCer().size());
		assigmentTableColumns[9].setValue(assignmentTable.getNumerCer().toArray(new String[size]));
		log.debug("Zapisuję kolumnę Numer Mer o rozmiarze: " + assignmentTable.getNumerMer().size());
		assigmentTableColumns[10].setValue(assignmentTable.getNumerMer().toArray(new String[size]));
		
		log.debug("Ustawiam klient sagra");
		assigmentTableColumns[11].setValue(assignmentTable.getKlientSagra().toArray(new String[size]));
		log.debug("Ustawiam przedstawiciel ph");
		assigmentTableColumns[12].setValue(assignmentTable.getPrzedstawicielPh().toArray(new String[size]));
		log.debug("Ustawiam ekspozycja");
		assigmentTableColumns[13].setValue(assignmentTable.getEkspozycja().toArray(new String[size]));
		log.debug("Ustawiam termin od");
		// Dates go through ListUtils instead of toArray, so their length is not tied to size.
		LocalDate[] terminOd = ListUtils.stringListToLocalDateArray(assignmentTable.getTerminOd());
		assigmentTableColumns[14].setValue(terminOd);
		log.debug("Ustawiam termin do");
		LocalDate[] terminDo = ListUtils.stringListToLocalDateArray(assignmentTable.getTerminDo());
		assigmentTableColumns[15].setValue(terminDo);
		log.debug("Ustawiam opis");
		assigmentTableColumns[16].setValue(assignmentTable.getOpis().toArray(new String[size]));
				
	}
		
	public void setDetailsTable(PurchaseDetailsTable purchaseDetailsTable) {		
		// The id column sets the row count for every toArray call in this method.
		int size = purchaseDetailsTable.getId().size();
		
		log.debug("Ustawiam id");
		detailsTableColumns[0].setValue(purchaseDetailsTable.getId().toArray(new String[size]));
		
		log.debug("Ustawiam nr_linii");
		// The array built here only feeds the log text; the conversion is done again below for the
		// actual write.
		log.debug("nr linii zawartosc: " + Arrays.toString(purchaseDetailsTable.getNrLinii().toArray(new Long[size])));
		log.debug("Kolumna (id) to: " + detailsTableColumns[1].getId());
		log.debug("Typ kolumny: " + detailsTableColumns[1].getType());
		detailsTableColumns[1].setValue(purchaseDetailsTable.getNrLinii().toArray(new Long[size]));
		log.debug("Ustawiam asortyment");
		detailsTableColumns[2].setValue(purchaseDetailsTable.getAsortyment().toArray(new String[size]));
		log.debug("Ustawiam rep_line");
		detailsTableColumns[3].setValue(purchaseDetailsTable.getRepLine().toArray(new String[size]));
		log.debug("Ustawiam ck");
		detailsTableColumns[4].setValue(purchaseDetailsTable.getCk().toArray(new String[size]));
		log.debug("Ustawiam projekt");
		detailsTableColumns[5].setValue(purchaseDetailsTable.getProjekt().toArray(new String[size]));
		log.debug("Ustawiam unit");
		detailsTableColumns[6].setValue(purchaseDetailsTable.getUnit().toArray(new String[size]));
		log.debug("Ustawiam klient");
		detailsTableColumns[7].setValue(purchaseDetailsTable.getKlient().toArray(new String[size]));
		log.debug("Ustawiam product_category");
		detailsTableColumns[8].setValue(purchaseDetailsTable.getProductCategory().toArray(new String[size]));
		log.debug("Ustawiam brand");
		detailsTableColumns[9].setValue(purchaseDetailsTable.getBrand().toArray(new String[size]));
		log.debug("Ustawiam ilosc");
		detailsTableColumns[10].setValue(purchaseDetailsTable.getIlosc().toArray(new Double[size]));
		log.debug("Ustawiam cena_jednostkowa");
		detailsTableColumns[11].setValue(purchaseDetailsTable.getCenaJednostkowa().toArray(new Double[size]));
		log.debug("Ustawiam wartosc_netto");
		detailsTableColumns[12].setValue(purchaseDetailsTable.getWartoscNetto().toArray(new Double[size]));
		log.debug("Ustawiam region");
		detailsTableColumns[13].setValue(purchaseDetailsTable.getRegion().toArray(new String[size]));
		
		log.debug("Ustawiam Ilosc odebrana");
		detailsTableColumns[14].setValue(purchaseDetailsTable.getIloscOdebrana().toArray(new Double[size]));
		log.debug("Ustawiam Wartosc odebrana");
		detailsTableColumns[15].setValue(purchaseDetailsTable.getWartoscOdebrana().toArray(new Double[size]));
		log.debug("Ustawiam Ilosc zafakturowana i ukrytą ilość");
		// The invoiced quantity is written to column 16 and a second copy to column 20. The
		// invoiced value below likewise goes to 17 and 21, so both pairs start out equal.
		detailsTableColumns[16].setValue(purchaseDetailsTable.getIloscZafakturowana().toArray(new Double[size]));
		detailsTableColumns[20].setValue(purchaseDetailsTable.getIloscZafakturowana().toArray(new Double[size]));
		log.debug("Ustawiam Wartosc zafakturowana i ukrytą wartość");
		detailsTableColumns[17].setValue(purchaseDetailsTable.getWartoscZafakturowana().toArray(new Double[size]));
		detailsTableColumns[21].setValue(purchaseDetailsTable.getWartoscZafakturowana().toArray(new Double[size]));
		log.debug("Ustawiam numer MER");
		detailsTableColumns[18].setValue(purchaseDetailsTable.getNumerMer().toArray(new String[size]));
		log.debug("Ustawiam numer CER");
		detailsTableColumns[19].setValue(purchaseDetailsTable.getNumerCer().toArray(new String[size]));
		log.debug("Ustawiam ilosc z faktury");
		// Unlike the other invoice columns, this one is not read from the table but built by
		// ListUtils.zeroDoubleList with one entry per id row.
		iloscZFaktury.setValue(ListUtils.zeroDoubleList(size).toArray(new Double[size]));
		log.debug("Ustawiam wartosc z faktury");
		wartoscZFaktury.setValue(purchaseDetailsTable.getWartoscZFaktury().toArray(new Double[size]));
		
		log.debug("Ustawiam klient sagra");
		detailsTableColumns[22].setValue(purchaseDetailsTable.getKlientSagra().toArray(new String[size]));
		log.debug("Ustawiam przedstawiciel ph");
		detailsTableColumns[23].setValue(purchaseDetailsTable.getPrzedstawicielPh().toArray(new String[size]));
		log.debug("Ustawiam ekspozycja");
		detailsTableColumns[24].setValue(purchaseDetailsTable.getEkspozycja().toArray(new String[size]));
		log.debug("Ustawiam termin od");
		LocalDate[] terminOd = ListUtils.stringListToLocalDateArray(purchaseDetailsTable.getTerminOd());
		detailsTableColumns[25].setValue(terminOd);
		log.debug("Ustawiam termin do");
		LocalDate[] terminDo = ListUtils.stringListToLocalDateArray(purchaseDetailsTable.getTerminDo());
		detailsTableColumns[26].setValue(terminDo);
		log.debug("Ustawiam symbol_dod_inf");
		detailsTableColumns[27].setValue(purchaseDetailsTable.getSymbolDodInf().toArray(new String[size]));
		
	}
		
	public void setPurchaseTable(PurchaseTable purchaseTable) {	
		// The request id column sets the row count for the other order columns.
		int size = purchaseTable.getIdWniosku().size();
		log.debug("Ustawiam id wniosku");
		orderTableColumns[0].setValue(purchaseTable.getIdWniosku().toArray(new String[size]));
		log.debug("Ustawiam datę wniosku");
		// Only the first request date is used, and the column gets a one-element array whatever
		// size is. An empty date list throws IndexOutOfBoundsException here. Joda's
		// LocalDate(Object) throws IllegalArgumentException for a value type it cannot convert.
		LocalDate[] dataWniosku = { new LocalDate(purchaseTable.getDataWniosku().get(0)) };
		orderTableColumns[1].setValue(dataWniosku);
		log.debug("Ustawiam numer CER");
		orderTableColumns[2].setValue(purchaseTable.getNumerCer().toArray(new String[size]));
		log.debug("Ustawiam numer MER");
		orderTableColumns[3].setValue(purchaseTable.getNumerMer().toArray(new String[size]));
		log.debug("Ustawiam wnioskującego");
		orderTableColumns[4].setValue(purchaseTable.getWnioskujacy().toArray(new String[size]));
		log.debug("Ustawiam typ wniosku");
		orderTableColumns[5].setValue(purchaseTable.getTypWniosku().toArray(new String[size]));
		log.debug("Ustawiam walutę");
		orderTableColumns[6].setValue(purchaseTable.getWaluta().toArray(new String[size]));
		log.debug("Ustawiam kurs");
		orderTableColumns[7].setValue(purchaseTable.getKurs().toArray(new Double[size]));
		log.debug("Ustawiam łączną wartość netto");
		orderTableColumns[8].setValue(purchaseTable.getLacznaWartoscNetto().toArray(new Double[size]));
		log.debug("Ustawiam rodzaj wniosku");
		orderTableColumns[9].setValue(purchaseTable.getRodzajWniosku().toArray(new String[size]));
		log.debug("Ustawiam id_rodz_wniosku");
		orderTableColumns[10].setValue(purchaseTable.getIdRodzWniosku().toArray(new String[size]));
	
		
	}
}
