/*
 * Stores purchase-detail rows column by column in twenty-eight lists, where row i is the element
 * at index i of every list. deleteRow is the only method that edits rows. It logs all list sizes
 * through logSizes, then removes index i from each of the twenty-eight lists, which keeps them
 * aligned. The other members create the empty lists or hand out and replace the lists themselves.
 */
package com.valdador.cuf.common.invoices.models;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class PurchaseDetailsTable {

	private List<String> id;
	/**
	 * Line numbers are Long, not Integer, so an int literal must be written as a long (for example
	 * 1L) to be added here. Java does not box int into Long.
	 */
	private List<Long> nrLinii;
	private List<String> asortyment;
	private List<String> repLine;
	private List<String> ck;
	private List<String> projekt;
	private List<String> unit;
	private List<String> klient;
	private List<String> productCategory;
	private List<String> brand;
	/**
	 * Double lists accept null entries, so unboxing one read back from here throws
	 * NullPointerException.
	 */
	private List<Double> ilosc;
	private List<Double> cenaJednostkowa;
	private List<Double> wartoscNetto;
	private List<String> region;
	private List<Double> iloscOdebrana;
	private List<Double> wartoscOdebrana;
	private List<Double> iloscZafakturowana;
	private List<Double> wartoscZafakturowana;
	private List<String> numerCer;
	private List<String> numerMer;
	private List<Double> iloscZFaktury;
	private List<Double> wartoscZFaktury;
	private List<String> klientSagra;
	private List<String> przedstawicielPh;
	private List<String> ekspozycja;
	private List<String> terminOd;
	private List<String> terminDo;
	private List<String> symbolDodInf;
	/**
	 * Shared by all instances; logSizes writes to it at debug level.
	 */
	private static Logger log = Logger.getLogger(PurchaseDetailsTable.class);

	/**
	 * Removes row i from all twenty-eight lists, so later rows move down one index. With three
	 * rows, deleteRow(1) leaves the old rows 0 and 2 at indexes 0 and 1. Every list must have more
	 * than i elements. Otherwise the first list that is too short throws
	 * IndexOutOfBoundsException, and the lists handled before it are left one element shorter. To
	 * drop several rows, delete from the highest index down so the remaining indexes stay valid.
	 */
	public void deleteRow(int i) {
		// Sizes are logged before anything is removed, so the debug output shows which list is out
		// of step when a removal fails.
		logSizes();
		this.id.remove(i);
		// Because i is a primitive int, List.remove(int) is chosen for this List<Long> and for the
		// Double lists below. Elements are therefore removed by position, not by value.
		this.nrLinii.remove(i);
		this.asortyment.remove(i);
		this.repLine.remove(i);
		this.ck.remove(i);
		this.projekt.remove(i);
		this.unit.remove(i);
		this.klient.remove(i);
		this.productCategory.remove(i);
		this.brand.remove(i);
		this.ilosc.remove(i);
		this.cenaJednostkowa.remove(i);
		this.wartoscNetto.remove(i);
		this.region.remove(i);
		this.numerCer.remove(i);
		this.numerMer.remove(i);
		this.klientSagra.remove(i);
		this.przedstawicielPh.remove(i);
		this.ekspozycja.remove(i);
		this.terminOd.remove(i);
		this.terminDo.remove(i);
		this.symbolDodInf.remove(i);
		// The removal order differs from the declaration order. It only matters when a list is too
		// short, because it decides which lists were already shortened.
		this.iloscOdebrana.remove(i);
		this.wartoscOdebrana.remove(i);
		this.wartoscZFaktury.remove(i);
		this.iloscZFaktury.remove(i);
		this.wartoscZafakturowana.remove(i);
		this.iloscZafakturowana.remove(i);
	}

	/**
	 * Logs the current size of each of the twenty-eight lists at debug level, one line per list;
	 * it reads the lists but never changes them.
	 */
	private void logSizes() {
		log.debug("Id size: " + this.id.size());
		log.debug("Nr linii size: " + this.nrLinii.size());
		log.debug("Asortynent size: " + this.asortyment.size());
		log.debug("Rep line size: " + this.repLine.size());
		log.debug("Ck size: " + this.ck.size());
		log.debug("Projekt size: " + this.projekt.size());
		log.debug("Unit size: " + this.unit.size());
		log.debug("Klient size: " + this.klient.size());
		log.debug("Product Category size: " + this.productCategory.size());
		log.debug("Brand size: " + this.brand.size());
		log.debug("Ilosc size: " + this.ilosc.size());
		log.debug("Cena jednostkowa size: " + this.cenaJednostkowa.size());
		log.debug("Wartosc netto size: " + this.wartoscNetto.size());
		log.debug("Region size: " + this.region.size());
		log.debug("Numer cer size: " + this.numerCer.size());
		log.debug("Numer mer size: " + this.numerMer.size());
		log.debug("Klient Sagra size: " + this.klientSagra.size());
		log.debug("Przedstawiciel Ph size: " + this.przedstawicielPh.size());
		log.debug("Ekspozycja size: " + this.ekspozycja.size());
		log.debug("Termin od size: " + this.terminOd.size());
		log.debug("Termin do size: " + this.terminDo.size());
		log.debug("Symbol dod inf size: " + this.symbolDodInf.size());
		log.debug("Ilosc odebrana size: " + this.iloscOdebrana.size());
		log.debug("Wartosc odebrana size: " + this.wartoscOdebrana.size());
		log.debug("Ilosc zafakturyzowana size: " + this.iloscZafakturowana.size());
		log.debug("Wartosc zafakturyzowana size: " + this.wartoscZafakturowana.size());
		log.debug("Ilosc z faktury size: " + this.iloscZFaktury.size());
		log.debug("Wartosc z faktury size: " + this.wartoscZFaktury.size());
	}

	/**
	 * Getters return the stored list itself, so appending to a returned list changes this table
	 * directly.
	 */
	public List<String> getSymbolDodInf() {
		return this.symbolDodInf;
	}

	/**
	 * Setters store the given reference without copying. A replacement list whose length differs
	 * from the others leaves the rows misaligned for deleteRow.
	 */
	public void setSymbolDodInf(List<String> symbolDodInf) {
		this.symbolDodInf = symbolDodInf;
	}

	public List<String> getKlientSagra() {
		return this.klientSagra;
	}

	public void setKlientSagra(List<String> klientSagra) {
		this.klientSagra = klientSagra;
	}

	public List<String> getPrzedstawicielPh() {
		return this.przedstawicielPh;
	}

	public void setPrzedstawicielPh(List<String> przedstawicielPh) {
		this.przedstawicielPh = przedstawicielPh;
	}

	public List<String> getEkspozycja() {
		return this.ekspozycja;
	}

	public void setEkspozycja(List<String> ekspozycja) {
		this.ekspozycja = ekspozycja;
	}

	public List<String> getTerminOd() {
		return this.terminOd;
	}

	public void setTerminOd(List<String> terminOd) {
		this.terminOd = terminOd;
	}

	public List<String> getTerminDo() {
		return this.terminDo;
	}

	public void setTerminDo(List<String> terminDo) {
		this.terminDo = terminDo;
	}

	public List<Double> getIloscZFaktury() {
		return this.iloscZFaktury;
	}

	public void setIloscZFaktury(List<Double> iloscZFaktury) {
		this.iloscZFaktury = iloscZFaktury;
	}

	public List<Double> getWartoscZFaktury() {
		return this.wartoscZFaktury;
	}

	public void setWartoscZFaktury(List<Double> wartoscZFaktury) {
		this.wartoscZFaktury = wartoscZFaktury;
	}

	public List<String> getId() {
		return this.id;
	}

	public void setId(List<String> id) {
		this.id = id;
	}

	public List<Long> getNrLinii() {
		return this.nrLinii;
	}

	public void setNrLinii(List<Long> nrLinii) {
		this.nrLinii = nrLinii;
	}

	public List<String> getAsortyment() {
		return this.asortyment;
	}

	public void setAsortyment(List<String> asortyment) {
		this.asortyment = asortyment;
	}

	public List<String> getRepLine() {
		return this.repLine;
	}

	public void setRepLine(List<String> repLine) {
		this.repLine = repLine;
	}

	public List<String> getCk() {
		return this.ck;
	}

	public void setCk(List<String> ck) {
		this.ck = ck;
	}

	public List<String> getProjekt() {
		return this.projekt;
	}

	public void setProjekt(List<String> projekt) {
		this.projekt = projekt;
	}

	public List<String> getUnit() {
		return this.unit;
	}

	public void setUnit(List<String> unit) {
		this.unit = unit;
	}

	public List<String> getKlient() {
		return this.klient;
	}

	public void setKlient(List<String> klient) {
		this.klient = klient;
	}

	public List<String> getProductCategory() {
		return this.productCategory;
	}

	public void setProductCategory(List<String> productCategory) {
		this.productCategory = productCategory;
	}

	public List<String> getBrand() {
		return this.brand;
	}

	public void setBrand(List<String> brand) {
		this.brand = brand;
	}

	public List<Double> getIlosc() {
		return this.ilosc;
	}

	public void setIlosc(List<Double> ilosc) {
		this.ilosc = ilosc;
	}

	public List<Double> getCenaJednostkowa() {
		return this.cenaJednostkowa;
	}

	public void setCenaJednostkowa(List<Double> cenaJednostkowa) {
		this.cenaJednostkowa = cenaJednostkowa;
	}

	public List<Double> getWartoscNetto() {
		return this.wartoscNetto;
	}

	public void setWartoscNetto(List<Double> wartoscNetto) {
		this.wartoscNetto = wartoscNetto;
	}

	public List<String> getRegion() {
		return this.region;
	}

	public void setRegion(List<String> region) {
		this.region = region;
	}

	public List<Double> getIloscOdebrana() {
		return this.iloscOdebrana;
	}

	public void setIloscOdebrana(List<Double> iloscOdebrana) {
		this.iloscOdebrana = iloscOdebrana;
	}

	public List<Double> getWartoscOdebrana() {
		return this.wartoscOdebrana;
	}

	public void setWartoscOdebrana(List<Double> wartoscOdebrana) {
		this.wartoscOdebrana = wartoscOdebrana;
	}

	public List<Double> getIloscZafakturowana() {
		return this.iloscZafakturowana;
	}

	public void setIloscZafakturowana(List<Double> iloscZafakturowana) {
		this.iloscZafakturowana = iloscZafakturowana;
	}

	public List<Double> getWartoscZafakturowana() {
		return this.wartoscZafakturowana;
	}

	public void setWartoscZafakturowana(List<Double> wartoscZafakturowana) {
		this.wartoscZafakturowana = wartoscZafakturowana;
	}

	public List<String> getNumerCer() {
		return this.numerCer;
	}

	public void setNumerCer(List<String> numerCer) {
		this.numerCer = numerCer;
	}

	public List<String> getNumerMer() {
		return this.numerMer;
	}

	public void setNumerMer(List<String> numerMer) {
		this.numerMer = numerMer;
	}

	/**
	 * Creates all twenty-eight lists empty, so a new table has zero rows and deleteRow on it
	 * throws IndexOutOfBoundsException for any index.
	 */
	public PurchaseDetailsTable() {
		this.id = new ArrayList<String>();
		this.nrLinii = new ArrayList<Long>();
		this.asortyment = new ArrayList<String>();
		this.repLine = new ArrayList<String>();
		this.ck = new ArrayList<String>();
		this.projekt = new ArrayList<String>();
		this.unit = new ArrayList<String>();
		this.klient = new ArrayList<String>();
		this.productCategory = new ArrayList<String>();
		this.brand = new ArrayList<String>();
		this.ilosc = new ArrayList<Double>();
		this.cenaJednostkowa = new ArrayList<Double>();
		this.wartoscNetto = new ArrayList<Double>();
		this.region = new ArrayList<String>();
		this.iloscOdebrana = new ArrayList<Double>();
		this.wartoscOdebrana = new ArrayList<Double>();
		this.iloscZafakturowana = new ArrayList<Double>();
		this.wartoscZafakturowana = new ArrayList<Double>();
		this.numerCer = new ArrayList<String>();
		this.numerMer = new ArrayList<String>();
		this.iloscZFaktury = new ArrayList<Double>();
		this.wartoscZFaktury = new ArrayList<Double>();
		this.klientSagra = new ArrayList<String>();
		this.przedstawicielPh = new ArrayList<String>();
		this.ekspozycja = new ArrayList<String>();
		this.terminOd = new ArrayList<String>();
		this.terminDo = new ArrayList<String>();
		this.symbolDodInf = new ArrayList<String>();
	}

}
