/*
 * Records which table columns hold graphics, keyed by column number. Adding properties for a
 * number already present replaces the earlier entry, and looking up an unknown number returns
 * null.
 */
package com.talrarex.CUF.util.extension.DocTemplates2Pdf.graphic;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class ColumnGraphicInfo {

	private Boolean graphicColumn = false;
	private Map<Integer,ColumnGraphicProperties> columnsGraphicProperties = new HashMap<Integer, ColumnGraphicProperties>();

	public void addGraphicProperties(ColumnGraphicProperties cGP){
		this.columnsGraphicProperties.put(cGP.getColumnNr(), cGP);
	}

	public ColumnGraphicProperties getGraphicProperties(int number) {
		return columnsGraphicProperties.get(number);
	}

}
