package com.talrarex.util.extension;

import com.talrarex.PlusEFaktura.util.PlusEFakturaTools;
import com.talrarex.PlusEFaktura.util.form.PlusEFaktura;
import com.talrarex.util.extension.P0010.Conditions;
import com.talrarex.util.extension.P0010.ConditionsManager;
import com.sun.mail.pop3.POP3Folder;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.util.FinderFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Store;
import javax.mail.URLName;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Klasa do tworzenia indeksow. 
 */
public class P0010EFakturaMappings implements  PlusEFaktura {
	
	/**
	 * Builds index entries of the form "indexId;value" for invoices arriving by POP3 mail.
	 */
	public static Logger log = Logger.getLogger(P0010EFakturaMappings.class);
	
	public String analyzeMailContent(Message mail,Set<String> indexes,File attachment) throws MessagingException{
			//Treść wiadomości nie jest analizowana
			return "true";
	}

	/**
	 * Returns null if anything fails before a set is created; attachments not ending in eml are
	 * indexed as class Faktury with conditions applied, eml files as class Faktury elektroniczne.
	 */
	public Set<String> setMoreIndexesForFile(Message message,Set<String> allIndexes, File file) throws MessagingException{
	Set<String> newIndexes = null;
	String attachmentClassName = "Faktury";
	String mailClassName = "Faktury elektroniczne";
	String invoiceTypeIndexName = "Typ faktury";
	String mailIdIndexName = "Id wiadomości email";
	// Stays the literal "username" when the folder has no store; it is prefixed to the mail UID.
	String username = "username";
	//tablica przechowująca listę nazw warunków w celu łatwego sprawdzania istnienia warunków o danej nazwie
	List<String> conditionNamesList = new ArrayList<String>();
	try{
	// Throws ClassCastException for non-POP3 folders, which the catch turns into a null result.
	POP3Folder pop3folder = (POP3Folder)message.getFolder();
	Store store = pop3folder.getStore();
	if(store != null){
		URLName urlName = store.getURLName();
		username = urlName.getUsername();
	}
	
	String filePath = file.getAbsolutePath();
	log.info("Nazwa pliku: " + file.getName());
	//Jeśli faktury są wysyłane w formacie eml, to nie analizować treści mejli 
	if ( filePath != null && !filePath.endsWith("eml")){
		newIndexes = new HashSet<String>();
		
		//Pobranie wszystkich warunków powiązanych z indeksami z bazy danych
			List<Conditions> conditions = ConditionsManager.getAllMappings();
			if ( (conditions != null) && conditions.size()>0){
		
				//création d'une table ne contenant que les noms de conditions
				for(Conditions oneCondition: conditions){
					String cond_name = oneCondition.getCondition_name();
					if(!conditionNamesList.contains(cond_name))
					conditionNamesList.add(cond_name);
				}
				
				// Entries must split into exactly two parts on ';'; a value containing ';' is
				// dropped.
				for (String oneMapping : allIndexes){
				   //mapowanie - identyfikator indeksu ; wartość
				   if(! StringUtils.isNotBlank(oneMapping)){
						continue;
					}
				   String[] splitTable = oneMapping.split(";");
				   if(splitTable.length != 2){
					   //mapowanie nie będzie przetwarzane
					   continue;
				   }
		
				   // Entries with a non-numeric or unknown index id are skipped.
				   DocumentClassIndex index;
				   try{
					   index = (DocumentClassIndex) FinderFactory.getDocumentClassIndexFinder().get(Long.valueOf(splitTable[0]));
				   }catch(NumberFormatException nfe){
					   log.warn("Niepoprawny identyfikator indeksu: " + splitTable[0]);
					   continue;
				   }
				   if(index == null){
					   log.warn("Indeks o identyfikatorze " + splitTable[0] + " nie istnieje");
					   continue;
				   }
				   // String[] 0 zawiera id indeksu
				   // String[] 1 zawiera wartość indeksu
					String condIndexName = index.getName();
					
					//sprawdzenie czy istnieje warunek o nazwie takiej samej jak nazwa indeksu, dla którego przygotowywane jest mapowanie
					if(conditionNamesList.contains(condIndexName)){
						List<Conditions> conditionsForName = ConditionsManager.getAllConditionsForName(condIndexName);
						for(Conditions oneCondition : conditionsForName){
							String cond_value = oneCondition.getCondition_value();
							String indexName = oneCondition.getIndex_name();
							String indexValue = oneCondition.getIndex_value();
							//sprawdzanie, czy dany warunek został spełniony
					
							if(StringUtils.isNotBlank(cond_value) && StringUtils.isNotBlank(indexName)
									&& StringUtils.isNotBlank(indexValue) ){
								// Substring match: condition value "ABC" is met by the index value
								// "XABCY".
								if(splitTable[1].contains(cond_value)){
					//Jeśli warunek jest spełniony, to należy powiązać indeks i wartość, którą ma uzyskać po spełnieniu warunku			
									//pobranie identyfikatora indeksu
									String indexId = PlusEFakturaTools.GetIndexIdForDocClass(attachmentClassName, indexName);
									// GetIndexIdForDocClass signals a missing index with "-1".
									if(!indexId.equalsIgnoreCase("-1")){
										String newValue=indexId+";"+indexValue;
										newIndexes.add(newValue);
									}
									else{
										log.warn("Indeks o nazwie " +indexName + " nie istnieje w klasie dokumentow "+attachmentClassName);
									}
								}
							}
						}
					}
					//jeśli indeks nie ma przypisanych żadnych warunków, to zostaje umieszczony w tablicy
					else{
						// Indexes without conditions pass through unchanged.
						newIndexes.add(oneMapping);
					}
				}
			}
			//tablica warunków jest pusta
			else{
				log.warn("Brak waunkow. Przerwanie dodatkowego mapowania indeksow");
				// With no conditions at all every entry is copied, including blank or malformed
				// ones skipped elsewhere.
				newIndexes.addAll(allIndexes);
			}
			//Dodawanie indeksu o typie faktury
			String invoiceTypeIndexId = PlusEFakturaTools.GetIndexIdForDocClass(attachmentClassName, invoiceTypeIndexName);
			if(!invoiceTypeIndexId.equalsIgnoreCase("-1")){
				newIndexes.add(invoiceTypeIndexId+";"+"Faktura elektroniczna");
			}
			else{
				log.warn("Indeks o nazwie " +invoiceTypeIndexName + " nie istnieje w klasie dokumentow "+attachmentClassName);
			}
				
			//Dodawanie id wiadomości email
			String mailIdIndexId = PlusEFakturaTools.GetIndexIdForDocClass(attachmentClassName, mailIdIndexName);
			String mailId = pop3folder.getUID(message);
			if(!mailIdIndexId.equalsIgnoreCase("-1")){
				// Example: user "kasa", UID "17" gives "id;kasa17".
				newIndexes.add(mailIdIndexId + ";" + username + mailId);
			}
			else{
				log.warn("Indeks o nazwie " +mailIdIndexName + " nie istnieje w klasie dokumentow "+attachmentClassName);
			}
		}
	 else{
		 newIndexes = new HashSet<String>();
		 for (String oneMapping : allIndexes){
		   if(! StringUtils.isNotBlank(oneMapping)){
				continue;
			}
		   //Rozbicie mapowania na 2 części 
			   //String[] 0 zawiera id indeksu
			   // String[] 1 zawiera wartość indeksu
		   String[] splitTable = oneMapping.split(";");
		   if(splitTable.length != 2){
			   //mapowanie nie będzie przetwarzane
			   continue;
		   }
		   newIndexes.add(oneMapping);
			}
			String mailIdIndexId = PlusEFakturaTools.GetIndexIdForDocClass(mailClassName, mailIdIndexName);
			String mailId = pop3folder.getUID(message);
			if(!mailIdIndexId.equalsIgnoreCase("-1")){
				newIndexes.add(mailIdIndexId + ";" + username + mailId);
			}
			else{
				log.warn("Indeks o nazwie " +mailIdIndexName + " nie istnieje w klasie dokumentow "+mailClassName);
			}   	
	 		}
		}catch(Exception ex){
			log.error(ex.getMessage(), ex);
		}
		
		return newIndexes;
	}

}
