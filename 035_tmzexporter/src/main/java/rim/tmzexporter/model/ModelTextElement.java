/*
 * Text leaf element that stores the string content, a font description and a color as the parser
 * gives them, and publishes each to templates under a matching key. Its controlPropertyValue key
 * renders the content as a quoted literal. Keys it does not know go to the base element's hash.
 */
package rim.tmzexporter.model;

import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateNumberModel;
import freemarker.template.TemplateScalarModel;

public class ModelTextElement extends ModelElement {
	private String text;
	private String font;
	/**
	 * Point size, which the handler reads with Float.parseFloat.
	 */
	private float size;
	private String color;
	private String family;
	private String postScriptName;
	private String style;

	public ModelTextElement(ModelGroupElement parent) {
		super(parent);
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getFamily() {
		return family;
	}

	public void setFamily(String family) {
		this.family = family;
	}

	public String getFont() {
		return font;
	}

	public void setFont(String font) {
		this.font = font;
	}

	public String getPostScriptName() {
		return postScriptName;
	}

	public void setPostScriptName(String postScriptName) {
		this.postScriptName = postScriptName;
	}

	public float getSize() {
		return size;
	}

	public void setSize(float size) {
		this.size = size;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		// Stored as given; unlike setName, double quotes inside the text are not escaped.
		this.text = text;
	}
	
	@Override
	public String getType() {
		return "text";
	}
	
	@Override
	public TemplateModel get(String key) throws TemplateModelException {
		if ("text".equals(key)) {
			return new TemplateScalarModel() {
				
				@Override
				public String getAsString() throws TemplateModelException {
					return getText();
				}
			};
		} else if ("style".equals(key)) {
			return new TemplateScalarModel() {
				
				@Override
				public String getAsString() throws TemplateModelException {
					return getStyle();
				}
			};
		} else if ("color".equals(key)) {
			return new TemplateScalarModel() {
				
				@Override
				public String getAsString() throws TemplateModelException {
					return getColor();
				}
			};
		} else if ("font".equals(key)) {
			return new TemplateScalarModel() {
				
				@Override
				public String getAsString() throws TemplateModelException {
					return getFont();
				}
			};
		} else if ("family".equals(key)) {
			return new TemplateScalarModel() {
				
				@Override
				public String getAsString() throws TemplateModelException {
					return getFamily();
				}
			};
		} else if ("size".equals(key)) {
			return new TemplateNumberModel() {

				@Override
				public Number getAsNumber() throws TemplateModelException {
					// The float is boxed to Float to satisfy the Number return type.
					return getSize();
				}
			};
		} else if ("postScriptName".equals(key)) {
			return new TemplateScalarModel() {
				
				@Override
				public String getAsString() throws TemplateModelException {
					return getPostScriptName();
				}
			};
		} else if ("controlPropertyValue".equals(key)) {
			return new TemplateScalarModel() {
				
				@Override
				public String getAsString() throws TemplateModelException {
					// A null text yields an empty string with no quotes, while any other text,
					// even an empty one, is wrapped in double quotes: hello becomes "hello", and
					// an empty text becomes a bare pair of quotes.
					String text = getText();
					return text == null ? "" : ("\"" + getText() + "\"");
				}
			};
		}
		return super.get(key);
	}
}
