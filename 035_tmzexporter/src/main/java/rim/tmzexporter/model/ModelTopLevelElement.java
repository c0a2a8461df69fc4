/*
 * Holds a document name and path set at construction; nothing reads them back.
 */
package rim.tmzexporter.model;

public class ModelTopLevelElement {
	private String docName;
	private String docPath;
	
	
	public ModelTopLevelElement (String docName, String docPath) {
		this.docName = docName;
		this.docPath = docPath;
	}
}
