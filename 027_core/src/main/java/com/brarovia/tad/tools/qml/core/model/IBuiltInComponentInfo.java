/*
 * Component info that additionally lists its export entries.
 */
package com.brarovia.tad.tools.qml.core.model;

import java.util.List;

public interface IBuiltInComponentInfo extends IComponentInfo {

	public List<IExportInfo> getExportInfoList();

}
