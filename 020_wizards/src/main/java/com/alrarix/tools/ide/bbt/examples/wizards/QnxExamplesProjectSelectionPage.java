/*
 * Lists the example project templates found under the chosen SDK's target directory, lets the user
 * narrow them with a case-insensitive search string, and stores the picked template in the shared
 * WizardConfiguration. The constructor seeds targetDir from the workspace SDK, createControl scans
 * that directory and builds the search box, the sorted table and the SDK selector, and any SDK
 * change rescans and reloads the table. projectTemplates maps each template to its display name,
 * and the table holds only the names, so a selected name is mapped back by searching for an equal
 * value. The page is complete only after a row is selected, and every reload clears that again.
 */
package com.alrarix.tools.ide.bbt.examples.wizards;

import static com.alrarix.tools.utils.ui.jface.UIFactory.hfill;
import static com.alrarix.tools.utils.ui.jface.UIFactory.noMargins;
import static com.alrarix.tools.utils.ui.jface.UIFactory.span;

import com.alrarix.tools.bbt.internal.ui.Activator;
import com.alrarix.tools.ide.bbt.internal.core.mbs.NewProjectDescriptor;
import com.alrarix.tools.ide.bbt.internal.core.mbs.ProjectTemplate;
import com.alrarix.tools.ide.core.QNXIdePlugin;
import com.alrarix.tools.ide.core.QnxConfig;
import com.alrarix.tools.ide.ui.DetailedInstallSelectionBlock;
import com.alrarix.tools.utils.collect.Block;
import com.alrarix.tools.utils.ui.jface.UIFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class QnxExamplesProjectSelectionPage extends WizardPage {
  private WizardConfiguration wizardConfiguration;
  private TableViewer projectTable;
  /**
   * Keys are loaded templates and values their names; the table shows the values, and a selected
   * name resolves to the first entry with an equal value in the map's iteration order.
   */
  private Map<ProjectTemplate, String> projectTemplates;
  private NewProjectDescriptor newProject;
  private ProjectTemplateViewerFilter projectTemplateViewerFilter;  
  private String targetDir;
private String initialPageDes = "Select one from the following new project templates";
/**
 * Appended to targetDir, with each sample folder name and then manifestpath after it, so targetDir
 * "/opt/t" and folder "helloworld" give
 * "/opt/t/usr/share/samples/ndk/helloworld/.manifest.properties".
 */
private String samplePath = "/usr/share/samples/ndk/";
private String manifestpath = "/.manifest.properties";
/**
 * Loaded from storage instead of from disk when targetDir contains "bbndk-1.0".
 */
private String[] ndkOneDotOSamples = new String[]{"fallingblocks", "goodcitizen", "helloworld", "playwav"};

  public QnxExamplesProjectSelectionPage(WizardConfiguration wizardConfiguration,
                                         NewProjectDescriptor newProject) {
    super("templatePage");
    this.wizardConfiguration = wizardConfiguration;
    this.newProject = newProject;
    setTitle(wizardConfiguration.getName());
    setDescription(initialPageDes);
    setPageComplete(false);
    // Same call the workspace SDK checkbox makes when ticked, so the first scan matches that
    // checkbox's initial checked state.
    targetDir = QNXIdePlugin.getQnxTarget(null);
    projectTemplates = new HashMap<ProjectTemplate, String>();
    projectTemplateViewerFilter = new ProjectTemplateViewerFilter();
  }

  public QnxExamplesProjectSelectionPage(String pageName,
                                         String title,
                                         ImageDescriptor titleImage) {
    super(pageName, title, titleImage);
  }

  @Override
  public void createControl(Composite parent) {
    // Scan before the table is built, because the table takes a copy of the names as its input.
    computeProjectTemplates();
    Composite comp = new Composite(parent, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.marginWidth = 0;
    comp.setLayout(layout);
    Label label = new Label(comp, SWT.NONE);
    label.setText("Example Projects:");

    Text search = new Text(comp, SWT.BORDER | SWT.SEARCH | SWT.ICON_CANCEL | SWT.SINGLE);
    search.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    search.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        String text = ((Text) e.widget).getText();
        // The filter keeps the text, and refresh runs it again over every name.
        projectTemplateViewerFilter.setInput(text);
        projectTable.refresh();
      }
    });
    projectTable = new TableViewer(comp,
                                   SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE | SWT.FULL_SELECTION);

    projectTable.setContentProvider(new ArrayContentProvider());
    projectTable.setLabelProvider(new LabelProvider());
    // Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
    projectTable.setComparator(new ViewerComparator() {
      public int compare(Viewer viewer, Object o1, Object o2) {
        String s1 = (String) o1;
        String s2 = (String) o2;

        return s1.compareTo(s2);
      }
    });
    projectTable.addFilter(projectTemplateViewerFilter);
    // toArray copies the names, so later map changes show only after another setInput, as
    // resetProjectTable does.
    projectTable.setInput(projectTemplates.values().toArray());

    projectTable.addSelectionChangedListener(new ISelectionChangedListener() {
      public void selectionChanged(SelectionChangedEvent event) {
        ISelection selection = event.getSelection();
        if (selection instanceof IStructuredSelection) {
          // Null when the selection is empty, for example after a reload; no value equals null, so
          // the page state stays unchanged.
          String templateName = (String) ((IStructuredSelection) selection).getFirstElement();
          for (Iterator<Entry<ProjectTemplate, String>> iter = projectTemplates.entrySet()
                                                                               .iterator(); iter.hasNext();) {
            Entry<ProjectTemplate, String> entry = iter.next();
            if (entry.getValue().equals(templateName)) {
              // The template is stored before listeners are notified so that they read the new
              // one.
              wizardConfiguration.setTemplate(entry.getKey());
              setDescription(entry.getKey().getDescription());
              wizardConfiguration.projectTemplateSelectionChanged();
              setPageComplete(true);
              break;
            }
          }
        }
      }
    });
    GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
    gd.heightHint = 200;
    gd.minimumHeight = 200;
    projectTable.getTable().setLayoutData(gd);
    createTargetSDKSection(comp);
    setControl(comp);
  }

  private void createTargetSDKSection(Composite parent) {
    UIFactory factory = UIFactory.on(parent, UIFactory.DEFAULT_CALLBACK);
    final DetailedInstallSelectionBlock isb = new DetailedInstallSelectionBlock();
    
    int columns = 2;
    span(columns, factory.blank());
    // Starts checked to match the disabled block; ticking it returns to the workspace target and
    // reloads the table.
    span(columns, factory.checkbox("Use workspace SDK selection", true, new Block<Boolean>(){
      @Override
      public void apply(Boolean input) {
        isb.setEnabled(!input);
        if (input) {
          targetDir = QNXIdePlugin.getQnxTarget(null);
          isb.setSelectedInstall(QNXIdePlugin.getCurrentInstall(null));
          resetProjectTable();
        }
        // After the line above, isEnabled is the opposite of input, so the descriptor gets null
        // when ticked and the block's install when unticked.
        newProject.setTargetSDK(isb.isEnabled() ? isb.getSelectedInstall() : null);
      }
    }));
    Composite comp = (Composite) hfill(span(columns, noMargins(factory.composite(1))));
    isb.createContents(comp);
    isb.setEnabled(false);
    isb.addListener(new Listener(){
      @Override
      public void handleEvent(Event event) {
        // Install changes apply only while the checkbox is unticked; otherwise the descriptor's
        // SDK is cleared.
        if (isb.isEnabled()){
          QnxConfig.InstallData id = isb.getSelectedInstall();
          newProject.setTargetSDK(id);
          targetDir = id.getTargetDir();
          resetProjectTable();
        }
        else {
          newProject.setTargetSDK(null);
        }
      }
    });
  }
  
  /**
   * Keeps only subfolders of the samples directory that contain a manifest file; a template that
   * fails to load is logged and skipped, and a missing or empty directory leaves the map empty.
   */
  private void computeProjectTemplates() {
	String samplesTopDir = targetDir + samplePath; 
	// Cleared before the early return so that an SDK without samples shows an empty table instead
	// of the previous SDK's list.
	projectTemplates.clear();
	String[] samplesDir = new File(samplesTopDir).list();
	if ((samplesDir == null) || (samplesDir.length == 0)) {
	  return;
	}
	for (int i = 0; i < samplesDir.length; i++) {
	  File sampleManifest = new File(samplesTopDir +  samplesDir[i] + manifestpath);
	  if (sampleManifest.exists()) {
		try {
		  ProjectTemplate template = ProjectTemplate.fromFilesystem(samplesTopDir +  samplesDir[i]);
		  projectTemplates.put(template, template.getName());
		} catch (CoreException e) {
		  Activator.error(e);
		}
	  }
	}
  }
    
  private void resetProjectTable() {
    // A substring match anywhere in the path, so any directory name containing "bbndk-1.0" takes
    // this branch.
    if (targetDir.contains("bbndk-1.0")) {
      // For previous versions of BBNDK we only have four samples in storage/ dir:
      projectTemplates.clear();
      for (int i = 0; i < ndkOneDotOSamples.length; i++) {
    	try {
          ProjectTemplate t = ProjectTemplate.fromContext("storage/" + ndkOneDotOSamples[i]);    	  
          projectTemplates.put(t,t.getName());
    	} catch(CoreException e) {
    	  Activator.error(e);
    	}
      }
    } else {
      computeProjectTemplates();    
    }    
    // When templates exist, the description is restored because selecting a row replaced it with
    // that template's description.
    if (projectTemplates.values().toArray().length == 0) {
      setErrorMessage("There is no example project for this SDK.");
      } else {   
      setErrorMessage(null);
      setDescription(initialPageDes);      
    }
    projectTable.setInput(projectTemplates.values().toArray());
    // The earlier choice may not exist for the new SDK, so the selection is cleared and the page
    // made incomplete until the user picks again.
    projectTable.setSelection(null);
    projectTable.refresh();
    setPageComplete(false);
  }
  
  /**
   * Case-insensitive substring match on names; the initial empty input keeps every name because
   * any string contains "", and elements that are not Strings are hidden.
   */
  private class ProjectTemplateViewerFilter extends ViewerFilter {
    private String input = "";

    @Override
    public boolean select(Viewer viewer,
                          Object parentElement,
                          Object element) {

      if (element instanceof String) {
        String e = (String) element;
        return e.toLowerCase()
                .contains(input.toLowerCase());
      } else {
        return false;
      }
    }

    public void setInput(String input) {
      this.input = input;
    }
  }
}
