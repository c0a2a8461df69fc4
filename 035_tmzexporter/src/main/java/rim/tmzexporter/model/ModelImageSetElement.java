/*
 * Image-set leaf element whose resource path is a comma-separated list; it keeps the whole list
 * and derives the selected image from it whenever the path is set.
 */
package rim.tmzexporter.model;

import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;

public class ModelImageSetElement extends ModelElement {
	private String resourcePath;
	private String selectedImage;
	
	public ModelImageSetElement(ModelGroupElement parent) {
		super(parent);
	}

	public String getResourcePath() {
		return resourcePath;
	}

	public String getSelectedImage() {
		return selectedImage;
	}

	public void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
		// Takes the text before the first comma, so a.png,b.png selects a.png, and a path without
		// a comma selects itself; a null path throws NullPointerException here.
		this.selectedImage = resourcePath.indexOf(',') == -1 ? resourcePath : resourcePath.substring(0, resourcePath.indexOf(','));
	}

	@Override
	public String getType() {
		return "imageSet";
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
		} else if ("selectedImage".equals(key)) {
			return new TemplateScalarModel() {
				
				@Override
				public String getAsString() throws TemplateModelException {
					return getSelectedImage();
				}
			};
		}
		return super.get(key);
	}

}
