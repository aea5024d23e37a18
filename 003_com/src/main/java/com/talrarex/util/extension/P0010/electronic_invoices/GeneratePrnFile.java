package com.talrarex.util.extension.P0010.electronic_invoices;

import com.talrarex.database.DBManagement;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.extension.Integrations.UniversalTableManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class GeneratePrnFile
{
	public static Logger log = Logger.getLogger(GeneratePrnFile.class);
	
	public static void execute(AppParameter trans, AppParameter processId, AppParameter activityId) throws Exception
	{
		
		log.info("GeneratePrnFile ivnoked");
		try
		{
			SharkTransaction t = (SharkTransaction) trans.the_value;
			String sProcessId = (String) processId.the_value;

			File file;
			FileWriter fw;
			StringBuffer sbPrnFileLine = new StringBuffer();
			long lNrPrzebiegu;
			
			long lGroupNo = 1;
			                                              
			String sUserDirectory; 
			String sPrnFileSeq = "seq_prelim_prn";
			String sGroupSeq = "seq_groupno";
			
			WfProcess wfProcess = SharkFunctions.getWfProcess(t,sProcessId);
			Map<String, Object> mapProcessCtx = SharkFunctions.GetProcessContext(t, wfProcess);
			String sFilePrefix = (String)mapProcessCtx.get("plik_prn");
			
			sPrnFileSeq = sFilePrefix + "_"  + sPrnFileSeq;
			sGroupSeq = sFilePrefix + "_"  + sGroupSeq;

			// Quotes are stripped from the configured directory. A missing property throws here.
			sUserDirectory = Shark.getInstance().getProperties().getProperty("P0010.PRNDirectory").replaceAll("[\"]","");
			log.debug("PRNDirectory:" + sUserDirectory);

				
			// A current value of 0 is taken to mean the run sequence has not started yet, so one
			// value is drawn before the file check.
			lNrPrzebiegu = DBManagement.getCurrentSequenceValue(sPrnFileSeq);
			log.debug("Numer przebiegu: " + lNrPrzebiegu);
			if (lNrPrzebiegu == 0) {
				lNrPrzebiegu = DBManagement.getNextSequenceValue(sPrnFileSeq);
			}

			// The file name is joined directly onto the directory, so a trailing slash is
			// required.
			if(!sUserDirectory.endsWith("/"))sUserDirectory = sUserDirectory + "/";
			
			log.debug("Numer przebiegu: " + lNrPrzebiegu);
			// One PRN file per prefix. If it exists, this invoice joins the current run as a new
			// group. Otherwise a new run starts.
			file = new File(sUserDirectory + sFilePrefix + ".prn");
			if (file.exists())
			{
				log.info("File " + file.getAbsolutePath() + " exist");
				log.info("getCurrentSequenceValue for lGroupNo: " + lGroupNo);
				// Each further invoice in the same file gets the next group number, so all lines
				// of one invoice share it.
				lGroupNo = DBManagement.getNextSequenceValue(sGroupSeq);
				log.info("getCurrentSequenceValue for lGroupNo: " + lGroupNo);
			}
			else
			{
				// A new file always gets a fresh run number, even when one was just drawn above.
				lNrPrzebiegu = DBManagement.getNextSequenceValue(sPrnFileSeq);
				file = new File(sUserDirectory + sFilePrefix + ".prn");
				log.info("System will create a new PRN file: " + file.getAbsolutePath());
				//drop sequence -> in next process it will create from start sequence
				SimpleQuery simpleQuery = new SimpleQuery(
				         NativeDatabase.getImplementation().getDropSequenceQuery(sGroupSeq));
				// Dropping the group sequence makes its next value start over, so the invoice
				// after this one gets a low group number again. This invoice uses 1.
				simpleQuery.executeUpdate();
				lGroupNo = 1;
				log.info("getCurrentSequenceValue for lGroupNo: " + lGroupNo);
				log.info("CurrentSequenceValue for lGroupNo: " + lGroupNo);

				
			}
						
			
			String sDataWystawienia = (String) mapProcessCtx.get("data_faktury");
			String sTerminPlatnosci = (String) mapProcessCtx.get("data_platnosci");
			String sDataKsiegowania = (String) mapProcessCtx.get("data_ksiegowania");
			Double dKwotaNetto = (Double) mapProcessCtx.get("kwota_netto");
			Double dKwotaBrutto = (Double) mapProcessCtx.get("kwota_brutto");
			String sWaluta = (String) mapProcessCtx.get("waluta");
			Double dKursWaluty = (Double) mapProcessCtx.get("kurs_waluty");
			String sNrDostawcy = (String) mapProcessCtx.get("dostawca_id");
			String sNrFaktury = (String) mapProcessCtx.get("numer_faktury");
			String sKodPodatkuVat = (String) mapProcessCtx.get("kod_vat");
			String sOsobaOdpowiedzialna = (String) mapProcessCtx.get("osoba_opisujaca");
			Double dKwotaVat = (Double) mapProcessCtx.get("vat");
			if(dKwotaVat.equals("0"))
			{
				dKwotaVat = new Double(0);
			}

			String sMetodaPlatnosci =  (String) mapProcessCtx.get("metoda_platnosci");
			String sNrRachunku =  (String) mapProcessCtx.get("nr_rachunku");
			String sDataWplywu =  (String) mapProcessCtx.get("data_wplywu");
			String sKrajDostawcy =  (String) mapProcessCtx.get("kraj_dostawcy");

			sDataWplywu = sDataWplywu.replaceAll("(-)","");
			sDataWplywu = sDataWplywu.replaceAll("(/)","");

			log.debug("sMetodaPlatnosci:" + sMetodaPlatnosci);
			log.debug("sNrRachunku:" + sNrRachunku);
			log.debug("sDataWplywu:" + sDataWplywu);
			log.debug("sKrajDostawcy:" + sKrajDostawcy);

			String sZaklad =  (String) mapProcessCtx.get("zaklad");
			String sNrZakladu =  "";
			HashMap<String, String> hmCriteria = new HashMap<String, String>();
			hmCriteria.put("zaklad", sZaklad);
			// The plant's facility code from this lookup fills the Dimension 1 sub-division on
			// every line.
			sNrZakladu = ((String)UniversalTableManager.getValueFromUniversalTable("pm_cust_swd_zaklad", "facility",
					hmCriteria));
			// kwoty
			dKwotaNetto = round2(dKwotaNetto.doubleValue());
			dKwotaBrutto = round2(dKwotaBrutto.doubleValue());
			dKursWaluty = round2(dKursWaluty.doubleValue());
			dKwotaVat = round2(dKwotaVat.doubleValue());
			
			sDataKsiegowania = sDataKsiegowania.replaceAll("(-)","");
			sDataKsiegowania = sDataKsiegowania.replaceAll("(/)","");

			sDataWystawienia = sDataWystawienia.replaceAll("(-)","");
			sDataWystawienia = sDataWystawienia.replaceAll("(/)","");

			sTerminPlatnosci = sTerminPlatnosci.replaceAll("[-]","");
			sTerminPlatnosci = sTerminPlatnosci.replaceAll("[/]","");

			// Only the stripped issue and due dates are written back to the process. The posting
			// and admission dates are stripped just for the file.
			mapProcessCtx.put("data_platnosci", sTerminPlatnosci);
			mapProcessCtx.put("data_faktury", sDataWystawienia);

			log.debug("mapProcessCtx:" + mapProcessCtx.toString());
			SharkFunctions.SetProcessContext(t,wfProcess,mapProcessCtx);
			
			// Keeps the part after the first '/', upper-cased. A value with nothing after the '/'
			// throws.
			if(sOsobaOdpowiedzialna.contains("/"))
			{
				sOsobaOdpowiedzialna = sOsobaOdpowiedzialna.split("/")[1].toUpperCase();
			}
			log.info("Start generating prn file: " + file.getAbsolutePath());
			// Opens the file in append mode, so each invoice adds its lines to the run's file.
			fw = new FileWriter(file, true);
			BufferedWriter bw = new BufferedWriter(fw);
			try {

			// Add Name Type (2)
			String sID = "I1";

			log.info("Start generating prn file line I1");


			String sWymiar1 = (String)mapProcessCtx.get("konto_preliminarne");
			// Line I1 carries the negated gross amount. Together with the net (I2) and the VAT
			// (I3), the lines sum to zero. For example, -123 + 100 + 23 = 0.
			sbPrnFileLine.append(sID);

			// 	Add PRN Log file transaction number
			sbPrnFileLine.append(setString(String.valueOf(lNrPrzebiegu), 9,"L"));

			// 	Add Group No
			sbPrnFileLine.append(setString(String.valueOf(lGroupNo), 8,"L"));
			
			//	Add Ordering Supplier Code (10)
			sbPrnFileLine.append(setString(sNrDostawcy, 10,"T"));
			
			//	Add Paying Supplier Code (10)
			sbPrnFileLine.append(setString(sNrDostawcy, 10,"T"));
			
			//	Add Invoice Number (24)
			sbPrnFileLine.append(setString(sNrFaktury, 24,"T"));

			//	Add Issuance Date (8)
			sbPrnFileLine.append(setString(sDataWystawienia, 8,"T"));

			//	Add Maturity Date (8)
			sbPrnFileLine.append(setString(sTerminPlatnosci, 8,"T"));

			//	Add negated Invoice Gross Amount (17)
			sbPrnFileLine.append(setString(BigDecimal.valueOf(-dKwotaBrutto).toPlainString(), 17,"N"));
			
			//	Add VAT code (2)
			sbPrnFileLine.append(setString("", 2,"T"));

			//	Add blank (17)
			sbPrnFileLine.append(setString("", 17,"T"));

			//	Add Currency Code (3)
			sbPrnFileLine.append(setString(sWaluta, 3,"T"));

			//	Add Invoice Source Id code (2)
			sbPrnFileLine.append(setString("01", 2,"T"));
			
			//	Add Exchange Rate (13)
			sbPrnFileLine.append(setString(String.valueOf(dKursWaluty), 13,"N"));

			//	Add Posting Date (8)
			sbPrnFileLine.append(setString(sDataKsiegowania, 8,"T"));
			
			//	Add blank (10) payment term
			sbPrnFileLine.append(setString("", 10,"T"));

			//	Add Dimension 1 (8)
			sbPrnFileLine.append(setString(sWymiar1, 8,"T"));

			//	Add Dimension 1 Sub division (8)
			sbPrnFileLine.append(setString(sNrZakladu, 8,"T"));

			//	Add Dimension 2(8)
			sbPrnFileLine.append(setString("",8,"T"));

			//	Add Dimension 2 Sub division (8)
			sbPrnFileLine.append(setString("",8,"T"));

			//	 Add Dimension 3 (8)
			sbPrnFileLine.append(setString("",8,"T"));

			//	 Add Dimension 3 Sub division (8)
			sbPrnFileLine.append(setString("",8,"T"));

			//	Add Run  Dimension (8)
			sbPrnFileLine.append(setString("",8,"T"));

			// Add Payment means (3)
			sbPrnFileLine.append(setString(sMetodaPlatnosci, 3,"T"));

			// Add Board Account Number (5)
			sbPrnFileLine.append(setString(sNrRachunku, 5,"T"));

			// Add Addmission date
			sbPrnFileLine.append(setString(sDataWplywu, 8,"T"));

			// Add Supplier Country (2)
			sbPrnFileLine.append(setString(sKrajDostawcy, 2,"T"));
			bw.append(sbPrnFileLine);
			bw.newLine();
			log.info("Start generating prn file line I2");

			sbPrnFileLine = new StringBuffer("");
			//	Add ID name (2)
			sID = "I2";
			// The net line always posts to this fixed Dimension 1 account instead of
			// konto_preliminarne.
			sWymiar1 = "249100";

			sbPrnFileLine.append(sID);

			// 	Add PRN Log file transaction number
			sbPrnFileLine.append(setString(String.valueOf(lNrPrzebiegu), 9,"L"));
			
			// 	Add Group No
			sbPrnFileLine.append(setString(String.valueOf(lGroupNo), 8,"L"));
						
			//	Add Ordering Supplier Code (10)
			sbPrnFileLine.append(setString(sNrDostawcy, 10,"T"));
			
			//	Add Paying Supplier Code (10)
			sbPrnFileLine.append(setString(sNrDostawcy, 10,"T"));			
			
			//	Add Invoice Number (24)
			sbPrnFileLine.append(setString(sNrFaktury, 24,"T"));

			//	Add Issuance Date (8)
			sbPrnFileLine.append(setString(sDataWystawienia, 8,"T"));

			//	Add Maturity Date (8)
			sbPrnFileLine.append(setString(sTerminPlatnosci, 8,"T"));

			//	Add Invoice Net Amount (17)
			sbPrnFileLine.append(setString(BigDecimal.valueOf(dKwotaNetto).toPlainString(), 17,"N"));
			
			//	Add VAT code (2)
			sbPrnFileLine.append(setString(sKodPodatkuVat, 2,"T"));

			//	Add blank (17)
			sbPrnFileLine.append(setString("", 17,"T"));

			//	Add Currency Code (3)
			sbPrnFileLine.append(setString(sWaluta, 3,"T"));

			//	Add Invoice Source Id code (2)
			sbPrnFileLine.append(setString("01", 2,"T"));

			//	Add Exchange Rate (13)
			sbPrnFileLine.append(setString(String.valueOf(dKursWaluty), 13,"N"));

			//	Add Posting Date (8)
			sbPrnFileLine.append(setString(sDataKsiegowania, 8,"T"));
			
			//	Add blank (10) payment term
			sbPrnFileLine.append(setString("", 10,"T"));

			//	Add Dimension 1 (8)
			sbPrnFileLine.append(setString(sWymiar1, 8,"T"));

			//	Add Dimension 1 Sub division (8)
			sbPrnFileLine.append(setString(sNrZakladu, 8,"T"));

			//	Add Dimension 2(8)
			sbPrnFileLine.append(setString("",8,"T"));

			//	Add Dimension 2 Sub division (8)
			sbPrnFileLine.append(setString("",8,"T"));

			//	 Add Dimension 3 (8)
			sbPrnFileLine.append(setString("",8,"T"));

			//	 Add Dimension 3 Sub division (8)
			sbPrnFileLine.append(setString("",8,"T"));

			//	Add Run  Dimension (8)
			sbPrnFileLine.append(setString("",8,"T"));

			// Add Payment means (3)
			sbPrnFileLine.append(setString(sMetodaPlatnosci, 3,"T"));

			// Add Board Account Number (5)
			sbPrnFileLine.append(setString(sNrRachunku, 5,"T"));

			// Add Addmission date
			sbPrnFileLine.append(setString(sDataWplywu, 8,"T"));


			// Add Supplier Country (2)
			sbPrnFileLine.append(setString(sKrajDostawcy, 2,"T"));
			bw.append(sbPrnFileLine);
			bw.newLine();

			//	Add row VAT
			
			HashMap<String,String> hmCriteria2 = new HashMap<String,String>();
			hmCriteria2.put("kodVat",sKodPodatkuVat);
			// The VAT line's Dimension 1 account comes from the VAT table, keyed by the invoice's
			// VAT code.
			sWymiar1 = ((String)UniversalTableManager.getValueFromUniversalTable("pm_cust_swd_vat", "kontoVat",
					hmCriteria2));
			
			log.debug("dKwotaVat:" + dKwotaVat);
			// Invoices with zero VAT get no I3 line. The file then balances with I1 and I2 alone.
			if(dKwotaVat.doubleValue() != 0){
				log.info("Start generating prn file line I3");
				sbPrnFileLine = new StringBuffer("");
				sID = "I3";

				sbPrnFileLine.append(sID);
				// 	Add PRN Log file transaction number
				sbPrnFileLine.append(setString(String.valueOf(lNrPrzebiegu), 9,"L"));
				
				// 	Add Group No
				sbPrnFileLine.append(setString(String.valueOf(lGroupNo), 8,"L"));

				//	Add Ordering Supplier Code (10)
				sbPrnFileLine.append(setString(sNrDostawcy, 10,"T"));
				
				//	Add Paying Supplier Code (10)
				sbPrnFileLine.append(setString(sNrDostawcy, 10,"T"));

				//	Add Invoice Number (24)
				sbPrnFileLine.append(setString(sNrFaktury, 24,"T"));

				//	Add Issuance Date (8)
				sbPrnFileLine.append(setString(sDataWystawienia, 8,"T"));

				//	Add Maturity Date (8)
				sbPrnFileLine.append(setString(sTerminPlatnosci, 8,"T"));

				//	Add VAT Amount (17)
				sbPrnFileLine.append(setString(BigDecimal.valueOf(dKwotaVat).toPlainString(), 17,"N"));
				
				//	Add VAT code (2)
				sbPrnFileLine.append(setString(sKodPodatkuVat, 2,"T"));

				//	Add blank (17)
				sbPrnFileLine.append(setString("", 17,"T"));

				//	Add Currency Code (3)
				sbPrnFileLine.append(setString(sWaluta, 3,"T"));

				//	Add Invoice Source Id code (2)
				sbPrnFileLine.append(setString("01", 2,"T"));

				//	Add Exchange Rate (13)
				sbPrnFileLine.append(setString(String.valueOf(dKursWaluty), 13,"N"));

				//	Add Posting Date (8)
				sbPrnFileLine.append(setString(sDataKsiegowania, 8,"T"));
				
				//	Add blank (10) payment term
				sbPrnFileLine.append(setString("", 10,"T"));

				//	Add Dimension 1 (8)
				sbPrnFileLine.append(setString(sWymiar1, 8,"T"));

				//	Add Dimension 1 Sub division (8)
				sbPrnFileLine.append(setString(sNrZakladu, 8,"T"));

				//	Add Dimension 2(8)
				sbPrnFileLine.append(setString("",8,"T"));

				//	Add Dimension 2 Sub division (8)
				sbPrnFileLine.append(setString("",8,"T"));

				//	 Add Dimension 3 (8)
				sbPrnFileLine.append(setString("",8,"T"));

				//	 Add Dimension 3 Sub division (8)
				sbPrnFileLine.append(setString("",8,"T"));

				//	Add Run  Dimension (8)
				sbPrnFileLine.append(setString("",8,"T"));

				// Add Payment means (3)
				sbPrnFileLine.append(setString(sMetodaPlatnosci, 3,"T"));

				// Add Board Account Number (5)
				sbPrnFileLine.append(setString(sNrRachunku, 5,"T"));

				// Add Addmission date
				sbPrnFileLine.append(setString(sDataWplywu, 8,"T"));

				// Add Supplier Country (2)
				sbPrnFileLine.append(setString(sKrajDostawcy, 2,"T"));
				bw.append(sbPrnFileLine);
				bw.newLine();

			}
			
			// Closing the buffered writer flushes the appended lines to disk. An exception before
			// this point leaves them unwritten.
			bw.close();
			} finally {
			fw.close();
			}
			log.info("Finished generating prn file line.");
			
			// For the "testsun" prefix, the step fails on purpose after the lines are already in
			// the file and the sequences have advanced.
			if(sFilePrefix.compareToIgnoreCase("testsun") == 0)
			{
				throw new Exception("Przerwano ze wzgledu na procedure testową");
			}
		}
		catch (Exception e)
		{
			log.error(e.getLocalizedMessage(), e);
			// The exception is rethrown after logging so the workflow step is marked failed.
			throw e;
		}
	}


	/**
	 * Rounds to two decimals by scaling through cents. For example, 12.345 * 100 = 1234.5, which
	 * rounds to 1235 and gives 12.35.
	 */
	public static double round2(double n) {
        n *= 100;
        n = Math.round(n);
        n /= 100;

        return n;
    }
	
	
	/**
	 * Pads or cuts a value to exactly liczbaMiejsc characters. "N" pads with spaces on the left
	 * and turns '.' into ','. "L" pads with zeros on the left. Any other type pads with spaces on
	 * the right. Longer values are cut from the right. For example, ("12.5", 8, "N") gives "
	 * 12,5" and ("7", 9, "L") gives "000000007". A null string throws.
	 */
	public static String setString(String string, int liczbaMiejsc, String sType)
	{
		int dlugoscStringa = string.length();

		if (dlugoscStringa < liczbaMiejsc)
		{
			int roznica = liczbaMiejsc - dlugoscStringa;
			
			for (int i = 0; i < roznica; i++)
			{
				if(sType != null && sType.compareToIgnoreCase("N") == 0){
					// The comma swap runs only inside the padding loop, so a number already at
					// full width keeps its '.'.
					string = string.replace('.', ',') ;
					string = " " + string;
				}
				else if (sType != null && sType.compareToIgnoreCase("L") == 0){
					string =  "0" + string;
				}else{
					string += " ";
				}
			}
		}
		else if (dlugoscStringa > liczbaMiejsc)
		{
			// Keeps the leftmost characters. For example, a 30-character invoice number in a
			// 24-wide field loses its last 6.
			string = string.substring(0, liczbaMiejsc);
		}

		return string;
	}
}
