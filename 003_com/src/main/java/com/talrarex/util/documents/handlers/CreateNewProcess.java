/*
 * Starts a new process for a document and links the two, all in the caller's transaction. The
 * scheduler account from the Shark properties opens a Shark session only long enough to create the
 * process of the definition named by the action's value; its package id comes from
 * XpdlPackageManager. After the session is closed, the stored document is attached to the new
 * process under that account. The index-to-variable copy is then handed to
 * RewriteIdxFormDocToActivity, keyed by the new process.
 */
package com.talrarex.util.documents.handlers;

import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.documents.DocumentEvent;
import com.valdador.pwfl.archive.DocumentClassAction;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.ServiceFactory;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;

/**
 * Starts a process of the definition the action names (value) for the document, as the
 * scheduler's user (SchedulerToolAgent.sharkUsername/sharkPassword), attaches the document to it
 * and fills its variables from the document's indexes (the action's mapping, value2).
 */
public class CreateNewProcess implements DocumentEventHandler
{
	private final DocumentClassAction action;

	public CreateNewProcess( DocumentClassAction action )
	{
		this.action = action;
	}

	@Override
	public void handleEvent( WfActivityTransaction wfActivityTransaction, DocumentEvent de ) throws Exception
	{
		String username = Shark.getInstance().getProperties().getProperty( "SchedulerToolAgent.sharkUsername" );
		String password = Shark.getInstance().getProperties().getProperty( "SchedulerToolAgent.sharkPassword" );
		String processDefId = action.getValue();
		SharkConnection connection = Shark.getInstance().getSharkConnection();
		WfProcess process;
		// connect is called before the try block, so disconnect runs only for a session that was
		// actually opened.
		connection.connect( wfActivityTransaction, username, password, "", null );
		try
		{
			process = connection.createProcess( wfActivityTransaction,
					XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId( processDefId ), processDefId );
		}
		finally
		{
			// The session is closed even when createProcess throws; the exception then propagates
			// and the document is neither attached nor copied.
			connection.disconnect( wfActivityTransaction );
		}
		DocumentService ds = ServiceFactory.getDocumentService();
		// The document is read again by its id and class id because attachDocumentToProcess takes
		// a WfDocument rather than the event's copy.
		WfDocument document = ds.getDocument( de.getDocument().getLDocumentId(), de.getDocument().getLDocClassId() );
		ds.attachDocumentToProcess( document, username, process.key( wfActivityTransaction ), null );
		// The activity id passed here is null; the handler works only from the process key.
		new RewriteIdxFormDocToActivity( null, process.key( wfActivityTransaction ), action ).handleEvent( wfActivityTransaction, de );
	}
}
