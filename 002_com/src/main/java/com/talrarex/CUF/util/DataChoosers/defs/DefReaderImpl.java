/*
 * Reads data chooser definitions from an XML resource named id_lang.xml, looked up relative to
 * this class, and turns them into Definition, FormCriteria, Mappings and CustomKeys objects. Each
 * public method loads and parses the resource again through getResource and getXMLFromInputStream,
 * so no parsed state is kept between calls. Elements are found by tag name anywhere in the
 * document. Failures, including a missing resource or element, are logged and answered with an
 * empty Definition or an empty list instead of an exception.
 */
package com.talrarex.CUF.util.DataChoosers.defs;

import com.talrarex.util.Tools;
import com.talrarex.util.form.datachooser.CustomKeys;
import com.talrarex.util.form.datachooser.Definition;
import com.talrarex.util.form.datachooser.FormCriteria;
import com.talrarex.util.form.datachooser.Mappings;
import com.valdador.plugin.framework.util.XmlUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DefReaderImpl implements DefReader
{
	public static Logger log = Logger.getLogger(DefReaderImpl.class);
	
	// ---------------------------------
	// Definicje stałych
	// ---------------------------------
	private static final String defFileExtension = "xml";
	/**
	 * Tag and attribute names that the readers look up in the XML; changing one changes which
	 * elements or attributes are recognised.
	 */
	private static final String definitionElName = "Definition";
	private static final String classpathElName = "Classpath";
	private static final String nameElName = "Name";
	private static final String descrElName = "Description";
	private static final String formCriterionElName = "FormCriterion";
	private static final String mappingElName = "Mapping";
	private static final String customKeyElName = "CustomKey";
	private static final String valueAttributeName = "value";
	private static final String idAttributeName = "id";
	private static final String varIdAttributeName = "varId";
	private static final String descrAttributeName = "description";
	private static final String displayAttributeName = "display";
	private static final String availableValuesAttributeName = "availableValues";
	/**
	 * Separator for the availableValues attribute; for example "a;b;c" gives three values.
	 */
	private static final String availableValuesSplitSign = ";";
	
	public Definition getDefinition(String id, String lang)
	{
		Definition definition = null;
		Document doc = null;
		Element defEl = null;
		String classpath = null;
		
		try
		{
			doc = getResource(id, lang);
			
			// Only the first Definition element is used. Classpath, Name and Description are each
			// read from the value attribute of the first such element nested under it.
			defEl = (Element)doc.getElementsByTagName(definitionElName).item(0);
			
			// pobranie nazwy klasy i sprawdzenie czy klasa istnieje
			classpath = getElementsElementAttribute(defEl, classpathElName, valueAttributeName);
			
			try
			{
				// This only checks that the class can be loaded. A class that cannot be found
				// gives an empty Definition with no classpath, the same result as a parse failure.
				Class.forName(classpath);
			}
			catch ( ClassNotFoundException e )
			{
				return new Definition();
			}
			
			definition = new Definition();
			definition.setClasspath(classpath);
			definition.setName(getElementsElementAttribute(defEl, nameElName, valueAttributeName));
			definition.setDescr(getElementsElementAttribute(defEl, descrElName, valueAttributeName));
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
			// Callers get an empty Definition here as well, so they cannot tell an unreadable
			// resource from an unloadable class.
			return new Definition();
		}

		return definition;
	}

	public List<FormCriteria> getFormCriteria(String id, String lang)
	{
		List<FormCriteria> formCriteria = null;
		Document doc = null;
		NodeList fcList = null;
		Element fcEl;
		FormCriteria fc;
		
		try
		{
			doc = getResource(id, lang);
			
			// getElementsByTagName searches the whole document, so FormCriterion elements at any
			// depth are returned in document order.
			fcList = doc.getElementsByTagName(formCriterionElName);
			if(fcList == null || fcList.getLength() == 0) return new ArrayList<FormCriteria>();
			
			formCriteria = new ArrayList<FormCriteria>();
			
			for(int i = 0; i < fcList.getLength(); i++)
			{
				fcEl = (Element)fcList.item(i);
				
				fc = new FormCriteria();
				// DOM getAttribute returns an empty string, not null, for a missing attribute.
				fc.setVarId(fcEl.getAttribute(varIdAttributeName));
				fc.setDescr(fcEl.getAttribute(descrAttributeName));
				
				formCriteria.add(fc);
			}
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			return new ArrayList<FormCriteria>();
		}

		return formCriteria;
	}

	public List<Mappings> getMappings(String id, String lang)
	{
		List<Mappings> mappings = null;
		Document doc = null;
		NodeList mList = null;
		Element mEl;
		Mappings m;
		
		try
		{
			doc = getResource(id, lang);
			
			mList = doc.getElementsByTagName(mappingElName);
			if(mList == null || mList.getLength() == 0) return new ArrayList<Mappings>();
			
			mappings = new ArrayList<Mappings>();
			
			for(int i = 0; i < mList.getLength(); i++)
			{
				mEl = (Element)mList.item(i);
				
				m = new Mappings();
				// Each Mapping contributes its id, description and display attributes; having no
				// Mapping elements gives the same empty list as an error does.
				m.setId(mEl.getAttribute(idAttributeName));
				m.setDescr(mEl.getAttribute(descrAttributeName));
				m.setDisplay(mEl.getAttribute(displayAttributeName));
				
				mappings.add(m);
			}
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			return new ArrayList<Mappings>();
		}

		return mappings;
	}

	public List<CustomKeys> getCustomKeys(String id, String lang)
	{
		List<CustomKeys> customKeys = null;
		Document doc = null;
		NodeList ckList = null;
		Element ckEl;
		CustomKeys ck;
		
		try
		{
			doc = getResource(id, lang);
			
			ckList = doc.getElementsByTagName(customKeyElName);
			if(ckList == null || ckList.getLength() == 0) return new ArrayList<CustomKeys>();
			
			customKeys = new ArrayList<CustomKeys>();
			
			for(int i = 0; i < ckList.getLength(); i++)
			{
				ckEl = (Element)ckList.item(i);
				
				ck = new CustomKeys();
				ck.setId(ckEl.getAttribute(idAttributeName));
				ck.setDescr(ckEl.getAttribute(descrAttributeName));
				ck.setValue(ckEl.getAttribute(valueAttributeName));
				
				String availableValues = ckEl.getAttribute(availableValuesAttributeName);
				// When the attribute is missing or empty, setAvailableValues is never called for
				// that key.
				if(!Tools.isNullOrEmpty(availableValues))
				{
					ck.setAvailableValues(availableValues.split(availableValuesSplitSign));
				}
				
				customKeys.add(ck);
			}
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			return new ArrayList<CustomKeys>();
		}

		return customKeys;
	}
	
	private String getElementsElementAttribute(Element el, String elName, String attrName)
	{
		// Takes the first descendant with that tag. If there is none, item(0) is null and
		// getAttribute throws NullPointerException, which the caller's catch turns into an empty
		// result.
		return ((Element)el.getElementsByTagName(elName).item(0)).getAttribute(attrName);
	}

	private Document getResource(String id, String lang) throws Exception
	{
		// The name is id + "_" + lang + ".xml"; for example, id "users" and lang "pl" give
		// "users_pl.xml". Class.getResourceAsStream resolves it in this class's package unless id
		// starts with "/". A missing resource yields a null stream, and building the reader from
		// it then throws.
		InputStream is = this.getClass().getResourceAsStream(id + "_" + lang + "." + defFileExtension);
		Document doc = getXMLFromInputStream(is); 
		// normalize merges adjacent text nodes and removes empty ones before any element is read.
		doc.normalize();
		return doc;
	}
	
	private Document getXMLFromInputStream(InputStream inputStream) throws Exception {
		InputSource inputSource;
		InputStreamReader reader = null;
		try {
			// The parser receives a character stream, so the bytes are always decoded as UTF-8,
			// whatever encoding the XML declaration names.
			reader = new InputStreamReader(inputStream, "UTF-8");
			inputSource = new InputSource(reader);
			DocumentBuilderFactory dbf = XmlUtils.createSecureDocumentBuilderFactory();
			DocumentBuilder db = dbf.newDocumentBuilder();
			return db.parse(inputSource);
		} catch (Exception e) {
			throw e;
		}
		finally
		{
			// Closing the reader also closes the resource stream underneath; this runs after parse
			// has read the whole document, or after parsing has failed.
			if(reader != null)
				try {
					reader.close();
				} catch (Exception e) {
					throw e;
				}
		}
	}
}
