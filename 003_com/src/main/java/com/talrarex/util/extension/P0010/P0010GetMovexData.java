/*
 * Reads one accounting document's header data from an external database over a JDBC-ODBC
 * connection and copies it into Shark workflow output parameters. Both execute overloads follow
 * the same path. They ask DBInterface for the connection data of the given company, division and
 * library, and load the SQL template stored under the Shark property P0010.Zapytanie. They splice
 * in the $(BIBL), $(cono) and $(Divi) tokens as literal text, and toParameterizedQuery turns the
 * document-number and user tokens into JDBC placeholders. Every result row overwrites the outputs,
 * so with several rows the last one wins. Amounts are sign-flipped and multiplied by the exchange
 * rate, and eight-character dates get dashes. ReplaceMovexFonts maps configured character codes in
 * the supplier name; only the longer overload uses it.
 */
package com.talrarex.util.extension.P0010;

import com.talrarex.util.Tools;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

/**
 * 
 * Funkcja pobiera z bazy programu MOVEX potrzene dane do obiegu <br/>
 * 
 */
public class P0010GetMovexData {
     /**
      * Shared by both execute overloads and ReplaceMovexFonts; debug output covers the query text,
      * connection data with the password masked, and each row read.
      */
     public static Logger log =
                                 Logger.getLogger(P0010GetMovexData.class);

     /**
      * Longer overload: besides the common outputs it binds i_movexid as the userNumber token,
      * fills o_metoda_platnosci, and writes the row's document number back into io_Numer_dowodu.
      * If no row is returned, o_Numer_faktury, o_Kwota_netto, o_Kwota_brutto and o_Dostawca_ID
      * keep the values set at the start and every other output is left as it was. Any failure is
      * logged and rethrown as a plain Exception whose message starts with the class name.
      */
     public static void execute(AppParameter i_Company,
                                AppParameter i_Division,
                                AppParameter i_Library,
                                AppParameter io_Numer_dowodu,
                                AppParameter o_Dostawca_ID,
                                AppParameter o_Dostawca,
                                AppParameter o_Nip,
                                AppParameter o_Kwota_netto,
                                AppParameter o_Kwota_brutto,
                                AppParameter o_Vat,
                                AppParameter o_Waluta,
                                AppParameter o_Kurs_waluty,
                                AppParameter o_Numer_faktury,
                                AppParameter o_Data_faktury,
                                AppParameter o_DataKsiegowania,
                                AppParameter o_Data_wplywu,
                                AppParameter o_Kwota_netto_PLN,
                                AppParameter o_Vat_PLN,
                                AppParameter o_Kwota_brutto_PLN,
                                AppParameter o_Termin_zaplaty,
                                AppParameter i_movexid,
                                AppParameter o_metoda_platnosci)throws Exception {

            log.debug("*************P0010GetMovexData.execute( )****************************");
            try {
                        // The_value must hold a String; any other type raises ClassCastException,
                        // which the outer catch wraps like every other failure.
                        String Cono = (String) i_Company.the_value;
                        String Divi = (String) i_Division.the_value;
                        String bibl = (String) i_Library.the_value;

                        //=======================
                        //only stubb ta data
                        //=======================
                        o_Numer_faktury.the_value = "test";
                        // The casts make the_value hold a Double, the same type the row loop later
                        // writes into these outputs.
                        o_Kwota_netto.the_value = (double)1230;
                        o_Kwota_brutto.the_value = (double)1000;
                        o_Dostawca_ID.the_value = "70435";

                        // The returned map is read by the keys dnsname, dbusername and dbpassword;
                        // a missing key yields null, and a null DSN name makes the URL
                        // "jdbc:odbc:null".
                        DBInterface dbi = new DBInterface();
                        HashMap<String,String> hmConnectionParams =
                                                dbi.getMovexConnectionData(Cono, Divi, bibl);


                        String sDNSName = hmConnectionParams.get("dnsname");
                        String sDBUserName = hmConnectionParams.get("dbusername");
                        String sDBPassword = hmConnectionParams.get("dbpassword");
                        // The DSN name is used as an ODBC data source name, e.g. "ABC" gives
                        // "jdbc:odbc:ABC".
                        String DATABASE_URL = "jdbc:odbc:"+sDNSName;

                        log.debug("Read query:");

                        // If the property lookup yields null, the replaceAll below throws
                        // NullPointerException, which ends the call through the outer catch.
                        String sQuery = Shark.getInstance().getProperties().getProperty("P0010.Zapytanie");
                        log.debug("query:"+sQuery);
                        // Strips every double-quote character from the template, so SELECT "A"
                        // FROM T becomes SELECT A FROM T before any token is replaced.
                        sQuery = sQuery.replaceAll("[\"]", "");
                        log.debug("query2:"+sQuery);

                        log.debug("sQuery:"+sQuery);
                        log.debug("sDNSName:"+sDNSName);
                        log.debug("sDBUserName:"+sDBUserName);
                        log.debug("sDBPassword:****");


                        // These two values are not spliced into the SQL text; toParameterizedQuery
                        // binds them as statement parameters.
                        String sNrMovex = (String) io_Numer_dowodu.the_value;
                        String sMovexId = (String) i_movexid.the_value;

                        log.debug("Zamieniam zapytanie: " + sQuery);

                        // Token names are case-sensitive: $(BIBL), $(cono) and $(Divi) must appear
                        // exactly so. The first replace is literal, but replaceAll reads Cono and
                        // Divi as replacement strings, so a '$' or '\' in them is taken as a group
                        // reference or escape.
                        sQuery = sQuery.replace("$(BIBL)", bibl);
                        sQuery = sQuery.replaceAll("(\\$\\(cono\\))", Cono);
                        sQuery = sQuery.replaceAll("(\\$\\(Divi\\))", Divi);
                        // Maps token names to values; toParameterizedQuery fills lValues with one
                        // value per placeholder, in the order the tokens appear in the text.
                        Map<String,String> hmValues = new HashMap<String,String>();
                        hmValues.put("numer_dziennika", sNrMovex);
                        hmValues.put("userNumber", sMovexId);
                        List<String> lValues = new ArrayList<String>();
                        // Example: WHERE D = '$(numer_dziennika)' AND U = $(userNumber) becomes
                        // WHERE D = ? AND U = ?, with lValues holding sNrMovex and then sMovexId.
                        // A token used twice adds its value twice.
                        sQuery = toParameterizedQuery(sQuery, hmValues, lValues);

                        log.debug("Querry: " + sQuery);

                        Connection con = null;

                        String DRIVER_NAME = "sun.jdbc.odbc.JdbcOdbcDriver";
                        // Loading the bridge driver class registers it with DriverManager, so the
                        // jdbc:odbc URL can be resolved; if the class is absent,
                        // ClassNotFoundException ends the call through the outer catch.
                        Class.forName(DRIVER_NAME);

                        try {
                                log.debug("Próba połączenia do bazy DB2 na AS400");
                                // The connection is opened here and closed in the finally block
                                // below, whatever happens in between.
                                con = DriverManager.getConnection(DATABASE_URL,
                                                                  sDBUserName,
                                                                  sDBPassword);
                                log.debug("Nawiązano połączenie do bazy DB2 na AS400");
                                // If the connection reports closed, no query runs and the outputs
                                // keep their earlier values.
                                if (!con.isClosed()) {
                                        PreparedStatement st = null;
                                        st = con.prepareStatement(sQuery);
                                        // JDBC parameter indexes start at 1, hence k + 1; the
                                        // order must match the placeholders produced by
                                        // toParameterizedQuery.
                                        for (int k = 0; k < lValues.size(); k++) {
                                            st.setString(k + 1, lValues.get(k));
                                        }
                                        ResultSet rs = null;
                                        log.debug("Querry: " + sQuery);
                                        rs = st.executeQuery();
                                        log.debug("Querry completed");
                                        // No break: each row overwrites every output, so with
                                        // several rows the outputs describe the last one.
                                        while(rs.next()){
                                                o_Dostawca_ID.the_value=rs.getString("NrDostawcy");
                                                if(o_Dostawca_ID.the_value!=null){
                                                	o_Dostawca_ID.the_value = ((String)o_Dostawca_ID.the_value).trim();
                                                }

                                                String sDostawca = rs.getString("NazwaDostawcy");

                                                // Null passes through ReplaceMovexFonts unchanged;
                                                // any other name has its configured character codes
                                                // mapped before the trim below.
                                                sDostawca = ReplaceMovexFonts(sDostawca);

                                                o_Dostawca.the_value= sDostawca;
                                                if(o_Dostawca.the_value!=null){
                                                    o_Dostawca.the_value = ((String)o_Dostawca.the_value).trim();
                                                }


                                                o_Nip.the_value=rs.getString("NIP");
                                                if(o_Nip.the_value!=null){
                                                    o_Nip.the_value = ( (String) o_Nip.the_value).trim();
                                                }



                                                o_Numer_faktury.the_value=rs.getString("NrFaktury");
                                                if(o_Numer_faktury.the_value!=null){
                                                    o_Numer_faktury.the_value = ( (String) o_Numer_faktury.the_value).trim();
                                                }



                                                float fKwotaBruttoTemp = 0;
                                                double dKwotaBruttoTemp = 0;
                                                // Tries getDouble first; if the driver throws for
                                                // this column, getFloat is used instead, and the
                                                // float value is widened to double.
                                                try{
                                                    log.debug("Try read d1KwotaBruttoTemp");
                                                    dKwotaBruttoTemp = rs.getDouble("Kwotabrutto_waluta");
                                                    log.debug("P0010GetDataFromM3 d1KwotaBruttoTemp:"+dKwotaBruttoTemp);
                                                }catch (Exception e) {
                                                    fKwotaBruttoTemp = rs.getFloat("Kwotabrutto_waluta");
                                                    log.debug("P0010GetDataFromM3 fKwotaBruttoTemp:"+fKwotaBruttoTemp);
                                                    dKwotaBruttoTemp = fKwotaBruttoTemp;
                                                }


                                                // Flips the stored sign, e.g. -1230.0 becomes
                                                // 1230.0. Zero is skipped because 0 * -1 gives -0.0
                                                // for a double.
                                                if(dKwotaBruttoTemp!=0){dKwotaBruttoTemp = dKwotaBruttoTemp*(-1);}

                                                o_Kwota_brutto.the_value=dKwotaBruttoTemp;
                                                o_Waluta.the_value=rs.getString("Waluta");
                                                // For SQL NULL getDouble returns 0, which makes all
                                                // three PLN amounts below 0.
                                                double dKursWaluty =  rs.getDouble("Kurs_waluty");
                                                o_Kurs_waluty.the_value= dKursWaluty;

                                                log.debug("Try read kwotaVAT.");
                                                double dTempVAT = rs.getDouble("kwotaVAT");
                                                log.debug("P0010GetDataFromM3 dTempVAT:"+dTempVAT);


                                                // Flipped with no zero check, so a zero VAT is
                                                // stored as -0.0.
                                                dTempVAT = dTempVAT*(-1);
                                                o_Vat.the_value=dTempVAT;
                                                double dKwotaNetto = 0;
                                                // Net is gross minus VAT after both flips: stored
                                                // -1230 and -230 give 1230 - 230 = 1000. If
                                                // o_Kwota_netto were null, dKwotaNetto would stay 0
                                                // for the PLN value below.
                                                if(o_Kwota_netto!=null){
                                                        dKwotaNetto=dKwotaBruttoTemp-dTempVAT;
                                                        o_Kwota_netto.the_value=dKwotaNetto;
                                                        log.debug("P0010GetDataFromM3 o_kwotaNetto:"+o_Kwota_netto.the_value);
                                                }
                                                // PLN values are the rate times the currency
                                                // amounts: rate 4.5 and net 1000 give 4500.0.
                                                o_Kwota_netto_PLN.the_value= dKursWaluty *  dKwotaNetto;
                                                o_Vat_PLN.the_value= dKursWaluty *  dTempVAT;
                                                o_Kwota_brutto_PLN.the_value= dKursWaluty *  dKwotaBruttoTemp;


                                                // Turns an eight-character YYYYMMDD value into
                                                // YYYY-MM-DD, e.g. "12345678" becomes "1234-56-78".
                                                // Blank values and values of any other length pass
                                                // through unchanged. This column is not trimmed
                                                // first, so trailing padding keeps it unformatted.
                                                String sDataFaktury = rs.getString("Data_Faktury");
                                                if(StringUtils.isNotBlank(sDataFaktury)){
	                                                if(sDataFaktury.length()==8){
	                                                	sDataFaktury = sDataFaktury.substring(0, 4)+"-"+sDataFaktury.substring(4,6)+"-"+sDataFaktury.substring(6,8);
	                                                	
	                                                }
                                                }
                                                o_Data_faktury.the_value=sDataFaktury;
                                                String sDataWplywu = rs.getString("Data_wplywu");
                                                // Unlike the other three dates, this one is trimmed
                                                // before the length check; StringUtils.trim returns
                                                // null for null.
                                                sDataWplywu = StringUtils.trim(sDataWplywu);
                                                if(StringUtils.isNotBlank(sDataWplywu)){
	                                                if(sDataWplywu.length()==8){
	                                                	sDataWplywu = sDataWplywu.substring(0, 4)+"-"+sDataWplywu.substring(4,6)+"-"+sDataWplywu.substring(6,8);
	                                                	
	                                                }
                                                }
                                                o_Data_wplywu.the_value = sDataWplywu;
                                                // Same formatting rule as the invoice date, without
                                                // trimming.
                                                String sDataKsiegowa = rs.getString("DataKsiegowa");
                                                if(StringUtils.isNotBlank(sDataKsiegowa)){
	                                                if(sDataKsiegowa.length()==8){
	                                                	sDataKsiegowa = sDataKsiegowa.substring(0, 4)+"-"+sDataKsiegowa.substring(4,6)+"-"+sDataKsiegowa.substring(6,8);
	                                                	
	                                                }
                                                }
                                                o_DataKsiegowania.the_value=sDataKsiegowa;
                                                // Same formatting rule, without trimming.
                                                String sTerminZaplaty = rs.getString("Termin_zaplaty");
                                                if(StringUtils.isNotBlank(sTerminZaplaty)){
	                                                if(sTerminZaplaty.length()==8){
	                                                	sTerminZaplaty = sTerminZaplaty.substring(0, 4)+"-"+sTerminZaplaty.substring(4,6)+"-"+sTerminZaplaty.substring(6,8);
	                                                	
	                                                }
                                                }
                                                o_Termin_zaplaty.the_value=sTerminZaplaty;

                                                // Replaces the caller's document number with the one
                                                // from the row, so after the call io_Numer_dowodu
                                                // holds the last row's value.
                                                sNrMovex = rs.getString("NumerDowodu");
                                                log.debug("numer_dowodu:" + sNrMovex);
                                                io_Numer_dowodu.the_value=sNrMovex;

                                                // Copied as read, without trimming or a null check.
                                                String sMetoda_platnosci = rs.getString("MetodaPlatnosci");
                                                log.debug("o_metoda_platnosci:" + sMetoda_platnosci);
                                                o_metoda_platnosci.the_value = sMetoda_platnosci;
                                                log.debug( "P0010GetMovexData Find new row:"
                                                        +o_Dostawca_ID.the_value +" , "
                                                        +o_Dostawca.the_value +" , "
                                                        +o_Nip.the_value +" , "
                                                        +io_Numer_dowodu.the_value +" , "
                                                        +o_Numer_faktury.the_value +" , "
                                                        +o_Kwota_brutto.the_value +" , "
                                                        +o_Waluta.the_value +" , "
                                                        +o_Kurs_waluty.the_value +" , "
                                                        +o_Vat.the_value +" , "
                                                        +o_Data_faktury.the_value +" , "
                                                        +o_Data_wplywu.the_value +" , "
                                                        +o_DataKsiegowania.the_value);
                                        }
                                        log.debug("End Querry");
                                        // Result set and statement are closed here only when the
                                        // loop finishes normally; the finally block closes the
                                        // connection in every case.
                                        if (rs != null){
                                            rs.close();
                                        }
                                        if (st != null){
                                            st.close();
                                        }

                                }
                        }
                        catch (Exception e) {
                            // Logs and rethrows. The finally block still closes the connection,
                            // and the outer catch wraps the exception again.
                            log.error("Exception: " + e.getMessage(), e);
                            throw e;
                        }
                        finally {
                            try {
                                    if (con != null){
                                        con.close();
                                    }
                            }
                            catch (SQLException e) {
                                log.debug("P0010GetMovexData - Problems while executing procedure");
                                // An exception thrown here replaces any exception already on its
                                // way out of the try block.
                                throw new Exception("P0010GetMovexData - Problems while executing procedure:"+e.getMessage());

                            }
                        }

                        log.debug("P0010GetMovexData ended");

            }
            catch (Exception e){
                // Every failure is wrapped into a new Exception with only its message text; the
                // stack trace of the cause appears only in this log entry.
                log.error("P0010GetMovexData - Problems while executing procedure:"+e.getMessage(), e);
                throw new Exception("P0010GetMovexData - Problems while executing procedure:"+e.getMessage());
            }
            return;
     }


   /**
    * Shorter overload: it has no user id or payment method, binds only the document-number token
    * and leaves io_Numer_dowodu unchanged. It does not map supplier-name characters and sets no
    * starting values. Because Class.forName sits inside the outer try, its failure is wrapped too,
    * and every failure reaches the caller as a RuntimeException with the cause chained.
    */
   public static void execute(AppParameter i_Company,
           AppParameter i_Division,
           AppParameter i_Library,
           AppParameter io_Numer_dowodu,
           AppParameter o_Dostawca_ID,
           AppParameter o_Dostawca,
           AppParameter o_Nip,
           AppParameter o_Kwota_netto,
           AppParameter o_Kwota_brutto,
           AppParameter o_Vat,
           AppParameter o_Waluta,
           AppParameter o_Kurs_waluty,
           AppParameter o_Numer_faktury,
           AppParameter o_Data_faktury,
           AppParameter o_DataKsiegowania,
           AppParameter o_Data_wplywu,
           AppParameter o_Kwota_netto_PLN,
           AppParameter o_Vat_PLN,
           AppParameter o_Kwota_brutto_PLN,
           AppParameter o_Termin_zaplaty) throws ClassNotFoundException {

log.debug("*************P0010GetMovexData.execute( )****************************");
try {
        String Cono = (String) i_Company.the_value;
        String Divi = (String) i_Division.the_value;
        String bibl = (String) i_Library.the_value;

        // Read but never written back in this overload.
        String sNrMovex = (String) io_Numer_dowodu.the_value;

        DBInterface dbi = new DBInterface();
        HashMap<String,String> hmConnectionParams =
                                dbi.getMovexConnectionData(Cono, Divi, bibl);


        String sDNSName = hmConnectionParams.get("dnsname");
        String sDBUserName = hmConnectionParams.get("dbusername");
        String sDBPassword = hmConnectionParams.get("dbpassword");
        String DATABASE_URL = "jdbc:odbc:"+sDNSName;
        log.debug("Read query:");
        String sQuery = Shark.getInstance().getProperties().getProperty("P0010.Zapytanie");
        log.debug("query:"+sQuery);

        // Same quote stripping as the longer overload, applied before the tokens are replaced.
        sQuery = sQuery.replaceAll("[\"]", "");


        log.debug("query2:"+sQuery);

        log.debug("sQuery:"+sQuery);
        log.debug("sDNSName:"+sDNSName);
        log.debug("sDBUserName:"+sDBUserName);
        log.debug("sDBPassword:****");

        log.debug("Zamieniam zapytanie: " + sQuery);

        // Same case-sensitive token rules as the longer overload; Cono and Divi are again taken as
        // regex replacement strings.
        sQuery = sQuery.replace("$(BIBL)", bibl);
        sQuery = sQuery.replaceAll("(\\$\\(cono\\))", Cono);
        sQuery = sQuery.replaceAll("(\\$\\(Divi\\))", Divi);
        Map<String,String> hmValues = new HashMap<String,String>();
        // Only numer_dziennika is supplied, so a $(userNumber) token in the shared template stays
        // in the SQL as literal text; toParameterizedQuery leaves names absent from the map
        // untouched.
        hmValues.put("numer_dziennika", sNrMovex);
        List<String> lValues = new ArrayList<String>();
        sQuery = toParameterizedQuery(sQuery, hmValues, lValues);

        log.debug("             Querry: " + sQuery);

        Connection con = null;

        String    DRIVER_NAME = "sun.jdbc.odbc.JdbcOdbcDriver";
        Class.forName(DRIVER_NAME);

        try {
                log.debug("Próba połączenia do bazy DB2 na AS400");
                // Closed in the finally block below.
                con = DriverManager.getConnection(DATABASE_URL, sDBUserName, sDBPassword);
                log.debug("Nawiązano połączenie do bazy DB2 na AS400");
                if (!con.isClosed()) {
                        PreparedStatement st = null;
                        st = con.prepareStatement(sQuery);
                        // Placeholder indexes are 1-based and follow lValues order.
                        for (int k = 0; k < lValues.size(); k++) {
                                st.setString(k + 1, lValues.get(k));
                        }
                        ResultSet rs = null;
                        log.debug("Querry: " + sQuery);
                        rs = st.executeQuery();
                        log.debug("Querry completed");
                        // As in the longer overload, the last row's values are the ones left in
                        // the outputs.
                        while(rs.next()){
                                o_Dostawca_ID.the_value=rs.getString("NrDostawcy");
                                if(o_Dostawca_ID.the_value!=null){
                                	o_Dostawca_ID.the_value = ((String)o_Dostawca_ID.the_value).trim();
                                }


                                // Trimmed only; the name's characters are not mapped here.
                                o_Dostawca.the_value=rs.getString("NazwaDostawcy");
                                if(o_Dostawca.the_value!=null){
                                	o_Dostawca.the_value = ((String)o_Dostawca.the_value).trim();
                                }


                                o_Nip.the_value=rs.getString("NIP");
                                if(o_Nip.the_value!=null){
                                	o_Nip.the_value = ((String)o_Nip.the_value).trim();
                                }


                                o_Numer_faktury.the_value=rs.getString("NrFaktury");
                                if(o_Numer_faktury.the_value!=null){
                                	o_Numer_faktury.the_value = ((String)o_Numer_faktury.the_value).trim();
                                }

                                float fKwotaBruttoTemp = 0;
                                double dKwotaBruttoTemp = 0;
                                // Same getDouble-then-getFloat fallback as the longer overload.
                                try{
                                    log.debug("Try read d1KwotaBruttoTemp");
                                    dKwotaBruttoTemp = rs.getDouble("Kwotabrutto_waluta");
                                    log.debug("P0010GetDataFromM3 d1KwotaBruttoTemp:"+dKwotaBruttoTemp);
                                }catch (Exception e) {
                                    fKwotaBruttoTemp = rs.getFloat("Kwotabrutto_waluta");
                                    log.debug("P0010GetDataFromM3 fKwotaBruttoTemp:"+fKwotaBruttoTemp);
                                    dKwotaBruttoTemp = fKwotaBruttoTemp;
                                }
                                // Zero stays 0.0 rather than -0.0; any other value changes sign.
                                if(dKwotaBruttoTemp!=0){dKwotaBruttoTemp = dKwotaBruttoTemp*(-1);}
                                o_Kwota_brutto.the_value=dKwotaBruttoTemp;

                                o_Waluta.the_value=rs.getString("Waluta");
                                double dKursWaluty = rs.getDouble("Kurs_waluty");
                                o_Kurs_waluty.the_value=dKursWaluty;

                                double dTempVAT = rs.getDouble("kwotaVAT");
                                // Flipped with no zero check, so zero becomes -0.0.
                                dTempVAT = dTempVAT*(-1);
                                o_Vat.the_value=dTempVAT;
                                double dKwotaNetto = 0;
                                if(o_Kwota_netto!=null){
                                        // Net = flipped gross - flipped VAT, e.g. 1230 - 230 =
                                        // 1000.
                                        dKwotaNetto=dKwotaBruttoTemp-dTempVAT;
                                        o_Kwota_netto.the_value=dKwotaNetto;
                                        log.debug("P0010GetDataFromM3 o_kwotaNetto:"+o_Kwota_netto.the_value);
                                }




                                // For SQL NULL the rate reads as 0, and all three products then
                                // become 0.
                                o_Kwota_netto_PLN.the_value= dKursWaluty *  dKwotaNetto;
                                o_Vat_PLN.the_value= dKursWaluty *  dTempVAT;
                                o_Kwota_brutto_PLN.the_value= dKursWaluty *  dKwotaBruttoTemp;



                                // YYYYMMDD becomes YYYY-MM-DD; blank values or other lengths stay
                                // as read, and this value is not trimmed first.
                                String sDataFaktury = rs.getString("Data_Faktury");
                                if(StringUtils.isNotBlank(sDataFaktury)){
	                                if(sDataFaktury.length()==8){
	                                	sDataFaktury = sDataFaktury.substring(0, 4)+"-"+sDataFaktury.substring(4,6)+"-"+sDataFaktury.substring(6,8);
	                                	
	                                }
                                }
                                
                                o_Data_faktury.the_value=sDataFaktury;
                                String sDataWplywu = rs.getString("Data_wplywu");
                                // This date alone is trimmed before the length check.
                                sDataWplywu = StringUtils.trim(sDataWplywu);
                                if(StringUtils.isNotBlank(sDataWplywu)){
	                                if(sDataWplywu.length()==8){
	                                	sDataWplywu = sDataWplywu.substring(0, 4)+"-"+sDataWplywu.substring(4,6)+"-"+sDataWplywu.substring(6,8);
	                                	
	                                }
                                }
                                o_Data_wplywu.the_value = sDataWplywu;
                                // Same formatting rule, without trimming.
                                String sDataKsiegowa = rs.getString("DataKsiegowa");
                                if(StringUtils.isNotBlank(sDataKsiegowa)){
	                                if(sDataKsiegowa.length()==8){
	                                	sDataKsiegowa = sDataKsiegowa.substring(0, 4)+"-"+sDataKsiegowa.substring(4,6)+"-"+sDataKsiegowa.substring(6,8);
	                                	
	                                }
                                }
                                o_DataKsiegowania.the_value=sDataKsiegowa;
                                // Same formatting rule, without trimming.
                                String sTerminZaplaty = rs.getString("Termin_zaplaty");
                                if(StringUtils.isNotBlank(sTerminZaplaty)){
	                                if(sTerminZaplaty.length()==8){
	                                	sTerminZaplaty = sTerminZaplaty.substring(0, 4)+"-"+sTerminZaplaty.substring(4,6)+"-"+sTerminZaplaty.substring(6,8);
	                                	
	                                }
                                }
                                o_Termin_zaplaty.the_value=sTerminZaplaty;



                                log.debug( "P0010GetMovexData Find new row:"
                                        +o_Dostawca_ID.the_value +" , "
                                        +o_Dostawca.the_value +" , "
                                        +o_Nip.the_value +" , "
                                        +o_Numer_faktury.the_value +" , "
                                        +o_Kwota_brutto.the_value +" , "
                                        +o_Waluta.the_value +" , "
                                        +o_Kurs_waluty.the_value +" , "
                                        +o_Vat.the_value +" , "
                                        +o_Data_faktury.the_value +" , "
                                        +o_Data_wplywu.the_value +" , "
                                        +o_DataKsiegowania.the_value);
                        }
                        log.debug("End Querry");
                        // Closed only on normal completion; the connection is closed in finally
                        // regardless.
                        if (rs != null)
                                rs.close();
                        if (st != null)
                                st.close();

                }
        } catch (Exception e) {
                // Logged at debug level only; the outer catch logs and wraps it again.
                log.debug("Exception: " + e.getMessage());
                throw e;
        } finally {
                try {
                        if (con != null)
                                con.close();
                } catch (SQLException e) {
                        log.debug("P0010GetMovexData - Problems while executing procedure");
                        // Thrown from finally, so it replaces any exception already pending from
                        // the try block.
                        throw new Exception("P0010GetMovexData - Problems while executing procedure:"+e.getMessage());
                }
        }

        log.debug("P0010GetMovexData ended");
}catch (Exception e){
    log.debug("P0010GetMovexData - Problems while executing procedure:"+e.getMessage(), e);
    // Unlike the longer overload, the cause is chained into the RuntimeException.
    throw new RuntimeException("P0010GetMovexData - Problems while executing procedure:"+e.getMessage(), e);
}

    }

    /**
     * Rewrites each $(numer_dziennika) or $(userNumber) token whose name is a key of hmValues as a
     * JDBC '?' and appends that key's value to lValues in order of appearance. Tokens with other
     * names are not matched by the pattern. Matched names missing from hmValues are copied through
     * unchanged. Returns the rewritten SQL; lValues is filled as a side effect and must start
     * empty for the indexes to line up.
     */
    private static String toParameterizedQuery(String sQuery, Map<String,String> hmValues, List<String> lValues) {
        // Group 1 optionally captures one single quote and \1 requires the same quote after the
        // token, so '$(x)' loses both quotes. In '$(x) with no closing quote, group 1 backtracks
        // to empty, only $(x) is replaced, and the leading quote stays.
        Matcher m = Pattern.compile("('?)\\$\\((numer_dziennika|userNumber)\\)\\1").matcher(sQuery);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String sName = m.group(2);
            if (!hmValues.containsKey(sName)) {
                // The matched text contains '$', which appendReplacement would read as a group
                // reference; quoteReplacement keeps it literal.
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
                continue;
            }
            lValues.add(hmValues.get(sName));
            // The whole match, including any surrounding quotes, becomes a single placeholder.
            m.appendReplacement(sb, "?");
        }
        // Copies the text after the last match; with no match the query is returned unchanged.
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * 
     * @param sInputString - ciąg wejściowy ze zlaszanymi polskimi znakami
     */
    public static String ReplaceMovexFonts(String sInputString){
        // Returns null for null input. Otherwise each character whose code appears in the
        // P0010.MovexFonts list is replaced by "/" plus the entry at the same index in
        // P0010.PolishFonts, and the result goes through Tools.decodeJavaUTF8String.
        log.info("ReplaceMovexFonts:"+sInputString);
        if (sInputString == null) {
            return null;
        }
        // Both lists are comma-separated and paired by index. If either property is null, the
        // split below throws NullPointerException.
        String sPolishFonts = Shark.getInstance().getProperties().getProperty("P0010.PolishFonts");
        String sMovexFonts = Shark.getInstance().getProperties().getProperty("P0010.MovexFonts");
        log.debug("sPolishFonts:"+sPolishFonts);
        log.debug("sMovexFonts:"+sMovexFonts);

        // Splits on every comma; the parentheses only form a group and do not change the result.
        // Trailing empty entries are dropped.
        String asPolishFonts[] = sPolishFonts.split("(,)");
        String asMovexFonts[] = sMovexFonts.split("(,)");

        // The length is re-read on each pass, and the string grows as characters are replaced, so
        // the scan also walks over the inserted "/" text.
        for(int i = 0; i<sInputString.length();i++){
            char c = sInputString.charAt(i);
            String sMovexChar = c+"";
            // For a character outside a surrogate pair this equals (int) c; at a high surrogate it
            // is the full code point of the pair.
            int iUnicodChar = sInputString.codePointAt(i);

            log.debug("c:"+i+":"+c+":"+iUnicodChar);
            for(int j = 0; j<asMovexFonts.length; j++){
                // Each entry must parse as an integer, or NumberFormatException ends the call. The
                // PolishFonts list needs an entry at every matching index, or the array access
                // throws.
                int iMovexChar = new Integer(asMovexFonts[j]);
                if(iUnicodChar==iMovexChar){
                    String sPolishCode = "/"+asPolishFonts[j];
                    // ReplaceAll treats the character as a regular expression and rewrites all its
                    // occurrences at once, so later positions of the same character are already
                    // replaced when the loop reaches them. Example: with code list "120" and
                    // replacement list "P1", "axbx" becomes "a/P1b/P1".
                    sInputString = sInputString.replaceAll(sMovexChar, sPolishCode);
                    log.info("ReplaceMovexFonts out:"+sInputString);
                }
            }
        }
        log.info("ReplaceMovexFonts out: "+sInputString);
        // Returns whatever Tools.decodeJavaUTF8String makes of the slash-prefixed codes; the
        // mapping above exists to feed that call.
        sInputString = Tools.decodeJavaUTF8String(sInputString);
        log.info("ReplaceMovexFonts out: "+sInputString);
        return sInputString;
    }

}
