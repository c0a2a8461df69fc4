/*
 * Entry point that parses an assets descriptor into the element model. Each call creates a fresh
 * handler, lets AssetsParser drive the handler's callbacks over the input, and then closes the
 * stream. It returns the handler's result, which bundles the element stack with the document's
 * name, path and size.
 */
package rim.tmzexporter.parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Deque;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import rim.tmzexporter.model.ModelElement;

public class Parser {

	/**
	 * Opens the file and hands the stream to the overload below, which closes it once parsing
	 * returns.
	 */
	public static Parser.Result parseAssetsDescriptor (File assetsDescriptor) throws IOException, SAXException, ParserConfigurationException {
		FileInputStream inputXml = new FileInputStream (assetsDescriptor);
		return parseAssetsDescriptor(inputXml);
	}

	public static Parser.Result parseAssetsDescriptor (InputStream inputStream) throws IOException, SAXException, ParserConfigurationException {
		// A new handler for each call, since it keeps parsing state and its own root group.
		AssetsHandler handler = new AssetsHandlerImpl ();
		AssetsParser.parse (new InputSource (inputStream), handler);
		inputStream.close();
		return handler.getResult ();
	}
	
	/**
	 * Value holder for one parse. The stack's last entry is the root group, and the entries before
	 * it are all the other created elements, most recent first.
	 */
	public static class Result {
		private Deque<? super ModelElement> stack;
		private String documentName;
		private String documentPath;
		private int documentWidth;
		private int documentHeight;
		
		public Result (Deque<? super ModelElement> stack, String documentName, String documentPath, int documentWidth, int documentHeight) {
			this.stack = stack;
			this.documentName = documentName;
			this.documentPath = documentPath;
			this.documentWidth = documentWidth;
			this.documentHeight = documentHeight;
		}
		
		public int getDocumentHeight() {
			return documentHeight;
		}
		
		public String getDocumentName() {
			return documentName;
		}
		
		public String getDocumentPath() {
			return documentPath;
		}
		
		public int getDocumentWidth() {
			return documentWidth;
		}
		
		public Deque<? super ModelElement> getStack() {
			return stack;
		}
	}
}
