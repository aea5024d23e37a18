/*
 * Runs the configured actions for two document events: a new document in the archive, and a new
 * document added to a process. Each event has two entry points. One opens a WfActivityTransaction,
 * delegates, commits on success and clears the transaction in finally; the other works inside the
 * caller's transaction and never commits. Actions for the document class and event type are turned
 * into DocumentEventHandler objects. execute then loads the document data once and runs the
 * handlers in list order with the same transaction.
 */
package com.talrarex.util.documents;

import com.talrarex.enhydra.shark.transaction.DODSExtendedTransactionFactory;
import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.DocumentData;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.documents.handlers.AddDocToProcess;
import com.talrarex.util.documents.handlers.CreateNewProcess;
import com.talrarex.util.documents.handlers.DocumentEventHandler;
import com.talrarex.util.documents.handlers.RewriteIdxFormDocToActivity;
import com.talrarex.util.documents.handlers.RewriteIdxFromActivityToDoc;
import com.valdador.pwfl.archive.DocumentClassAction;
import com.valdador.pwfl.archive.DocumentClassActionFinder;
import com.valdador.pwfl.archive.DocumentDataService;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.SpringContext;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DocumentActions
{
	private static Logger log =  Logger.getLogger( DocumentActions.class );
	
	/**
	 * Commits only when every handler finished without an exception. Any exception is rethrown
	 * before the commit, and the transaction is cleared in either case.
	 */
	public static void executeNewDocInArchiveActions( String sDocClassId, DocumentUploadResult dur ) throws Exception
	{
		WfActivityTransaction st =null;
		try
		{
			st = DODSExtendedTransactionFactory.createWfActivityTransaction();
			executeNewDocInArchiveActions( st, sDocClassId, dur);
			log.debug("Komitowanie transakcji");
			st.commit();
			log.debug( "Poprawnie skomitowano trancakcje" );
		}catch( Exception e )
		{
			// Only rethrows; it adds nothing beyond letting the finally block run.
			throw e;
		}finally
		{
			if( st != null ) SharkFunctions.ClearSharkTransaction( st );
		}
	}
	
	/**
	 * sDocClassId must parse as a long, or a NumberFormatException is thrown before any handler
	 * runs.
	 */
	public static void executeNewDocInArchiveActions( WfActivityTransaction st, String sDocClassId, DocumentUploadResult dur ) throws Exception
	{
		DocumentClassActionFinder dcas = FinderFactory.getDocumentClassActionFinder(); 
		// Only the actions stored for this class and the NEW_DOCUMENT_IN_ARCHIVE type are used; an
		// empty result means no handler runs, but the document data is still fetched.
		List<DocumentClassAction> actionTablesList = dcas.findByType(new Long( sDocClassId ),  DocumentEventTypes.NEW_DOCUMENT_IN_ARCHIVE );
		List<DocumentEventHandler> handlersList = getNewDocInArchiveHandlers( actionTablesList, dur);	
		execute( st, handlersList, sDocClassId, String.valueOf(dur.getFileId()), DocumentEventTypes.NEW_DOCUMENT_IN_ARCHIVE );
	}
	
	public static void executeNewDocInProcessActions( String sDocClassId, DocumentUploadResult dur, String sProcessId, String sActivityId ) throws Exception
	{
		WfActivityTransaction st =null;
		try
		{
			st = DODSExtendedTransactionFactory.createWfActivityTransaction();
			executeNewDocInProcessActions( st, sDocClassId, dur, sProcessId, sActivityId );
			log.debug("Komitowanie transakcji");
			st.commit();
			log.debug( "Poprawnie skomitowano trancakcje" );
		}catch( Exception e )
		{
			throw e;
		}finally
		{
			if( st != null ) SharkFunctions.ClearSharkTransaction( st );
		}
		
	}
	
	public static void executeNewDocInProcessActions( WfActivityTransaction st,  String sDocClassId, DocumentUploadResult dur, String sProcessId, String sActivityId ) throws Exception
	{
		DocumentClassActionFinder dcas = FinderFactory.getDocumentClassActionFinder(); 
		List<DocumentClassAction> actionTablesList = dcas.findByType(new Long( sDocClassId ),  DocumentEventTypes.NEW_DOCUMENT_IN_PROCESS );
		List<DocumentEventHandler> handlersList = new ArrayList<DocumentEventHandler>();
		// For the process event, an AddDocToProcess for the given process is always the first
		// handler, ahead of any configured action.
		handlersList.add( new AddDocToProcess( sProcessId ));
		handlersList.addAll( getNewDocInProcessActionHandlers( actionTablesList, sProcessId, sActivityId) );
		execute( st, handlersList, sDocClassId, String.valueOf(dur.getFileId()), DocumentEventTypes.NEW_DOCUMENT_IN_PROCESS);
	}
	
	
	/**
	 * An exception from one handler stops the remaining ones and propagates, so the transactional
	 * overloads above then skip the commit.
	 */
	public static void execute( WfActivityTransaction st, List<DocumentEventHandler> handlersList, String sDocClassId, String sFileId, DocumentEventTypes type) throws Exception
	{
		log.debug( "Wykonuje odpowiednie handlery" );
		DocumentDataService dds = SpringContext.getBean(DocumentDataService.class);
		// The document data is fetched once by class id and file id, and the same object is shared
		// by every handler.
		DocumentData dd = dds.getDocumentDataByFileId(new Long (sDocClassId), new Long (sFileId));
		for( DocumentEventHandler documentEventHandler : handlersList )
		{
			log.debug(  documentEventHandler.getClass().toString() );
			// Each handler gets a new DocumentEvent, but all of them see the same DocumentData and
			// transaction, so changes made by earlier handlers are visible to later ones.
			documentEventHandler.handleEvent( st, new DocumentEvent( dd, type ) );
		}
	}
	
	
	
	@SuppressWarnings( { "unchecked", "rawtypes" } )
	public static List<DocumentEventHandler> getNewDocInArchiveHandlers( List<DocumentClassAction> actionTablesList, DocumentUploadResult dur ) throws Exception
	{
		List<DocumentEventHandler> handlersList = new ArrayList<DocumentEventHandler>(); 
		for( DocumentClassAction actionTable : actionTablesList )
		{
			DocumentEventHandler deh = null;
			switch( actionTable.getHandlerType() )
			{
				case CREATE_NEW_PROCESS:
					deh = new CreateNewProcess( actionTable );
					break;
				case ADD_DOC_TO_PROCESS:
					deh = new AddDocToProcess( actionTable );
					break;
				// The action's value is the name of a class loaded at run time, which needs a
				// public constructor taking one String. In the archive event it gets an empty
				// string, where the process variant gets the process id.
				case RUN_SCRIPT:
					try
					{
						PlusClassLoader loader = new PlusClassLoader();
						Class<DocumentEventHandler> runScriptClass = (Class<DocumentEventHandler>) loader.forName( actionTable.getValue() );
						Constructor<DocumentEventHandler> runScriptCnst = runScriptClass.getConstructor(String.class);
						deh = runScriptCnst.newInstance("");
					}catch(Exception e)
					{
						log.error("Wystąpił błąd, skrypt nie zostanie wykonany", e);
						continue;
					}
					break;
				default:
					// Any other type, such as the two rewrite types, makes the archive event fail
					// before any handler runs.
					throw new Exception("Nieobsługiwany typ handlera dla danego eventu!!");
			}
			handlersList.add(deh);
		}
		return handlersList;
	}
	
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static List<DocumentEventHandler> getNewDocInProcessActionHandlers( List<DocumentClassAction> actionTablesList, String sProcessId, String sActivityId ) throws Exception
	{
		List<DocumentEventHandler> handlersList = new ArrayList<DocumentEventHandler>(); 
		for( DocumentClassAction actionTable : actionTablesList )
		{
			DocumentEventHandler deh = null;
			switch( actionTable.getHandlerType() )
			{
				case CREATE_NEW_PROCESS:
					deh = new CreateNewProcess( actionTable );
					break;
				case RUN_SCRIPT:
					try
					{
						PlusClassLoader loader = new PlusClassLoader();
						Class<DocumentEventHandler> runScriptClass = (Class<DocumentEventHandler>) loader.forName( actionTable.getValue() );
						Constructor<DocumentEventHandler> runScriptCnst = runScriptClass.getConstructor(String.class);
						deh = runScriptCnst.newInstance( sProcessId );
					}catch(Exception e)
					{
						log.error("Wystąpił błąd, skrypt nie zostanie wykonany", e);
						continue;
					}
					break;
				case REWRITE_IDX_FROM_PROCESS_TO_DOC:
					// Both rewrite handlers get the activity id, the process id and the action
					// row; the order of the first two arguments is the same for both.
					deh = new RewriteIdxFromActivityToDoc( sActivityId, sProcessId, actionTable );
					break;
				case REWRITE_IDX_FROM_DOC_TO_PROCESS:
					deh = new RewriteIdxFormDocToActivity( sActivityId, sProcessId, actionTable );
					break;
				default:
					throw new Exception("Nieobsługiwany typ handlera dla danego eventu!!");
			}
			handlersList.add(deh);
		}
		return handlersList;
	}
}
