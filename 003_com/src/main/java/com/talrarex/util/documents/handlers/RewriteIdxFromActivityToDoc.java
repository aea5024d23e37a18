/*
 * Writes a process's variables into the indexes of the stored document. It reads the process
 * context, then loads the document again through DocumentService instead of using the event's
 * copy. Each index whose mapped variable is present in the context is set, and the document is
 * saved once, only if at least one index was set.
 */
package com.talrarex.util.documents.handlers;

import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.CoreTools;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.documents.DocumentEvent;
import com.valdador.pwfl.archive.DocumentClassAction;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.IndexInfo;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Copies the process's variables into the document's indexes, as the action's mapping
 * (value2: "variable=indexId" pairs) pairs them.
 */
public class RewriteIdxFromActivityToDoc implements DocumentEventHandler
{
	private final String processId;
	private final DocumentClassAction action;

	public RewriteIdxFromActivityToDoc( String activityId, String processId, DocumentClassAction action )
	{
		this.processId = processId;
		this.action = action;
	}

	@Override
	public void handleEvent( WfActivityTransaction wfActivityTransaction, DocumentEvent de ) throws Exception
	{
		Map<String, Object> context = SharkFunctions.getWfProcess( wfActivityTransaction, processId ).process_context( wfActivityTransaction );
		HashMap<String, String> indexToVariable = CoreTools.getReverseMappingForAction( action.getValue2() );
		DocumentService ds = ServiceFactory.getDocumentService();
		WfDocument document = ds.getDocument( de.getDocument().getLDocumentId(), de.getDocument().getLDocClassId() );
		// changed tracks whether any index was set, so the later update happens only when there is
		// something to save.
		boolean changed = false;
		for( IndexInfo index : document.getIndexes() )
		{
			String variable = indexToVariable.get( String.valueOf( index.getId() ) );
			// containsKey means a mapped variable missing from the context leaves its index as it
			// is. A variable that is present with a null value does set the index to null.
			if( variable != null && context.containsKey( variable ) )
			{
				// The raw variable object is passed on with no conversion, unlike the opposite
				// direction, which goes through ParseUtils.
				index.setValue( context.get( variable ) );
				changed = true;
			}
		}
		if( changed )
		{
			// The whole document is saved, with every index set in the loop.
			ds.updateDocument( document );
		}
	}
}
