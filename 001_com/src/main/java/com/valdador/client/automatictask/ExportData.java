/*
 * Builds one accounting export record for a workflow process and appends it to the integration
 * file. execute reads the process context variables and fills DEKRET entry lines and REJESTR
 * register lines from templates cut out of the DOKUMENT section. It then fills the KONTRAHENT
 * section and writes the counterparty block followed by the document block. List-valued context
 * variables are semicolon-separated strings whose entries line up by index, and the running
 * counter iLp numbers the entry lines in the order they are emitted. convertStawkaVatToNum and
 * getKontoDostawcy turn a VAT rate label and a linked-party flag into the codes placed into the
 * templates.
 */
package com.valdador.client.automatictask;

import com.valdador.client.invoices.integration.ManageFileSections;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.joda.time.Days;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Holds only static members: execute is the entry point, and the two helpers are called from it.
 */
public class  ExportData
{
	/**
	 * Shared by all calls: execute logs at info and error level, and getKontoDostawcy logs at
	 * debug level.
	 */
	public static Logger log = Logger.getLogger(ExportData.class);
 
    /**
     * Builds the whole output in memory and writes it in one append at the end, so an exception
     * thrown earlier leaves the integration file untouched. Such an exception can come from a
     * missing variable, a bad number or date, or a short list. The process id is taken from
     * i_processId.the_value, cast to String, and nothing is returned.
     */
    public static void execute(AppParameter i_transaction, AppParameter i_processId, AppParameter i_activityId) throws Exception
    {
    	log.info("*** ExportData application ***");

		// Both paths come from the workflow engine's properties: the first names the file that is
		// appended to, and the second the template passed to ManageFileSections.
		String INTEGRATION_FILE_PATH = Shark.getInstance().getProperties().getProperty("INTEGRATION_FILE_PATH");
		String TEMPLATE_PATH = Shark.getInstance().getProperties().getProperty("TEMPLATE_PATH");
		
		ProcessService processService = ServiceFactory.getProcessService();
		// Every later value comes from this map and is cast straight to String or Double, so a
		// value of another type throws ClassCastException. A missing Double throws
		// NullPointerException when it is unboxed.
		Map<String, Object> processCtx = processService.getProcessContext((String) i_processId.the_value);
		
		ManageFileSections sections = new ManageFileSections(TEMPLATE_PATH);
		
		String sDokumentSection = sections.getSection(ManageFileSections.DOKUMENT);
		String sKontrahentSection = sections.getSection(ManageFileSections.KONTRAHENT);
		
		StringBuilder sbDekretContent = new StringBuilder();
		StringBuilder sbRejestrContent = new StringBuilder();
		StringBuilder sbNewFileContent = new StringBuilder();
		
		// The DEKRET and REJESTR templates are cut from the DOKUMENT section, and each emitted
		// line starts again from the untouched template.
		String sDekretTemplate = sections.getSectionFromContent(sDokumentSection, ManageFileSections.DEKRET);
		String sRejestrTemplate = sections.getSectionFromContent(sDokumentSection, ManageFileSections.REJESTR);

		String mod_kwotaVat;
		
		Double dKwotaBrPLN = (Double)processCtx.get("kwota_brutto_pln");
		Double dKwotaNePLN = (Double)processCtx.get("kwota_netto_pln");
		
		// The VAT in PLN is gross minus net, taken in decimal from the doubles' text forms, e.g.
		// 123.0 - 100.0 gives "23.0". The same string is later tested for zero and put into the
		// document.
		mod_kwotaVat = BigDecimal.valueOf( dKwotaBrPLN.doubleValue() ).subtract( BigDecimal.valueOf( dKwotaNePLN.doubleValue() ) ).toPlainString();
		
		String sDekret = sDekretTemplate;
		String sKonto = (String)processCtx.get("konto");
		String sMPK = (String)processCtx.get("nr_mpk");
		String sKwota = (String)processCtx.get("kwota_czastkowa");
		String sOpis = (String)processCtx.get("opis_pozycji");
		String sNrKontrRown = (String)processCtx.get("nr_kontahenta_rownolegl");
		String sKontrRown = (String)processCtx.get("kotrah_zap_rown");
		String sPracRown = (String)processCtx.get("pracownik_zapisu_rowno");
		int iLp = 1;
		int idRozlZKontr = 0;
		
		// The limit -1 keeps trailing empty entries, so "a;b;" yields three entries. konto fixes
		// the line count, and kwota_czastkowa, nr_mpk, opis_pozycji and the three parallel-entry
		// lists are indexed by the same i. Each of them must have at least as many entries, or an
		// ArrayIndexOutOfBoundsException is thrown.
		String asKonto[] = sKonto.split(";", -1);
		
		// First pass: debit (WN) lines for the cost accounts, with the single credit (MA) line for
		// the supplier placed right after the first account. For konto "400;401" the lines come
		// out as WN 400, MA supplier, WN 401, numbered 1, 2, 3.
		for(int i=0; i<asKonto.length; ++i)
		{
			{
				// The supplier account is the prefix from getKontoDostawcy plus the supplier
				// number, e.g. "202-2-1-1234". A konto entry equal to it, ignoring case, gets no
				// debit line here.
				String sKontrLine = getKontoDostawcy((String)processCtx.get("kontrahent_powiazany"))+"-"+(String)processCtx.get("nr_dostawcy");
				String sLineKonto = asKonto[i];
				
				if (sKontrLine.compareToIgnoreCase(sLineKonto)!=0)
				{
					// The first entry's debit line goes in without a leading tab and DEKRET
					// marker, and each line emitted after it gets them.
					if (i>0)
					{
						sbDekretContent.append("\t");
						sbDekretContent.append(ManageFileSections.DEKRET);
					}

					sDekret = sDekretTemplate;
					
					sDekret = sDekret.replaceAll("(<mod_strona>)","WN");
					sDekret = sDekret.replaceAll("(<mod_kwota>)",sKwota.split(";", -1)[i]);
					
					// An account ending in x takes the supplier number in place of its x
					// characters, e.g. "201-x" with supplier 1234 becomes "201-1234". replaceAll
					// swaps every x, not only the last one.
					if (sLineKonto.endsWith("x"))
					{
						sLineKonto = sLineKonto.replaceAll("(x)",(String)processCtx.get("nr_dostawcy"));
					}
					
					sDekret = sDekret.replaceAll("(<mod_konto>)",sLineKonto);
					// iLp++ writes the current number and then advances it, so numbers follow
					// emission order across all the passes of this method.
					sDekret = sDekret.replaceAll("(<mod_lp>)",String.valueOf(iLp++));
					sDekret = sDekret.replaceAll("(<mod_opis>)",Matcher.quoteReplacement((String)processCtx.get("opis_dokumentu_kosztowe")));
					// Lines in this pass carry position 0 and parallel flag 0, while the MPK lines
					// in the second pass carry i+1 and 33.
					sDekret = sDekret.replaceAll("(<mod_poz>)","0");
					sDekret = sDekret.replaceAll("(<mod_zapis_rownolegly>)","0");
					
					sbDekretContent.append(sDekret);
					sbDekretContent.append("\n");
				}
			}

			// Runs once, right after the first account's debit line, and credits the full gross
			// PLN amount to the supplier account.
			if (i==0)
			{
				sbDekretContent.append("\t");
				sbDekretContent.append(ManageFileSections.DEKRET);
				
				sDekret = sDekretTemplate;
				
				sDekret = sDekret.replaceAll("(<mod_strona>)","MA");
				// The gross amount is written in Double.toString form, e.g. 1230.5 gives "1230.5".
				sDekret = sDekret.replaceAll("(<mod_kwota>)",String.valueOf((Double)processCtx.get("kwota_brutto_pln")));
				sDekret = sDekret.replaceAll("(<mod_konto>)",getKontoDostawcy((String)processCtx.get("kontrahent_powiazany"))+"-"+(String)processCtx.get("nr_dostawcy"));
				
				// Keeps the line number given to the supplier credit line before iLp advances.
				idRozlZKontr = iLp;
				
				sDekret = sDekret.replaceAll("(<mod_lp>)",String.valueOf(iLp++));
				sDekret = sDekret.replaceAll("(<mod_opis>)",Matcher.quoteReplacement((String)processCtx.get("opis_dokumentu_kosztowe")));
				sDekret = sDekret.replaceAll("(<mod_poz>)","0");
				sDekret = sDekret.replaceAll("(<mod_zapis_rownolegly>)","0");
				
				sbDekretContent.append(sDekret);
				sbDekretContent.append("\n");
			}
		}

		// The VAT line is added only when gross and net PLN differ, since "0.0" parses to zero and
		// skips it. It is a debit on account 221-2.
		if (Double.valueOf(mod_kwotaVat).doubleValue()!=0)
		{
			sbDekretContent.append("\t");
			sbDekretContent.append(ManageFileSections.DEKRET);
			
			sDekret = sDekretTemplate;
			
			sDekret = sDekret.replaceAll("(<mod_strona>)","WN");
			sDekret = sDekret.replaceAll("(<mod_kwota>)",mod_kwotaVat);
			sDekret = sDekret.replaceAll("(<mod_konto>)","221-2");
			sDekret = sDekret.replaceAll("(<mod_lp>)",String.valueOf(iLp++));
			sDekret = sDekret.replaceAll("(<mod_opis>)",Matcher.quoteReplacement((String)processCtx.get("opis_dokumentu_kosztowe")));
			sDekret = sDekret.replaceAll("(<mod_poz>)","0");
			sDekret = sDekret.replaceAll("(<mod_zapis_rownolegly>)","0");
			
			sbDekretContent.append(sDekret);
			sbDekretContent.append("\n");
		}

		// Second pass over the same konto entries: each entry with a non-empty nr_mpk produces two
		// lines at position i+1 with parallel flag 33. When the MPK does not start with 5, the
		// lines are WN account then MA MPK; when it does, they are WN MPK then MA 490.
		for(int i=0; i<asKonto.length; ++i)
		{
			String sLineMPK = sMPK.split(";", -1)[i];
			String sLineNrKontrRown = sNrKontrRown.split(";", -1)[i];
			String sLineKontrRown = sKontrRown.split(";", -1)[i];
			String sLinePracRown = sPracRown.split(";", -1)[i];
			
			if (StringUtils.isNotEmpty(sLineMPK))
			{
				if (!sLineMPK.startsWith("5"))
				{
					sbDekretContent.append("\t");
					sbDekretContent.append(ManageFileSections.DEKRET);
					
					sDekret = sDekretTemplate;
					
					sDekret = sDekret.replaceAll("(<mod_strona>)","WN");
					sDekret = sDekret.replaceAll("(<mod_kwota>)",sKwota.split(";", -1)[i]);
					
					String sLineKonto = asKonto[i];
					
					if (sLineKonto.endsWith("x"))
					{
						sLineKonto = sLineKonto.replaceAll("(x)",(String)processCtx.get("nr_dostawcy"));
					}
					
					sDekret = sDekret.replaceAll("(<mod_konto>)",sLineKonto);
					sDekret = sDekret.replaceAll("(<mod_lp>)",String.valueOf(iLp++));
					sDekret = sDekret.replaceAll("(<mod_opis>)",Matcher.quoteReplacement((String)processCtx.get("opis_dokumentu_kosztowe")));
					sDekret = sDekret.replaceAll("(<mod_poz>)",String.valueOf(i+1));
					sDekret = sDekret.replaceAll("(<mod_zapis_rownolegly>)","33");
					
					sbDekretContent.append(sDekret);
					sbDekretContent.append("\n");
				}
				
				// A trailing x in the MPK is filled with this entry's nr_kontahenta_rownolegl
				// value, e.g. "530-x" with "77" becomes "530-77". The test for a leading 5 below
				// is made on the result.
				if (sLineMPK.endsWith("x"))
				{
					sLineMPK = sLineMPK.replaceAll("(x)",sLineNrKontrRown);
				}
				
				sbDekretContent.append("\t");
				sbDekretContent.append(ManageFileSections.DEKRET);
				
				sDekret = sDekretTemplate;
				
				if (sLineMPK.startsWith("5"))
				{
					sDekret = sDekret.replaceAll("(<mod_strona>)","WN");
				}
				else
				{
					sDekret = sDekret.replaceAll("(<mod_strona>)","MA");
				}
				
				sDekret = sDekret.replaceAll("(<mod_kwota>)",sKwota.split(";", -1)[i]);
				sDekret = sDekret.replaceAll("(<mod_konto>)",sLineMPK);
				sDekret = sDekret.replaceAll("(<mod_lp>)",String.valueOf(iLp++));
				// MPK lines take their description from this entry's opis_pozycji, while the
				// first-pass lines use the document-wide opis_dokumentu_kosztowe.
				sDekret = sDekret.replaceAll("(<mod_opis>)",Matcher.quoteReplacement(sOpis.split(";", -1)[i]));
				sDekret = sDekret.replaceAll("(<mod_poz>)",String.valueOf(i+1));
				sDekret = sDekret.replaceAll("(<mod_zapis_rownolegly>)","33");
				
				sbDekretContent.append(sDekret);
				sbDekretContent.append("\n");

				if (sLineMPK.startsWith("5"))
				{
					sbDekretContent.append("\t");
					sbDekretContent.append(ManageFileSections.DEKRET);
					
					sDekret = sDekretTemplate;
					
					sDekret = sDekret.replaceAll("(<mod_strona>)","MA");
					sDekret = sDekret.replaceAll("(<mod_kwota>)",sKwota.split(";", -1)[i]);
					sDekret = sDekret.replaceAll("(<mod_konto>)","490");
					sDekret = sDekret.replaceAll("(<mod_lp>)",String.valueOf(iLp++));
					sDekret = sDekret.replaceAll("(<mod_opis>)",Matcher.quoteReplacement(sOpis.split(";", -1)[i]));
					sDekret = sDekret.replaceAll("(<mod_poz>)",String.valueOf(i+1));
					sDekret = sDekret.replaceAll("(<mod_zapis_rownolegly>)","33");
					
					sbDekretContent.append(sDekret);
					sbDekretContent.append("\n");
				}
			}
		}
		
		{
			// Adds one register line per semicolon-separated VAT rate. kwota_netto_podstawa and
			// vat_netto need an entry at each index, and each entry must parse as a number, or
			// Double.valueOf throws NumberFormatException.
			String stawka_vat = (String)processCtx.get("stawka_vat");
			String kwota_netto_podstawa = (String)processCtx.get("kwota_netto_podstawa");
			String vat_netto = (String)processCtx.get("vat_netto");
			String asStawkaVAT[] = stawka_vat.split(";", -1);
			
			for(int i=0; i<asStawkaVAT.length; ++i)
			{
				// Unlike DEKRET lines, each REJESTR line after the first is preceded by a newline
				// as well as the tab and marker, on top of the newline that ends the previous
				// line.
				if (i>0)
				{
					sbRejestrContent.append("\n");
					sbRejestrContent.append("\t");
					sbRejestrContent.append(ManageFileSections.REJESTR);
				}
				
				String sRejestr = sRejestrTemplate;
				
				sRejestr = sRejestr.replaceAll("(<stawka_vat>)",stawka_vat.split(";", -1)[i]);
				
				// For example, "23%" becomes "23" and "ZW" becomes "-1.0".
				String sStawkaVATNum = convertStawkaVatToNum(asStawkaVAT[i]);
				
				sRejestr = sRejestr.replaceAll("(<data_wystawienia_dokume>)",(String)processCtx.get("data_wystawienia_dokume"));
				sRejestr = sRejestr.replaceAll("(<mod_stawka_vat_liczbowo>)",sStawkaVATNum);
				
				Double dKwotaVatVal = Double.valueOf(vat_netto.split(";", -1)[i]);
				Double dKwotaNeVal = Double.valueOf(kwota_netto_podstawa.split(";", -1)[i]);

				// Gross is net plus VAT, added in BigDecimal from the doubles' shortest decimal
				// forms. So 0.1 and 0.2 give "0.3" instead of the binary sum 0.30000000000000004.
				String mod_kwotaBruVal = BigDecimal.valueOf( dKwotaNeVal.doubleValue() ).add( BigDecimal.valueOf( dKwotaVatVal.doubleValue() ) ).toPlainString();
				
				sRejestr = sRejestr.replaceAll("(<mod_brutto_vat>)",mod_kwotaBruVal);
				sRejestr = sRejestr.replaceAll("(<kwota_netto_podstawa>)",kwota_netto_podstawa.split(";", -1)[i]);
				sRejestr = sRejestr.replaceAll("(<vat_netto>)",vat_netto.split(";", -1)[i]);
				
				sbRejestrContent.append(sRejestr);
				sbRejestrContent.append("\n");
			}
		}
		
		String sTerminPlatnosci;
		
		{
		 	sTerminPlatnosci = (String)processCtx.get("termin_platnosci");
			String sDataDokumentu = (String)processCtx.get("data_wystawienia_dokume");
			String pattern = "yyyy-MM-dd";
			// Both dates must be in yyyy-MM-dd form, or parse throws IllegalArgumentException and
			// nothing is written.
			final LocalDateTime jodaDateTerminPlat = LocalDateTime.parse(sTerminPlatnosci,DateTimeFormat.forPattern(pattern));
			final LocalDateTime jodaDateDataDok = LocalDateTime.parse(sDataDokumentu,DateTimeFormat.forPattern(pattern));
			final int iRoznicaW_dniach = Days.daysBetween(jodaDateDataDok,jodaDateTerminPlat).getDays();
		}
		
		sKontrahentSection = sKontrahentSection.replaceAll("(<nr_dostawcy>)",(String)processCtx.get("nr_dostawcy"));
		sKontrahentSection = sKontrahentSection.replaceAll("(<dostawca>)",Matcher.quoteReplacement((String)processCtx.get("dostawca")));
		// replace line breaks
		String adres = (String)processCtx.get("adres");
		
		{
			// CR and LF are each replaced by a space, so a Windows line break becomes two spaces.
			// The flattened address is reused in the document section below.
			adres = adres.replaceAll("(\\r|\\n)"," ");
		}
		
		sKontrahentSection = sKontrahentSection.replaceAll("(<adres>)",Matcher.quoteReplacement(adres));
		sKontrahentSection = sKontrahentSection.replaceAll("(<nip>)",(String)processCtx.get("nip"));
		
		String mod_eu_nip = (String)processCtx.get("nip");
		
		{
			// The EU tax number is the NIP with every dash removed and PL in front, e.g.
			// "123-45-67-890" becomes "PL1234567890".
			mod_eu_nip = mod_eu_nip.replaceAll("(-)","");
			mod_eu_nip = "PL"+mod_eu_nip;
		}
		
		sKontrahentSection = sKontrahentSection.replaceAll("(<mod_eu_nip>)",mod_eu_nip);
		sKontrahentSection = sKontrahentSection.replaceAll("(<mod_vies>)","0");
		sKontrahentSection = sKontrahentSection.replaceAll("(<mod_parametrFK>)","Krajowy");
		sKontrahentSection = sKontrahentSection.replaceAll("(<mod_symbol>)","PL");
		
		// The counterparty block, opened by a newline and the KONTRAHENT marker, goes first, and
		// the document block is appended after it.
		sbNewFileContent.append("\n");
		sbNewFileContent.append(ManageFileSections.KONTRAHENT);
		sbNewFileContent.append(sKontrahentSection);
		sbNewFileContent.append("\n");
		
		{
			// Inserting sections DEKRET and REJESTR into DOKUMENT  
			
			String sNewDokumentContent = sections.replaceSectionInContent(sDokumentSection, ManageFileSections.DEKRET, sbDekretContent.toString());
			sNewDokumentContent = sections.replaceSectionInContent(sNewDokumentContent, ManageFileSections.REJESTR, sbRejestrContent.toString());

			// Replacing tags
			sNewDokumentContent = sNewDokumentContent.replaceAll("(<nr_dostawcy>)",(String)processCtx.get("nr_dostawcy"));
			sNewDokumentContent = sNewDokumentContent.replaceAll("(<konto_dostawcy>)",getKontoDostawcy((String)processCtx.get("kontrahent_powiazany")));
			sNewDokumentContent = sNewDokumentContent.replaceAll("(<dostawca>)",Matcher.quoteReplacement((String)processCtx.get("dostawca")));
			sNewDokumentContent = sNewDokumentContent.replaceAll("(<adres>)",Matcher.quoteReplacement(adres));
			sNewDokumentContent = sNewDokumentContent.replaceAll("(<nip>)",(String)processCtx.get("nip"));
			sNewDokumentContent = sNewDokumentContent.replaceAll("(<mod_eu_nip>)",mod_eu_nip);
			sNewDokumentContent = sNewDokumentContent.replaceAll("(<mod_vies>)","0");
			sNewDokumentContent = sNewDokumentContent.replaceAll("(<mod_parametrFK>)","Krajowy");
			sNewDokumentContent = sNewDokumentContent.replaceAll("(<mod_symbol>)","PL");
			
			sNewDokumentContent = sNewDokumentContent.replaceAll("(<id_dokumentu>)",(String)processCtx.get("id_dokumentu"));
			sNewDokumentContent = sNewDokumentContent.replaceAll("(<opis_dokumentu_kosztowe>)",Matcher.quoteReplacement((String)processCtx.get("opis_dokumentu_kosztowe")));
			sNewDokumentContent = sNewDokumentContent.replaceAll("(<waluta>)",(String)processCtx.get("waluta"));
			sNewDokumentContent = sNewDokumentContent.replaceAll("(<kurs_waluty>)",String.valueOf((Double)processCtx.get("kurs_waluty")));
			sNewDokumentContent = sNewDokumentContent.replaceAll("(<termin_platnosci>)",(String)processCtx.get("termin_platnosci"));
			sNewDokumentContent = sNewDokumentContent.replaceAll("(<kwota_brutto_w_walucie>)",String.valueOf((Double)processCtx.get("kwota_brutto_w_walucie")));
			sNewDokumentContent = sNewDokumentContent.replaceAll("(<kwota_netto_w_walucie>)",String.valueOf((Double)processCtx.get("kwota_netto_w_walucie")));

			String mod_kwotaVatWal;
			
			Double dKwotaBrWal = (Double)processCtx.get("kwota_brutto_w_walucie");
			Double dKwotaNeWal = (Double)processCtx.get("kwota_netto_w_walucie");
			
			// The currency VAT is gross minus net in BigDecimal, worked the same way as the PLN
			// VAT, and fills <mod_kwotaVatWal>.
			mod_kwotaVatWal = BigDecimal.valueOf( dKwotaBrWal.doubleValue() ).subtract( BigDecimal.valueOf( dKwotaNeWal.doubleValue() ) ).toPlainString();
			
			sNewDokumentContent = sNewDokumentContent.replaceAll("(<mod_kwotaVatWal>)",mod_kwotaVatWal);
			
			sNewDokumentContent = sNewDokumentContent.replaceAll("(<kwota_brutto_pln>)",String.valueOf((Double)processCtx.get("kwota_brutto_pln")));
			sNewDokumentContent = sNewDokumentContent.replaceAll("(<kwota_netto_pln>)",String.valueOf((Double)processCtx.get("kwota_netto_pln")));

			sNewDokumentContent = sNewDokumentContent.replaceAll("(<mod_kwotaVat>)",mod_kwotaVat);

			String sRodzaj_dokumentu = (String)processCtx.get("rodzaj_dokumentu");
			String mod_rodzaj_dokumentu = "";
			//Faktura kosztowa | Faktura korygująca
			
			if (sRodzaj_dokumentu.compareToIgnoreCase("Faktura kosztowa")==0)
			{
				mod_rodzaj_dokumentu = "FVZ";
			}
			
			if (sRodzaj_dokumentu.compareToIgnoreCase("Faktura korygująca")==0)
			{
				mod_rodzaj_dokumentu = "FKZ";
			}
			
			sNewDokumentContent = sNewDokumentContent.replaceAll("(<mod_rodzaj_dokumentu>)",mod_rodzaj_dokumentu);

			sNewDokumentContent = sNewDokumentContent.replaceAll("(<data_wystawienia_dokume>)",(String)processCtx.get("data_wystawienia_dokume"));
			sNewDokumentContent = sNewDokumentContent.replaceAll("(<data_ksiegowania>)",(String)processCtx.get("data_ksiegowania"));
			sNewDokumentContent = sNewDokumentContent.replaceAll("(<dataWykonaniaUslugi >)",(String)processCtx.get("data_wykonania_uslugi"));
			
			sNewDokumentContent = sNewDokumentContent.replaceAll("(<numer_faktury>)",(String)processCtx.get("numer_faktury"));
			sNewDokumentContent = sNewDokumentContent.replaceAll("(<termin_wplywu_dokumentu>)",(String)processCtx.get("termin_wplywu_dokumentu"));

			sNewDokumentContent = sNewDokumentContent.replaceAll("(<nr_faktury_korygowanej>)",(String)processCtx.get("nr_faktury_korygowanej"));
			sNewDokumentContent = sNewDokumentContent.replaceAll("(<data_faktury_korygowane>)",(String)processCtx.get("data_faktury_korygowane"));

			// The value placed into <mod_id_rozl> is -1, so the supplier line number kept in the
			// first pass does not reach the document.
			idRozlZKontr = -1;
			
			{
				// <mod_termin> receives the raw termin_platnosci text, not the parsed date.
				sNewDokumentContent = sNewDokumentContent.replaceAll("(<mod_termin>)",sTerminPlatnosci);
				sNewDokumentContent = sNewDokumentContent.replaceAll("(<mod_id_rozl>)",String.valueOf(idRozlZKontr));
			}

			// Inserting section DOKUMENT into new content file
			sbNewFileContent.append(ManageFileSections.DOKUMENT);
			sbNewFileContent.append(sNewDokumentContent);
			sbNewFileContent.append("\n");
		}
		
		OutputStreamWriter out = null;
		try
		{
			// Opens the file in append mode, so each run adds its record after earlier ones and
			// creates the file if it is absent. The text is encoded as windows-1250.
			out = new OutputStreamWriter(
					new FileOutputStream(new File(INTEGRATION_FILE_PATH), true),
					Charset.forName("windows-1250"));
			out.write(sbNewFileContent.toString());
			// Closing here flushes the buffered text, so an error during the flush is also caught
			// and rethrown below.
			out.close();
		} catch (IOException e){
			// A write error is logged and rethrown, so the application fails.
			log.error(e.getMessage(), e);
			throw e;
		} finally {
			if (out != null)
			{
				// Closing an already closed writer has no effect, so this close matters only when
				// write failed. A close error here is logged and not thrown, which keeps the
				// original exception.
				try { out.close(); } catch (IOException e) { log.error(e.getMessage(), e); }
			}
		}

        return;
    }
    
    /**
     * Maps a VAT rate label, ignoring case, to the number put into <mod_stawka_vat_liczbowo>. The
     * four percentage rates give whole numbers such as "8", while ZW and NP give "-1.0" and "-2.0"
     * because they are formatted from doubles. Any other label falls back to "0", and a null label
     * throws NullPointerException.
     */
    public static String convertStawkaVatToNum(String stawkaVAT)
    {
    	// ZW = Zwolniony
    	// NP = Nie podlega
    	
    	if (stawkaVAT.compareToIgnoreCase("0%") == 0)
    		return String.valueOf(0);
    	
    	if (stawkaVAT.compareToIgnoreCase("5%") == 0)
    		return String.valueOf(5);
    	
    	if (stawkaVAT.compareToIgnoreCase("8%") == 0)
    		return String.valueOf(8);
    	
    	if (stawkaVAT.compareToIgnoreCase("23%") == 0)
    		return String.valueOf(23);
    	
    	if (stawkaVAT.compareToIgnoreCase("ZW") == 0)
    		return String.valueOf((double)-1);
    	
    	if (stawkaVAT.compareToIgnoreCase("NP") == 0)
    		return String.valueOf((double)-2);
    	
    	
    	return String.valueOf(0);
    }
    
    /**
     * Returns the supplier account prefix: "202-1-1" only when the flag is exactly "1", and
     * "202-2-1" for any other value, including null, blank or " 1".
     */
    public static String getKontoDostawcy(String powiazany)
    {
    	log.debug("powiazany:"+powiazany);
    	
    	if (StringUtils.isNotBlank(powiazany) && (powiazany.compareTo("1") == 0))
    		return "202-1-1";
    	else
    		return "202-2-1";
    }
}
