/*
 * Assigns a workflow document identifier of the form prefix/yyyy-MM-dd/NNNN, taking the number
 * from a per-day database sequence. The shorter execute overloads pass null for the missing
 * AppParameters and delegate to the six-argument version. That version reads its inputs from
 * the_value fields and writes the results back into io_id_dokumentu and io_location. When no
 * location is passed in, it is taken from the uploader of the activity's documents through
 * getOuForUser. getPrefixByLocation then maps the location to a prefix with a configured query.
 * Exceptions inside the main execute are logged and not rethrown.
 */
package com.talrarex.util.extension.P0010;

import com.talrarex.database.DBManagement;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class GenerateDocumentId {
	
	public static Logger log = Logger.getLogger(GenerateDocumentId.class);
	
	
	public static void execute(AppParameter io_id_dokumentu, AppParameter io_invoice_type) throws Exception
	{
		execute(io_id_dokumentu, io_invoice_type, null, null);
	}
	
	public static void execute(	AppParameter io_id_dokumentu,
										AppParameter io_invoice_type, 
										AppParameter io_location,
										AppParameter i_DocIds) throws Exception
	{
		execute(io_id_dokumentu,
				io_invoice_type, 
				io_location, 
				i_DocIds,
				null,
				null);
	}
	
	public static void execute(	AppParameter io_id_dokumentu,
							AppParameter io_invoice_type, 
							AppParameter io_location,
							AppParameter i_DocIds,
							AppParameter i_processId,
							AppParameter i_activityId) throws ClassNotFoundException
	{
		log.debug("GenerateDocumentId ivnoked 1");
		
		// Id procesu
		String sProcessId = i_processId == null ? null : (String)i_processId.the_value;
		// Id aktywności
		String sActivityId = i_activityId == null ? null : (String)i_activityId.the_value;
		String identificator = "";
		try
		{		
			Date dt = new Date();
	        String sDate="";
	        String sDateSeq = "";
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	        SimpleDateFormat sdfseq = new SimpleDateFormat("yyyyMMdd"); 
	        // sDateSeq (yyyyMMdd) goes into the sequence name, so each calendar day uses its own
	        // sequence; sDate (yyyy-MM-dd) is the form shown in the identifier.
	        sDateSeq = sdfseq.format(dt);
	        sDate = sdf.format(dt); 
	        String sIdDoc = (String)io_id_dokumentu.the_value;
			String sInvoiceType = (String)io_invoice_type.the_value;
			String sLocation = null;
			if (io_location!=null)
			sLocation = (String)io_location.the_value;
			log.debug("Typ faktury: " + sInvoiceType);
			DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
			List<WfDocument> alDocs = documentFinder.getDocumentsFromActivity(sProcessId, sActivityId, "documentClass");
			documentFinder.getDocumentsFromProcess(sProcessId, "documentClass");
			// The lookup runs only when no location was passed in. The first document whose
			// uploader has an organizational unit supplies it, so the order of alDocs decides
			// between uploaders in different units.
			if (!StringUtils.isNotBlank(sLocation))
			{ 
				//pierwszorazowe wywolanie liczenia numerow
				//liczmey na to, ze s w polu aktywnosci tylko te dokumenty, ktore chcemy brac do numerowania
				if (alDocs.size()>0) {
					for (WfDocument doc : alDocs) {
						String sUploader = doc.getFile().getUploader();
						log.info("File uploader:"+sUploader);
						
						
						sLocation = getOuForUser(sUploader);
						if (StringUtils.isNotBlank(sLocation)) //od razu przerywamy jezeli jestesmy pewni - taki jest nadrzedny warunek - lokalizacja!
							break;
					}

				}
				
				log.info("Found new location for uploader:"+sLocation);

			}
			else
			{
				log.info("Use old location:"+sLocation);
			}
			
			// An identifier is generated only when io_id_dokumentu is null or empty; an existing
			// one is kept, though the location is still written back below.
			if( sIdDoc == null || sIdDoc.compareToIgnoreCase("") == 0 )
			{
				// Electronic invoices skip location and prefix and draw from one E sequence per
				// day, whatever the location.
				if(StringUtils.isNotBlank(sInvoiceType) && (sInvoiceType.equalsIgnoreCase("Faktura elektroniczna")))
				{
					long lNr = DBManagement.getNextSequenceValue("seq_id_e_dokumentu_"+sDateSeq);
					// The sequence value is decremented before use, and the loop left-pads it to
					// at least four digits: a next value of 8 gives 7 and then 0007, while 12345
					// gives 12344 with no padding.
					lNr--;
					String sNumber = lNr + "";
					int iNumLen = sNumber.length();
					for(int g = iNumLen; g < 4; g++)
					{
						sNumber = "0" + sNumber;
					}
					identificator = "E" + "/" + sDate + "/" + sNumber;
				}
				else
				{
					// Without a location, the identifier itself is set to one of two fixed error
					// texts: one when the activity has no documents, the other when documents
					// exist but none produced a unit.
					if (!StringUtils.isNotBlank(sLocation)) {
						//jezeli nadal nie mamy lokalizacji, bo listta dokumentow jest pusta - wrzucamy blad konfiguracji
						if (alDocs.size() == 0) {
							identificator = "B\u0142\u0105d konfiguracji";
						}
						else {
							identificator = "Brak dokumentu do okre\u015blenia lokalizacji";
						}
					}
					else
					{
						String sPrefix = getPrefixByLocation(sLocation);
						// A blank prefix also yields a fixed error text as the identifier, and no
						// sequence number is taken.
						if (!StringUtils.isNotBlank(sPrefix)) {
							identificator = "B\u0142\u0105d prefixu";
						}
						else 
						{
							// Each prefix has its own daily sequence, so prefix PFX gives
							// PFX/<date>/0007 independently of other prefixes.
							long lNr = DBManagement.getNextSequenceValue("seq_id_dokumentu_"+sPrefix+"_"+sDateSeq);
							lNr--;
							String sNumber = lNr + "";
							int iNumLen = sNumber.length();
							for(int g = iNumLen; g < 4; g++)
							{
								sNumber = "0" + sNumber;
							}
							identificator = sPrefix + "/" + sDate + "/" + sNumber;
						}
					}
				}
				log.info("Nadany identyfikator dokumentu: " + identificator);
				io_id_dokumentu.the_value = identificator;
			}
			// The location is written back only when the caller supplied the parameter; a later
			// call with that value takes the branch that reuses it.
			if (io_location != null)
				io_location.the_value = sLocation;
			log.debug("GenerateDocumentId ended");
		
		}
		catch(Exception e)
		{
			log.error("ERROR in GenerateDocumentId:" + e.getMessage(), e);
		}
		
	
	}
	
	/**
	 * Runs configured query Q2 with the location substituted and returns the prefix column of the
	 * last row, or null when no row comes back. Any failure is logged and rethrown wrapped in a
	 * plain Exception.
	 */
	public static String getPrefixByLocation(String sLocation) throws Exception
	{
		String sPrefix = null;

		try
		{
			HashMap<String, String> queryInfo = P0010GenerateQueryDoc.getQueryInfo("Q2");
			
			String sQuery = queryInfo.get("query");
			String sDnsName = queryInfo.get("dnsname");
			
			Connection con = null;
			Statement stat = null;
			ResultSet rsWynik = null;
			try
			{
			
			// dnsname "local" is the system database, any other opens dburl with the stored credentials.
			if(sDnsName.compareToIgnoreCase("local") == 0)
			{
				con = DBManagement.ConnectToDB();
			}
			else
			{
				con = DriverManager.getConnection(queryInfo.get("dburl"), queryInfo.get("dbusername"), queryInfo.get("dbpassword"));
			}
			
			// The pattern matches the literal $lokalizacja_skan$ placeholder; the dollar signs are
			// escaped because in a regex they are anchors. quoteReplacement below stops any $ or \
			// in the location from being read as a group reference.
			String sReplace = "(\\$lokalizacja_skan\\$)";
			
			// location is inserted as a literal with quotes escaped
			sQuery = sQuery.replaceAll(sReplace, Matcher.quoteReplacement(sLocation.replace("'", "''")));
			
			log.debug("Query executing:"+sQuery);
			stat = con.createStatement();
			rsWynik = stat.executeQuery(sQuery);
			log.debug("Query executed");
			while(rsWynik.next())
			{
				sPrefix = rsWynik.getString("prefix");
			}
			}
			finally
			{
				// The nested finally blocks still close the statement and the connection if
				// closing the result set throws.
				try { if (rsWynik != null) rsWynik.close(); }
				finally
				{
					try { if (stat != null) stat.close(); }
					finally { if (con != null) con.close(); }
				}
			}
			
			
		}
		catch(Exception ex)
		{
			log.error(ex.getMessage(), ex);
			throw new Exception("Error in function:" + ex.getMessage(), ex);
		}
		return sPrefix;
	}
	
	//pobiera organizational unit dla usera
	
	public static String getOuForUser(String sUserName) {
		String sReuslt = null;
		 OrganizationalUnitFinder organizationalUnitFinder = FinderFactory.getOrganizationalUnitFinder();
		 List<OrganizationalUnit> organizationalUnits = organizationalUnitFinder.findByUserName(sUserName);
		 for (OrganizationalUnit organizationalUnit : organizationalUnits) {
			//bierzemy pierwsza jednostke uzytkownika
			sReuslt = organizationalUnit.getName();
			break;
		 }
	  return sReuslt; 
	}
	
}
