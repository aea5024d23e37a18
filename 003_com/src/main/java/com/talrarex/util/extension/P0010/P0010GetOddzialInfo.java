/*
 * Fills a workflow activity's output parameters for one plant (zaklad) from three Hibernate
 * queries run through CreateQuery. The first reads a single configuration row (counter, branch,
 * company, division, library, position). The second joins the plant's categories with newlines.
 * The third reads the positions for the chosen category, which DBInterface turns into user names.
 * The registering user's number then comes from UserService. executeOld takes the same path but
 * resolves one position string as a whole and, when the document-number output is empty, fills it
 * from a property-driven query run over a JDBC-ODBC connection.
 */
package com.talrarex.util.extension.P0010;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.util.ServiceFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

/**
 * Stateless holder of two static tool-agent entry points; neither method keeps state between
 * calls, so they can be called in any order.
 */
public class P0010GetOddzialInfo 
{
	/**
	 * Shared by both methods; both log the same header text, so log lines alone do not tell which
	 * method ran.
	 */
	public static Logger log = Logger.getLogger(P0010GetOddzialInfo.class);
	
	/**
	 * Parameters prefixed i_ are read and those prefixed o_ are written through their the_value
	 * field. Outputs are assigned one by one, so a failure part-way leaves earlier outputs
	 * (o_osoba_opisujaca first) already set. Any error is logged and replaced by an Exception with
	 * a fixed message and no cause.
	 */
	public static void execute(AppParameter i_zaklad, AppParameter i_kategoria, AppParameter i_osoba_rejestrujaca,
			AppParameter o_jednostka_organizacyjna, AppParameter o_osoba_opisujaca, AppParameter o_max_powtorzen, 
			AppParameter o_Company, AppParameter o_Division, AppParameter o_Library, AppParameter o_kategoria,
			AppParameter o_movexid)
	throws Exception
	{
		log.debug("*************P0010GetOddzialInfo.execute( )****************************");

		try
		{
		//********************************Definicja zmiennych*************************

		//tresc zapytania
		String  sQuery; 
		
		//obiekt sluzacy do tworzenia dynamicznych zapytan select
		CreateQuery  queryCreator;
		
		//lista przygotowanych rowsow w postaci obiektow
		List<Object[]> result;
		
		//interfejs do wykonywania wszelkich operacji na bazie danych
		DBInterface dbInterface; 
		
		//przechowuje mapowanie kolumn to ich typ w wyniku wykonywania zapytaania
		LinkedHashMap<String, Type> hmQueryIds;
		
		//struktura przechowujaca przekazywane warunki do zapytania
		HashMap<String, String> hmWhereCondition;
		
		//przedstawia jedno wiersz w wyniku
		Object row;
		
		//przedstawia jedna wartosc w wyniku
		Object column;
		
		//do iterowania nad kolekcja zawierajaca dane pobrane z bazy 
		String sQueryIdsKeyIterator;
		
		//zmienne do przechowywania wartosci z bazy 
		//nazwa stanowiska
		String tmp_stanowisko;
		
		//nazwa kategori, oddzialu i zakladu
		String tmp_kategoria;
		String tmp_division;
		String tmp_company;
		String tmp_library;
		String tmp_licznik;
		String tmp_oddzial;
		
		//nazwa osoby zlecajacej zdarzenie 
		String sUserName;
		
		//liczba oznaczajaca numer kolumny w wierszu
		int i;
		
		//**************************************inicjalizacja obiektow************************
		dbInterface= new DBInterface();
		
		// A LinkedHashMap is required: the read loop below pairs keys with row positions by
		// insertion order, so the puts must follow the SELECT column order (licznik at 0 through
		// stanowisko at 5).
		hmQueryIds=new LinkedHashMap<String, Type>();
		hmWhereCondition= new HashMap<String,String>();

		//****************************************' uzupelnienie kolekcji danymi****************
		hmQueryIds.put("licznik", StandardBasicTypes.STRING);
		hmQueryIds.put("oddzial", StandardBasicTypes.STRING);
		hmQueryIds.put("company", StandardBasicTypes.STRING);
		hmQueryIds.put("division", StandardBasicTypes.STRING);
		hmQueryIds.put("library", StandardBasicTypes.STRING);
		hmQueryIds.put("stanowisko", StandardBasicTypes.STRING);
		
		// The plant value must be a String, otherwise the cast throws and the call ends in the
		// generic exception.
		hmWhereCondition.put("zaklad", (String)i_zaklad.the_value);

		//**********************-Pobieranie stanowisko z bazy danych*******************
		sQuery="SELECT licznik, oddzial, company, division, library, stanowisko FROM pm_cust_swd_zaklad WHERE zaklad=(:zaklad)";
		queryCreator=new CreateQuery();
		// The loop below assumes each result element is an Object[] whose entries follow the
		// hmQueryIds key order.
		result=queryCreator.createHibrenateQuery(sQuery, 0, 0, hmQueryIds, hmWhereCondition);
		
		//**************************Sczytywanie danych z rezultatu************************
		Set<String> setQueryIds=hmQueryIds.keySet();
		// Empty defaults stay in place when no row matches; tmp_licznik then stays "" and the Long
		// conversion near the end throws NumberFormatException.
		tmp_licznik="";
		tmp_oddzial="";
		tmp_company="";
		tmp_library="";
		tmp_stanowisko="";
		tmp_division="";
		// Each row overwrites the previous values, so with several matching rows the last one
		// wins.
		for (Object[] row_iterator:result)
		{		
			i=0;
			// i tracks the key's position, e.g. the third key "company" reads row_iterator[2].
			for(String sQueryIdsKeyIterator_iterator:setQueryIds)
			{
				column=row_iterator[i];
				i++;
				sQueryIdsKeyIterator=sQueryIdsKeyIterator_iterator;
		
				// compareToIgnoreCase(...)==0 is a case-insensitive equality test on the column
				// key.
				if ( sQueryIdsKeyIterator.compareToIgnoreCase("licznik")==0)
					tmp_licznik=(String)column;
				else if ( sQueryIdsKeyIterator.compareToIgnoreCase("oddzial")==0)
					tmp_oddzial=(String)column;
				else if ( sQueryIdsKeyIterator.compareToIgnoreCase("company")==0)
					tmp_company=(String)column;
				else if ( sQueryIdsKeyIterator.compareToIgnoreCase("division")==0)
					tmp_division=(String)column;
				else if ( sQueryIdsKeyIterator.compareToIgnoreCase("library")==0)
					tmp_library=(String)column;
				else if ( sQueryIdsKeyIterator.compareToIgnoreCase("stanowisko")==0)
					tmp_stanowisko=(String)column;
				}
		}//for (Object[] row:result)
			
			
			//Utworzenie wspolnych zmiennych dla zapytania 2 i 3
			hmQueryIds.clear();
			// The same two maps are cleared and reused for the next query, so the earlier keys and
			// the zaklad condition must be put again.
			hmQueryIds.put("kategoria", StandardBasicTypes.STRING);
			hmWhereCondition.clear();
			hmWhereCondition.put("zaklad", (String)i_zaklad.the_value);
			
			
			//Pobieranie kategorii zakladu z bazy danych
			sQuery="SELECT kategoria FROM pm_cust_swd_kategoriezaklad WHERE zaklad=(:zaklad) ORDER BY kategoria";
			
			queryCreator=new CreateQuery();
			
			result=queryCreator.createHibrenateQuery(sQuery, 0, 0, hmQueryIds, hmWhereCondition);
			log.debug("Result size :"+result.size()+",result:"+result.toString());
	
			
			setQueryIds=hmQueryIds.keySet();
			tmp_kategoria="";
			Object row_pom;
			// With one selected column each element is used directly as the value and cast to
			// String, not indexed as an array.
			for(int p_iterator=0; p_iterator<result.size(); p_iterator++)
			{
				row_pom=result.get(p_iterator);
				row=row_pom;
				for(String sQueryIdsKeyIterator_iterator:setQueryIds)
				{
					column=row;
					sQueryIdsKeyIterator=sQueryIdsKeyIterator_iterator;
					
					if ( sQueryIdsKeyIterator.compareToIgnoreCase("kategoria")==0)
						{	
							// A newline goes in only once tmp_kategoria is non-blank, so rows
							// "A","B","C" give "A\nB\nC" with no leading or trailing separator.
							if (StringUtils.isNotBlank(tmp_kategoria))
								tmp_kategoria+="\n";
							tmp_kategoria  += (String)column;
						}
				}//for(String sQueryIdsKeyIterator_iterator:setQueryIds)
			}//for row result
			
			
			//Utworzenie wspolnych zmiennych dla zapytania 3
						hmQueryIds.clear();
						hmQueryIds.put("stanowisko", StandardBasicTypes.STRING);
						hmWhereCondition.clear();
						hmWhereCondition.put("zaklad", (String)i_zaklad.the_value);
						// The chosen category input is used only by this third query.
						hmWhereCondition.put("kategoria", (String)i_kategoria.the_value);
			
			//**********************************Pobieranie stanowiska z bazy danych*******************
			sQuery="SELECT stanowisko FROM pm_cust_swd_kategorieZaklad WHERE zaklad=(:zaklad) AND kategoria=(:kategoria)";
			queryCreator=new CreateQuery();
			result=queryCreator.createHibrenateQuery(sQuery, 0, 0, hmQueryIds, hmWhereCondition);
			
			//**********************************Sczytywanie danych z rezultatu************************
			setQueryIds=hmQueryIds.keySet();
			
			String tmp_stanowisko_query3="";
			// If several rows match, each overwrites tmp_stanowisko_query3 and only the last row's
			// value is kept.
			for(int p=0;p<result.size(); p++)
			{
				row=result.get(p);
				for(String sQueryIdsKeyIterator_iterator:setQueryIds)
				{
					column=row;
					sQueryIdsKeyIterator=sQueryIdsKeyIterator_iterator;
					if ( sQueryIdsKeyIterator.compareToIgnoreCase("stanowisko")==0)
					{
						tmp_stanowisko_query3=(String)column;
					}
				}//for(String sQueryIdsKeyIterator_iterator:setQueryIds)
			}//for row result
			//Wyciaganie nazwy uzytkownika na podstawie stanowiska s, ktore ma sobie przypisane 
			String sOsobaOpisujaca="";
			StringBuilder sbOsobaOpisujaca=new StringBuilder(sOsobaOpisujaca);
			// The value is a comma-separated list of position symbols; "S1,S2" yields two lookups
			// joined as "name1;name2". Elements are not trimmed, and an empty string still yields
			// one element "" and one lookup.
			String[] alListaStanowisk=tmp_stanowisko_query3.split(",");
			for(String sStanowisko:alListaStanowisk)
			{
				// The semicolon separator goes in only after the first name.
				if(sbOsobaOpisujaca.length()>0)
					sbOsobaOpisujaca.append(";");
				sbOsobaOpisujaca.append(dbInterface.getUserNameByPositionSymbol(sStanowisko));
			}
			sOsobaOpisujaca=sbOsobaOpisujaca.toString();
			o_osoba_opisujaca.the_value=sOsobaOpisujaca;
			log.debug("o_osoba_opisujaca.the_value:"+o_osoba_opisujaca.the_value);
			 
			// The double negation means "if blank": when no name came from the category's
			// positions, the position from the plant row is tried instead.
			if (!StringUtils.isNotBlank((String)o_osoba_opisujaca.the_value))
			{
				o_osoba_opisujaca.the_value=dbInterface.getUserNameByPositionSymbol(tmp_stanowisko);
				log.debug("o_osoba_opisujaca.the_value:"+o_osoba_opisujaca.the_value);
			}
		o_kategoria.the_value=tmp_kategoria;
		o_Company.the_value=tmp_company;
		o_jednostka_organizacyjna.the_value=tmp_oddzial;
		o_Division.the_value=tmp_division;
		o_Library.the_value=tmp_library;
		// Parses the counter as a decimal string, e.g. "3" becomes 3L; a null, empty or
		// non-numeric value throws.
		o_max_powtorzen.the_value= new Long(tmp_licznik);
		sUserName=(String)i_osoba_rejestrujaca.the_value;
		log.debug("sUserName:"+ sUserName);
		UserService userService = ServiceFactory.getUserService();
		User user = userService.getUser(sUserName);
		// The login name is the default, replaced by the user's number when that is non-blank. A
		// user name that matches no user is not handled here.
		String sUserNumber = user.getUserName();
		if(!StringUtils.isBlank(user.getNumber())){
			sUserNumber = user.getNumber();
		}
		log.debug("sUserNumber:"+ sUserNumber);
		o_movexid.the_value=sUserNumber;
		}catch (Exception e)
		{
			log.error(e.getMessage(), e);
			// The original exception is only logged; callers get the fixed message without the
			// cause.
			throw new Exception("Wystapil blad w zadaniu automatycznym: P0010GetOddzialInfo");
		}
			
	}		


	
	/**
	 * Shares the three queries with execute but maps the third query's position string as one
	 * symbol. It may also fill o_Numer_dowodu from an external database and wraps failures in a
	 * RuntimeException that keeps the cause.
	 */
	public static void executeOld(AppParameter i_zaklad, AppParameter i_kategoria, AppParameter i_osoba_rejestrujaca,
			AppParameter o_jednostka_organizacyjna, AppParameter o_osoba_opisujaca, AppParameter o_max_powtorzen, 
			AppParameter o_Company, AppParameter o_Division, AppParameter o_Library, AppParameter o_kategoria,
			AppParameter o_Numer_dowodu)
		throws ClassNotFoundException
	{
		log.debug("*************P0010GetOddzialInfo.execute( )****************************");

		try
		{
		//********************************Definicja zmiennych*************************

		//tresc zapytania
		String  sQuery; 
		//obiekt sluzacy do tworzenia dynamicznych zapytan select
		CreateQuery  queryCreator;
		
		//lista przygotowanych rowsow w postaci obiektow
		List<Object[]> result;
		
		//interfejs do wykonywania wszelkich operacji na bazie danych
		DBInterface dbInterface; 
		
		//przechowuje mapowanie kolumn to ich typ w wyniku wykonywania zapytaania
		LinkedHashMap<String, Type> hmQueryIds;
		
		//struktura przechowujaca przekazywane warunki do zapytania
		HashMap<String, String> hmWhereCondition;
		
		//przedstawia jedno wiersz w wyniku
		Object row;
		
		//przedstawia jedna wartosc w wyniku
		Object column;
		
		//do iterowania nad kolekcja zawierajaca dane pobrane z bazy 
		String sQueryIdsKeyIterator;
		
		//kolekcje zawierajaca informacje dla nastepnego po sobie zapytania 
		Set<String> setQueryIds; 
		
		//zmienne do przechowywania wartosci z bazy 
		//nazwa stanowiska
		String tmp_stanowisko;
		//nazwa kategori, oddzialu i zakladu
		String tmp_kategoria, tmp_division, tmp_company, tmp_library, tmp_licznik,tmp_oddzial;
		
		// Holds the incoming document number, then any value read from the external query.
		String sNrMovex;
		
		//nazwa osoby zlecajacej zdarzenie 
		String sUserName;
		
		//liczby oznaczajace numer kolumny w wierszu
		int i, p;
		
		//**************************************inicjalizacja obiektow************************
		dbInterface= new DBInterface();
		
		// Same key-order rule as in execute: the put order must match the SELECT column order.
		hmQueryIds=new LinkedHashMap<String, Type>();
		hmWhereCondition= new HashMap<String,String>();

		//****************************************' uzupelnienie kolekcji danymi****************
		hmQueryIds.put("licznik", StandardBasicTypes.STRING);
		
		hmQueryIds.put("oddzial", StandardBasicTypes.STRING);
		hmQueryIds.put("company", StandardBasicTypes.STRING);
		hmQueryIds.put("division", StandardBasicTypes.STRING);
		hmQueryIds.put("library", StandardBasicTypes.STRING);
		hmQueryIds.put("stanowisko", StandardBasicTypes.STRING);
		
		hmWhereCondition.put("zaklad", (String)i_zaklad.the_value);

		//**********************-Pobieranie stanowisko z bazy danych*******************
		sQuery="SELECT licznik, oddzial, company, division, library, stanowisko FROM pm_cust_swd_zaklad WHERE zaklad=(:zaklad)";
		queryCreator=new CreateQuery();
		result=queryCreator.createHibrenateQuery(sQuery, 0, 0, hmQueryIds, hmWhereCondition);
		
		//**************************Sczytywanie danych z rezultatu************************
		setQueryIds=hmQueryIds.keySet();
		tmp_licznik="";
		tmp_oddzial="";
		tmp_company="";
		tmp_library="";
		tmp_stanowisko="";
		tmp_division="";
		// As in execute, the last matching row's values are kept.
		for (Object[] row_iterator:result)
		{		
			i=0;
			for(String sQueryIdsKeyIterator_iterator:setQueryIds)
			{
				column=row_iterator[i];
				i++;
				sQueryIdsKeyIterator=sQueryIdsKeyIterator_iterator;
		
				if ( sQueryIdsKeyIterator.compareToIgnoreCase("licznik")==0)
					tmp_licznik=(String)column;
				else if ( sQueryIdsKeyIterator.compareToIgnoreCase("oddzial")==0)
					tmp_oddzial=(String)column;
				else if ( sQueryIdsKeyIterator.compareToIgnoreCase("company")==0)
					tmp_company=(String)column;
				else if ( sQueryIdsKeyIterator.compareToIgnoreCase("division")==0)
					tmp_division=(String)column;
				else if ( sQueryIdsKeyIterator.compareToIgnoreCase("library")==0)
					tmp_library=(String)column;
				else if ( sQueryIdsKeyIterator.compareToIgnoreCase("stanowisko")==0)
					tmp_stanowisko=(String)column;
				}
		}//for (Object[] row:result)
			
			
			//Utworzenie wspolnych zmiennych dla zapytania 2 i 3
			hmQueryIds.clear();
			hmQueryIds.put("kategoria", StandardBasicTypes.STRING);
			hmWhereCondition.clear();
			hmWhereCondition.put("zaklad", (String)i_zaklad.the_value);
			
			
			//Pobieranie kategorii zakladu z bazy danych
			sQuery="SELECT kategoria FROM pm_cust_swd_kategoriezaklad WHERE zaklad=(:zaklad) ORDER BY kategoria";
			queryCreator=new CreateQuery();
			result=queryCreator.createHibrenateQuery(sQuery, 0, 0, hmQueryIds, hmWhereCondition);
			
			//**********************************Sczytywanie danych z rezultatu************************
			setQueryIds=hmQueryIds.keySet();
			tmp_kategoria="";
			Object row_pom;
			// Single-column rows are cast directly to String; categories are joined with newlines
			// as in execute.
			for(p=0; p<result.size(); p++)
			{
				row_pom=result.get(p);
				row=row_pom;
				for(String sQueryIdsKeyIterator_iterator:setQueryIds)
				{
					column=row;
					sQueryIdsKeyIterator=sQueryIdsKeyIterator_iterator;
					
					if ( sQueryIdsKeyIterator.compareToIgnoreCase("kategoria")==0)
						{	
							if (StringUtils.isNotBlank(tmp_kategoria))
								tmp_kategoria+="\n";
							tmp_kategoria  += (String)column;
						}
				}//for(String sQueryIdsKeyIterator_iterator:setQueryIds)
			}//for row result
			
			
			//Utworzenie wspolnych zmiennych dla zapytania 3
						hmQueryIds.clear();
						hmQueryIds.put("stanowisko", StandardBasicTypes.STRING);
						hmWhereCondition.clear();
						hmWhereCondition.put("zaklad", (String)i_zaklad.the_value);
						hmWhereCondition.put("kategoria", (String)i_kategoria.the_value);
			
			//**********************************Pobieranie stanowiska z bazy danych*******************
			sQuery="SELECT stanowisko FROM pm_cust_swd_kategorieZaklad WHERE zaklad=(:zaklad) AND kategoria=(:kategoria)";
			queryCreator=new CreateQuery();
			result=queryCreator.createHibrenateQuery(sQuery, 0, 0, hmQueryIds, hmWhereCondition);
			
			//**********************************Sczytywanie danych z rezultatu************************
			setQueryIds=hmQueryIds.keySet();
			
			String tmp_stanowisko_query3="";
			// Only the last row's position value is kept and then looked up as a single symbol,
			// commas included.
			for(p=0;p<result.size(); p++)
			{
				row=result.get(p);
				for(String sQueryIdsKeyIterator_iterator:setQueryIds)
				{
					column=row;
					sQueryIdsKeyIterator=sQueryIdsKeyIterator_iterator;
					if ( sQueryIdsKeyIterator.compareToIgnoreCase("stanowisko")==0)
					{
						tmp_stanowisko_query3=(String)column;
					}
				}//for(String sQueryIdsKeyIterator_iterator:setQueryIds)
			}//for row result
			
			
			//Wyciaganie nazwy uzytkownika na podstawie stanowiska s, ktore ma sobie przypisane 
			o_osoba_opisujaca.the_value=dbInterface.getUserNameByPositionSymbol(tmp_stanowisko_query3);
			// The fallback below uses the plant-row position when this lookup gives a blank name.
			log.debug("o_osoba_opisujaca.the_value:"+o_osoba_opisujaca.the_value);
			 
			if (!StringUtils.isNotBlank((String)o_osoba_opisujaca.the_value))
			{
				o_osoba_opisujaca.the_value=dbInterface.getUserNameByPositionSymbol(tmp_stanowisko);
				log.debug("o_osoba_opisujaca.the_value:"+o_osoba_opisujaca.the_value);
			}
		o_kategoria.the_value=tmp_kategoria;
		o_Company.the_value=tmp_company;
		o_jednostka_organizacyjna.the_value=tmp_oddzial;
		o_Division.the_value=tmp_division;
		o_Library.the_value=tmp_library;
		// Throws when the counter is empty or non-numeric, which ends in the outer catch.
		o_max_powtorzen.the_value= new Long(tmp_licznik);
		
		log.debug("*********************Odczytanie numeru dziennika z pliku znajdujacego sie w katalogu uzytkownika na serwerze*********************");
		sUserName=(String)i_osoba_rejestrujaca.the_value;
		log.debug("sUserName:"+ sUserName);
		UserService userService = ServiceFactory.getUserService();
		User user = userService.getUser(sUserName);
		String sUserNumber = user.getUserName();
		if(!StringUtils.isBlank(user.getNumber())){
			sUserNumber = user.getNumber();
		}
		log.debug("sUserNumber:"+ sUserNumber);
		// The lookup runs only when the number is null or exactly empty; a whitespace-only value
		// counts as already filled.
		sNrMovex=(String)o_Numer_dowodu.the_value;
		if (sNrMovex==null || sNrMovex.compareToIgnoreCase("")==0){
		
			DBInterface dbi=new DBInterface();
			
			//pobieranie parametrow polaczenia z bazy
			HashMap<String, String> hmConnectionParams=dbi.getMovexConnectionData((String)i_zaklad.the_value);
					
			// Keys missing from the map give null here, which then reaches the connection URL or
			// the credentials.
			String sDNSName=hmConnectionParams.get("dnsname");
			String sDBUserName=hmConnectionParams.get("dbusername");
			String sDBPassword=hmConnectionParams.get("dbpassword");
			
	
			// Builds an ODBC data-source URL from the name returned for this plant.
			final String DATABASE_URL="jdbc:odbc:"+sDNSName;
	
			
			// The SQL template comes from the Shark engine properties; if the property is absent,
			// sQuery is null and the next line throws into the outer catch.
			sQuery=Shark.getInstance().getProperties().getProperty("P0010.ZapytanieNrMovex");
			
			log.debug("query:" +sQuery);
			
			// Removes every double-quote character from the template before placeholders are
			// filled.
			sQuery=sQuery.replaceAll("[\"]","");
			
			
			log.debug("sQuery:" +sQuery);
			log.debug("sDNSName:"+sDNSName);
			log.debug("sDBUserName:"+sDBUserName);
			// These read back the outputs assigned just above, so those assignments must come
			// before this step.
			String Cono= (String)o_Company.the_value;
			String Divi= (String)o_Division.the_value;
			String bibl= (String)o_Library.the_value;
			
			
			// $(BIBL) is replaced literally. The other three placeholders use replaceAll with
			// case-sensitive escaped patterns, where a '$' or '\' inside the replacement value is
			// read as a group reference or escape.
			sQuery=sQuery.replace("$(BIBL)",bibl);
			sQuery=sQuery.replaceAll("(\\$\\(cono\\))",Cono);
			sQuery=sQuery.replaceAll("(\\$\\(Divi\\))",Divi);
			sQuery=sQuery.replaceAll("(\\$\\(userNumber\\))",sUserNumber);
	
			Connection con = null;
				
			final String DRIVER_NAME="sun.jdbc.odbc.JdbcOdbcDriver";
			// Loads the JDBC-ODBC bridge driver; if the class is missing, the exception reaches
			// the outer catch and becomes a RuntimeException.
			Class.forName(DRIVER_NAME);
	
			try
			{
				log.debug("Próba połączenia do bazy DB2 na AS400");
				// Connection or query failures land in the inner catch, are only logged, and leave
				// o_Numer_dowodu unchanged.
				con = DriverManager.getConnection(DATABASE_URL, sDBUserName, sDBPassword);
				log.debug("Nawiązano połączenie do bazy DB2 na AS400");
	
				if(!con.isClosed())
				{
	
				 
				Statement st = null;
				
				st = con.createStatement();
				
				 
				ResultSet rs = null;
				log.debug("Querry: "+sQuery);
	            rs = st.executeQuery(sQuery);
				log.debug("Querry completed");
				
					// The result must have a column labelled numer_dowodu; with several rows the
					// last value wins.
					while(rs.next())
					{
					
						sNrMovex=rs.getString("numer_dowodu");
						log.debug("End Querry");
					}
					
					//zamkniecie wyniku i zapytania
					
					if(rs != null)
						rs.close();
					// These closes run only on the normal path; after an exception the statement
					// is left to the connection close in finally.
					if(st != null)
						st.close();
					
					
					log.debug("sNrMovex:"+sNrMovex);
				// The output is written only when a non-blank number was found, otherwise the
				// incoming value stays.
				if(StringUtils.isNotBlank(sNrMovex))
					o_Numer_dowodu.the_value= sNrMovex;
				}
					
			
			}catch(Exception e)
			{
				log.error("Exception: "+e.getMessage(),e);
			}
			finally
			{
					try
					{
						// Runs whether or not the query succeeded; a failing close is logged and
						// does not stop the method.
						if(con != null) con.close();
					}
					catch (SQLException e)
					{
						log.error("P0010GetOddzialInfo - Problems while executing procedure:"+e.getMessage(), e);
						
					}
			}
	
			log.debug("P0010GetMovexData ended");
		} 
	
		}catch (Exception e)
		{
			log.error(e.getMessage(), e);
			// Unlike execute, the cause is kept in the thrown RuntimeException.
			throw new RuntimeException("Wystapil blad w zadaniu automatycznym: P0010GetOddzialInfo", e);
		}
	}//execute()

}//class
