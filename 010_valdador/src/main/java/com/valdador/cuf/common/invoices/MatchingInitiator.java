/*
 * Turns column-oriented multimaps of request data into table models. getPurchaseTable copies
 * request header columns. getDetailsTable copies request-line columns from a MatchingContainer,
 * fills the received and invoiced columns according to the matching result text, and then prunes
 * rows through deleteDetailsTableRows using a MatchingComparator. getAssignmentTable builds one
 * row per group of line indexes. Every column is fetched by a fixed key and converted with
 * ListUtils, so rows line up only by position across columns; getDetailsTable also writes
 * purchItemsLen and zero-filled difference lists back into instance and container state.
 */
package com.valdador.cuf.common.invoices;

import com.google.common.collect.ListMultimap;
import com.valdador.cuf.common.invoices.models.AssignmentTable;
import com.valdador.cuf.common.invoices.models.PurchaseDetailsTable;
import com.valdador.cuf.common.invoices.models.PurchaseTable;
import com.valdador.cuf.common.utils.ListUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MatchingInitiator {
	private static Logger log = Logger.getLogger(MatchingInitiator.class);
	/**
	 * Row count reported by the container in the latest getDetailsTable call; it sizes the
	 * zero-filled columns and the repeated MER/CER columns, and because it is instance state,
	 * concurrent calls on one instance overwrite each other's value.
	 */
	private int purchItemsLen;

	/**
	 * Each key becomes one column, in the multimap's per-key order, so the nth element of every
	 * column describes the nth request. An empty multimap returns a table with no column set, and
	 * a missing key yields an empty column, since Guava's ListMultimap.get returns an empty list
	 * rather than null.
	 */
	public PurchaseTable getPurchaseTable(ListMultimap<String, Object> purchases) {
		PurchaseTable purchaseTable = new PurchaseTable();

		if (purchases.size() == 0)
			return purchaseTable;

		log.debug("Ustawiam id wniosku");
		List<String> listaId = ListUtils.objectAsStringList(purchases.get("id_wniosku"));
		purchaseTable.setIdWniosku(listaId);

		log.debug("Ustawiam datę wniosku");
		List<String> listaDatWniosku = ListUtils.objectAsStringList(purchases.get("data_wniosku"));
		purchaseTable.setDataWniosku(listaDatWniosku);

		log.debug("Ustawiam numer CER");
		List<String> listaCer = ListUtils.objectAsStringList(purchases.get("numer_cer"));
		purchaseTable.setNumerCer(listaCer);

		log.debug("Ustawiam numer MER");
		List<String> listaMer = ListUtils.objectAsStringList(purchases.get("numer_mer"));
		purchaseTable.setNumerMer(listaMer);

		log.debug("Ustawiam wnioskującego");
		List<String> listaWnioskujacy = ListUtils.objectAsStringList(purchases.get("wnioskujacy"));
		purchaseTable.setWnioskujacy(listaWnioskujacy);

		log.debug("Ustawiam typ wniosku");
		List<String> listaTypWniosku = ListUtils.objectAsStringList(purchases.get("typ_wniosku"));
		purchaseTable.setTypWniosku(listaTypWniosku);

		log.debug("Ustawiam walutę");
		List<String> listaWaluta = ListUtils.objectAsStringList(purchases.get("waluta"));
		purchaseTable.setWaluta(listaWaluta);

		log.debug("Ustawiam kurs");
		// Exchange rate and net total are converted to Double, unlike the other header columns,
		// which stay as String.
		List<Double> listaKurs = ListUtils.objectAsDoubleList(purchases.get("kurs"));
		purchaseTable.setKurs(listaKurs);

		log.debug("Ustawiam łączną wartość netto");
		List<Double> listaWartoscNetto = ListUtils.objectAsDoubleList(purchases.get("laczna_wartosc_netto_p"));
		purchaseTable.setLacznaWartoscNetto(listaWartoscNetto);

		log.debug("Ustawiam rodzaj wniosku");
		List<String> rodzajWniosku = ListUtils.objectAsStringList(purchases.get("rodzaj_wniosku"));
		purchaseTable.setRodzajWniosku(rodzajWniosku);

		log.debug("Ustawiam id rodz wniosku");
		List<String> idRodzWniosku = ListUtils.objectAsStringList(purchases.get("id_rodz_wniosku"));
		purchaseTable.setIdRodzWniosku(idRodzWniosku);

		return purchaseTable;
	}

	public PurchaseDetailsTable getDetailsTable(MatchingContainer invoicesContainer, MatchingComparator invoicesComparator,
			String matchingResult) {

		PurchaseDetailsTable purchaseDetailsTable = new PurchaseDetailsTable();

		// Assigned before the empty check, so purchItemsLen changes even when an empty table is
		// returned.
		purchItemsLen = invoicesContainer.getPurchItemsLength();

		if (invoicesContainer.getPurchItems().size() == 0)
			return purchaseDetailsTable;

		log.debug("Inicjuję id");
		// Position k in every line column refers to the same request line, which the later pruning
		// by position relies on.
		List<String> listaId = ListUtils.objectAsStringList(invoicesContainer.getPurchItems().get("id_wniosku"));
		purchaseDetailsTable.setId(listaId);

		log.debug("Inicjuję nr_linii");
		List<Long> listaNrLinii = ListUtils.objectAsLongList(invoicesContainer.getPurchItems().get("nr_linii"));
		purchaseDetailsTable.setNrLinii(listaNrLinii);

		log.debug("Inicjuję asortyment");
		List<String> listaAsortyment = ListUtils.objectAsStringList(invoicesContainer.getPurchItems().get("asortyment"));
		purchaseDetailsTable.setAsortyment(listaAsortyment);

		log.debug("Inicjuję rep_line");
		List<String> listaRepLine = ListUtils.objectAsStringList(invoicesContainer.getPurchItems().get("rep_line"));
		purchaseDetailsTable.setRepLine(listaRepLine);

		log.debug("Inicjuję ck");
		List<String> listaCK = ListUtils.objectAsStringList(invoicesContainer.getPurchItems().get("ck"));
		purchaseDetailsTable.setCk(listaCK);

		log.debug("Inicjuję projekt");
		List<String> listaProjekt = ListUtils.objectAsStringList(invoicesContainer.getPurchItems().get("projekt"));
		purchaseDetailsTable.setProjekt(listaProjekt);

		log.debug("Inicjuję unit");
		List<String> listaUnit = ListUtils.objectAsStringList(invoicesContainer.getPurchItems().get("unit"));
		purchaseDetailsTable.setUnit(listaUnit);

		log.debug("Inicjuję klient");
		List<String> listaKlient = ListUtils.objectAsStringList(invoicesContainer.getPurchItems().get("klient"));
		purchaseDetailsTable.setKlient(listaKlient);

		log.debug("Inicjuję product_category");
		List<String> listaProdCat = ListUtils.objectAsStringList(invoicesContainer.getPurchItems().get("product_category"));
		purchaseDetailsTable.setProductCategory(listaProdCat);

		log.debug("Inicjuję brand");
		List<String> listaBrand = ListUtils.objectAsStringList(invoicesContainer.getPurchItems().get("brand"));
		purchaseDetailsTable.setBrand(listaBrand);

		log.debug("Inicjuję ilosc");
		List<Double> listaIlosc = ListUtils.objectAsDoubleList(invoicesContainer.getPurchItems().get("ilosc"));
		purchaseDetailsTable.setIlosc(listaIlosc);

		log.debug("Inicjuję cena_jednostkowa");
		List<Double> listaCenaJednostkowa = ListUtils
				.objectAsDoubleList(invoicesContainer.getPurchItems().get("cena_jednostkowa"));
		purchaseDetailsTable.setCenaJednostkowa(listaCenaJednostkowa);

		log.debug("Inicjuję wartosc_netto");
		List<Double> listaWartoscNetto = ListUtils
				.objectAsDoubleList(invoicesContainer.getPurchItems().get("wartosc_netto"));
		purchaseDetailsTable.setWartoscNetto(listaWartoscNetto);

		log.debug("Inicjuję region");
		List<String> listaRegion = ListUtils.objectAsStringList(invoicesContainer.getPurchItems().get("region"));
		purchaseDetailsTable.setRegion(listaRegion);

		log.debug("Inicjuję klient_sagra");
		List<String> listaKlientSagra = ListUtils.objectAsStringList(invoicesContainer.getPurchItems().get("klient_sagra"));
		purchaseDetailsTable.setKlientSagra(listaKlientSagra);

		log.debug("Inicjuję przedstawiciel ph");
		List<String> listaPrzedstawicielPh = ListUtils
				.objectAsStringList(invoicesContainer.getPurchItems().get("przedstawiciel_ph"));
		purchaseDetailsTable.setPrzedstawicielPh(listaPrzedstawicielPh);

		log.debug("Inicjuję ekspozycja");
		List<String> listaEkspozycja = ListUtils.objectAsStringList(invoicesContainer.getPurchItems().get("ekspozycja"));
		purchaseDetailsTable.setEkspozycja(listaEkspozycja);

		log.debug("Inicjuję termin od");
		List<String> listaTerminOd = ListUtils.objectAsStringList(invoicesContainer.getPurchItems().get("termin_od"));
		purchaseDetailsTable.setTerminOd(listaTerminOd);

		log.debug("Inicjuję termin do");
		List<String> listaTerminDo = ListUtils.objectAsStringList(invoicesContainer.getPurchItems().get("termin_do"));
		purchaseDetailsTable.setTerminDo(listaTerminDo);

		log.debug("Inicjuję symbol dod inf");
		List<String> symbolDodInf = ListUtils.objectAsStringList(invoicesContainer.getPurchItems().get("symbol_dod_inf"));
		purchaseDetailsTable.setSymbolDodInf(symbolDodInf);

		log.debug("Ustawiam odebrane");

		log.debug("Inicjuję Ilosc odebrana");
		// Nulls become zeroes in the container's own list, not only in the table, so later readers
		// of getNumbersDifference also see zeroes.
		invoicesContainer.setNumbersDifference(ListUtils.setNullsToZeroes(invoicesContainer.getNumbersDifference()));
		// The table gets copies of the difference lists, so the rows pruned below stay in the
		// container, where the decree sums (getGroupISum, indexed by request line) read them.
		purchaseDetailsTable.setIloscOdebrana(getCopy(invoicesContainer.getNumbersDifference()));

		log.debug("Inicjuję Wartosc odebrana o rozmiarze: " + invoicesContainer.getValuesDifference().size());
		invoicesContainer.setValuesDifference(ListUtils.setNullsToZeroes(invoicesContainer.getValuesDifference()));
		purchaseDetailsTable.setWartoscOdebrana(getCopy(invoicesContainer.getValuesDifference()));

		log.debug(
				"Wartosc odebrana o rozmiarze: " + invoicesContainer.getValuesDifference().size() + " zainicjowana.");

		log.debug("invoicesContainer.getValuesDifference().size() = " + invoicesContainer.getValuesDifference().size());

		// The test uses the exact toString text of MatchingService's result types ("matchowanie
		// 1:1", and the same text followed by "JEDEN WIERSZ"), so renaming either breaks this
		// branch; a null matchingResult throws NullPointerException. Any other result takes
		// already-invoiced figures from the container and starts the from-invoice columns empty of
		// value.
		if (!matchingResult.equals("matchowanie 1:1") && !matchingResult.equals("matchowanie 1:1" + "JEDEN WIERSZ")) {
			log.debug("Inicjuję Ilosc zafakturowana");
			purchaseDetailsTable
					.setIloscZafakturowana(ListUtils.setNullsToZeroes(invoicesContainer.getIloscZafakturowana()));

			log.debug("Inicjuję Wartosc zafakturowana");
			purchaseDetailsTable
					.setWartoscZafakturowana(ListUtils.setNullsToZeroes(invoicesContainer.getWartoscZafakturowana()));

			log.debug("Inicjuję kolumnę ilość z faktury");
			// Sized by purchItemsLen rather than by the difference lists, so these two columns
			// match the line count the container reported.
			purchaseDetailsTable.setIloscZFaktury(ListUtils.zeroDoubleList(purchItemsLen));

			log.debug("Inicjuję kolumnę wartość z faktury");
			purchaseDetailsTable.setWartoscZFaktury(ListUtils.zeroDoubleList(purchItemsLen));
		} else {
			log.debug("Inicjuję Ilosc zafakturowana");
			// In 1:1 matching the invoiced and from-invoice columns equal the difference columns;
			// each gets its own copy, so editing one column does not change another column or the
			// container.
			purchaseDetailsTable.setIloscZafakturowana(getCopy(invoicesContainer.getNumbersDifference()));

			log.debug("Inicjuję Wartosc zafakturowana");
			purchaseDetailsTable.setWartoscZafakturowana(getCopy(invoicesContainer.getValuesDifference()));

			log.debug("Inicjuję kolumnę ilość z faktury");
			purchaseDetailsTable.setIloscZFaktury(getCopy(invoicesContainer.getNumbersDifference()));

			log.debug("Inicjuję kolumnę wartość z faktury");
			purchaseDetailsTable.setWartoscZFaktury(getCopy(invoicesContainer.getValuesDifference()));
		}

		log.debug("Sprawdzam rozmiar purchases");

		log.debug("Inicjuje numery MER I CER");
		// Only the first request's MER and CER numbers are used, repeated once per line (three
		// lines give three identical entries). An empty numer_mer or numer_cer column makes get(0)
		// throw IndexOutOfBoundsException, and a non-String value throws ClassCastException.
		String merValue = (String) invoicesContainer.getPurchases().get("numer_mer").get(0);
		List<String> merList = new ArrayList<>();
		String cerValue = (String) invoicesContainer.getPurchases().get("numer_cer").get(0);
		List<String> cerList = new ArrayList<>();

		for (int i = 0; i < purchItemsLen; i++) {
			merList.add(merValue);
			cerList.add(cerValue);
		}

		purchaseDetailsTable.setNumerMer(merList);
		purchaseDetailsTable.setNumerCer(cerList);

		// Pruning runs after every column is set, so rows are removed from the fully filled table.
		return deleteDetailsTableRows(purchaseDetailsTable, invoicesComparator);
	}

	/**
	 * Builds a new list holding the same Double objects; since Double is immutable, later changes
	 * to either list do not reach the other. A null source throws NullPointerException.
	 */
	private List<Double> getCopy(List<Double> source) {
		List<Double> copy = new ArrayList<>();
		for (int i = 0; i < source.size(); i++)
			copy.add(source.get(i));
		return copy;
	}

	/**
	 * Removes rows in two passes: first every row the comparator rejects, then every remaining row
	 * whose received value is exactly 0.0.
	 */
	private PurchaseDetailsTable deleteDetailsTableRows(PurchaseDetailsTable purchaseDetailsTable,
			MatchingComparator invoicesComparator) {
		int i = 0;
		// delCount shifts the original row index to the current position after earlier deletions
		int delCount = 0;
		// The first pass walks the comparator's own index range, whose indexes refer to rows as
		// they stood before any deletion.
		int lenDiff = invoicesComparator.getDifferenceSize();
		log.debug("Przystępuję do usuwania nadmiarowych wierszy(zrealizowane wnioski)");
		log.debug("Liczba zaplanowanych iteracji: " + lenDiff + " (w oparciu o wielkosc tablicy valuesDifference)");
		for (i = 0; i < (lenDiff); i++) {
			log.debug("Sprawdzam czy wiersz: " + i + " posiada fakture mniejsza niz roznica purchItem - reception");
			if (!invoicesComparator.isSmallerThanDiff(i)) {
				// Subtracting delCount maps an original index to its current position: if rows 0
				// and 1 of [r0, r1, r2] fail, i=0 deletes position 0, i=1 deletes position 1-1=0,
				// and r2 is then read at 2-2=0.
				int toDelete = i - delCount;
				log.debug("Warunek nie spełniony! Usuwam wiersz: " + toDelete);
				purchaseDetailsTable.deleteRow(toDelete);
				delCount++;
				log.debug("Wiersz usunięto.");
			} else
				log.debug("Warunek spełniony. Wiersz nie zostanie usunięty.");
		}

		// The count restarts because this pass iterates over the table as left by the first pass,
		// not over original indexes.
		delCount = 0;
		// Length is taken once before the loop; the i - delCount indexing stays in bounds only if
		// each deleteRow shortens the received-value column by one.
		int lenWO = purchaseDetailsTable.getWartoscOdebrana().size();
		log.debug("Przystępuję do usuwania nadmiarowych wierszy(zrealizowane wnioski)");
		log.debug("Liczba zaplanowanych iteracji: " + lenWO + " (w oparciu o wielkosc tablicy wartosc odebrana)");
		for (i = 0; i < (lenWO); i++) {
			log.debug("Sprawdzam czy wiersz: " + (i - delCount) + " posiada wartosc odebrana rowna 0.0");
			// Double.equals matches only positive zero, so a -0.0 or a tiny non-zero value keeps
			// its row. The column was copied after nulls were turned into zeroes, so no null is
			// read here.
			if (purchaseDetailsTable.getWartoscOdebrana().get(i - delCount).equals(0.0)) {
				int toDelete = i - delCount;
				log.debug("Warunek spełniony! Usuwam wiersz: " + toDelete);
				purchaseDetailsTable.deleteRow(toDelete);
				delCount++;
				log.debug("Wiersz usunięto.");
			}
		}

		return purchaseDetailsTable;
	}

	/**
	 * An empty groups list gives an empty table, and an empty group throws
	 * IndexOutOfBoundsException at get(0).
	 */
	public AssignmentTable getAssignmentTable(MatchingContainer invoicesContainer, List<List<Integer>> groups,
			boolean isOneRow) {
		log.debug("Sprawdzam wiersze do scalenia i przeniesienia do tabeli dekretacji");

		AssignmentTable assignmentTable = new AssignmentTable();
		for (int i = 0; i < groups.size(); i++) {
			log.debug("Pobieram pierwszy index");
			// Descriptive fields come from the group's first line only; other lines in the group
			// contribute just to the summed amount.
			int groupIIndex = groups.get(i).get(0);

			log.debug("Inicjuję ck");
			// Each field re-converts the whole purchItems column for every group, so the work
			// grows with groups times lines.
			assignmentTable.getCk()
					.add(ListUtils.objectAsStringList(invoicesContainer.getPurchItems().get("ck")).get(groupIIndex));
			log.debug("Inicjuję rep_line");
			assignmentTable.getRepLine().add(ListUtils.objectAsStringList(invoicesContainer.getPurchItems().get("rep_line"))
					.get(groupIIndex));
			log.debug("Inicjuję projekt");
			assignmentTable.getProjekt().add(
					ListUtils.objectAsStringList(invoicesContainer.getPurchItems().get("projekt")).get(groupIIndex));
			log.debug("Inicjuję klient");
			assignmentTable.getKlient().add(
					ListUtils.objectAsStringList(invoicesContainer.getPurchItems().get("klient")).get(groupIIndex));
			log.debug("Inicjuję brand");
			assignmentTable.getBrand()
					.add(ListUtils.objectAsStringList(invoicesContainer.getPurchItems().get("brand")).get(groupIIndex));
			log.debug("Inicjuję product category");
			assignmentTable.getProductCategory().add(
					ListUtils.objectAsStringList(invoicesContainer.getPurchItems().get("product_category")).get(groupIIndex));
			log.debug("Inicjuję unit");
			assignmentTable.getUnit()
					.add(ListUtils.objectAsStringList(invoicesContainer.getPurchItems().get("unit")).get(groupIIndex));
			log.debug("Inicjuję region");
			assignmentTable.getRegion()
					.add(ListUtils.objectAsStringList(invoicesContainer.getPurchItems().get("region")).get(groupIIndex));
			log.debug("Inicjuję klient sagra");
			assignmentTable.getKlientSagra().add(
					ListUtils.objectAsStringList(invoicesContainer.getPurchItems().get("klient_sagra")).get(groupIIndex));
			log.debug("Inicjuję przedstawicielPh");
			assignmentTable.getPrzedstawicielPh().add(
					ListUtils.objectAsStringList(invoicesContainer.getPurchItems().get("przedstawiciel_ph")).get(groupIIndex));
			log.debug("Inicjuję ekspozycja");
			assignmentTable.getEkspozycja().add(
					ListUtils.objectAsStringList(invoicesContainer.getPurchItems().get("ekspozycja")).get(groupIIndex));
			log.debug("Inicjuję termin od");
			assignmentTable.getTerminOd().add(
					ListUtils.objectAsStringList(invoicesContainer.getPurchItems().get("termin_od")).get(groupIIndex));
			log.debug("Inicjuję termin do");
			assignmentTable.getTerminDo().add(
					ListUtils.objectAsStringList(invoicesContainer.getPurchItems().get("termin_do")).get(groupIIndex));
			log.debug("Inicjuję cer");
			// CER and MER come from the first request, as in getDetailsTable, so every row carries
			// the same numbers.
			assignmentTable.getNumerCer()
					.add(ListUtils.objectAsStringList(invoicesContainer.getPurchases().get("numer_cer")).get(0));
			log.debug("Inicjuję mer");
			assignmentTable.getNumerMer()
					.add(ListUtils.objectAsStringList(invoicesContainer.getPurchases().get("numer_mer")).get(0));
			log.debug("Inicjuję opis");
			// The description column is filled from the asortyment column.
			assignmentTable.getOpis()
					.add(ListUtils.objectAsStringList(invoicesContainer.getPurchItems().get("asortyment")).get(groupIIndex));
			// With several rows the net amount is the group's sum; in one-row mode every group
			// gets the single form amount from getKwotaNettoPln, so two groups would both carry
			// that same amount.
			if (!isOneRow) {
				Double sum = getGroupISum(invoicesContainer, groups, i);
				log.debug("Inicjuję kwotę netto jako sumę na " + sum);
				assignmentTable.getKwotaNetto().add(sum);
			} else {
				log.debug("Inicjuję kwotę netto pobierając kwotę netto z formularza:"
						+ invoicesContainer.getKwotaNettoPln());
				assignmentTable.getKwotaNetto().add(invoicesContainer.getKwotaNettoPln());
			}
		}
		return assignmentTable;
	}

	/**
	 * Sums by request-line index, preferring the container's valuesDifference entry and falling
	 * back to getPurchItemsValues when the index lies past the end of valuesDifference; null
	 * entries add nothing.
	 */
	private Double getGroupISum(MatchingContainer invoicesContainer, List<List<Integer>> groups, int i) {
		Double sum = 0.0;
		Double value;
		int sumIndex;
		log.debug("Values difference rozmiar: " + invoicesContainer.getValuesDifference().size());
		for (int j = 0; j < groups.get(i).size(); j++) {
			sumIndex = groups.get(i).get(j);
			// Example: valuesDifference [5.0, 2.0] and group [1, 3] give 2.0 from index 1 plus
			// purchItemsValues at index 3, since 3 is beyond the size of 2.
			if (invoicesContainer.getValuesDifference().size() > sumIndex) {
				value = invoicesContainer.getValuesDifference().get(sumIndex);
				if (value != null)
					sum += value;
			} else {
				value = invoicesContainer.getPurchItemsValues().get(sumIndex);
				if (value != null)
					sum += value;
			}
		}
		return sum;
	}
}
