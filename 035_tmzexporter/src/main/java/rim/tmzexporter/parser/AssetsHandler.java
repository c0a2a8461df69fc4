/*
 * Callback contract that AssetsParser drives while reading an assets descriptor. It has a start
 * and end pair for each element kind, calls for the attributes that all elements share and for
 * text content, and getResult to collect what was built.
 */
package rim.tmzexporter.parser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

interface AssetsHandler {
	/**
	 * Fills the shared attributes of the most recently started element.
	 */
	public abstract void handle_element(Attributes meta) throws SAXException;
	public abstract void handle_string(String data, Attributes meta) throws SAXException;
	public abstract void start_text(Attributes meta) throws SAXException;
	public abstract void end_text() throws SAXException;
	public abstract void start_document(Attributes meta) throws SAXException;
	public abstract void end_document() throws SAXException;
	public abstract void start_image(Attributes meta) throws SAXException;
	public abstract void end_image() throws SAXException;
	public abstract void start_group(Attributes meta) throws SAXException;
	public abstract void end_group() throws SAXException;
	public abstract void start_imageSet(Attributes meta) throws SAXException;
	public abstract void end_imageSet() throws SAXException;
	public abstract void start_border(Attributes meta) throws SAXException;
	public abstract void end_border() throws SAXException;

	/**
	 * Read once parsing has finished.
	 */
	public abstract Parser.Result getResult();
}
