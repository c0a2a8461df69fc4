/*
 * Builds the element tree from parser callbacks using two deques. The group deque holds the open
 * containers, and its top becomes the parent of each new element. The stack deque receives every
 * created element and is never popped, so its top is always the latest element; handle_element and
 * handle_string fill that element in after its start call. A root group created up front sits at
 * the bottom of both deques, and getResult hands out the whole stack together with the document's
 * name, path and size.
 */
package rim.tmzexporter.parser;

import java.util.ArrayDeque;
import java.util.Deque;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import rim.tmzexporter.model.ModelBorderElement;
import rim.tmzexporter.model.ModelElement;
import rim.tmzexporter.model.ModelGroupElement;
import rim.tmzexporter.model.ModelImageElement;
import rim.tmzexporter.model.ModelImageSetElement;
import rim.tmzexporter.model.ModelTextElement;

class AssetsHandlerImpl implements AssetsHandler {
	public static final boolean 	DEBUG = false;
	/**
	 * Attribute names looked up in the SAX attributes passed to each callback.
	 */
	public static final String 		ELEMENT_ID = "id";
	public static final String 		ELEMENT_NAME = "name";
	public static final String 		ELEMENT_X = "x";
	public static final String 		ELEMENT_Y = "y";
	public static final String 		ELEMENT_WIDTH = "width";
	public static final String 		ELEMENT_HEIGHT = "height";
	public static final String 		ELEMENT_OPACITY = "opacity";
	public static final String 		ELEMENT_VISIBILITY = "visibility";
	public static final String 		ELEMENT_CONTROLPROPERTY = "controlProperty";
	
	public static final String 		ELEMENT_RESOURE_PATH = "resourcePath";
	public static final String 		ELEMENT_SELECTED_IMAGE = "selectedImage";
	
	/**
	 * Read only by start_border.
	 */
	public static final String 		ELEMENT_A = "a";
	public static final String 		ELEMENT_B = "b";
	public static final String 		ELEMENT_C = "c";
	public static final String 		ELEMENT_D = "d";
	
	public static final String 		ELEMENT_TEXT = "text";
	public static final String 		ELEMENT_FONT = "font";
	public static final String 		ELEMENT_FAMILY = "family";
	public static final String 		ELEMENT_POST_SCRIPT_NAME = "postScriptName";
	public static final String 		ELEMENT_STYLE = "style";
	public static final String 		ELEMENT_SIZE = "size";
	public static final String 		ELEMENT_COLOR = "color";
	
	public static final String 		ELEMENT_CONTROLTYPE = "controlType";
	
	public static final String		ELEMENT_DOCUMENT_NAME = "name";
	public static final String		ELEMENT_DOCUMENT_PATH = "path";
	

	/**
	 * True between start_border and end_border; while it is set, start_image updates the element
	 * on top of the stack instead of adding a new image.
	 */
	private boolean inBorder = false;
	/**
	 * Declared with a lower-bounded wildcard, so peek yields Object and each reader casts to the
	 * type it expects.
	 */
	private Deque<? super ModelElement> stack = new ArrayDeque<ModelElement> ();
	private Deque<ModelGroupElement> group = new ArrayDeque<ModelGroupElement> ();
	private String documentName;
	private String documentPath;
	private int documentWidth;
	private int documentHeight;
	
	/**
	 * The root group has no parent, so its relative and absolute coordinates match. Being at the
	 * bottom of both deques, it receives every top-level element and ends up as the last entry of
	 * the stack.
	 */
	public AssetsHandlerImpl () {
		ModelGroupElement top = new ModelGroupElement (null);
		stack.push(top);
		group.push(top);
	}
	
	@Override
	public void handle_element(Attributes meta) throws SAXException {
		// The element pushed last, so this call must follow that element's start call; before any
		// start call it would write onto the root group.
		ModelElement element = (ModelElement) stack.peek();
		
		String id = meta.getValue (ELEMENT_ID);
		// A missing id or controlProperty becomes an empty string, while a missing name stays null
		// and reads as empty through getName.
		element.setId (id == null ? "" : id);
		
		String property = meta.getValue (ELEMENT_CONTROLPROPERTY);
		element.setControlProperty (property == null ? "" : property);
		
		element.setName (meta.getValue (ELEMENT_NAME));
		
		// Integer.parseInt throws NumberFormatException when an attribute is absent or is not an
		// integer, which aborts the parse.
		element.setX(Integer.parseInt (meta.getValue (ELEMENT_X)));
		element.setY(Integer.parseInt (meta.getValue (ELEMENT_Y)));
		
		element.setWidth(Integer.parseInt (meta.getValue (ELEMENT_WIDTH)));
		element.setHeight(Integer.parseInt (meta.getValue (ELEMENT_HEIGHT)));
		
		element.setOpacity(Integer.parseInt (meta.getValue (ELEMENT_OPACITY)));
		
		// Only the value true, in any letter case, gives true; a missing attribute gives false.
		element.setVisibility(Boolean.parseBoolean (meta.getValue (ELEMENT_VISIBILITY)));
	}

	@Override
	public void handle_string(String data, Attributes meta) throws SAXException {
		// Throws ClassCastException if the latest element is not a text element.
		ModelTextElement textElement = (ModelTextElement) stack.peek();
		textElement.setText(data);
	}

	@Override
	public void start_group(Attributes meta) throws SAXException {
		ModelGroupElement mg = new ModelGroupElement (group.peek());
		
		String id = meta.getValue (ELEMENT_ID);
		String type = meta.getValue (ELEMENT_CONTROLTYPE);
		
		mg.setX(Integer.parseInt (meta.getValue (ELEMENT_X)));
		mg.setY(Integer.parseInt (meta.getValue (ELEMENT_Y)));
		
		// Width and height are read only for groups that have a controlType; other groups keep 0
		// for both.
		if (type != null) {
			mg.setWidth(Integer.parseInt (meta.getValue (ELEMENT_WIDTH)));
			mg.setHeight(Integer.parseInt (meta.getValue (ELEMENT_HEIGHT)));
		}
		
		mg.setOpacity(Integer.parseInt (meta.getValue (ELEMENT_OPACITY)));
		
		mg.setVisibility(Boolean.parseBoolean (meta.getValue (ELEMENT_VISIBILITY)));
		
		mg.setId (id == null ? "" : id);
		
		mg.setControlType (type == null ? "" : type);
		
		mg.setName (meta.getValue (ELEMENT_NAME));
		
		// Pushed on both deques so that attribute calls reach this group and later elements nest
		// under it.
		stack.push(mg);
		group.push(mg);
	}

	@Override
	public void end_group() throws SAXException {
		// Popping makes later siblings attach to the enclosing group. The children are then
		// reversed, so children added as A, B, C read as C, B, A.
		ModelGroupElement mg = group.pop();
		mg.reverse ();
	}

	@Override
	public void start_text(Attributes meta) throws SAXException {
		ModelTextElement mtp = new ModelTextElement (group.peek());
			
		mtp.setFont  (meta.getValue (ELEMENT_FONT));
		mtp.setPostScriptName  (meta.getValue (ELEMENT_POST_SCRIPT_NAME));
		mtp.setFamily  (meta.getValue (ELEMENT_FAMILY));
		mtp.setStyle  (meta.getValue (ELEMENT_STYLE));
		// A missing size attribute makes Float.parseFloat throw NullPointerException.
		mtp.setSize (Float.parseFloat (meta.getValue (ELEMENT_SIZE)));
		mtp.setColor  (meta.getValue (ELEMENT_COLOR));
		
		// Pushed only on the stack, so text elements never become parents.
		stack.push(mtp);
	}

	@Override
	public void end_text() throws SAXException {
	}

	@Override
	public void start_document(Attributes meta) throws SAXException {
		// Document metadata goes only into fields for the result; no element is created for it.
		this.documentName = meta.getValue(ELEMENT_DOCUMENT_NAME);
		this.documentPath = meta.getValue(ELEMENT_DOCUMENT_PATH);
		
		this.documentWidth = Integer.parseInt (meta.getValue (ELEMENT_WIDTH));
		this.documentHeight = Integer.parseInt (meta.getValue (ELEMENT_HEIGHT));
	}

	@Override
	public void end_document() throws SAXException {
		// end_group never pops the root, so its children are reversed here instead; this relies on
		// every group having been closed, which leaves the root on top.
		group.peek().reverse();
	}

	@Override
	public void start_image(Attributes meta) throws SAXException {
		if (!inBorder) {
			ModelImageElement imageElement = new ModelImageElement (group.peek());
			imageElement.setResourcePath(meta.getValue(ELEMENT_RESOURE_PATH));
			stack.push(imageElement);
		} else {
			// Relies on start_border having pushed its element, which the cast requires to be a
			// ModelImageElement.
			ModelImageElement imageElement = (ModelImageElement) stack.peek();
			imageElement.setResourcePath(meta.getValue(ELEMENT_RESOURE_PATH));
		}
	}

	@Override
	public void end_image() throws SAXException {
	}

	@Override
	public void start_imageSet(Attributes meta) throws SAXException {
		ModelImageSetElement imageSetElement = new ModelImageSetElement (group.peek());
		// A missing resourcePath attribute makes the image set's comma search throw
		// NullPointerException.
		imageSetElement.setResourcePath(meta.getValue(ELEMENT_RESOURE_PATH));
		
		stack.push(imageSetElement);
	}

	@Override
	public void end_imageSet() throws SAXException {
	}

	@Override
	public void start_border(Attributes meta) throws SAXException {
		this.inBorder = true;
		// Attached under the current group, like any other element.
		ModelBorderElement borderElement = new ModelBorderElement (group.peek());
		borderElement.setA(Integer.parseInt (meta.getValue (ELEMENT_A)));
		borderElement.setB(Integer.parseInt (meta.getValue (ELEMENT_B)));
		borderElement.setC(Integer.parseInt (meta.getValue (ELEMENT_C)));
		borderElement.setD(Integer.parseInt (meta.getValue (ELEMENT_D)));
		
		stack.push(borderElement);
	}

	@Override
	public void end_border() throws SAXException {
		// Only clears the flag; the border element stays on the stack.
		this.inBorder = false;
	}
	
	public Parser.Result getResult () {
		// Passes the live stack, not a copy; its last entry is the root group, whose children form
		// the exported tree.
		return new Parser.Result (stack, documentName, documentPath, documentWidth, documentHeight);
	}
	
}
