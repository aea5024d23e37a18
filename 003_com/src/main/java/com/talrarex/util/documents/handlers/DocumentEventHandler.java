package com.talrarex.util.documents.handlers;

import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.documents.DocumentEvent;

/**
 * Work done on an archive event of a document (a document-class action), in the caller's
 * transaction.
 */
public interface DocumentEventHandler
{
	public void handleEvent( WfActivityTransaction wfActivityTransaction, DocumentEvent de ) throws Exception;
}
