/*
 * Rebuilds a map from column name to attribute bean out of a dataset, reversing
 * ColumnAttributesDataSet. Each row yields one new bean, keyed by its "name" cell, and every other
 * cell is written through BeanHelper to the bean property named by its column. Cells of the list
 * and range columns hold XML text, which two SAX handlers turn back into lists of pairs and a
 * DoubleDimension. Both handlers borrow readers from one static pool shared by all calls, checking
 * a reader out for each parse and back in afterwards.
 */
package com.garvozo.factorypmi.application.components.table;

import com.garvozo.ignition.client.util.DoubleDimension;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.XMLReaderPool;
import com.garvozo.ignition.common.util.BeanHelper;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ColumnAttributesMap
{
	private static XMLReaderPool xmlReaderPool = new XMLReaderPool();

	/**
	 * Example: a row with name Temp, width 120 and an empty translateMap cell yields an entry Temp
	 * whose width is 120 and whose translateMap keeps its class default.
	 */
	public static <T extends TableColumnAttributes> Map<String, T> create(Dataset dataset, Class<T> attributesClass)
	{
		Map<String, T> map = new HashMap<String, T>();

		List<String> columnNames = dataset.getColumnNames();
		BeanHelper helper = BeanHelper.forClass(attributesClass);
		for(int row = 0; row < dataset.getRowCount(); row++)
		{
			T attributes;
			try {
				// The class needs an accessible no-arg constructor; any failure is rethrown
				// unchecked with the class in the message.
				attributes = attributesClass.newInstance();
			} catch (Exception e1) {
				throw new RuntimeException("Can't instantiate new: " + attributesClass);
			}
			// A dataset without a name column leaves every key as empty text, so all rows collapse
			// onto one entry.
			String name = "";
			for(String columnName : columnNames)
			{
				Object o;
				// Column names are matched here without regard to case, but the property set below
				// uses the column name exactly as the dataset spells it.
				if("name".equalsIgnoreCase(columnName)) {
					name = (String)dataset.getValueAt(row, columnName);
					continue;
				}
				else if("translateMap".equalsIgnoreCase(columnName)) {
					String xml = (String) dataset.getValueAt(row, columnName);
					o = handleListOfStringPair(xml);
				}
				else if("imageMap".equalsIgnoreCase(columnName)) {
					String xml = (String) dataset.getValueAt(row, columnName);
					o = handleListOfStringPair(xml);
				}
				else if("progressRange".equalsIgnoreCase(columnName)) {
					String xml = (String) dataset.getValueAt(row, columnName);
					o = handleDoubleDimension(xml);
				}
				else if("bgcolorMap".equalsIgnoreCase(columnName)) {
					String xml = (String)dataset.getValueAt(row, columnName);
					o = handleListOfStringColorPair(xml);
				}
				else if("fgcolorMap".equalsIgnoreCase(columnName)) {
					String xml = (String)dataset.getValueAt(row, columnName);
					o = handleListOfStringColorPair(xml);
				}
				else if("fontMap".equalsIgnoreCase(columnName)) {
					String xml = (String)dataset.getValueAt(row, columnName);
					o = handleListOfStringPair(xml);
				}
				else
				{
					// Any other column's value is passed on unchanged, so its type must suit the
					// property.
					o = dataset.getValueAt(row, columnName);
				}
				try {
					// Null values, including empty or unparsable XML, are skipped so the bean
					// keeps its constructor default.
					if(o != null) {
						helper.set(attributes, columnName, o);					
					}
				} catch (Exception e) {
					// A failed set is reported through ErrorUtil, and the row's remaining columns
					// are still applied.
					ErrorUtil.showError(e);
				}
			}
			// A repeated name replaces the earlier row's bean, so the last row with that name
			// wins.
			map.put(name, attributes);
		}
		return map;
	}

	
	/**
	 * Null or empty text gives null; a parse failure is printed and also gives null.
	 */
	private static Object handleListOfStringPair(String xml)
	{
		if(xml == null || "".equals(xml))
		{
			return null;
		}
		List<Object> list = null;
		try {
			list = ListParser.fromXML(xml);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;		
	}
	
	/**
	 * Same body as handleListOfStringPair: ListParser builds whichever pair type the XML elements
	 * name.
	 */
	private static Object handleListOfStringColorPair(String xml)
	{
		if(xml == null || "".equals(xml))
		{
			return null;
		}
		List<Object> list = null;
		try {
			list = ListParser.fromXML(xml);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;		
	}

	
	/**
	 * There is no empty check here; null text fails inside fromXML, the exception is printed, and
	 * null comes back as for any parse failure.
	 */
	private static Object handleDoubleDimension(String xml)
	{
		DoubleDimension dimension = null;
		try {
			dimension = DoubleDimensionParser.fromXML(xml);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dimension;		
	}
	
	
	/**
	 * SAX handler that rebuilds a list of StringPair or StringColorPair from the XML that
	 * ColumnAttributesDataSet writes; it keeps its parse state in fields, so fromXML makes a new
	 * one for each parse.
	 */
	private static class ListParser extends DefaultHandler
	{
	    private List<Object> list;
	    private ColumnAttributes.StringPair stringPair;
	    private ColumnAttributes.StringColorPair stringColorPair;
	    private boolean inList = false;
	    private boolean inStringPair = false;
	    private boolean inStringColorPair = false;
	    /**
	     * Text seen since the last start tag inside a list; resetting it at each start tag makes a
	     * key or value hold only its own text.
	     */
	    private StringBuffer data = new StringBuffer();
	    
	    public ListParser() {
	        super();
	    }
	    
	    public List<Object> getList() {
	        return list;
	    }
	    
	    /**
	     * Text outside a list element is dropped.
	     */
	    public void characters(char[] ch, int start, int length) throws SAXException {
	        if (inList)
	          data.append(ch, start, length);
	      }
	    
	      /**
	       * Example: for <list><stringpair><key>a</key><value>b</value></stringpair></list>, the
	       * closing key and value tags store a and b, and the closing stringpair tag adds
	       * StringPair(a, b).
	       */
	      public void endElement(String uri, String localName, String name) throws SAXException {
	        if ("list".equals(name))
	          inList = false;
	        if ("stringpair".equals(name) && inStringPair) {
	          inStringPair = false;
	          list.add(new ColumnAttributes.StringPair(stringPair.getKey(),stringPair.getValue()));
	        }
	        if ("stringcolorpair".equals(name) && inStringColorPair) {
		          inStringColorPair = false;
		          list.add(new ColumnAttributes.StringColorPair(stringColorPair.getKey(),stringColorPair.getValue()));	        	
	        }
	        if ("key".equals(name)) {
	            if(inStringPair) {
	                stringPair.setKey(data.toString());
	            }
	            if(inStringColorPair) {
	                stringColorPair.setKey(data.toString());
	            }
	        }
	        if ("value".equals(name)) {
	            if(inStringPair) {
	                stringPair.setValue(data.toString());
	            }
	            if(inStringColorPair) {
                    // The value text is turned back into a Color by TypeUtilities.coerce, the
                    // reverse of the String coercion used when writing.
                    Color c = (Color)TypeUtilities.coerce(data.toString(), Color.class);
	                stringColorPair.setValue(c);
	            }
	        }
	      }
	      
	      public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
	        if ("list".equals(name)) {
	          inList = true;
	          // The list is created only at a list tag, so XML without one leaves getList
	          // returning null.
	          list = new ArrayList<Object>();
	        }
	        if(inList) {
	          data.setLength(0);
	        }
	        if("stringpair".equals(name)) {
	          inStringPair = true;
	          stringPair = new ColumnAttributes.StringPair();
	        }
	        if("stringcolorpair".equals(name)) {
		          inStringColorPair = true;
		          stringColorPair = new ColumnAttributes.StringColorPair();
		        }
	      }      

		public static List<Object> fromXML(String xml) throws SAXException, IOException
		{
			XMLReader reader = null;
			// getBytes with a charset name can throw UnsupportedEncodingException, an IOException
			// that fromXML declares; null text throws here, before any reader is checked out.
			ByteArrayInputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			try {
				reader = xmlReaderPool.checkOut();
				ListParser parser = new ListParser();
				reader.setContentHandler(parser);
				reader.parse(new InputSource(is));
				return parser.getList();
			} finally {
				// The reader goes back to the pool even when parsing throws.
				xmlReaderPool.checkIn(reader);
			}
		}
	    
	}

	/**
	 * SAX handler for one doubledimension element with width and height children, the form
	 * handleDoubleDimensionToXml writes.
	 */
	private static class DoubleDimensionParser extends DefaultHandler
	{
	    private DoubleDimension dimension = null;
	    /**
	     * Width and height stay 0.0 when their element is missing or its text is not a number,
	     * since the NumberFormatException below is swallowed.
	     */
	    private double width;
	    private double height;
	    private boolean inDoubleDimension = false;
	    private StringBuffer data = new StringBuffer();
	    
	    public DoubleDimensionParser() {
	        super();
	    }
	    
	    public DoubleDimension getDoubleDimension() {
	        return dimension;
	    }
	    
	    public void characters(char[] ch, int start, int length) throws SAXException {
	        if (inDoubleDimension)
	          data.append(ch, start, length);
	      }
	    
	      public void endElement(String uri, String localName, String name) throws SAXException {
	        if ("doubledimension".equals(name)) {
	        	// The dimension is built at the closing tag from whatever width and height were
	        	// read before it; without a doubledimension element, getDoubleDimension returns
	        	// null.
	        	dimension = new DoubleDimension(width, height);
	        	inDoubleDimension = false;
	        }
	        if ("width".equals(name)) {
	        	try {
	        		width = Double.parseDouble(data.toString());
	        	} catch (NumberFormatException e) {};
	        }
	        if ("height".equals(name)) {
	        	try {
	        		height = Double.parseDouble(data.toString());
	        	} catch (NumberFormatException e) {};
	        }
	      }
	      
	      public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
	        if ("doubledimension".equals(name)) {
	        	inDoubleDimension = true;
	        }
	        if(inDoubleDimension) {
	          data.setLength(0);
	        }
	      }      

		public static DoubleDimension fromXML(String xml) throws SAXException, IOException
		{
			XMLReader reader = null;
			ByteArrayInputStream is = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
			try {
				reader = xmlReaderPool.checkOut();
				DoubleDimensionParser parser = new DoubleDimensionParser();
				reader.setContentHandler(parser);
				reader.parse(new InputSource(is));
				return parser.getDoubleDimension();
			} finally {
				xmlReaderPool.checkIn(reader);
			}
		}
	}
}
