/*
 * Reads a property-list XML asset into an ordered map from key text to a number, using this class
 * as the SAX content handler. getKeyValues replaces the shared static map and then parses the
 * asset. startElement opens a fresh text buffer and characters fills it. endElement remembers each
 * key element's text, and on a string element it puts the last key with the string's number. The
 * linked map keeps entries in file order.
 */
package com.zentetor.flirsdk.sample.meterlink;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class PlistParser extends DefaultHandler {

	public StringBuffer content;
	public String key;
	public String value;
	/**
	 * Static and replaced on each getKeyValues call, because endElement runs on the handler
	 * instance and writes into whichever map is current.
	 */
	public static LinkedHashMap<String, Double> keyValues;

	public static LinkedHashMap<String, Double> getKeyValues(Context context, String filename) {
		keyValues = new LinkedHashMap<String, Double>();
		PlistParser handler = new PlistParser();
		InputStream fis = null;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser saxParser = factory.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			xmlReader.setContentHandler(handler);

			fis = context.getAssets().open(filename);
			InputStream bis = new BufferedInputStream(fis);
			InputSource inputSource = new InputSource(bis);
			xmlReader.parse(inputSource);
		} catch (final Exception e) {
			// Any parse or I/O failure, including a string value that is not a number, is only
			// printed, and the returned map then holds the pairs stored before the failure.
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		}
		return keyValues;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (content == null) {
			content = new StringBuffer();
		}
		content.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (content == null) {
			return;
		}

		// The parser is not namespace aware, so the element's name comes as qName.
		if ("key".equals(qName)) {
			key = content.toString();
		} else if ("string".equals(qName)) {
			value = content.toString();
			// Accepts a comma as the decimal separator, so 0,95 becomes 0.95 before
			// Double.valueOf. A repeated key overwrites its value but keeps its first position in
			// the map.
			value = value.replace(',', '.');

			keyValues.put(key, Double.valueOf(value));
		}
		// Clearing the buffer here means text after an end tag, such as whitespace, lands in a new
		// buffer that the next startElement discards or that an enclosing element's end ignores.
		content = null;

	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		content = new StringBuffer();

	}
}
