/*
 * Base of the exporter's element tree: each element holds an absolute position, size, identity,
 * opacity and visibility, and registers itself with its parent group when constructed. Templates
 * read an element as a hash, where get maps a fixed set of key names to new wrappers. Each wrapper
 * calls the matching getter only when the template reads it. Coordinates are stored as absolute
 * values and turned into parent-relative ones on read, so a parent's absolute position must be set
 * for a child's x and y to come out right.
 */
package rim.tmzexporter.model;

import freemarker.template.TemplateBooleanModel;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateNumberModel;
import freemarker.template.TemplateScalarModel;

public abstract class ModelElement implements TemplateHashModel {
	/**
	 * Absolute coordinates; getX and getY derive the parent-relative values from these.
	 */
	private int x;
	private int y;
	private int width;
	private int height;
	
	private String id;
	private String name;
	private String controlProperty;
	
	/**
	 * Whole-number percentage; getOpacityAsFloat divides it by 100.
	 */
	private int opacity;
	private boolean visibility;
	protected ModelGroupElement parent;
	
	/**
	 * Adds this element to the parent's child list during construction, so children appear in
	 * creation order until the group is reversed; a null parent makes a root element.
	 */
	public ModelElement (ModelGroupElement parent) {
		this.parent = parent;
		if (parent!= null) {
			parent.addChild(this);
		}
	}
	
	public abstract String getType ();
	
	public String getControlProperty() {
		return controlProperty;
	}

	public void setControlProperty(String controlProperty) {
		this.controlProperty = controlProperty;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getName() {
		// A name that was never set, or was set to null, reads as an empty string.
		return name == null ? "" : name;
	}

	public void setName(String name) {
		this.name = name;
		// Escapes each double quote with a backslash, so a name such as Big "A" is stored as Big
		// \"A\".
		if (this.name != null)
			this.name = this.name.replace("\"", "\\\"");
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getOpacity() {
		return opacity;
	}
	
	public float getOpacityAsFloat () {
		// For example, 75 gives 0.75; nothing is clamped, so 150 gives 1.5.
		return ((float)opacity)/100;
	}

	public void setOpacity(int opacity) {
		this.opacity = opacity;
	}
	
	public boolean isVisibility() {
		return visibility;
	}

	public void setVisibility(boolean visibility) {
		this.visibility = visibility;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getAbsoluteX () {
		return x;
	}
	
	public void setX(int x) {
		this.x = x;
	}

	public int getAbsoluteY () {
		return y;
	}
	
	public void setY(int y) {
		this.y = y;
	}
	
	public int getX () {
		// Relative to the parent's absolute position, not its relative one: an absolute x of 120
		// under a parent at absolute 100 yields 20, and a root returns its absolute value.
		return parent == null ? getAbsoluteX() : getAbsoluteX() - parent.getAbsoluteX();	}
	
	public int getY () {
		return parent == null ? getAbsoluteY() : getAbsoluteY() - parent.getAbsoluteY();
	}
	
	/**
	 * Each call builds a new wrapper that reads the getter when the template reads the value, so
	 * later setter changes still show up. Subclasses check their own keys first and fall back
	 * here, and keys outside this list give null, which the template engine treats as a missing
	 * value.
	 */
	@Override
	public TemplateModel get(String key) throws TemplateModelException {
		if ("type".equals(key)) {
			return new TemplateScalarModel() {
				
				@Override
				public String getAsString() throws TemplateModelException {
					return getType();
				}
			};
		} else if ("id".equals(key)) {
			return new TemplateScalarModel() {
				
				@Override
				public String getAsString() throws TemplateModelException {
					return getId();
				}
			};
		} else if ("name".equals(key)) {
			return new TemplateScalarModel() {
				
				@Override
				public String getAsString() throws TemplateModelException {
					return getName();
				}
			};
		} else if ("x".equals(key)) {
			return new TemplateNumberModel () {

				@Override
				public Number getAsNumber() throws TemplateModelException {
					return getX();
				}
			};
		} else if ("y".equals(key)) {
			return new TemplateNumberModel () {

				@Override
				public Number getAsNumber() throws TemplateModelException {
					return getY();
				}
			};
		} else if ("width".equals(key)) {
			return new TemplateNumberModel () {

				@Override
				public Number getAsNumber() throws TemplateModelException {
					return getWidth();
				}
			};
		} else if ("height".equals(key)) {
			return new TemplateNumberModel () {

				@Override
				public Number getAsNumber() throws TemplateModelException {
					return getHeight();
				}
			};
		} else if ("opacityAsFloat".equals(key)) {
			return new TemplateNumberModel () {

				@Override
				public Number getAsNumber() throws TemplateModelException {
					return getOpacityAsFloat();
				}
			};
		} else if ("opacity".equals(key)) {
			return new TemplateNumberModel () {

				@Override
				public Number getAsNumber() throws TemplateModelException {
					return getOpacity();
				}
			};
		} else if ("visibility".equals(key)) {
			return new TemplateBooleanModel () {

				@Override
				public boolean getAsBoolean() throws TemplateModelException {
					return isVisibility();
				}
			};
		} else if ("controlProperty".equals(key)) {
			return new TemplateScalarModel() {
				
				@Override
				public String getAsString() throws TemplateModelException {
					return getControlProperty();
				}
			};
		}
		return null;
	}

	@Override
	public boolean isEmpty() {
		// Always reports content, since every element answers the keys above.
		return false;
	}
}
