/*
 * Writes the indexes of the event's document into a process's variables. The whole process context
 * is read once, mapped variables are overwritten in that map, and the map is written back with a
 * single set_process_context call in the caller's transaction. CreateNewProcess runs this handler
 * on a process it has just created.
 */
package com.talrarex.util.documents.handlers;

import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.CoreTools;
import com.talrarex.util.IndexData;
import com.talrarex.util.ParseUtils;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.documents.DocumentEvent;
import com.valdador.pwfl.archive.DocumentClassAction;

import java.util.HashMap;
import java.util.Map;

import org.enhydra.shark.api.client.wfmodel.WfProcess;

/**
 * Copies the document's indexes into the process's variables, as the action's mapping
 * (value2: "variable=indexId" pairs) pairs them.
 */
public class RewriteIdxFormDocToActivity implements DocumentEventHandler
{
	private final String processId;
	private final DocumentClassAction action;

	public RewriteIdxFormDocToActivity( String activityId, String processId, DocumentClassAction action )
	{
		this.processId = processId;
		this.action = action;
	}

	@Override
	public void handleEvent( WfActivityTransaction wfActivityTransaction, DocumentEvent de ) throws Exception
	{
		WfProcess process = SharkFunctions.getWfProcess( wfActivityTransaction, processId );
		Map<String, Object> context = process.process_context( wfActivityTransaction );
		// The map is keyed by index id as text and gives the variable name, which is why the
		// lookup below uses String.valueOf of the id.
		HashMap<String, String> indexToVariable = CoreTools.getReverseMappingForAction( action.getValue2() );
		for( IndexData index : de.getDocument().getAlIndecies() )
		{
			// Indexes with no mapped variable are skipped. When two indexes map to one variable,
			// the later index in the list wins.
			String variable = indexToVariable.get( String.valueOf( index.getId() ) );
			if( variable != null )
			{
				// The variable's current value and the index value both go to
				// ParseUtils.SetObjectValue, and its result replaces the variable.
				context.put( variable, ParseUtils.SetObjectValue( context.get( variable ), index.getValue() ) );
			}
		}
		// Unmapped variables are written back with the values they had when read.
		process.set_process_context( wfActivityTransaction, context );
	}
}
