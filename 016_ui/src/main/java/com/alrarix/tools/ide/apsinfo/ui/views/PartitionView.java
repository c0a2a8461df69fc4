package com.alrarix.tools.ide.apsinfo.ui.views;

import com.alrarix.tools.ide.apsinfo.core.IAPSConstants;
import com.alrarix.tools.ide.apsinfo.core.IAPSKeyList;
import com.alrarix.tools.ide.apsinfo.core.data.APSElement;
import com.alrarix.tools.ide.apsinfo.core.data.APSPartitionChildren;
import com.alrarix.tools.ide.apsinfo.core.data.APSPartitionHelper;
import com.alrarix.tools.ide.apsinfo.core.data.APSPartitionInfo;
import com.alrarix.tools.ide.apsinfo.core.data.APSProcess;
import com.alrarix.tools.ide.apsinfo.core.data.APSThread;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;
import com.alrarix.tools.ide.target.core.TargetRegistry;
import com.alrarix.tools.ide.target.core.model.DataKey;
import com.alrarix.tools.ide.target.core.model.IDataKeyList;
import com.alrarix.tools.ide.target.core.model.ITargetDataElement;
import com.alrarix.tools.ide.target.core.model.ITargetModel;
import com.alrarix.tools.ide.target.ui.TargetElementLabelProvider;
import com.alrarix.tools.ide.target.ui.TargetImages;

import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.part.ViewPart;

/**
 * The adaptive partitions of the workspace's targets: a tree of the targets, their partitions with
 * their budgets, and the processes and threads each partition runs, beside the budget, CPU usage
 * and critical time charts of the selected target (the first target while none is selected). The
 * partition and thread actions act on the tree's selection. While the view is open the target it
 * charts is connected and its scheduler data refreshed every two seconds.
 */
public class PartitionView extends ViewPart {

	public static final String ID = "com.alrarix.tools.ide.apsinfo.ui.views.PartitionView"; //$NON-NLS-1$

	/** The processes first: the partition children are read from them. */
	static final DataKey[] KEYS = { IDataKeyList.sysProcesses, IAPSKeyList.apsSystemInfo,
			IAPSKeyList.apsSystemStats, IAPSKeyList.apsBankruptcyInfo, IAPSKeyList.apsPartitionInfo,
			IAPSKeyList.apsPartitionStats, IAPSKeyList.apsPartitionChildren };

	/**
	 * Milliseconds between refreshes, as timerExec takes them.
	 */
	private static final int INTERVAL = 2000;

	/** By partition id; the CPU usage chart keeps the last one for its total. */
	static final RGB[] COLORS = { new RGB(0, 102, 204), new RGB(230, 120, 0), new RGB(0, 153, 76),
			new RGB(204, 0, 0), new RGB(128, 0, 160), new RGB(0, 160, 160), new RGB(160, 120, 0),
			new RGB(220, 0, 140), new RGB(90, 90, 90), new RGB(100, 160, 255), new RGB(255, 180, 90),
			new RGB(120, 210, 120), new RGB(0, 0, 0) };

	private TreeViewer viewer;
	private PartitionBudgetChart budgetChart;
	private PartitionCPUUsageChart usageChart;
	private PartitionCriticalChart criticalChart;
	/** The target of each partition the tree shows. */
	private final Map<APSPartitionChildren, ITargetDataElement> owners = new WeakHashMap<>();
	/**
	 * A single Runnable instance, so that dispose's timerExec(-1, tick) cancels the very timer
	 * that show scheduled. Each this::tick would create a new object.
	 */
	private final Runnable tick = this::tick;
	private Job job;

	@Override
	public void createPartControl(Composite parent) {
		SashForm sash = new SashForm(parent, SWT.HORIZONTAL);
		viewer = new TreeViewer(sash, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new Content());
		viewer.setLabelProvider(new Labels());
		viewer.setInput(TargetCorePlugin.getDefault().getTargetRegistry());
		// A selection change only redraws the charts for the newly selected target. It does not
		// refresh.
		viewer.addSelectionChangedListener(event -> chart());

		Composite charts = new Composite(sash, SWT.NONE);
		charts.setLayout(new GridLayout());
		budgetChart = new PartitionBudgetChart(charts, SWT.NONE, COLORS);
		usageChart = new PartitionCPUUsageChart(charts, SWT.NONE, COLORS);
		criticalChart = new PartitionCriticalChart(charts, SWT.NONE, COLORS);
		sash.setWeights(2, 3);

		MenuManager menu = new MenuManager();
		// The contributed partition and thread actions are added at this group.
		menu.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
		viewer.getControl().setMenu(menu.createContextMenu(viewer.getControl()));
		getSite().registerContextMenu(menu, viewer);
		// Lets the contributed actions see the tree's selection.
		getSite().setSelectionProvider(viewer);
		// Starts the cycle: tick refreshes, show redraws and schedules the next tick.
		tick();
	}

	/** @return the target of the selection, or the first target */
	ITargetModel getTarget() {
		if (viewer.getSelection() instanceof ITreeSelection) {
			TreePath[] paths = ((ITreeSelection) viewer.getSelection()).getPaths();
			// The target is the first segment of the first selected path, whatever depth is
			// selected.
			if (paths.length > 0 && paths[0].getFirstSegment() instanceof ITargetModel) {
				return (ITargetModel) paths[0].getFirstSegment();
			}
		}
		ITargetModel[] targets = TargetCorePlugin.getDefault().getTargetRegistry().getTargetModels();
		return targets.length > 0 ? targets[0] : null;
	}

	/** Refreshes the charted target's data, or connects it, then shows the data. */
	private void tick() {
		// A pending timer can still fire after the view's controls are gone.
		if (viewer.getControl().isDisposed()) {
			return;
		}
		final ITargetModel target = getTarget();
		ITargetConnection connection = target == null ? null : target.getConnection();
		if (connection != null && connection.isConnected()) {
			// The refresh runs off the UI thread, and show returns to it. Only show schedules the
			// next tick, so refreshes never overlap and each starts INTERVAL after the last was
			// shown.
			job = Job.create("Refreshing the adaptive partitions of " + target.getName(), monitor -> {
				target.createRefreshRequest(KEYS).run(monitor);
				if (!viewer.getControl().isDisposed()) {
					viewer.getControl().getDisplay().asyncExec(this::show);
				}
				return Status.OK_STATUS;
			});
			// A system job, kept out of the progress view every two seconds.
			job.setSystem(true);
			job.schedule();
			return;
		}
		// A disconnected target gets a connect attempt unless one is already in progress. The
		// timer below retries every INTERVAL.
		if (connection != null && connection.getConnectionStatus() != ITargetConnection.CONNECT_IN_PROGRESS) {
			try {
				connection.getTargetConfiguration().getType().getDelegate().connect(connection, null, 0, false);
			} catch (CoreException e) {
				// A failed connect is only logged, and the next tick tries again.
				TargetCorePlugin.log(e.getStatus());
			}
		}
		// Reschedules even without data, which keeps a disconnected target in the cycle.
		show();
	}

	/** Shows the refreshed data and plans the next refresh. */
	private void show() {
		// The asyncExec from the job can run after the view is disposed. Returning here ends the
		// cycle.
		if (viewer.getControl().isDisposed()) {
			return;
		}
		viewer.refresh();
		chart();
		viewer.getControl().getDisplay().timerExec(INTERVAL, tick);
	}

	private void chart() {
		ITargetModel target = getTarget();
		budgetChart.refresh(target);
		usageChart.refresh(target);
		criticalChart.refresh(target);
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	@Override
	public void dispose() {
		if (!viewer.getControl().isDisposed()) {
			// A negative delay cancels the pending tick. This needs the display, so it only runs
			// while the control is alive.
			viewer.getControl().getDisplay().timerExec(-1, tick);
		}
		if (job != null) {
			// If the job finishes anyway, its show sees the disposed control and does not
			// reschedule.
			job.cancel();
		}
		super.dispose();
	}

	/** Targets, their partitions, and the processes and threads of each partition. */
	class Content implements ITreeContentProvider {

		public Object[] getElements(Object input) {
			// The input is the target registry set in createPartControl.
			return ((TargetRegistry) input).getTargetModels();
		}

		public Object[] getChildren(Object parent) {
			if (parent instanceof ITargetDataElement) {
				// Null before the first refresh of the partition children, so the target shows no
				// children.
				Object partitions = ((ITargetDataElement) parent).getData(IAPSKeyList.apsPartitionChildren);
				if (partitions instanceof APSPartitionChildren[]) {
					for (APSPartitionChildren partition : (APSPartitionChildren[]) partitions) {
						// Recorded here for getParent and for the budget labels, which have no
						// other way back to the target.
						owners.put(partition, (ITargetDataElement) parent);
					}
					return (Object[]) partitions;
				}
			} else if (parent instanceof APSElement && ((APSElement) parent).getChildren() != null) {
				return ((APSElement) parent).getChildren();
			}
			return new Object[0];
		}

		public Object getParent(Object element) {
			return element instanceof APSPartitionChildren ? owners.get(element)
					: element instanceof APSElement ? ((APSElement) element).getParent() : null;
		}

		public boolean hasChildren(Object element) {
			// Also goes through getChildren, so asking for children records the owners too.
			return getChildren(element).length > 0;
		}
	}

	/** A partition with its budget, a process with its pid, a thread with its tid and criticality. */
	class Labels extends TargetElementLabelProvider {

		@Override
		public String getText(Object element) {
			if (element instanceof APSPartitionChildren) {
				APSPartitionChildren partition = (APSPartitionChildren) element;
				ITargetDataElement target = owners.get(partition);
				Object info = target == null ? null : target.getData(IAPSKeyList.apsPartitionInfo);
				// The partition id indexes the info array, for example "Apps - budget 30%". An id
				// out of range, or no info yet, shows only the name.
				if (info instanceof APSPartitionInfo[] && partition.getID() < ((APSPartitionInfo[]) info).length) {
					return partition.getName() + " - budget "
							+ APSPartitionHelper.getBudgetPercent(((APSPartitionInfo[]) info)[partition.getID()]) + "%";
				}
				return partition.getName();
			}
			if (element instanceof APSThread) {
				APSThread thread = (APSThread) element;
				return thread.getName() + " (" + thread.getID() + ")"
						+ ((thread.getFlags() & IAPSConstants.THREAD_FLAG_APS_QCRIT_PERM_CRITICAL) != 0 ? " critical" : "");
			}
			if (element instanceof APSProcess) {
				return ((APSProcess) element).getName() + " (" + ((APSProcess) element).getID() + ")";
			}
			return super.getText(element);
		}

		@Override
		public Image getImage(Object element) {
			return element instanceof APSThread ? TargetImages.getImage(TargetImages.IMAGE_THREAD)
					: element instanceof APSProcess ? TargetImages.getImage(TargetImages.IMAGE_PROCESS)
					: super.getImage(element);
		}
	}
}
