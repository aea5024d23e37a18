/*
 * Holds seventeen lists that callers fill with assignment data: sixteen of String, and kwotaNetto
 * of Double. Nothing here adds entries or compares list lengths, so how the lists relate to each
 * other depends on the code that fills them.
 */
package com.valdador.cuf.common.invoices.models;

import java.util.ArrayList;
import java.util.List;

public class AssignmentTable {
	private List<String> ck;
	private List<String> repLine;
	private List<String> projekt;
	private List<String> klient;
	private List<String> brand;
	private List<String> productCategory;
	private List<String> unit;
	private List<String> region;
	private List<String> numerCer;
	private List<String> numerMer;
	/**
	 * As a List<Double> it holds boxed values that may be null, so unboxing such an entry into a
	 * double throws NullPointerException.
	 */
	private List<Double> kwotaNetto;
	private List<String> klientSagra;
	private List<String> przedstawicielPh;
	private List<String> ekspozycja;
	private List<String> terminOd;
	private List<String> terminDo;
	private List<String> opis;

	/**
	 * Getters return the stored list rather than a copy, so adding to the result changes this
	 * table directly.
	 */
	public List<String> getOpis() {
		return this.opis;
	}

	/**
	 * Each setter stores the given list reference itself, so later changes made through the
	 * caller's reference show up here. Passing null makes the matching getter return null.
	 */
	public void setOpis(List<String> opis) {
		this.opis = opis;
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

	public List<String> getCk() {
		return this.ck;
	}

	public void setCk(List<String> ck) {
		this.ck = ck;
	}

	public List<String> getRepLine() {
		return this.repLine;
	}

	public void setRepLine(List<String> repLine) {
		this.repLine = repLine;
	}

	public List<String> getProjekt() {
		return this.projekt;
	}

	public void setProjekt(List<String> projekt) {
		this.projekt = projekt;
	}

	public List<String> getKlient() {
		return this.klient;
	}

	public void setKlient(List<String> klient) {
		this.klient = klient;
	}

	public List<String> getBrand() {
		return this.brand;
	}

	public void setBrand(List<String> brand) {
		this.brand = brand;
	}

	public List<String> getProductCategory() {
		return this.productCategory;
	}

	public void setProductCategory(List<String> productCategory) {
		this.productCategory = productCategory;
	}

	public List<String> getUnit() {
		return this.unit;
	}

	public void setUnit(List<String> unit) {
		this.unit = unit;
	}

	public List<String> getRegion() {
		return this.region;
	}

	public void setRegion(List<String> region) {
		this.region = region;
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

	public List<Double> getKwotaNetto() {
		return this.kwotaNetto;
	}

	public void setKwotaNetto(List<Double> kwotaNetto) {
		this.kwotaNetto = kwotaNetto;
	}

	/**
	 * Starts every list empty, so a fresh table has no entries. Every getter returns a non-null
	 * list until a setter replaces it.
	 */
	public AssignmentTable() {
		this.ck = new ArrayList<String>();
		this.repLine = new ArrayList<String>();
		this.projekt = new ArrayList<String>();
		this.klient = new ArrayList<String>();
		this.brand = new ArrayList<String>();
		this.productCategory = new ArrayList<String>();
		this.unit = new ArrayList<String>();
		this.region = new ArrayList<String>();
		this.numerCer = new ArrayList<String>();
		this.numerMer = new ArrayList<String>();
		this.kwotaNetto = new ArrayList<Double>();
		this.klientSagra = new ArrayList<String>();
		this.przedstawicielPh = new ArrayList<String>();
		this.ekspozycja = new ArrayList<String>();
		this.terminOd = new ArrayList<String>();
		this.terminDo = new ArrayList<String>();
		this.opis = new ArrayList<String>();
	}
}
