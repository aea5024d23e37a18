package com.talrarex.util.extension.P0010;

import com.talrarex.util.UsersManagement;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0010GetOrderParams {
	
	public static Logger log = Logger.getLogger(P0010GetOrderParams.class);
	
	public static void execute(AppParameter i_osoba_zlecajaca, AppParameter o_oddzial,
		AppParameter o_zaklad) throws Exception
	{
		log.info("*************P0010GetOrderParams.execute( )****************************");

		try
		{
			//nazwa oddzialu i zakladu
			String sOddzial;
			String sZaklad;
			//id osoby zlecajacej zdarzenie 
			String sUserId;
			ArrayList<String>  alOUs;
			
			//*****************************pobieranie danych z parametrow procedury**************************

			sUserId=(String)i_osoba_zlecajaca.the_value;
			//pobieranie ID oddzialu na podstawie dzialu osoby zlecajacej 
			UsersManagement um = new UsersManagement();
			alOUs = um.getUserOUs(sUserId);
			if(alOUs.size()>0)
			{
				sOddzial = alOUs.get(0);
			}
			else sOddzial="";
			
			//ustawienie nazwy zakladu na pusta
			sZaklad="";		
					
				
			o_oddzial.the_value=sOddzial;
			o_zaklad.the_value=sZaklad;
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			throw new Exception("Error during P0010GetOrderParams.execute( ):"+e.getMessage(), e);
		}
		
	}		
	public static void execute(AppParameter i_osoba_zlecajaca, AppParameter o_oddzial,
			AppParameter o_zaklad, AppParameter o_akcja) throws Exception
		{
			log.debug("*************P0010GetOrderParams.execute( )****************************");

			try
			{
				//nazwa oddzialu i zakladu
				String sOddzial;
				String sZaklad;
				//id osoby zlecajacej zdarzenie 
				String sUserId;
				ArrayList<String>  alOUs;
				
				//*****************************pobieranie danych z parametrow procedury**************************

				sUserId=(String)i_osoba_zlecajaca.the_value;
								
				//pobieranie ID oddzialu na podstawie dzialu osoby zlecajacej 
				UsersManagement um = new UsersManagement();
				alOUs = um.getUserOUs(sUserId);
				
				if(alOUs.size()>0)
					sOddzial=alOUs.get(0);
				else sOddzial="";
				//ustawienie nazwy zakladu na pusta
				sZaklad="";		
				
				o_oddzial.the_value=sOddzial;
				o_zaklad.the_value=sZaklad;
				o_akcja.the_value="zlecenie";
			}catch (Exception e)
			{
				log.error(e.getMessage(), e);
				throw new Exception("Error during P0010GetOrderParams.execute( ):"+e.getMessage(), e);
			}
			
		}

}
