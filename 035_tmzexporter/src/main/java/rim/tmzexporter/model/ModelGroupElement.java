/*
 * Container element that is at once a hash and a sequence. As a hash it answers children and
 * controlType on top of the base keys, and as a sequence it indexes its child list. Children
 * arrive through the base constructor's addChild call, and reverse flips their order in place; the
 * parser calls it when a group closes.
 */
package rim.tmzexporter.model;

import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;
import freemarker.template.TemplateSequenceModel;

import java.util.ArrayList;
import java.util.Collections;

public class ModelGroupElement extends ModelElement implements TemplateSequenceModel {
	private ArrayList <ModelElement> children = new ArrayList<ModelElement>();
	private String controlType;

	public ModelGroupElement (ModelGroupElement parent) {
		super (parent);
	}
	
	public String getControlType() {
		return controlType;
	}

	public void setControlType(String controlType) {
		this.controlType = controlType;
	}

	@Override
	public String getType() {
		return "container";
	}
	
	/**
	 * Called from each child's base constructor; the same child is not checked for twice.
	 */
	public void addChild (ModelElement child) {
		children.add(child);
	}
	
	public TemplateSequenceModel getChildren () {
		return this;
	}
	
	@Override
	public TemplateModel get(String key) throws TemplateModelException {
		if ("children".equals(key)) {
			// Wraps the same list instead of returning this, so templates see the children as a
			// plain sequence rather than as this group's hash.
			return new TemplateSequenceModel () {
				
				@Override
				public TemplateModel get(int index) throws TemplateModelException {
					return ModelGroupElement.this.get(index);
				}
				
				@Override
				public int size() throws TemplateModelException {
					return ModelGroupElement.this.size();
				}
			};
		} else if ("controlType".equals(key)) {
			return new TemplateScalarModel() {
				
				@Override
				public String getAsString() throws TemplateModelException {
					return getControlType();
				}
			};
		}
		return super.get(key);
	}
	
	public void reverse () {
		Collections.reverse(children);
	}

	/**
	 * An index outside 0 to size minus one makes the list throw IndexOutOfBoundsException.
	 */
	@Override
	public TemplateModel get(int index) throws TemplateModelException {
		return children.get(index);
	}

	@Override
	public int size() throws TemplateModelException {
		return children.size();
	}
}
