/*
 * Carries request data as parallel columns. Each attribute is its own list, and one row is the set
 * of entries at the same index across the lists. Every list starts empty, so a new instance is an
 * empty table. The class only stores and hands out these lists and never adds, checks or aligns
 * entries, so whoever fills it must keep the lists the same length and in the same row order.
 */
package com.valdador.cuf.common.invoices.models;

import java.util.ArrayList;
import java.util.List;

public class PurchaseTable {
	private List<String> idWniosku = new ArrayList<String>();
	private List<String> dataWniosku = new ArrayList<String>();
	private List<String> numerCer = new ArrayList<String>();
	private List<String> numerMer = new ArrayList<String>();
	private List<String> wnioskujacy = new ArrayList<String>();
	private List<String> typWniosku = new ArrayList<String>();
	private List<String> waluta = new ArrayList<String>();
	/**
	 * The two numeric columns hold boxed Double values, so single entries may be null, and
	 * unboxing such an entry into a double throws NullPointerException.
	 */
	private List<Double> kurs = new ArrayList<Double>();
	private List<Double> lacznaWartoscNetto = new ArrayList<Double>();
	private List<String> rodzajWniosku = new ArrayList<String>();
	private List<String> idRodzWniosku = new ArrayList<String>();
	private List<String> opisWniosku = new ArrayList<String>();
	/**
	 * Each getter returns the live list, so adding to it through the getter changes this table
	 * directly.
	 */
	public List<String> getOpisWniosku() {
		return opisWniosku;
	}
	/**
	 * Each setter stores the caller's list reference as it is. Later changes to that list show
	 * here, and passing null replaces the empty default with null.
	 */
	public void setOpisWniosku(List<String> opisWniosku) {
		this.opisWniosku = opisWniosku;
	}
	public List<String> getRodzajWniosku() {
		return rodzajWniosku;
	}
	public void setRodzajWniosku(List<String> rodzajWniosku) {
		this.rodzajWniosku = rodzajWniosku;
	}
	public List<String> getIdRodzWniosku() {
		return idRodzWniosku;
	}
	public void setIdRodzWniosku(List<String> idRodzWniosku) {
		this.idRodzWniosku = idRodzWniosku;
	}
	public List<String> getIdWniosku() {
		return idWniosku;
	}
	public void setIdWniosku(List<String> idWniosku) {
		this.idWniosku = idWniosku;
	}
	public List<String> getDataWniosku() {
		return dataWniosku;
	}
	public void setDataWniosku(List<String> dataWniosku) {
		this.dataWniosku = dataWniosku;
	}
	public List<String> getNumerCer() {
		return numerCer;
	}
	public void setNumerCer(List<String> numerCer) {
		this.numerCer = numerCer;
	}
	public List<String> getNumerMer() {
		return numerMer;
	}
	public void setNumerMer(List<String> numerMer) {
		this.numerMer = numerMer;
	}
	public List<String> getWnioskujacy() {
		return wnioskujacy;
	}
	public void setWnioskujacy(List<String> wnioskujacy) {
		this.wnioskujacy = wnioskujacy;
	}
	public List<String> getTypWniosku() {
		return typWniosku;
	}
	public void setTypWniosku(List<String> typWniosku) {
		this.typWniosku = typWniosku;
	}
	public List<String> getWaluta() {
		return waluta;
	}
	public void setWaluta(List<String> waluta) {
		this.waluta = waluta;
	}
	public List<Double> getKurs() {
		return kurs;
	}
	public void setKurs(List<Double> kurs) {
		this.kurs = kurs;
	}
	public List<Double> getLacznaWartoscNetto() {
		return lacznaWartoscNetto;
	}
	public void setLacznaWartoscNetto(List<Double> lacznaWartoscNetto) {
		this.lacznaWartoscNetto = lacznaWartoscNetto;
	}
}
