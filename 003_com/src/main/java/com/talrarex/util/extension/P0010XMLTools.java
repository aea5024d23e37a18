package com.talrarex.util.extension;

import java.io.File;
import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Both parses run on this one instance and share its fields, so one instance must not serve two
 * calls at the same time.
 */
public class P0010XMLTools extends DefaultHandler
{
	Document oXMLDoc;
	Vector<Element> vXMLElements;

	//===========================================================================
	//Ponizsze metody potrzebne zeby dziedziczyc po DefaultHandler
	public void startDocument() {}
	public void endDocument() {}
	//Zostawia tylko te elementy potomne, ktore zgadzaja sie z wzorcem (nazwa tagu i atrybuty)
	public void startElement(String namespaceURL, String localName, String qName, Attributes atts)
	{
		//Tworzy nowy vektor i przerzuca do niego elementy ktore spelnily wymog wzorca
		Vector<Element> vNewXMLElements = new Vector<Element>();
		for(int i=0; i < this.vXMLElements.size(); i++)
		{
			// getElementsByTagName searches all descendants, not only direct children, so each
			// pattern tag can skip any number of levels in the file.
			NodeList oNodeList = this.vXMLElements.get(i).getElementsByTagName(localName);
			for(int j=0; j < oNodeList.getLength(); j++)
			{
				Element oEl = (Element)oNodeList.item(j);
				boolean bCorrectAttr = true;
				for(int k = 0; k < atts.getLength(); k++)
				{
					String sAttr = atts.getLocalName(k);
					String sValue = atts.getValue(k);
					// A missing attribute reads as an empty string, so a pattern attribute with an
					// empty value also matches elements that lack it.
					if(oEl.getAttribute(sAttr).compareToIgnoreCase(sValue) != 0)
					{
						bCorrectAttr = false;
						break;
					}
				}
				if(bCorrectAttr == true)
					vNewXMLElements.add( oEl );
			}
		}
		this.vXMLElements.clear();
		// The old vector is cleared before being replaced, so any outside reference to it ends up
		// empty.
		this.vXMLElements = vNewXMLElements;
	}
	//Zczytuje ojca dla kazdego node w vektorze, jesli brak ojca to usuwa element, jesli nie to ustawia jego ojca
	public void endElement(String namespaceURL, String localName, String qName)
	{
		int i=0;
		// Every element in the vector is moved to its parent; one without an element parent is
		// removed.
		while(this.vXMLElements.size() > i)
		{
			Node oParent = this.vXMLElements.get(i).getParentNode();
			if(!(oParent instanceof Element))
				this.vXMLElements.remove(i);
			else
			{
				this.vXMLElements.set(i, (Element)oParent);
				i++;
			}
		}
	}
	//Zczytuje wartosc tekstowa dla kazdego node w vektorze, jesli wartosc tekstowa sie nie zgadza to usuwa element
	public void characters(char[] ch, int start, int length)
	{
		int i=0;
		// As in endElement, every element in the vector is checked.
		while(this.vXMLElements.size() > i)
		{
			String sValue = "";
			for(int j=start; j < start+length; j++)
				sValue = sValue + ch[j];
			Element oEl = this.vXMLElements.get(i);
			if(oEl.getTextContent().compareToIgnoreCase(sValue) != 0)
			{
				this.vXMLElements.remove(i);
			}else
				i++;
		}
	}
	//===========================================================================

	private static Logger log = Logger.getLogger(P0010XMLTools.class);
	
	public Vector<String> GetXMLTags(String sXMLFile, String sXMLTag)
	{
		log.debug("Starting GetXMLTags");
		Vector<String> vValues = new Vector<String>();
		try{
			this.vXMLElements = new Vector<Element>();
			//Parsuje XML plik i przekazuje pierwszy (root) element
			DocumentBuilderFactory  dbf2 = DocumentBuilderFactory.newInstance();
			dbf2.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf2.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db2 = dbf2.newDocumentBuilder();
			File fXML = new File(sXMLFile);
			// The whole file is loaded into a DOM tree; the pattern in sXMLTag is then parsed with
			// SAX and walks that tree.
			try { this.oXMLDoc = db2.parse(fXML); }
			catch(SAXParseException e) { throw new Exception(e); }
			this.vXMLElements.add(this.oXMLDoc.getDocumentElement());
			
			// Create a SAX XMLReader
			XMLReader parser = XMLReaderFactory.createXMLReader();
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			// Set the ContentHandler and ErrorHandler of the parser to be this class
			parser.setContentHandler(this);
			parser.setErrorHandler(this);
	
			// Parse the input
			parser.parse(new InputSource(new StringReader(sXMLTag)));

		}
		//Wylapuje blad parsowania wzorca
		catch(SAXParseException e)
		{
			//Pobiera wartosc pierwszego dziecka kazdego znalezionego elementu
			for(int i=0; i< this.vXMLElements.size(); i++)
			{
				Element oEl = this.vXMLElements.get(i);
				Node oChldEl = oEl.getFirstChild();
				if(oChldEl != null)
				{
					// Only the first child is read, so a tag whose text is split by a comment or a
					// nested element returns just the first piece.
					vValues.add(oChldEl.getNodeValue());
					log.debug("Wartosc tagu: "+oChldEl.getNodeValue());
				}else{
					// An empty string is added, so the result keeps one entry per matched element.
					vValues.add("");
					log.debug("Pusta wartosc tagu");
				}
			}
		}
		catch(Exception e)
        {
            log.error(e.getLocalizedMessage(), e);
        }
		return vValues;
	}
	
	public Vector<String> GetXMLAttributes(String sXMLFile, String sXMLTag, String sXMLAttribute)
	{
		log.debug("Starting GetXMLAttributes");
		Vector<String> vValues = new Vector<String>();
		try{
			this.vXMLElements = new Vector<Element>();
			//Parsuje XML plik i przekazuje pierwszy (root) element
			DocumentBuilderFactory  dbf2 = DocumentBuilderFactory.newInstance();
			dbf2.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf2.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db2 = dbf2.newDocumentBuilder();
			File fXML = new File(sXMLFile);
			try { this.oXMLDoc = db2.parse(fXML); }
			catch(SAXParseException e) { throw new Exception(e); }
			this.vXMLElements.add(this.oXMLDoc.getDocumentElement());
			
			// Create a SAX XMLReader
			XMLReader parser = XMLReaderFactory.createXMLReader();
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			// Set the ContentHandler and ErrorHandler of the parser to be this class
			parser.setContentHandler(this);
			parser.setErrorHandler(this);
	
			// Parse the input
			parser.parse(new InputSource(new StringReader(sXMLTag)));
		}
		//Wylapuje blad parsowania wzorca
		catch(SAXParseException e)
		{
			log.debug(e.getLocalizedMessage(), e);
			//Pobiera wartosc atrybutu kazdego znalezionego elementu
			log.debug("XML elements: " + this.vXMLElements.size());
			for(int i=0; i< this.vXMLElements.size(); i++)
			{
				Element oEl = this.vXMLElements.get(i);
				// getAttribute returns an empty string for a missing attribute, so every matched
				// element adds one entry.
				String sValue = oEl.getAttribute(sXMLAttribute);
				if(sValue != null)
				{
					vValues.add(sValue);
					log.debug("Wartosc atrybutu: "+sValue);
				}
			}
		}
		catch(Exception e)
        {
            log.error(e.getLocalizedMessage(), e);
        }
		return vValues;
	}
}
