package rim.tmzexporter.parser;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX reader of a theme's assets.xml. Each tag goes to the AssetsHandler method of its name:
 * document, group, text, image, imageSet and border open and close, element is handled on its own
 * and string hands over its character content.
 */
class AssetsParser extends DefaultHandler {
	private final AssetsHandler handler;
	private StringBuilder text;
	private Attributes textMeta;

	private AssetsParser(AssetsHandler handler) {
		this.handler = handler;
	}

	public static void parse(InputSource input, AssetsHandler handler) throws SAXException, ParserConfigurationException, IOException {
		SAXParserFactory.newInstance().newSAXParser().parse(input, new AssetsParser(handler));
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes meta) throws SAXException {
		switch (qName) {
		case "document": handler.start_document(meta); break;
		case "group": handler.start_group(meta); break;
		case "text": handler.start_text(meta); break;
		case "image": handler.start_image(meta); break;
		case "imageSet": handler.start_imageSet(meta); break;
		case "border": handler.start_border(meta); break;
		case "element": handler.handle_element(meta); break;
		case "string":
			text = new StringBuilder();
			textMeta = new AttributesImpl(meta);
			break;
		default:
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (text != null) {
			text.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		switch (qName) {
		case "document": handler.end_document(); break;
		case "group": handler.end_group(); break;
		case "text": handler.end_text(); break;
		case "image": handler.end_image(); break;
		case "imageSet": handler.end_imageSet(); break;
		case "border": handler.end_border(); break;
		case "string":
			handler.handle_string(text.toString(), textMeta);
			text = null;
			break;
		default:
		}
	}
}
