/*
 * Handles drops onto the QML editor: OS files, workspace resources and palette items, which are
 * either components or templates. During a drag, validateDrop resolves the dragged item to a
 * PaletteItemID and runs componentDrop with InsertionAction.CHECK under read access, which only
 * sets the allowed operation and feedback. On drop, the same path runs with CHECK_AND_ADD under
 * write access, TMZ files go to TMZImporter and templates go to the templates page. The pointer
 * position is mapped to an unfolded model offset. tryAddToTarget then chooses among the root, a
 * component, a property, or a place before a sibling component.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.ISemanticAnalyzes;
import com.brarovia.tad.tools.qml.core.internal.codetemplates.QMLCodeTemplatePage;
import com.brarovia.tad.tools.qml.core.internal.model.util.AtomAtTextIndexResolver;
import com.brarovia.tad.tools.qml.core.internal.outline.TargetPropertiesMenu;
import com.brarovia.tad.tools.qml.core.internal.tmz.TMZImporter;
import com.brarovia.tad.tools.qml.core.model.IArrayValue;
import com.brarovia.tad.tools.qml.core.model.IAtom;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentValue;
import com.brarovia.tad.tools.qml.core.model.IPaletteItemInfo;
import com.brarovia.tad.tools.qml.core.model.IProperty;
import com.brarovia.tad.tools.qml.core.model.IValue;
import com.brarovia.tad.tools.qml.core.model.IValueType;
import com.brarovia.tad.tools.qml.core.model.PaletteItemID;
import com.brarovia.tad.tools.qml.core.model.SemanticModelUtils;
import com.brarovia.tad.tools.qml.core.model.SemanticModelUtils.AllowanceKind;
import com.brarovia.tad.tools.qml.core.model.SemanticModelUtils.InsertionAction;
import com.brarovia.tad.tools.qml.core.model.SemanticModelUtils.InsertionResult;
import com.brarovia.tad.tools.qml.core.util.PaletteItemInfoTransfer;
import com.brarovia.tad.tools.qml.core.util.ResourceFileTransfer;
import com.brarovia.tad.tools.qml.parser.ast.ASTArray;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEffect;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.part.ResourceTransfer;
import org.eclipse.ui.texteditor.templates.ITemplatesPage;

/**
 * To support drag-and-drop operations to the QMLEditor
 *
 */
public class QMLEditorDropListener extends DropTargetAdapter {

  /**
   * Transfers this listener can handle: OS file paths, workspace resources and palette items.
   */
  public static Transfer[] TRANSFERS = new Transfer[] { FileTransfer.getInstance(), ResourceTransfer.getInstance(),
      PaletteItemInfoTransfer.getInstance() };

  /**
   * Editor whose context, text viewer and document are read and changed by each drop.
   */
  private final QMLEditor editor;

  public QMLEditorDropListener(final QMLEditor editor) {
    this.editor = editor;
  }

  @Override
  public void dragEnter(final DropTargetEvent event) {
    // if drop is not specified (auto select) then we select copy
    if (event.detail == DND.DROP_DEFAULT) {
      // DROP_DEFAULT means the user picked no operation, so copy or move is chosen here;
      // validateDrop below can still refuse it.
      updateEvent(event, true);
    }
    validateDrop(event);
  }

  @Override
  public void dragLeave(final DropTargetEvent event) {
    // Clears detail and feedback so no drop indication is left once the pointer leaves the widget.
    updateEvent(event, false);
  }

  @Override
  public void dragOver(final DropTargetEvent event) {
    // Revalidated on each move because the offset, and so the target element, follows the pointer.
    validateDrop(event);
  }

  @Override
  public void dropAccept(final DropTargetEvent event) {
    validateDrop(event);
  }

  @Override
  public void dragOperationChanged(final DropTargetEvent event) {
    validateDrop(event);
  }

  /**
   * This method updates given {@link DropTargetEvent} based on given <code>allow</code> boolean
   *
   * @param event
   *          The {@link DropTargetEvent} instance to update
   * @param allow
   *          <code>true</code> to allow the drop, else <code>false</code>
   */
  private static void updateEvent(final DropTargetEvent event, final boolean allow) {
    if (allow) {
      // Copy is preferred over move; if the source offers neither, the drop is refused even when
      // allow is true.
      if ((event.operations & DND.DROP_COPY) != 0) {
        event.detail = DND.DROP_COPY;
      }
      else if ((event.operations & DND.DROP_MOVE) != 0) {
        event.detail = DND.DROP_MOVE;
      }
      else {
        event.detail = DND.DROP_NONE;
      }
    }
    else {
      event.detail = DND.DROP_NONE;
    }
    // Scroll feedback lets the text widget scroll while the pointer is near its edge.
    event.feedback = allow ? DND.FEEDBACK_SELECT | DND.FEEDBACK_SCROLL : DND.FEEDBACK_NONE;
  }

  @Override
  public void drop(final DropTargetEvent event) {
    // Nothing to insert; the focus is still handed back to the editor below.
    if (event.data == null) {
      event.detail = DND.DROP_NONE;
    }
    else if (FileTransfer.getInstance().isSupportedType(event.currentDataType)
        || ResourceTransfer.getInstance().isSupportedType(event.currentDataType)) {
      // Null when several files or a non-file resource were dropped, and such drops do nothing.
      IPath filePath = resolveResource(event);
      if (filePath != null) {
        // TMZ archives bypass component insertion, and returning here also skips the focus request
        // below.
        if (TMZImporter.isTMZFile(filePath)) {
          TMZImporter.performForTransferData(this.editor, filePath.toOSString());
          return;
        }

        // create PaletteItemID
        IFile iFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(filePath);
        // A null id means the file is not a palette item, and the drop is ignored.
        PaletteItemID id = PaletteItemID.createFromWorkspaceFile(iFile);
        if (id != null) {
          // CHECK_AND_ADD changes the model, or opens a property menu when several properties
          // accept the item.
          componentDrop(event, calculateOffset(event), id, InsertionAction.CHECK_AND_ADD);
        }
      }

    }
    else if (PaletteItemInfoTransfer.getInstance().isSupportedType(event.currentDataType)) {

      /**
       * Templates will step into this block once they are dropped. The way to identify them is to check if the data is
       * an instance of Template. Components on the other hand have a PaletteItemID instance associated with the data.
       */
      if (event.data instanceof PaletteItemID) {
        componentDrop(event, calculateOffset(event), (PaletteItemID)event.data, InsertionAction.CHECK_AND_ADD);
      }
      else if (event.data instanceof Template) {
        // The result is ignored; if the templates page is not a QMLCodeTemplatePage, nothing is
        // inserted.
        insertTemplate((Template)event.data);
      }
    }

    // Deferred with asyncExec so the focus request runs after the drag-and-drop event handling has
    // finished.
    Display.getCurrent().asyncExec(new Runnable() {

      @Override
      public void run() {
        editor.setFocus();
      }

    });
  }

  /**
   * Sets detail and feedback for dragEnter, dragOver, dropAccept and dragOperationChanged, without
   * changing the model.
   */
  private void validateDrop(final DropTargetEvent event) {
    if (PaletteItemInfoTransfer.getInstance().isSupportedType(event.currentDataType)) {

      // Try to extract the data from the transfer
      if (event.data == null) {
        // event.data can be null before the drop, so the palette payload is read from the native
        // transfer to check the target early.
        Object data = PaletteItemInfoTransfer.getInstance().nativeToJava(event.currentDataType);
        if ((data != null) && !(data instanceof Template)) {
          // Non-template data is treated as a PaletteItemID, and CHECK only asks whether insertion
          // would be allowed.
          updateEvent(event, componentDrop(event, calculateOffset(event), (PaletteItemID)data, InsertionAction.CHECK));
        }
        else {
          // accept if transfer data not defined
          updateEvent(event, true);
        }
      }
      else if (event.data instanceof PaletteItemID) {
        updateEvent(event,
            componentDrop(event, calculateOffset(event), (PaletteItemID)event.data, InsertionAction.CHECK));
      }
      else {
        // accept any other palette data, such as templates
        updateEvent(event, true);
      }
    }
    else if (FileTransfer.getInstance().isSupportedType(event.currentDataType)
        || ResourceTransfer.getInstance().isSupportedType(event.currentDataType)) {

      IPath filePath = resolveResource(event);

      if (filePath == null) {
        // Accepted while no single path can be read yet; on drop the path is resolved again, and a
        // null path is ignored.
        updateEvent(event, true);
      }
      else if (TMZImporter.isTMZFile(filePath)) {
        // TMZ files are accepted without any model check because they are imported instead of
        // inserted.
        updateEvent(event, true);
      }
      else {

        // try to create PaletteItemID
        IFile iFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(filePath);
        PaletteItemID id = PaletteItemID.createFromWorkspaceFile(iFile);
        if (id == null) {
          // Files that do not map to a palette item are refused.
          updateEvent(event, false);
        }
        else {
          updateEvent(event,
              componentDrop(event, calculateOffset(event), id, InsertionAction.CHECK));
        }
      }
    }
    else {
      // Any other transfer type is refused.
      updateEvent(event, false);
    }
  }

  /**
   * Uses event.data when present; otherwise it converts the first resource or file type in
   * event.dataTypes and returns its path, even when that path is null.
   */
  IPath resolveResource(final DropTargetEvent event) {
    if (event.data != null) {
      return getDropFilePath(event.data);
    }
    else {
      for (TransferData dataType : event.dataTypes) {
        if (ResourceTransfer.getInstance().isSupportedType(dataType)) {
          Object file = ResourceFileTransfer.getInstance().nativeToJava(dataType);
          return getDropFilePath(file);
        }
        else if (FileTransfer.getInstance().isSupportedType(dataType)) {
          Object file = FileTransfer.getInstance().nativeToJava(dataType);
          return getDropFilePath(file);
        }
      }
    }
    return null;
  }

  private IPath getDropFilePath(final Object file) {
    // A list of several paths gives null, so multi-file drops are never treated as components.
    if (file instanceof String[]) {
      String[] filePaths = (String[])file;
      if (filePaths.length > 1) {
        return null;
      }
      IPath path = new Path(filePaths[0]);
      return path;
    }
    else if (file instanceof IResource[]) {
      IResource[] resources = (IResource[])file;
      if (resources.length > 1) {
        return null;
      }
      else if (resources[0] instanceof IFile) {
        IFile iFile = (IFile)resources[0];
        // An absolute filesystem location, matching the file branch so that drop and validateDrop
        // can map both back with getFileForLocation.
        return iFile.getLocation();
      }
    }
    return null;
  }

  private int calculateOffset(final DropTargetEvent event) {
    // calculate the model offset
    DropTarget dropTarget = (DropTarget)event.getSource();
    DropTargetEffect dropTargetEffect = dropTarget.getDropTargetEffect();
    StyledText textWidget = (StyledText)dropTargetEffect.getControl();
    // Event coordinates are relative to the display, so they are mapped into the widget before the
    // offset lookup.
    Point point = textWidget.getDisplay().map(null, textWidget, event.x, event.y);
    int txtOffset;
    try {
      // getOffsetAtLocation throws when no character lies under the point, for example to the
      // right of a line's end.
      txtOffset = textWidget.getOffsetAtLocation(point);
    }
    catch (Exception e) {
      // no character at the location, use the end of that line
      int line = textWidget.getLineIndex(point.y);
      int lineOffset = textWidget.getContent().getOffsetAtLine(line);
      String lineText = textWidget.getLine(line);
      // Example: a line starting at offset 100 with text "id: a" gives offset 105, just past its
      // last character.
      txtOffset = lineOffset + lineText.length();
    }
    // The widget offset counts only visible text, so collapsed folds are added back to get the
    // document offset the model uses.
    int modelOffset = SemanticModelUtils.getUnfoldedOffset(editor.getTextViewer(), txtOffset);
    return modelOffset;
  }

  /**
   * This method inserts the given {@code template} to the position where template is dropped by the user.
   *
   * @param template
   *          The template to be inserted into the editor
   *
   * @return <code>true</code> if the template was handed to the QML templates page for insertion.
   */
  private boolean insertTemplate(final Template template) {
    // Returns false when the adapter is not the QML templates page.
    ITemplatesPage templatesPage = (ITemplatesPage)editor.getAdapter(ITemplatesPage.class);
    if (templatesPage instanceof QMLCodeTemplatePage) {
      ((QMLCodeTemplatePage)templatesPage).insertTemplate(template,
          editor.getDocumentProvider().getDocument(editor.getEditorInput()));
      return true;
    }

    return false;

  }

  /**
   * In the first pass, under read access, it finds the AST element before the offset and checks
   * that it has model semantics. The second pass resolves the atom there and calls tryAddToTarget.
   * The method returns whether the item may be, or was, inserted.
   */
  private boolean componentDrop(final DropTargetEvent event, final int offset, final PaletteItemID paletteItemID,
      final InsertionAction insertionAction) {
    final IQMLModelContext context = editor.getContext();
    // One-element arrays let the anonymous callables share values; isComponent is written by the
    // first pass and read by the second.
    final int[] actualOffset = { offset };
    final boolean[] isComponent = new boolean[1];
    boolean status = context.readInSyncAccess(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        final ASTElement targetElement;
        // An array hit is replaced by its parent, so semantics are looked up on the element that
        // owns the array.
        ASTElement e = ASTUtils.getElementBeforeIndex2(context.getCompilationUnit(), offset);
        if (e instanceof ASTArray) {
          e = e.getParent();
        }
        targetElement = e;
        ISemanticAnalyzes semanticAnalyzes = context.getSemanticAnalyzes();
        if (semanticAnalyzes == null) {
          return false;
        }
        ISemanticAnalyzes.IElementSemantics eSemantics = semanticAnalyzes.getElementSemantics(targetElement);
        if (eSemantics == null) {
          // The document root has no element semantics but still accepts drops.
          if (targetElement instanceof ASTQML) {
            return true;
          }
          return false;
        }
        IAtomInfo modelElementInfo = eSemantics.getModelElementInfo();
        if (modelElementInfo == null) {
          return false;
        }
        // Marks the target as a component, which redirects default-property drops to the owner and
        // is passed on inverted as !isComponent.
        if (modelElementInfo.getKind() == IAtomInfo.Kind.COMPONENT_INFO) {
          isComponent[0] = true;
        }
        return true;
      }
    });
    if (!status) {
      return false;
    }
    Callable<Boolean> operation = new Callable<Boolean>() {

      @Override
      public Boolean call() {
        IAtom dropTarget = AtomAtTextIndexResolver.resolveAtomBeforeIndex(context, actualOffset[0]);
        // A model with unrecoverable errors never accepts a drop.
        if (context.hasAnyUnrecoverableError()) {
          return false;
        }
        if (dropTarget == null) {
          return false;
        }
        final IPaletteItemInfo paletteItem = context.getModelInfo().getPaletteItemOrNullFor(paletteItemID);
        if (paletteItem == null) {
          return false;
        }
        return tryAddToTarget(event, actualOffset[0], dropTarget, isComponent[0],
            paletteItem, insertionAction);
      }
    };
    // Only a real drop takes write access; validating a drag uses read access, so hovering never
    // modifies the model.
    if (insertionAction == InsertionAction.CHECK_AND_ADD) {
      return context.writeAccess("Drop component", operation);
    }
    else {
      return context.readInSyncAccess(operation);
    }
  }

  private final boolean tryAddToTarget(final DropTargetEvent event, final int offset,
      final IAtom targetAtom,
      final boolean isComponent, final IPaletteItemInfo paletteItem, final InsertionAction insertionAction) {
    // use the owner component of a default property when dropping onto a component
    final IAtom target;
    // When the resolved atom is a default property inside a component, the owner becomes the
    // target so that property selection happens on the component.
    if ((targetAtom instanceof IProperty) && isComponent && ((IProperty)targetAtom).isDefaultProperty()) {
      target = ((IProperty)targetAtom).getOwner();
    }
    else {
      target = targetAtom;
    }
    final IComponentInfo componentInfo = paletteItem.getRootComponentInfo();
    final InsertionResult result;
    // Dropping onto the model itself adds the item at the root.
    if (target.equals(editor.getContext().getModel())) {
      result = SemanticModelUtils.addPaletteItemToRoot(editor.getContext(), paletteItem, insertionAction);
    }
    else if (target instanceof IComponent) {
      IComponent targetSubComponent = (IComponent)target;
      List<IProperty> props = SemanticModelUtils.getPropertiesThatAcceptComponentInfo((IComponent)target,
          componentInfo, AllowanceKind.TOO_GENERIC_NOT_ALLOWED);
      // If any accepting property is not array based, no sibling position is used and the item is
      // added to the component directly.
      for (IProperty prop : props) {
        if (!prop.isArrayValueBased()) {
          targetSubComponent = null;
        }
      }
      if (targetSubComponent != null) {
        // Finds the first child component starting at or after the offset, so the item is inserted
        // before it.
        targetSubComponent = getTargetSubComponent(offset, targetSubComponent.getPropertyList(), componentInfo);
      }
      if (targetSubComponent == null) {
        // With two or more accepting properties, this call decides the result and no
        // InsertionResult is produced.
        if (tryDropToMultipleProperties(event, paletteItem, (IComponent)target, insertionAction)) {
          return true;
        }
        result = SemanticModelUtils.addPaletteItemToComponent((IComponent)target, paletteItem,
            AllowanceKind.TOO_GENERIC_NOT_ALLOWED,
            insertionAction);
      }
      else {
        if (tryDropToMultipleProperties(event, paletteItem, (IComponent)target, insertionAction)) {
          return true;
        }
        result = SemanticModelUtils.addPaletteItemBeforeTargetComponent(targetSubComponent, !isComponent, paletteItem,
            insertionAction);
      }
    }
    else if (target instanceof IProperty) {
      IComponent targetSubComponent;
      List<IProperty> propertyList = new ArrayList<IProperty>();
      propertyList.add((IProperty)target);
      // For a property target, the item goes before the next sibling in that property's array if
      // there is one, otherwise into the property.
      targetSubComponent = getTargetSubComponent(offset, propertyList, componentInfo);
      if (targetSubComponent != null) {
        result = SemanticModelUtils.addPaletteItemBeforeTargetComponent(targetSubComponent, !isComponent, paletteItem,
            insertionAction);
      }
      else {
        result = SemanticModelUtils.addPaletteItemToProperty((IProperty)target, !isComponent, paletteItem,
            insertionAction);
      }
    }
    else {
      // Atoms that are neither the model, a component nor a property refuse the drop.
      return false;
    }
    result.selectCreatedComponent("outline-menu");
    // The allowance drives both the drag feedback under CHECK and the drop result under
    // CHECK_AND_ADD.
    return result.isAllowedToCreate();
  }

  /**
   * Returns true only when two or more properties accept the item. Example: with 0 or 1 accepting
   * properties it returns false and the caller inserts directly; with 2 it allows the drag, or
   * shows a menu on drop.
   */
  private boolean tryDropToMultipleProperties(final DropTargetEvent event, final IPaletteItemInfo paletteItem,
      final IComponent target, final InsertionAction insertionAction) {
    final IComponentInfo compInfo = paletteItem.getRootComponentInfo();
    List<IProperty> propertyList = SemanticModelUtils.getPropertiesThatAcceptComponentInfo(target,
        compInfo, AllowanceKind.TOO_GENERIC_NOT_ALLOWED);
    if (((propertyList != null) && !propertyList.isEmpty()) && (propertyList.size() != 1)) {
      switch (insertionAction) {
      case CHECK:
        return true;
      case CHECK_AND_ADD:
        TargetPropertiesMenu menu = new TargetPropertiesMenu(editor.getContext(), editor.getTextViewer()
            .getTextWidget(), propertyList, compInfo, target);
        // The menu opens at the drop point, and the user's choice performs the insertion.
        menu.show(event.x, event.y);
        return true;
      default:
        return true;
      }
    }
    return false;
  }

  /**
   * Returns a sibling from the first property whose type allows the component and which is either
   * declared as an array or is an empty array-based default property. If that property has no
   * child at or after the offset, it returns null without trying later properties.
   */
  private IComponent getTargetSubComponent(final int offset, final List<? extends IProperty> propertyList,
      final IComponentInfo componentInfo) {
    for (IProperty prop : propertyList) {
      IValueType valueType = prop.getPropertyInfo().getValueType();
      if (valueType.isComponentInfoAllowed(componentInfo)) {
        IValue value = prop.getValue();
        if (prop.isArrayValueBased()) {
          IArrayValue arrayValue = (IArrayValue)value;
          if (prop.getPropertyInfo().isArray() || (prop.isDefaultProperty() && (arrayValue.getValueCount() == 0))) {
            return getNextComponent(offset, arrayValue);
          }
        }
      }
    }
    return null;
  }

  /**
   * Returns the first component value whose text starts at or after the offset. Example: children
   * at 10 and 40 with offset 25 give the one at 40; offset 50 gives null, and the caller then
   * appends instead.
   */
  private IComponent getNextComponent(final int offset, final IArrayValue arrayValue) {
    List<? extends IValue> valueList = arrayValue.getValueList();
    IValue value = null;
    for (int i = 0; i < valueList.size(); i++) {
      value = valueList.get(i);
      if (value instanceof IComponentValue) {
        ASTElement astElement = editor.getContext().getASTElementFor(value);
        if (astElement.getStartCharIndex() >= offset) {
          return ((IComponentValue)value).getComponent();
        }
      }
    }
    return null;
  }
}
