package com.talrarex.util.dcValidator;

import com.talrarex.i18n.I18N;
import com.talrarex.util.SharkFunctions;

import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Why a data chooser's value was refused: the data chooser, and the form element whose value does
 * not match the chosen row (none when the value itself was not found).
 */
public class DcValidationError
{
	private final String dcName;
	private final String mappedEl;

	public DcValidationError( String dcName )
	{
		this( dcName, null );
	}

	public DcValidationError( String dcName, String mappedEl )
	{
		this.dcName = dcName;
		this.mappedEl = mappedEl;
	}

	/**
	 * "Lista_rozwijana <name> posiada_nieprawidlowa_wartosc!", translated, with the variable's name
	 * from the process definition and the mismatching element, if any.
	 */
	public String getMessage( String procDefId )
	{
		I18N i18n = new I18N();
		String message = i18n.getString( "Lista_rozwijana" ) + " " + variableName( procDefId, dcName ) + " "
				+ i18n.getString( "posiada_nieprawidlowa_wartosc" );
		if( mappedEl != null )
		{
			message += " (" + variableName( procDefId, mappedEl ) + ")";
		}
		return message + "!";
	}

	/**
	 * The message for a data chooser in a row of a variable set: "<title> [<row>]: <message>".
	 */
	public String getVariableSetMessage( String procDefId, String variableSetTitle, String rowNr )
	{
		return variableSetTitle + " [" + rowNr + "]: " + getMessage( procDefId );
	}

	private static String variableName( String procDefId, String variableId )
	{
		WorkflowProcess process = procDefId == null ? null : SharkFunctions.getWorkflowProcessByDefId( procDefId );
		DataField field = process == null ? null : process.getDataField( variableId );
		return field == null ? variableId : field.getName();
	}
}
