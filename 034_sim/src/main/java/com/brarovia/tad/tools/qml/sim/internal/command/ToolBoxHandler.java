/*
 * Radio-style command handler that maps the command's radio state parameter to a design tool and
 * enables it on the current tool client. The radio state shown in the UI is updated only after the
 * tool is enabled. With no client an ExecutionException is thrown and the radio state stays as it
 * was. The element updater hook is left empty.
 */
package com.brarovia.tad.tools.qml.sim.internal.command;

import com.brarovia.tad.tools.qml.sim.internal.DesignUtil;
import com.brarovia.tad.tools.qml.sim.internal.InteractiveTool;
import com.brarovia.tad.tools.qml.sim.internal.PanningHelper;
import com.brarovia.tad.tools.qml.sim.internal.SelectionTool;
import com.brarovia.tad.tools.qml.sim.internal.ToolClient;
import com.brarovia.tad.tools.qml.sim.internal.ZoomSupport;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.menus.UIElement;

public class ToolBoxHandler extends AbstractHandler implements IElementUpdater {

    /**
     * Public identifier string of the toolbox command.
     */
    public static final String COMMAND_ID = "com.brarovia.tad.tools.qml.sim.commands.tool.toolbox"; //$NON-NLS-1$
    /**
     * One ZoomSupport instance per handler, reused each time "zoom" is chosen.
     */
    private final ZoomSupport zoom = new ZoomSupport();

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // Maps the parameter to a tool: "selection" and "panning" give the shared tools, and
        // "zoom" gives this handler's ZoomSupport. A missing or unrecognised value such as "foo"
        // falls back to the selection tool, and is still passed on to updateRadioState.
        String currentState = event.getParameter("org.eclipse.ui.commands.radioStateParameter"); //$NON-NLS-1$
        InteractiveTool tool = SelectionTool.SELECTION;
        if ("selection".equals(currentState)) { //$NON-NLS-1$
            tool = SelectionTool.SELECTION;
        } else if ("panning".equals(currentState)) { //$NON-NLS-1$
            tool = PanningHelper.PANNING_TOOL;
        } else if ("zoom".equals(currentState)) { //$NON-NLS-1$
            tool = zoom;
        }
        ToolClient client = DesignUtil.getToolClient();
        if (client != null) {
            client.enableTool(tool);
            HandlerUtil.updateRadioState(event.getCommand(), currentState);
        } else {
            throw new ExecutionException("Cannot activate tool on null client."); //$NON-NLS-1$
        }
        return null;
    }

    @Override
    public void updateElement(UIElement element, Map parameters) {
    }
}
