/*
 * Builds a docx4j run holding an inline preview image of an archived file, sized to fit a table
 * column. addImageToR picks the size bounds from the column properties. addDocPrev then loads the
 * file through the archive file service and turns a PDF into a temporary PNG. If anything fails,
 * it falls back to a bundled placeholder from NoImage. The picture is scaled within the bounds,
 * keeping its aspect ratio, and wrapped in a Drawing inside a new run.
 */
package com.talrarex.CUF.util.extension.DocTemplates2Pdf.graphic;

import com.google.common.io.ByteStreams;
import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.config.Environment;
import com.valdador.pwfl.util.ServiceFactory;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.Date;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;
import org.docx4j.UnitsOfMeasurement;
import org.docx4j.dml.wordprocessingDrawing.Inline;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.wml.Drawing;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.R;

@Slf4j
public class GraphicUtils {

	public static R addImageToR(WordprocessingMLPackage template, int colWitdh, ColumnGraphicProperties gPropertie,
			Long fileID) throws IOException, Exception {
		R r = null;

		Integer widthImage = gPropertie.getWidth();
		Integer heigthImage = gPropertie.getHeight();
		// 200 twips of margin stay inside the column. For example, a 3000-twip column allows
		// images up to 2800 wide.
		int maxW = colWitdh-200;
		// Only when both sizes are set is the width capped and the height passed on. Otherwise
		// only the column bounds the width, and the height follows from docx4j.
		if(widthImage >=0 && heigthImage >= 0) {
			if(widthImage > maxW) {
				widthImage = maxW;
			}
			r = addDocPrev(fileID, widthImage, heigthImage, template);
		} else {
			r = addDocPrev(fileID, maxW, null, template);
		}

		return r;
	}

	private static R addDocPrev(Long fileID, Integer width, Integer height,WordprocessingMLPackage template)
			throws IOException, Exception {

		R r = null;
		FileService fileService  = ServiceFactory.getFileService();
		WfFile wfFile = fileService.getFile(fileID, new String[0]);
		String extension = "";
		String fileName = "fileID: "+fileID;
		String descriptionFile="No file in archvie with file id\t+"+fileID;

		if(wfFile == null) {
			log.info("No file in archive with fileID:\t"+fileID);
		}else {
			descriptionFile = wfFile.getDescription();
			fileName =  wfFile.getFileName();
			extension = FilenameUtils.getExtension(wfFile.getFileName());
		}

		BinaryPartAbstractImage imagePart = null;
		try {
			// If wfFile is null, this call throws and the catch supplies the default placeholder,
			// because the extension stays unmatched.
			File image = new File(wfFile.getFullPath());
			if(extension.equalsIgnoreCase("PDF")) {
				image= convertPDF2Image(image);
			}

			byte[] begin = Files.readAllBytes(image.toPath());
			imagePart = BinaryPartAbstractImage.createImagePart(template, begin);

			// Only the temporary PNG made from a PDF is deleted; the archived file itself is left
			// alone.
			if(extension.equalsIgnoreCase("PDF")) {
				image.delete();
			}
		} catch(Exception e) {
			log.info("No image preview form :\t"+fileName,e);
			// Any exception above, such as an unreadable file or an unsupported format, falls back
			// to a placeholder chosen by extension.
			InputStream imageStream = NoImage.getInputStream(extension);

			byte[] begin = ByteStreams.toByteArray(imageStream);
			imagePart = BinaryPartAbstractImage.createImagePart(template, begin);
		}


		Inline inline= null;
		int imageWitdh = imagePart.getImageInfo().getSize().getWidthPx();
		int imageTwipWidth = UnitsOfMeasurement.pxToTwip(imageWitdh);
		// The image is never widened past its natural size. For example, if 2800 twips are allowed
		// but the picture is 1500 twips wide, the width becomes 1500.
		if(width > imageTwipWidth) {
			width = imageTwipWidth;
		}
		if(height!=null && height >=0) {
			int imageHeigth = imagePart.getImageInfo().getSize().getHeightPx();
			int imageTwipHeigth = UnitsOfMeasurement.pxToTwip(imageHeigth);
			// ratio is height over width. For example, a 1500x3000-twip image with width 1500 and
			// a height limit of 1200 gives ratio 2 and a height of 3000. That exceeds the limit,
			// so the height becomes 1200 and the width 600.
			double ratio = ((double)imageTwipHeigth/(double)imageTwipWidth);
			double tempTwipH = ratio*width;
			double tempTwipW = width;
			if(tempTwipH>height) {
				tempTwipH = height;
				tempTwipW = tempTwipH/ratio;
			}
			// The two-size createImageInline overload takes EMU, so the twip values are converted
			// first.
			long w = UnitsOfMeasurement.twipToEMU(tempTwipW);
			long h = UnitsOfMeasurement.twipToEMU(tempTwipH);
			inline = imagePart.createImageInline(fileName,
					descriptionFile, 1, 2, w
					, h, false);
		} else {
			// The single-size overload gets only the width. 20 applies when the width is negative;
			// for example, a column under 200 twips makes maxW negative.
			inline = imagePart.createImageInline(fileName,
					descriptionFile, 1, 2, width!=null && width >=0 ? width :  20L, false);
		}



		// The inline goes into a Drawing inside a fresh run, which the caller places in a
		// paragraph.
		ObjectFactory factory = Context.getWmlObjectFactory();
		r = factory.createR();
		Drawing drawing = factory.createDrawing();
		r.getContent().add(drawing);

		drawing.getAnchorOrInline().add(inline);

		return r;
	}

	/**
	 * Renders page 0 at its bounding-box size and writes it as a PNG in the temp directory. The
	 * timestamp suffix keeps repeated conversions of the same file apart. addDocPrev deletes the
	 * result.
	 */
	private static File convertPDF2Image(File pdf) throws IOException {
		ByteBuffer buf;
		// The file is memory-mapped read-only, and the mapping stays usable after
		// try-with-resources closes the file.
		try (RandomAccessFile raf = new RandomAccessFile(pdf, "r")) {
			FileChannel channel = raf.getChannel();
			buf = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
		}
		PDFFile pdffile = new PDFFile(buf);
		PDFPage page = pdffile.getPage(0);

		int width=(int)page.getBBox().getWidth();
		int height=(int)page.getBBox().getHeight();
		Rectangle rect = new Rectangle(0,0,width,
				height);

		//generate the image
		int rotation = page.getRotation();
		Rectangle rect1 = rect;
		// For pages rotated by 90 or 270 degrees, the clip rectangle swaps width and height.
		if (rotation == 90 || rotation == 270)
			rect1 = new Rectangle(0, 0, rect.height, rect.width);

		Image img = page.getImage(
				rect.width, rect.height, //width & height
				rect1, // clip rect
				null, // null for the ImageObserver
				true, // fill background with white
				true  // block until drawing is done
				);

		BufferedImage read = (BufferedImage) img;

		String tmpDir = Environment.get("java.io.tmpdir");
		File imagePdfFile = new File(tmpDir, pdf.getName()+"_"+new Date().getTime()+".png");
		ImageIO.write(read, "png", imagePdfFile);
		return imagePdfFile;
	}

}
