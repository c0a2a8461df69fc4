/*
 * Gathers semantic annotations by running every validator contributed to the extension point
 * "com.brarovia.tad.tools.qml.core.model.validator" against the master model, then adds the
 * indexer annotations the master model supplies. The validator list is built once, in the
 * constructor. validate() collects into a fresh list, checks write access, and installs that list
 * as annotationList. Only when the new list differs from the old one does it mark
 * annotationListFlag dirty on the master model. Readers go through getAnnotationList, which passes
 * that flag to the model's read-access check.
 */
package com.brarovia.tad.tools.qml.core.internal.model;

import com.brarovia.tad.tools.qml.core.ISemanticAnnotation;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.model.IFlag;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

public class ValidatorModel {

	private final MasterModel			masterModel;
	private final List<ISemanticAnnotation.Validator>	validatorList;
	private List<ISemanticAnnotation>		annotationList;
	private final IFlag				annotationListFlag;

	public ValidatorModel(MasterModel masterModel) {
		// Change marker for annotationList; its toString adds ":annotationList" to this model's
		// toString so it can be told apart in output.
		annotationListFlag = new IFlag() {
			@Override
			public String toString() {
				return ValidatorModel.this.toString() + ":annotationList";
			}
		};
		// Before the first validate(), getAnnotationList returns this empty list.
		annotationList = Collections.emptyList();
		this.masterModel = masterModel;
		validatorList = TypeUtil.immutableList(createValidatorList(), ISemanticAnnotation.Validator.class);
	}

	/**
	 * Builds each element's "class" attribute and keeps only objects that implement Validator;
	 * others are skipped without notice. A CoreException from any element drops the whole list and
	 * is rethrown through QMLCorePlugin.error.
	 */
	private static Collection<? extends ISemanticAnnotation.Validator> createValidatorList() {
		List<ISemanticAnnotation.Validator> lst = new ArrayList<ISemanticAnnotation.Validator>();
		IConfigurationElement[] cfgs = Platform.getExtensionRegistry()
				.getConfigurationElementsFor("com.brarovia.tad.tools.qml.core.model.validator");
		try {
			for (IConfigurationElement c : cfgs) {
				Object o = c.createExecutableExtension("class");
				if (o instanceof ISemanticAnnotation.Validator) {
					lst.add((ISemanticAnnotation.Validator) o);
				}
			}
		}
		catch (CoreException e) {
			throw QMLCorePlugin.error(e);
		}
		return lst;
	}

	public void validate() {
		final List<ISemanticAnnotation> newAnnotationList = new ArrayList<ISemanticAnnotation>();
		ISemanticAnnotation.Collector collector = new ISemanticAnnotation.Collector() {

			@Override
			public void add(ISemanticAnnotation annotation) {
				newAnnotationList.add(annotation);
			}
		};
		// All validators share one collector, so their annotations land in one list in registry
		// order, followed by the indexer annotations.
		for (ISemanticAnnotation.Validator v : validatorList) {
			v.validate(masterModel, collector);
		}
		masterModel.appendIndexerAnnotations(collector);
		// Write access is asserted only after the validators have run, just before annotationList
		// is replaced.
		masterModel.assertWriteAccess();
		List<ISemanticAnnotation> oldAnnotationList = annotationList;
		annotationList = TypeUtil.immutableList(newAnnotationList, ISemanticAnnotation.class);
		// If the new list equals the old one at the first level, nothing is marked dirty, so
		// unchanged results cause no notification.
		if (!TypeUtil.equalsFirstLevelOfLists(oldAnnotationList, annotationList)) {
			masterModel.addDirty(annotationListFlag);
			masterModel.markUpToAnyFlag();
		}
	}

	public IFlag getAnnotationListFlag() {
		return annotationListFlag;
	}

	public List<ISemanticAnnotation> getAnnotationList() {
		masterModel.assertReadAccessAndLog(annotationListFlag);
		return annotationList;
	}
}
