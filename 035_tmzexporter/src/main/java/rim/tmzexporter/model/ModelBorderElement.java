package rim.tmzexporter.model;

import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateNumberModel;

/**
 * An image drawn as a border: a, b, c and d are its four slice margins, and its resource path is
 * set by the image tag nested in the border tag.
 */
public class ModelBorderElement extends ModelImageElement {
	private int a;
	private int b;
	private int c;
	private int d;

	public ModelBorderElement(ModelGroupElement parent) {
		super(parent);
	}

	public int getA() {
		return a;
	}

	public void setA(int a) {
		this.a = a;
	}

	public int getB() {
		return b;
	}

	public void setB(int b) {
		this.b = b;
	}

	public int getC() {
		return c;
	}

	public void setC(int c) {
		this.c = c;
	}

	public int getD() {
		return d;
	}

	public void setD(int d) {
		this.d = d;
	}

	@Override
	public String getType() {
		return "border";
	}

	@Override
	public TemplateModel get(String key) throws TemplateModelException {
		final int value;
		if ("a".equals(key)) {
			value = a;
		} else if ("b".equals(key)) {
			value = b;
		} else if ("c".equals(key)) {
			value = c;
		} else if ("d".equals(key)) {
			value = d;
		} else {
			return super.get(key);
		}
		return new TemplateNumberModel() {

			@Override
			public Number getAsNumber() throws TemplateModelException {
				return value;
			}
		};
	}
}
