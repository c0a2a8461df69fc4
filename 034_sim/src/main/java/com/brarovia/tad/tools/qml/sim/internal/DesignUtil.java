/*
 * Static helpers for the simulator that reach the active editor through the workbench to get its
 * ToolClient, canvas or model context. They also test components against Cascades component infos,
 * walk owner chains, and choose components from native hit lists. Each component info is looked up
 * on first use, from the model of the component passed at that time, and then cached in a static
 * field shared by all later calls.
 */
package com.brarovia.tad.tools.qml.sim.internal;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.IVisualEditorDisplay;
import com.brarovia.tad.tools.qml.core.model.IAtom;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentValue;
import com.brarovia.tad.tools.qml.core.model.IModel;
import com.brarovia.tad.tools.qml.core.model.IModelInfo;
import com.brarovia.tad.tools.qml.core.model.IProperty;
import com.brarovia.tad.tools.qml.core.model.IValue;
import com.brarovia.tad.tools.qml.sim.Activator;
import com.brarovia.tad.tools.qml.sim.control.NativeObject;
import com.brarovia.tad.tools.qml.sim.internal.bridge.IViewManager;

import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public abstract class DesignUtil {
	
	/**
	 * Null when no active editor adapts to a ToolClient.
	 */
	public static CanvasAccessor getCanvas() {
		ToolClient client = getToolClient();
		return (client != null) ? client.getCanvasAccessor() : null;
	}

	public static ToolClient getToolClient() {
		IEditorPart editor = getEditorPart();
		if (editor != null) {
			IVisualEditorDisplay adapter = (IVisualEditorDisplay) editor.getAdapter(IVisualEditorDisplay.class);
			// An adapter that is not a ToolClient is treated like no adapter.
			if (adapter instanceof ToolClient) {
				return (ToolClient) adapter;
			}
		}
		return null;
	}
	private static IEditorPart getEditorPart() {
		// Every workbench step can be null, for example with no active window or page, and each
		// yields null.
		IWorkbenchWindow activeWorkbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (activeWorkbenchWindow == null) {
			return null;
		}
		IWorkbenchPage activePage = activeWorkbenchWindow.getActivePage();
		if (activePage == null) {
			return null;
		}
		return activePage.getActiveEditor();
	}
	private static IEditorPart getEditorPart(Event event) {
		IWorkbenchWindow activeWorkbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (activeWorkbenchWindow == null) {
			return null;
		}
		IWorkbenchPage activePage = activeWorkbenchWindow.getActivePage();
		if (activePage == null) {
			return null;
		}
		return activePage.getActiveEditor();
	}

	public static IQMLModelContext getModelContext() {
		IEditorPart editorPart = getEditorPart();
		if (editorPart != null) {
			return (IQMLModelContext) editorPart.getAdapter(IQMLModelContext.class);
		}
		return null;
	}

	private static IComponentInfo containerInfo;
	/**
	 * True only for array-typed properties whose owner is a Container or is derived from one.
	 */
	public static boolean isContent(IProperty model) {
		IComponent owner = model.getOwner();
		if (isContainer(owner)) {
			if (model.getPropertyInfo().isArray()) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean isContainer(IComponent model) {
		if (containerInfo == null) {
			IModelInfo modelInfo = getModelInfo(model);
			containerInfo = modelInfo.getComponentInfoForComponentID("bb::cascades::Container");
		}
		IComponentInfo info = model.getComponentInfo();
		return info.isOrIsDerivedFrom(containerInfo);
	}
	/**
	 * A phantom array is an array value held by a property whose declared type is not an array.
	 */
	public static boolean isPhantomArray(IProperty model) {
		IValue value = model.getValue();
		if (value != null && value.getKind() == IValue.Kind.ARRAY) {
			return !model.getPropertyInfo().isArray();
		}
		return false;
	}
	
	private static IComponentInfo abstractPageInfo;
	public static boolean isAbstractPage(IComponent comp) {
		if (comp == null) {
			return false;
		}
		if (abstractPageInfo == null) {
			abstractPageInfo = getModelInfo(comp).getComponentInfoForComponentID("bb::cascades::AbstractPane");
		}
		return comp.getComponentInfo().isOrIsDerivedFrom(abstractPageInfo);
	}
	
	private static IComponentInfo navigationPaneInfo;
	public static boolean isNavigationPane(IComponent comp) {
		if (comp == null) {
			return false;
		}
		if (navigationPaneInfo == null) {
			navigationPaneInfo = getModelInfo(comp).getComponentInfoForComponentID("bb::cascades::QmlNavigationPane");
		}
		return comp.getComponentInfo().isOrIsDerivedFrom(navigationPaneInfo);
	}
	
	private static IComponentInfo tabbedPaneInfo;
	public static boolean isTabbedPane(IComponent comp) {
		if (comp == null) {
			return false;
		}
		if (tabbedPaneInfo == null) {
			tabbedPaneInfo = getModelInfo(comp).getComponentInfoForComponentID("bb::cascades::TabbedPane");
		}
		return comp.getComponentInfo().isOrIsDerivedFrom(tabbedPaneInfo);
	}
	
	private static IModelInfo getModelInfo(IComponent comp) {
		IModel model = comp.getModel();
		IModelInfo modelInfo = model.getContext().getModelInfo();
		return modelInfo;
	}
	private static IComponentInfo pageInfo;
	public static boolean isPage(IComponent comp) {
		if (comp == null) {
			return false;
		}
		if (pageInfo == null) {
			pageInfo = getModelInfo(comp).getComponentInfoForComponentID("bb::cascades::QmlPage");
		}
		return comp.getComponentInfo().isOrIsDerivedFrom(pageInfo);
	}
	
	public static boolean isCurrentRoot(IComponent component, ToolClient client) {
		return false;
	}

	private static IComponentInfo controlInfo;
	public static boolean isControl(IComponent comp) {
		if (comp == null) {
			return false;
		}
		if (controlInfo == null) {
			controlInfo = getModelInfo(comp).getComponentInfoForComponentID("bb::cascades::Control");
		}
		return comp.getComponentInfo().isOrIsDerivedFrom(controlInfo);
	}

	/**
	 * Climbs owner links past non-component atoms to the nearest enclosing component; returns null
	 * for a disconnected component or one with no component ancestor.
	 */
	public static IComponent getParent(IComponent component) {
		if (component.isConnectedToModel()) {
			IAtom owner = component.getOwner();
			while(owner != null) {
				if (owner instanceof IComponent) {
					return (IComponent) owner;
				} 
				owner = owner.getOwner();  
			}
		}
		return null;
	}

	/**
	 * Scans the hits in order. A container replaces the candidate and the scan goes on, while a
	 * non-container component returns at once unless it is the first hit. So hits [button,
	 * container] give the container, and [container, label] give the label.
	 */
	public static IComponent findBestHit(long[] objectPointers, ToolClient client) {
		IViewManager<IAtom, NativeObject> manager = client.getViewManager();
		IComponent toSelect = null;
		for (int i = 0; i < objectPointers.length; i++) {
			long pointer = objectPointers[i];
			NativeObject no = new NativeObject(pointer);
			IAtom atom = manager.viewToModel(no);
			Activator.logger.fine(String.format("For %d returning %s", pointer, atom));
			if (atom != null) {
				if (atom instanceof IComponent) {
					if (isContainer((IComponent) atom)) {
						toSelect = (IComponent)atom;
					} else {
						toSelect = (IComponent)atom;
						if (i > 0) {
							return toSelect;
						}
					}
				}					
			}
		}
		return toSelect;
	}
	/**
	 * Records only containers, and stops at the first non-container component after index 0. So
	 * hits [containerA, containerB, label] give containerB.
	 */
	public static IComponent findTopContainer(long[] objectPointers, ToolClient client) {
		IViewManager<IAtom, NativeObject> manager = client.getViewManager();
		IComponent toSelect = null;
		for (int i = 0; i < objectPointers.length; i++) {
			long pointer = objectPointers[i];
			NativeObject no = new NativeObject(pointer);
			IAtom atom = manager.viewToModel(no);
			Activator.logger.fine(String.format("For %d returning %s", pointer, atom));
			if (atom != null) {
				if (atom instanceof IComponent) {
					if (isContainer((IComponent) atom)) {
						toSelect = (IComponent)atom;
					} else {
						if (i > 0) {
							return toSelect;
						}
					}
				}					
			}
		}
		return toSelect;
	}
	/**
	 * Returns the C++ class name of the component assigned to the container's "layout" property,
	 * or null when the component is not a container or no layout component is set.
	 */
	public static String getCurrentLayout(IComponent container) {
		if (isContainer(container) ) {
			IProperty layout = container.getPropertyFor("layout");
			IValue value = layout.getValue();
			IComponentValue componentValue = (IComponentValue) value;
			IComponent lm = (componentValue != null) ? componentValue.getComponent() : null;
			if (lm != null) {
				IComponentInfo componentInfo = lm.getComponentInfo();
				String cppClassName = componentInfo.getCPPClassName();
				return cppClassName;
			}
		} 
		return null;
	}
	
	public static IComponent getCurrentRoot(ToolClient client) {
		return null;
	}
}
