/*
 * Looks up workflow users and connection settings through CreateQuery. Each method builds a
 * LinkedHashMap of result column names to Hibernate types and a map of named parameter values,
 * then passes both with a native SQL string to createHibrenateQuery and reads the rows it returns.
 * The three user lookups each follow a chain of position tables and return a userid string, or
 * null when nothing matches. The two getMovexConnectionData overloads read one pm_cust_swd_zaklad
 * row into a name-to-value map. When the stored dbpassword is plain text, they also write an
 * encrypted form back to the table.
 */
package com.talrarex.util.extension.P0010;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.crypto.spec.SecretKeySpec;

import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

public class DBInterface {
	/**
	 * Used by the three user lookups; the getMovexConnectionData overloads create their own local
	 * CreateQuery instead.
	 */
	CreateQuery queryCreator = new CreateQuery();
			
	/**
	 * Returns the userid of the user joined to the pm_positions row whose positionsymbol equals
	 * positionSymbol, or null when no row matches.
	 */
	public String getUserNameByPositionSymbol(String positionSymbol)
	{	
		// Hash na dane wynikowe zaptytania
		String userName = null;
		LinkedHashMap<String, Type> hmQueryIds;
		hmQueryIds = new LinkedHashMap<String, Type>();

		// Hash na warunek where
		HashMap<String, String>	hmWhereCondition = new HashMap<String, String>();

		// With this single scalar column, each result element is the bare value rather than an
		// Object[], which is why the loop below casts the row straight to String.
		hmQueryIds.put("userid", StandardBasicTypes.STRING);
		 
		String sQuery = "select usertable.userid userid from pm_positions join usertable " +
				"on usertable.objectid = pm_positions.userid " +
				"where positionsymbol = (:symbol)";
		 
		hmWhereCondition.put("symbol", positionSymbol);

		List<Object[]> result = queryCreator.createHibrenateQuery(sQuery, 0, 0, hmQueryIds, hmWhereCondition);

		Set<String> setQueryIds = hmQueryIds.keySet();

		// Each matching row overwrites userName, so with several matches the last row's userid is
		// returned; an empty list leaves null.
		for(int p=0; p < result.size(); p++) 
		{
			Object row = result.get(p);
			
			for(String sQueryIdsKey : setQueryIds) 
			{
				Object column = row;
				
				if(sQueryIdsKey.compareToIgnoreCase("userid") == 0)
				{	
					userName = (String)column;
				}
			}
		}
		return userName;
	}
	
	/**
	 * Returns the userid assigned to the directorpositionid of the organizational unit named unit,
	 * or null when nothing matches; later rows overwrite earlier ones as in
	 * getUserNameByPositionSymbol.
	 */
	public String getDirectorNameByOrganizationalUnit(String unit)
	{
		String directorName = null;
		
		LinkedHashMap<String, Type> hmQueryIds;
		hmQueryIds = new LinkedHashMap<String, Type>();

		// Hash na warunek where
		HashMap<String, String>	hmWhereCondition = new HashMap<String, String>();
		
		hmQueryIds.put("userid", StandardBasicTypes.STRING);
		
		hmWhereCondition.put("unit", unit);
		
		String sQuery = "select userid from pm_userposition " +
						"where positionid=( select directorpositionid from pm_organizationalunits\t" +
						"where organizationalunitname = (:unit) )";
		
		List<Object[]> result = queryCreator.createHibrenateQuery(sQuery, 0, 0, hmQueryIds, hmWhereCondition);

		Set<String> setQueryIds = hmQueryIds.keySet();

		for(int p=0; p < result.size(); p++) 
		{
			Object row = result.get(p);
			
			for(String sQueryIdsKey : setQueryIds) 
			{
				Object column = row;
				
				if(sQueryIdsKey.compareToIgnoreCase("userid") == 0)
				{	
					directorName = (String)column;
				}
			}
		}
		
		return directorName;
	}
	
	/**
	 * One statement resolves the superior in three steps: the user's positionid from
	 * pm_userposition, then the higherpositionid of the pm_positions row whose id cast to varchar
	 * equals that positionid, then the userid holding that higher position.
	 */
	public String getUserNameofSuperior(String userName)
	{
		String superiorName = null;
		
		LinkedHashMap<String, Type> hmQueryIds;
		hmQueryIds = new LinkedHashMap<String, Type>();

		// Hash na warunek where
		HashMap<String, String>	hmWhereCondition = new HashMap<String, String>();
		
		hmQueryIds.put("userid", StandardBasicTypes.STRING);		
		
		hmWhereCondition.put("userName", userName);
		
		String sQuery = "select userid from pm_userposition where positionid=( select higherpositionid from pm_positions where "+
				        "cast(id as varchar) = (select positionid from pm_userposition "+
				        "where  userid = (:userName)))";
		
		List<Object[]> result = queryCreator.createHibrenateQuery(sQuery, 0, 0, hmQueryIds, hmWhereCondition);
		
		Set<String> setQueryIds = hmQueryIds.keySet();
		
		for(int p=0; p < result.size(); p++) 
		{
			Object row = result.get(p);
			
			for(String sQueryIdsKey : setQueryIds) 
			{
				Object column = row;
				
				if(sQueryIdsKey.compareToIgnoreCase("userid") == 0)
				{	
					superiorName = (String)column;
				}
			}
		}
		
		
		return superiorName;
	}


	/**
	 * Reads the connection settings for one zaklad value; only the first returned row is used, and
	 * with no row an empty map is returned.
	 */
	public HashMap<String,String> getMovexConnectionData(String sZaklad)
	{	
		LinkedHashMap<String, Type> hmQueryIds;
		hmQueryIds = new LinkedHashMap<String, Type>();
		HashMap<String, String>	hmWhereCondition = new HashMap<String, String>();
		HashMap<String, String> hmResult = new HashMap<String, String>();
	
		// The insertion order of these keys must match the SELECT column order, because the loop
		// below walks this LinkedHashMap's keySet while indexing row[i]; for example, dbpassword
		// is third and is read from row[2].
		hmQueryIds.put("dnsname", StandardBasicTypes.STRING);
		hmQueryIds.put("dbusername", StandardBasicTypes.STRING);
		hmQueryIds.put("dbpassword", StandardBasicTypes.STRING);
		hmQueryIds.put("company", StandardBasicTypes.STRING);
		hmQueryIds.put("division", StandardBasicTypes.STRING);
		hmQueryIds.put("library", StandardBasicTypes.STRING); 
		
		hmWhereCondition.put("zaklad", sZaklad);	
		
		Set<String> setQueryIds = hmQueryIds.keySet();
		String sQuery = "SELECT dnsname, dbusername, dbpassword, company, division, library FROM pm_cust_swd_zaklad "
				+ "WHERE zaklad=(:zaklad)";
		CreateQuery queryCreator = new CreateQuery();
		List<Object[]> result = queryCreator.createHibrenateQuery(sQuery, 0,0, hmQueryIds, hmWhereCondition);
	
		int i;
		Iterator iterator = result.iterator();
		if(iterator.hasNext()) {
			Object[] row = (Object[]) iterator.next();
			i = 0;
			 
			for(String sQueryIdsKeyIterator : setQueryIds) {
				 Object column = row[i];			
				 // A dbpassword stored with the enc_ prefix is decrypted for the caller; any other
				 // value is returned as stored and then rewritten in encrypted form.
				 if(sQueryIdsKeyIterator.compareTo("dbpassword")==0) {
		 			String sPassword = (String)column;
		 			if(sPassword.startsWith("enc_"))
		 			{	
		 				// Strips the four-character enc_ marker so only the ciphertext reaches
		 				// decrypt.
		 				sPassword = sPassword.substring(4);
						 // Create encrypter/decrypter class
				       	SecretKeySpec skeySpec = new SecretKeySpec(DesEncrypter.rawKey, "DES");
				       	DesEncrypter encrypter = new DesEncrypter(skeySpec);

				       	// Decrypt
				       	String decrypted = encrypter.decrypt(sPassword);   
				           	     	
				       	hmResult.put(sQueryIdsKeyIterator, decrypted);
		 				
		 			}
		 			else
		 			{
						// The caller gets the plain stored value now; the encryption below only
						// changes what is written to the table, so the next call takes the enc_
						// branch.
						hmResult.put(sQueryIdsKeyIterator, (String)column);
		 				
		 				// Create encrypter/decrypter class
				       	SecretKeySpec skeySpec = new SecretKeySpec(DesEncrypter.rawKey, "DES");
				       	DesEncrypter encrypter = new DesEncrypter(skeySpec);
			
				       	// Encrypt
				       	String encrypted = encrypter.encrypt(sPassword);

				       	// The enc_ marker is what the startsWith check above uses to tell
				       	// encrypted values from plain ones.
				       	sPassword = "enc_" + encrypted;
				       	
				        String sQueryExec = "update pm_cust_swd_zaklad SET dbpassword=(:dbpassword) "
								+ "WHERE zaklad=(:zaklad)";
							LinkedHashMap<String, String> hmQueryValue;
							hmQueryValue = new LinkedHashMap<String, String>();
	
							hmQueryValue.put("dbpassword", sPassword);						 
							// The map is cleared and refilled so that only the zaklad parameter is
							// bound to the UPDATE.
							hmWhereCondition.clear();
							hmWhereCondition.put("zaklad", sZaklad);
						 	queryCreator.executeHibrenateQuery(sQueryExec, hmQueryValue, hmWhereCondition);
						 	
		 			}

		 		}
				else
				{
					hmResult.put(sQueryIdsKeyIterator, (String)column);					
				}
				// i advances for every key, including dbpassword, which keeps row[i] aligned with
				// the key order.
				i++;	
			}
		}
		return hmResult;
	}

	/**
	 * Same read, decrypt or encrypt flow as the zaklad overload, but the row is selected by
	 * company, division and library together, and only the first match is read.
	 */
	public HashMap<String, String> getMovexConnectionData(String sCompany, String sDivision, String sLibrary) 
	{	
		LinkedHashMap<String, Type> hmQueryIds;
		hmQueryIds = new LinkedHashMap<String, Type>();
		HashMap<String, String>	hmWhereCondition = new HashMap<String, String>();
		HashMap<String, String> hmResult = new HashMap<String, String>();
	
		hmQueryIds.put("dnsname", StandardBasicTypes.STRING);
		hmQueryIds.put("dbusername", StandardBasicTypes.STRING);
		hmQueryIds.put("dbpassword", StandardBasicTypes.STRING);
		hmQueryIds.put("company", StandardBasicTypes.STRING);
		hmQueryIds.put("division", StandardBasicTypes.STRING);
		hmQueryIds.put("library", StandardBasicTypes.STRING); 
		
		hmWhereCondition.put("company", sCompany);
		hmWhereCondition.put("division", sDivision);
		hmWhereCondition.put("library", sLibrary);
		
		
		Set<String> setQueryIds = hmQueryIds.keySet();
		String sQuery = "SELECT dnsname, dbusername, dbpassword, company, division, library FROM pm_cust_swd_zaklad "
				+ "WHERE company=(:company) AND division=(:division) AND library=(:library)";
		CreateQuery queryCreator = new CreateQuery();
		List<Object[]> result = queryCreator.createHibrenateQuery(sQuery, 0,0, hmQueryIds, hmWhereCondition);
	
		int i;
		Iterator iterator = result.iterator();
		if(iterator.hasNext()) {
			Object[] row = (Object[]) iterator.next();
			i = 0;
			 
			for(String sQueryIdsKeyIterator : setQueryIds) {
				 Object column = row[i];			
				 if(sQueryIdsKeyIterator.compareTo("dbpassword")==0) {
		 			String sPassword = (String)column;
		 			if(sPassword.startsWith("enc_"))
		 			{	
		 				sPassword = sPassword.substring(4);
						 // Create encrypter/decrypter class
				       	SecretKeySpec skeySpec = new SecretKeySpec(DesEncrypter.rawKey, "DES");
				       	DesEncrypter encrypter = new DesEncrypter(skeySpec);

				       	// Decrypt
				       	String decrypted = encrypter.decrypt(sPassword);   
				           	     	
				       	hmResult.put(sQueryIdsKeyIterator, decrypted);
		 				
		 			}
		 			else
		 			{
						hmResult.put(sQueryIdsKeyIterator, (String)column);
		 				
		 				// Create encrypter/decrypter class
				       	SecretKeySpec skeySpec = new SecretKeySpec(DesEncrypter.rawKey, "DES");
				       	DesEncrypter encrypter = new DesEncrypter(skeySpec);
			
				       	// Encrypt
				       	String encrypted = encrypter.encrypt(sPassword);

				       	sPassword = "enc_" + encrypted;
				       	
				        String sQueryExec = "update pm_cust_swd_zaklad SET dbpassword=(:dbpassword) "
								+ "WHERE company=(:company) AND division=(:division) AND library=(:library)";
							LinkedHashMap<String, String> hmQueryValue;
							hmQueryValue = new LinkedHashMap<String, String>();
	
							hmQueryValue.put("dbpassword", sPassword);						 
							// The UPDATE filters on the same three values, so it rewrites the
							// password on every row matching that triple, not only on the row that
							// was read.
							hmWhereCondition.clear();
							hmWhereCondition.put("company", sCompany);
							hmWhereCondition.put("division", sDivision);
							hmWhereCondition.put("library", sLibrary);
						 	queryCreator.executeHibrenateQuery(sQueryExec, hmQueryValue, hmWhereCondition);
						 	
		 			}

		 		}
				else
				{
					hmResult.put(sQueryIdsKeyIterator, (String)column);					
				}
				i++;	
			}
		}
		return hmResult;
	}
}
