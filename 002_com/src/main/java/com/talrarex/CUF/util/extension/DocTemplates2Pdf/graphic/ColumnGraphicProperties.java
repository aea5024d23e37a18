/*
 * Holds the image size settings for one column. Width and height start at -1, which addImageToR
 * treats as unset, and at most one image per row by default.
 */
package com.talrarex.CUF.util.extension.DocTemplates2Pdf.graphic;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ColumnGraphicProperties {
	private static final int CORRECTION = 20;
	private int columnNr;
	private int width;
	private int height;
	private int maxImageInRow;

	public ColumnGraphicProperties(int columnNr) {
		this.columnNr = columnNr;
		this.width = -1;
		this.height = -1;
		this.maxImageInRow = 1;
	}
	public void setWidth(int width) {
		// Input is scaled by 20 with a floor of 20: setWidth(3) stores 60, while 0 or any negative
		// input stores 20. Once set, a size is never below 20.
		width = width* CORRECTION;
		if(width < CORRECTION) {
			this.width = CORRECTION;
		} else {
			this.width = width;
		}
	}
	public void setHeight(int height) {
		height = height* CORRECTION;
		if(height < CORRECTION) {
			this.height = CORRECTION;
		} else {
			this.height = height;
		}
	}



}
