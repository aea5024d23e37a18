/*
 * Writes the caller chain behind a new database transaction to the log at TRACE, one line per
 * stack frame tagged with the transaction's hash code, stopping after the deepest frame whose
 * class starts with a listed prefix.
 */
package com.talrarex.enhydra.shark;

import com.lutris.appserver.server.sql.DBTransaction;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TransactionCalleeLogger {

	private static final String[] systemClassPrefixes = { "com.talrarex",
															"com.valdador" };
	
	public synchronized static void logCallee(Logger log,
											  DBTransaction transaction) {
		try 
		{
			// Checks the parent logger's own level, and a parent without an explicit level turns
			// the output off.
			if( log.getParent().getLevel() == null ||
				!log.getParent().getLevel().equals( Level.TRACE ) )
				return;
			StackTraceElement[] stackTraceElements = Thread.currentThread()
					.getStackTrace();
			if( stackTraceElements == null || stackTraceElements.length <= 3)
				return;
			List<String> stackLogs = new ArrayList<String>();
			int iLastSystemClassPos = 0;
			for( int i=3; i<stackTraceElements.length; i++ )
			{
				StackTraceElement ste = stackTraceElements[i];
				String className = ste.getClassName();
				String stackLog = "transationId: ";
				stackLog = stackLog.concat(String.valueOf( transaction.hashCode() ))
										.concat(", ");
				stackLog = stackLog.concat( className )
									.concat( "." );
				stackLog = stackLog.concat( ste.getMethodName() )
									.concat(", line: ");
				stackLog = stackLog.concat( String.valueOf(ste.getLineNumber()) );
				stackLogs.add( stackLog );
				for( String prefix : systemClassPrefixes )
				{
					if( className.startsWith( prefix ) )
					{
						// Entry k in stackLogs holds frame k+3, so i-2 is one past the entry for
						// frame i: a match at frame 5 gives 3 and keeps entries 0 to 2. The last
						// match wins, and with no match the value stays 0 and nothing is logged.
						iLastSystemClassPos = new Integer(i-2);
						break;
					}
				}
			}
			if( stackLogs.size() >= iLastSystemClassPos )
				stackLogs = stackLogs.subList( 0, iLastSystemClassPos );
			for(String stackLog : stackLogs)
				log.trace("createDBTransaction callee: " + stackLog);
		}
		catch(Exception ex) {
			log.error(ex.getMessage(), ex );
		}
	}
	
}
