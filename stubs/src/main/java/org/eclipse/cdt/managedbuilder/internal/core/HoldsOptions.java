/*
 * Stand-in for CDT managed build's HoldsOptions: a tool chain or tool with its own options, which
 * override the ones it inherits.
 */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.core.settings.model.ICStorageElement;
import org.eclipse.core.runtime.IConfigurationElement;

public abstract class HoldsOptions extends BuildObject implements IHoldsOptions {
	protected final List<Option> ownOptions = new ArrayList<>();

	protected HoldsOptions(IConfigurationElement element) {
		super(element);
		for (IConfigurationElement next : element.getChildren("option")) {
			ownOptions.add(new Option(this, next));
		}
	}

	protected HoldsOptions(BuildObject superClass, String id, String name) {
		super(superClass, id, name);
	}

	/** Copies base's own options (base being a copy's model with the same superclass). */
	protected void copyOptions(HoldsOptions base) {
		for (Option next : base.ownOptions) {
			ownOptions.add(new Option(this, next));
		}
	}

	protected List<Option> getOptionList() {
		HoldsOptions parent = (HoldsOptions) superObject();
		return merge(parent == null ? Collections.<Option>emptyList() : parent.getOptionList(), ownOptions);
	}

	@Override
	public IOption[] getOptions() {
		return getOptionList().toArray(new IOption[0]);
	}

	@Override
	public IOption getOptionBySuperClassId(String optionId) {
		for (Option next : getOptionList()) {
			if (next.isA(optionId)) {
				return next;
			}
		}
		return null;
	}

	/**
	 * @return the option of this holder that takes a value for the given option: its own one, made
	 *     from the inherited one (or from the given one) when it has none yet
	 */
	public Option getOptionToSet(IOption option) {
		Option current = (Option) getOptionBySuperClassId(option.getId());
		if (current == null) {
			current = (Option) option;
		}
		if (current.getHolder() == this && !current.isExtensionElement()) {
			return current;
		}
		Option result = new Option(this, current, ManagedBuildManager.calculateChildId(current.getId(), null));
		ownOptions.add(result);
		return result;
	}

	protected void storeOptions(ICStorageElement element) {
		for (Option next : ownOptions) {
			next.store(element.createChild("option"));
		}
	}

	protected void loadOptions(ICStorageElement element) {
		for (ICStorageElement next : element.getChildrenByName("option")) {
			ownOptions.add(Option.load(this, next));
		}
	}
}
