/*
 * Batch update over the documents of the "Faktury krajowe" class that normalises the "Typ faktury"
 * index. Any value other than "Faktura elektroniczna" (compared case-insensitively, with null
 * treated as empty) is overwritten with "Faktura nieelektroniczna". update loads the documents
 * through FindDocumentsInDocClass, rebuilds each document's index map and writes it back only when
 * a value changed. Failures are logged rather than thrown, and the number of updated documents is
 * logged at the end.
 */
package com.talrarex.util.extension.P0010;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.util.DocumentData;
import com.talrarex.util.IndexData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class P0010UpdateInvoiceTypeIndexValue
{
  public static Logger log = Logger.getLogger(P0010UpdateInvoiceTypeIndexValue.class);

  public static void update()
  {
    log.trace( "************* P0010UpdateInvoiceTypeIndexValue.update( ) ****************************" );
       
	DBManagement dbm = new DBManagement();
	  
	String sDocClassName = "Faktury krajowe";
    String sDocClassId = "";

    try
  	{
    	log.info("Uzupelnianie indeksu Typ faktury");
    	
    	int updated = 0;
     
    	// If the class does not exist, FindDocumentsInDocClass returns null, so the else branch
    	// runs before docClassTable is dereferenced.
    	DocClassTable docClassTable = dbm.getDocClassByName( sDocClassName );
    	
	  	ArrayList<DocumentData> documents = FindDocumentsInDocClass( sDocClassName, "", "" );
	  	if( documents != null && documents.size()>0 )
	  	{
			sDocClassId = docClassTable.getId().toString();
	  		
            //Iterate on all documents retrieved from classes
		    for( Iterator<DocumentData> itDocs = documents.iterator(); itDocs.hasNext(); ) 
		    {
		    	// Becomes true only when an index on this document is changed, so documents that
		    	// are already correct are not written.
		    	boolean bSaveIndecies = false;

		    	DocumentData oneDocument = itDocs.next();
				List<IndexData> allIndexes = oneDocument.getAlIndecies();
				
				ArrayList<IndexData> newIndecies = new ArrayList<IndexData>();
				// Keyed by index id, it collects every named index value of the document, not only
				// the changed one, since the whole map is written back.
				HashMap<String,Object> hmIndecies = new HashMap<String,Object>();
				
				String sDocumentId = String.valueOf(oneDocument.getLDocumentId());
				
		    	// Go through all docindex records
				if( allIndexes != null && allIndexes.size()>0 )
				{
					for( IndexData indexData : allIndexes )
				    {
						Long id = indexData.getId();		// id indeksu
						String indexName = null;
						if( id != null )
						{
							// Records with a null or unresolvable id get no name and are left out
							// of the rebuilt list and map.
							IndexTable help = DBManagement.getIndex( id.toString() );
							if( help != null )
								indexName = help.getIndexName();
						}
						
						String indexValue = indexData.getValue();
						if( indexValue == null )
							indexValue = "";
						
						if( indexName != null && indexName.equalsIgnoreCase("Typ faktury") )
						{
							// "FAKTURA ELEKTRONICZNA" is kept as it is, while "" or any other text
							// is replaced.
							if( indexValue.equalsIgnoreCase("Faktura elektroniczna") )
	    					{
								newIndecies.add(indexData);
								hmIndecies.put(id.toString(), indexValue);
	    					}
	    					else
	    					{
	    						indexValue = "Faktura nieelektroniczna";
	    						// The change is also made on the document's own IndexData object.
	    						indexData.setValue(indexValue);
	    						newIndecies.add(indexData);
		    					hmIndecies.put(id.toString(), indexValue);
		    					bSaveIndecies = true;
	    					}
						}
						else if (indexName != null)
						{
							newIndecies.add(indexData);
	    					hmIndecies.put(id.toString(), indexValue);
						}
					}
				}
		    	
				if( bSaveIndecies  == true )
				{
					oneDocument.setAlIndecies(newIndecies);
					// Writes the full index map of this document under the class id.
					DBManagement.UpdateIndeciesToDB( hmIndecies, sDocClassId, sDocumentId );
					updated++;
				}
		    }
	
		    log.info("Uaktualniono "+updated+" dokumentow");
	  	}
	  	else
	  		log.info("Nie znaleziono dokumentow w klasie "+sDocClassName );
  	
  	}
  	catch(Exception e)
  	{
  		// An exception stops the loop, so the remaining documents are not processed.
  		log.error(e.getMessage(),e);
  	}
  }

  
  /**
   * sFrom and sTo are passed through as the search range, and update passes empty strings for
   * both. Returns null when the class is missing, has no indexes, or the search fails.
   */
  private static ArrayList<DocumentData> FindDocumentsInDocClass( String sDocClassName, String sFrom, String sTo )
  {
	  log.trace("************ FindDocumentsInDocClass(sDocClassName="+sDocClassName+", sFrom="+sFrom+", sTo="+sTo+") ************");
	  
	  DBManagement dbm = new DBManagement();
	  
	  ArrayList<DocumentData> listOfDocs = null;
	  
	  try
	  {
		  	DocClassTable docClassTable = dbm.getDocClassByName( sDocClassName );
		  
		  	if( docClassTable == null )
		  		throw new Exception("Klasa dokumentow o nazwie "+sDocClassName+" nie istnieje w systemie");
		  	
		  	String docClassId = docClassTable.getId().toString();
		  	
		  	//Pobieranie indeksow od klasy
			ArrayList<IndexTable> indexesForDocClass = DBManagement.GetAllIndecies(docClassId);
			if( indexesForDocClass != null && indexesForDocClass.size()>0 )
			{
				// Every index of the class is paired with an empty value as the search criteria.
				HashMap hmIndecies = new HashMap<IndexTable, String>();
				for(int i=0;i<indexesForDocClass.size();i++)
				{
					hmIndecies.put(indexesForDocClass.get(i), "");
				}
				 
				// The search runs as user "admin", with the numeric arguments passed as zeros.
				listOfDocs = DBManagement.SearchDocClass(hmIndecies, docClassId, "admin", sFrom, sTo,
						0, 0, 0, 0, 0L);
				
				if( listOfDocs != null && listOfDocs.size()>0  )
					log.info("Znaleziono "+listOfDocs.size()+" dokumentow w podanym przedziale czasowym w klasie dokumentow "+sDocClassName);
				else
					log.info("Nie znaleziono dokumentow w podanym przedziale czasowym w klasie dokumentow "+sDocClassName);
				
				return listOfDocs;
			}
			else
				throw new Exception("Klasa dokumentow "+sDocClassName+" nie posiada indeksow");
		  	
	  }
	  catch(Exception e)
	  {
	  	log.error(e.getMessage(),e);
	  	
	  	// Errors, including the missing-class and no-index cases thrown above, end here as a
	  	// logged null result.
	  	return null;
	  }
  }
}
