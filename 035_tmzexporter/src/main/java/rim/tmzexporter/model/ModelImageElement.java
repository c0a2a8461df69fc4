/*
 * Image leaf element carrying a resource path. Templates read it as resourcePath, as
 * resourcePathWithExt and as a quoted controlPropertyValue, and other keys fall back to the base
 * element.
 */
package rim.tmzexporter.model;

import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;

public class ModelImageElement extends ModelElement {
	private String resourcePath;
	
	public String getResourcePath() {
		return resourcePath;
	}
	
	public String getResourcePathWithExt () {
		// Returns the stored path unchanged, the same value as getResourcePath.
		return resourcePath;
	}

	public void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}

	public ModelImageElement(ModelGroupElement parent) {
		super (parent);
	}

	@Override
	public String getType() {
		return "image";
	}
	
	@Override
	public TemplateModel get(String key) throws TemplateModelException {
		if ("resourcePath".equals(key)) {
			return new TemplateScalarModel() {
				
				@Override
				public String getAsString() throws TemplateModelException {
					return getResourcePath();
				}
			};
		} else if ("resourcePathWithExt".equals(key)) {
			return new TemplateScalarModel() {
				
				@Override
				public String getAsString() throws TemplateModelException {
					return getResourcePathWithExt();
				}
			};
		} else if ("controlPropertyValue".equals(key)) {
			return new TemplateScalarModel() {
				
				@Override
				public String getAsString() throws TemplateModelException {
					// Wraps the path in double quotes, so img/a.png becomes "img/a.png"; a null
					// path gives the word null inside quotes, because string concatenation prints
					// null that way.
					return "\"" + getResourcePath() + "\"";
				}
			};
		}
		return super.get(key);
	}

	
}
