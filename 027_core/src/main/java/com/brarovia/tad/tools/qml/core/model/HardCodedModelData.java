/*
 * Builds the fixed palette of built-in components in four categories and holds class ID and
 * property name constants. createStaticPalette calls one builder per category. Each builder asks
 * collectComponentList to pick, from the full component list, the concrete components that match
 * given base class IDs and do not match excluded ones. Each category's items are then stored
 * through put, keyed by a category info, in an insertion-ordered map.
 */
package com.brarovia.tad.tools.qml.core.model;

import com.brarovia.tad.tools.qml.core.internal.model.semantic.PaletteCategoryInfo;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.PaletteItemInfo;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

public class HardCodedModelData {
	
	/**
	 * Display names of palette categories; the first four title the categories built by
	 * createStaticPalette.
	 */
	private static final String DISP_PANES = "Panes";
	private static final String DISP_CONTROLS = "Controls";
	private static final String DISP_LAYOUTS = "Layout";
	private static final String DISP_ANIMATIONS = "Animations";
	public static final String DISP_CUSTOM_CONTROLS = "Custom Components";
	public static final String DISP_PROJECT_IMAGES = "Project Images";
	
	/**
	 * Component IDs in the form returned by getComponentID, used as include or exclude bases when
	 * collecting palette items.
	 */
	private static final String CLASS_BB_CASCADES_LIST_ITEM_COMPONENT = "bb::cascades::ListItemComponent";

	private static final String CLASS_BB_CASCADES_OPTION = "bb::cascades::Option";

	private static final String CLASS_BB_CASCADES_VISUAL_NODE = "bb::cascades::VisualNode";

	private static final String CLASS_BB_CASCADES_LIST_LAYOUT = "bb::cascades::ListLayout";

	private static final String CLASS_BB_CASCADES_LAYOUT = "bb::cascades::Layout";

	private static final String CLASS_BB_CASCADES_TAB = "bb::cascades::Tab";

	private static final String CLASS_BB_CASCADES_ABSTRACT_ANIMATION = "bb::cascades::AbstractAnimation";

	private static final String CLASS_BB_CASCADES_ABSTRACT_TRANSITION = "bb::cascades::AbstractTransition";

	public static final String CLASS_BB_CASCADES_IMAGE_PAINT_DEFINITION = "bb::cascades::ImagePaintDefinition";

	public static final String CLASS_BB_CASCADES_IMAGE_VIEW = "bb::cascades::ImageView";

	public static final String CLASS_BB_CASCADES_ABSTRACT_PANE = "bb::cascades::AbstractPane";

	public static final String CLASS_BB_CASCADES_CONTAINER = "bb::cascades::Container";

	public static final String CLASS_BB_CASCADES_NAVIGATION_PANE = "bb::cascades::QmlNavigationPane";

	public static final String CLASS_BB_CASCADES_TABBED_PANE = "bb::cascades::TabbedPane";

	public static final String CLASS_BB_CASCADES_PAGE = "bb::cascades::QmlPage";
	
	public static final String CLASS_BB_CASCADES_CONTROL = "bb::cascades::Control";

	public static final String CLASS_BB_CASCADES_ABSOLUTE_LAYOUT = "bb::cascades::AbsoluteLayout";
	public static final String CLASS_BB_CASCADES_ABSOLUTE_LAYOUT_PROPERTIES = "bb::cascades::AbsoluteLayoutProperties";

	public static final String PROPERTY_CONTAINER_LAYOUT = "layout";
	public static final String PROPERTY_CONTROL_LAYOUT_PROPERTIES = "layoutProperties";
	public static final String PROPERTY_ALP_POSITION_X = "positionX";
	public static final String PROPERTY_ALP_POSITION_Y = "positionY";
	
	public static LinkedHashMap<IPaletteCategoryInfo, List<IPaletteItemInfo>> createStaticPalette(List<IBuiltInComponentInfo> allComponentList) {
		// LinkedHashMap keeps insertion order, so the categories iterate as Panes, Controls,
		// Layout, Animations.
		final LinkedHashMap<IPaletteCategoryInfo, List<IPaletteItemInfo>> map = new LinkedHashMap<IPaletteCategoryInfo, List<IPaletteItemInfo>>();
		
		put(map, new PaletteCategoryInfo(DISP_PANES, false), createPanes(allComponentList));
		put(map, new PaletteCategoryInfo(DISP_CONTROLS, false), createControls(allComponentList));
		put(map, new PaletteCategoryInfo(DISP_LAYOUTS, false), createLayouts(allComponentList));
		put(map, new PaletteCategoryInfo(DISP_ANIMATIONS, false), createAnimations(allComponentList));
		return map;
	}

	public static void put(
			final LinkedHashMap<IPaletteCategoryInfo, List<IPaletteItemInfo>> map,
			PaletteCategoryInfo paletteCategoryInfo,
			Collection<? extends IPaletteItemInfo> paletteItemInfoList) {
		// Replaces any earlier entry for an equal category key. The item collection passes through
		// TypeUtil.immutableList, typed as IPaletteItemInfo, before it is stored.
		map.put(paletteCategoryInfo, TypeUtil.immutableList(paletteItemInfoList, IPaletteItemInfo.class));
	}
	
	private static List<IPaletteItemInfo> createPanes(List<IBuiltInComponentInfo> allComponentList) {
		// Pane and Tab descendants form one list, sorted together by display name.
		return collectComponentList(allComponentList, 
				Arrays.asList(CLASS_BB_CASCADES_ABSTRACT_PANE, CLASS_BB_CASCADES_TAB) , 
				Collections.<String> emptyList());
	}

	private static List<IPaletteItemInfo> createControls(List<IBuiltInComponentInfo> allComponentList) {	
		// Visual nodes, options and list item components are gathered in a single call, so the
		// result is one list sorted by display name.
		return collectComponentList(allComponentList, 
				Arrays.asList(CLASS_BB_CASCADES_VISUAL_NODE, CLASS_BB_CASCADES_OPTION , CLASS_BB_CASCADES_LIST_ITEM_COMPONENT) , 
				Collections.<String> emptyList());
	}
	
	private static List<IPaletteItemInfo> createLayouts(List<IBuiltInComponentInfo> allComponentList) {
		List<IPaletteItemInfo> list = new ArrayList<IPaletteItemInfo>();
		// Layout descendants come first, then ListLayout descendants. Each block is sorted on its
		// own, so the combined list is not sorted as a whole.
		list.addAll(collectComponentList(allComponentList, 
				Collections.singletonList(CLASS_BB_CASCADES_LAYOUT) , 
				Collections.<String> emptyList()));		
		list.addAll(collectComponentList(allComponentList, 
				Collections.singletonList(CLASS_BB_CASCADES_LIST_LAYOUT) , 
				Collections.<String> emptyList()));
		return list;
	}

	private static List<IPaletteItemInfo> createAnimations(List<IBuiltInComponentInfo> allComponentList) {
		List<IPaletteItemInfo> list = new ArrayList<IPaletteItemInfo>();
		// Transition descendants are excluded here and added by the second call. A transition that
		// also derives from AbstractAnimation therefore appears once, in the trailing block after
		// the other animations.
		list.addAll(collectComponentList(allComponentList, 
				Collections.singletonList(CLASS_BB_CASCADES_ABSTRACT_ANIMATION) , 
				Collections.singletonList(CLASS_BB_CASCADES_ABSTRACT_TRANSITION)));	
		list.addAll(collectComponentList(allComponentList, 
				Collections.singletonList(CLASS_BB_CASCADES_ABSTRACT_TRANSITION) , 
				Collections.<String> emptyList()));	
		return list;
	}
	
	private static List<IPaletteItemInfo> collectComponentList(List<IBuiltInComponentInfo> allComponentList, 
			List<String> includeBaseComponentIDList,
			List<String> excludeBaseComponentIDList) {
		final List<IComponentInfo> includeBaseComponentInfoList = new ArrayList<IComponentInfo>();
		final List<IComponentInfo> excludeBaseComponentInfoList = new ArrayList<IComponentInfo>();
		// The first pass resolves the base IDs to component info objects; an ID with no matching
		// component adds nothing to its list.
		for (IComponentInfo componentInfo : allComponentList) {
			if (includeBaseComponentIDList.contains(componentInfo.getComponentID())) {
				includeBaseComponentInfoList.add(componentInfo);
			}
			if (excludeBaseComponentIDList.contains(componentInfo.getComponentID())) {
				excludeBaseComponentInfoList.add(componentInfo);
			}
		}
		final List<IPaletteItemInfo> list = new ArrayList<IPaletteItemInfo>();
		for (IComponentInfo componentInfo : allComponentList) {
			// The second pass keeps a component only if it is not abstract, is or derives from the
			// include bases according to isOrIsDerivedFrom, and does not match the exclude bases.
			if (!componentInfo.isAbstract() && componentInfo.isOrIsDerivedFrom(includeBaseComponentInfoList)
					&& !componentInfo.isOrIsDerivedFrom(excludeBaseComponentInfoList)) {
				// Each kept component becomes a palette item whose ID comes from
				// PaletteItemID.createFromStaticComponentInfo.
				list.add(new PaletteItemInfo(PaletteItemID.createFromStaticComponentInfo(componentInfo), componentInfo));
			}
		}
		
		Collections.sort(list, new Comparator<IPaletteItemInfo>() {
			@Override
			public int compare(IPaletteItemInfo o1, IPaletteItemInfo o2) {
				// Ordering uses String.compareTo on display names, which is case-sensitive. For
				// instance, Zebra sorts before apple, because uppercase letters have lower char
				// values.
				return o1.getDisplayDesc().getDisplayName().compareTo(o2.getDisplayDesc().getDisplayName());
			}
		});
		return list;
	}
	
}
