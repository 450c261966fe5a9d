/*
 * Builds a dialog panel that, once Start is pressed, asks each given machine for its gateway
 * configuration on background tasks and sorts the machines into groups. A machine is grouped under
 * each server URL it reports, or else into a password-required bucket or an error bucket. Each
 * task records its machine into a shared map or list, then schedules updateUI on the event thread,
 * which adds one row to the top list for each new URL or bucket. Selecting a row rebuilds the
 * lower tree from that row's machines, nested by group path, and enables Export, which writes
 * those machines as CSV. A lock-guarded counter drives the progress label and turns the OK button
 * into Close when the count reaches the machine total.
 */
package com.syrorio.shelp.tech.access.utils;

import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessStyle;
import com.syrorio.shelp.util.progress.SHProgressIcons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.tree.DefaultTreeCellRenderer;

import utils.files.FileUtil;
import utils.progtools.collections.SortedList;
import utils.progtools.threads.ThreadManager;
import utils.swing.SafeJFileChooser;
import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.components.NoContentsInfoPanel;
import utils.swing.components.SHJTree;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.dialog.contents.FixedWidthGbPanel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.panels.OKCancelDialogPanel;
import utils.swing.icons.CircularProgressIcon;
import utils.swing.icons.CircularProgressLabel;
import utils.swing.icons.ProgressRef;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jlist.SimpleListModel;
import utils.swing.simplelist.jtree.SimpleTreeModel;
import utils.swing.simplelist.wrapper.SortWrapper;

public class URLReportDialog extends OKCancelDialogPanel {

	private final TechClient techClient;
	/**
	 * Runs the start task and, through it, one task per machine; start() submits all of them with
	 * runImmediately.
	 */
	private ThreadManager manager = new ThreadManager("URLReport", 1);
	
	private final Machine machines[];
	private FixedWidthGbPanel rootComponent;
	private CircularProgressLabel progressLabel = SHProgressIcons.getCircularLabel(SHProgressIcons.SIZE_16);
	private ProgressRef progressRef;
	/**
	 * Set inside the start task; okPressed reads it to choose between starting the scan and
	 * passing the press on to the base class.
	 */
	private boolean isStarted = false;
	/**
	 * Guards count, the progress reference and the progress label while finished tasks report in.
	 */
	private final Object PROGRESS_LOCK = new Object();
	private int total = 0, count = 0;
	/**
	 * Keys are lowercased server URLs, kept sorted by the TreeMap; writers and updateUI both
	 * synchronize on this map itself.
	 */
	private final TreeMap<String, SortedList<Machine>> registrationURLsToMachines = new TreeMap<String, SortedList<Machine>>();
	private final SortedList<Machine> machinePasswordList = new SortedList<Machine>();
	private final SortedList<Machine> errorList = new SortedList<Machine>();
	/**
	 * Raw result rows; the wrapper below orders them with ConfigResult.compareTo and matches
	 * existing rows with equals.
	 */
	private SimpleList<ConfigResult> list = new SimpleList<ConfigResult>();
	private SortWrapper<ConfigResult> sortedList = new SortWrapper<ConfigResult>(list, new SortWrapper.SortWrapperComparator<ConfigResult>() {
		@Override
		public int compare(ConfigResult o1, ConfigResult o2) {
			return o1.compareTo(o2);
		}
		@Override
		public boolean equalsOrUpdated(ConfigResult objectToUpdate, ConfigResult newObject) {
			return objectToUpdate.equals(newObject);
		}
	});
	/**
	 * Feeds the sorted rows to the top JList, so rows added in updateUI appear in sorted position.
	 */
	private SimpleListModel<ConfigResult> model = new SimpleListModel<ConfigResult>(sortedList);
	private JList<ConfigResult> resultList = new JList<ConfigResult>(model);
	private SimpleTreeModel<AbstractTreeNode> treeModel;
	private SHJTree tree;
	private Icon previousIcon;
	private Border emptyBorder = SHBorderFactory.createEmptyBorder(0, 5, 0, 0);
	private NoContentsInfoPanel contentsInfoPanel;
	private JWrapLabel descLabel;
	private JButton exportToCSVButton;
	/**
	 * Remembered so the Export button knows which bucket of machines to write.
	 */
	private ConfigResult lastSelectedResult;
	
	/**
	 * Base ordering compares simple class names, so rows of different kinds group by kind:
	 * "ErrorResult" < "MachinePasswordResult" < "RegisitrationURLResult" puts the error row first,
	 * then the password row, then the URL rows.
	 */
	abstract class ConfigResult implements Comparable<ConfigResult> {
		@Override
		public int compareTo(ConfigResult o) {
			return getClass().getSimpleName().compareTo(o.getClass().getSimpleName());
		}
	}
	
	/**
	 * One row per distinct URL; equality and order use only the URL among rows of this kind, and
	 * fall back to class-name order against other kinds.
	 */
	class RegisitrationURLResult extends ConfigResult {
		String url;
		public RegisitrationURLResult(String url) {
			this.url = url;
		}
		@Override
		public boolean equals(Object o) {
			if(o instanceof RegisitrationURLResult) {
				return ((RegisitrationURLResult) o).url.equals(url);
			}
			return false;
		}
		@Override
		public int compareTo(ConfigResult o) {
			if(o instanceof RegisitrationURLResult) {
				return url.compareTo(((RegisitrationURLResult) o).url);
			}
			return super.compareTo(o);
		}
	}
	
	/**
	 * All instances are equal, matching the single error row that updateUI adds once any machine
	 * has failed.
	 */
	class ErrorResult extends ConfigResult {
		@Override
		public boolean equals(Object o) {
			return o instanceof ErrorResult;
		}
		@Override
		public int compareTo(ConfigResult o) {
			if(o instanceof ErrorResult) {
				return 0;
			}
			return super.compareTo(o);
		}
	}
	
	/**
	 * All instances are equal, matching the single password row that updateUI adds once any
	 * machine needs a password.
	 */
	class MachinePasswordResult extends ConfigResult {
		@Override
		public boolean equals(Object o) {
			return o instanceof MachinePasswordResult;
		}
		@Override
		public int compareTo(ConfigResult o) {
			if(o instanceof MachinePasswordResult) {
				return 0;
			}
			return super.compareTo(o);
		}
	}
	
	/**
	 * The OK button starts out with the start label and Cancel keeps its usual role; initUI builds
	 * every component before the panel is shown.
	 */
	public URLReportDialog(TechClient techClient, final Machine machines[]) {
		super(Language.get("SG_SERVICE_START_LABEL"), Language.get("CANCEL"));
		this.machines = machines;
		this.techClient = techClient;
		initUI();
	}

	/**
	 * Values held by the tree model; URLTreeRenderer draws each node from getText and getIcon.
	 */
	abstract class AbstractTreeNode implements Comparable<AbstractTreeNode> {
		abstract Icon getIcon();
		abstract String getText();
	}
	
	/**
	 * Leaf for one machine, ordered by machine name among other machine nodes and placed before
	 * any node of another kind.
	 */
	class MachineNode extends AbstractTreeNode {
		Machine machine;
		public MachineNode(Machine machine) {
			this.machine = machine;
		}
		public int compareTo(AbstractTreeNode o) {
			if(o instanceof MachineNode) {
				MachineNode other = (MachineNode) o;
				return machine.getMachineName().compareTo(other.machine.getMachineName());	
			}
			return -1;
		}
		Icon getIcon() {
			return TechnicianIcons.MACHINE.get();
		}
		String getText() {
			return machine.getMachineName().getName();
		}
		@Override
		public boolean equals(Object o) {
			if(o instanceof MachineNode) {
				return ((MachineNode) o).machine.equals(machine);
			}
			return false;
		}
	}

	/**
	 * One segment of a group path; equality by group name lets addToModel find an existing branch
	 * instead of adding a duplicate.
	 */
	class MachineGroupNode extends AbstractTreeNode {
		String groupName;
		
		public MachineGroupNode(String group) {
			this.groupName = group;
		}
		
		String getText() {
			return groupName;
		}
		
		public int compareTo(AbstractTreeNode o) {
			if(o instanceof MachineGroupNode) {
				MachineGroupNode other = (MachineGroupNode) o;
				return this.groupName.compareTo(other.groupName);	
			}
			return -1;
		}
		
		Icon getIcon() {
		    return TechnicianIcons.ACCESS_GROUP.get();
		}

		@Override
		public boolean equals(Object o) {
			if(o instanceof MachineGroupNode) {
				return ((MachineGroupNode) o).groupName.equals(groupName);
			}
			return false;
		}
	}
	
	/**
	 * Lays out three rows (progress label, result list, machine tree) and wires the Export button,
	 * which stays disabled until a row is selected.
	 */
	private void initUI() {
		
		this.exportToCSVButton = new JButton(Language.get("EXPORT"));
		exportToCSVButton.setEnabled(false);
		addLeftComponent(exportToCSVButton);
		exportToCSVButton.addActionListener(e -> {
			exportToCSV();
		});
		
		this.rootComponent = new FixedWidthGbPanel(new ScaledInsets(5, 5, 5, 5));
		rootComponent.setPropagateColours(true);

		treeModel = new SimpleTreeModel<AbstractTreeNode>();
		
		this.tree = new SHJTree(treeModel.getTreeModel(), AccessStyle.TREE_SELECTION_COLOR);
		tree.setEditable(false);
		// With the root hidden and root handles shown, the first group level appears as the top of
		// the tree.
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.setCellRenderer(new URLTreeRenderer());

		JScrollPane resultPane = new JScrollPane(resultList);		
		JScrollPane treePane = new JScrollPane(tree);
				
		resultList.addListSelectionListener(e -> {
			selectResult(resultList.getSelectedValue());
		});
		
		progressLabel.setText(Language.getWithDefault("URL_START_D", "Press Start to begin analysis."));
		int Y = 0;
		// Keeps the label's original icon so the first finished task can restore it after the
		// spinner; PLAY is shown only until Start is pressed.
		previousIcon = progressLabel.getIcon();
		progressLabel.setIcon(TechnicianIcons.PLAY.get());
		
		this.descLabel = new JWrapLabel();
		descLabel.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 5, 0));
		JPanel bottomPanel = new JPanel(new BorderLayout());		
		bottomPanel.add(treePane, BorderLayout.CENTER);
		bottomPanel.add(descLabel, BorderLayout.NORTH);
		
		// The tree panel is hidden until updateUI reports that at least one result row exists.
		this.contentsInfoPanel = new NoContentsInfoPanel("", null, false);
		contentsInfoPanel.setContentsPanel(bottomPanel);
		contentsInfoPanel.setNoContentsBackground(bottomPanel.getBackground());
		
		// Y advances 0, 1, 2; only the third row has a vertical weight of 1, so the tree area
		// takes any spare height.
		rootComponent.add(progressLabel, 0, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
		rootComponent.add(resultPane, 0, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		rootComponent.add(contentsInfoPanel, 0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
				
		
		SwingUtil.setHeight(resultPane, SHLF.scale(80));
		SwingUtil.setHeight(treePane, SHLF.scale(300));
		
		super.setContent(rootComponent);
		resultList.setFixedCellHeight(SHLF.scale(26));
		// Chooses text and icon by row kind: URL rows show the URL itself, and the two bucket rows
		// show a fixed message.
		resultList.setCellRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				label.setBorder(emptyBorder);
				if(value instanceof RegisitrationURLResult) {
					label.setText(((RegisitrationURLResult) value).url);
					label.setIcon(TechnicianIcons.TREE_DIRECT_URL_SG.get());	
				} else if(value instanceof MachinePasswordResult) {
					label.setText(Language.getWithDefault("URL_LOCKED", "Machine password configured"));
					label.setIcon(TechnicianIcons.ACCESS_SERVICE_PADLOCK.get());
				}else if(value instanceof ErrorResult) {
					label.setText(Language.getWithDefault("URL_ERR", "Communication error"));
					label.setIcon(TechnicianIcons.WARNING_DIALOG_SMALL.get());
				}
				return label;
			}
		});
	}
	
	/**
	 * Finds the machine list behind the last selected row; with no selection none of the branches
	 * match and nothing is exported.
	 */
	private void exportToCSV() {
		SortedList<Machine> machinesResult;
		if(lastSelectedResult instanceof RegisitrationURLResult) {
			RegisitrationURLResult regisitrationURLResult = (RegisitrationURLResult) lastSelectedResult;
			machinesResult = registrationURLsToMachines.get(regisitrationURLResult.url);
			exportToCSV(lastSelectedResult, machinesResult);
		} else if(lastSelectedResult instanceof MachinePasswordResult) {
			exportToCSV(lastSelectedResult, machinePasswordList);
		} else if(lastSelectedResult instanceof ErrorResult) {
			exportToCSV(lastSelectedResult, errorList);	
		}
	}
	
	/**
	 * Writes a header and then one line per machine: name, group string and ID. Any field
	 * containing a comma is wrapped in quotes, so the group A,B is written as "A,B".
	 */
	private void exportToCSV(ConfigResult lastSelectedResult, SortedList<Machine> machinesResult) {
		StringBuilder builder = new StringBuilder();
		builder.append("Machine Name, Machine Group, Machine ID\n");
		for(Machine machine : machinesResult) {
			String name = machine.getName().getName();
			String group = machine.getMachineName().getGroupString();
			String id = machine.getID();
			if(name.contains(",")) {
				builder.append("\"" + name + "\"");	
			} else {
				builder.append(name);
			} 
			builder.append(",");
			if(group.contains(",")) {
				builder.append("\"" + group + "\"");	
			} else {
				builder.append(group);
			}
			builder.append(",");
			if(id.contains(",")) {
				builder.append("\"" + id + "\"");	
			} else {
				builder.append(id);
			}
			builder.append("\n");
		}
		File file = SafeJFileChooser.pickSave(rootComponent, new String[]{"csv"});
		// A chosen name with no dot gets the extension added ("report" becomes "report.csv"),
		// while "report.txt" is kept as typed.
		if(!file.getName().contains(".")) {
			file = new File(file.getParentFile(), file.getName() + ".csv");	
		}
		try {
			FileUtil.writeFile(file, builder.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	@Override
	public void okPressed() {
		if(okButton == null) return;
		if(!okButton.isEnabled()) return;
		
		if(isStarted){
			super.okPressed();
		} else {
			okButton.setText(Language.get("SG_SERVICE_STOP_LABEL"));
			okButton.repaint();
			start();
		}
	}
	
	/**
	 * Processes one machine, then updates the shared progress counter under PROGRESS_LOCK.
	 */
	class MachineTask implements Runnable {
		
		private final Machine machine;
		
		public MachineTask(Machine machine) {
			this.machine = machine;
		}
		
		@Override
		public void run() {
			processMachine(machine);			
			synchronized (PROGRESS_LOCK) {
				count++;
				// Only the first task to finish finds previousIcon set; it swaps the spinner back
				// to the original icon and clears the field so later tasks skip this step.
				if(previousIcon != null) {
					progressLabel.setIcon(previousIcon);
					previousIcon = null;
				}
				// Fraction done; for example, 3 of 18 gives about 0.167. At 18 of 18 the ratio
				// reaches 1 and is held at 0.99 until the completion state below replaces the
				// indicator.
				double progress = count;
				progress /= total;
				// Keep the indicator just short of full until the completion state is shown
				if(progress >= 1) {
					progress = 0.99;
				}
				progressRef.setProgress(progress);
				progressLabel.setText(Language.get("URL_PROGRESS", count+"/"+total));
				progressLabel.repaint();
				// The last task to finish switches the spinner off, shows the tick and the done
				// message, and relabels OK as Close.
				if(count == total) {
					progressLabel.switchOff();
					progressLabel.setIcon(TechnicianIcons.TICK_SMALL.get());
					progressLabel.setText(Language.get("URL_DONE", "Analysis complete"));
					okButton.setText(Language.get("CLOSE"));
					okButton.repaint();
				}
			}
		}

		/**
		 * Adds the machine to the bucket for each server URL it reports, or to the password or
		 * error list if the request fails. It refreshes the rows whatever the outcome.
		 */
		private void processMachine(Machine machine) {
			
			try {
				SimpleGatewayConfig serviceConfig = techClient.getServiceConfigViaSecMsg(machine.getMachineID(), null);

				SimpleGatewayConfig.ServerURL urls[] = serviceConfig.getServers();
				for(SimpleGatewayConfig.ServerURL url : urls) {
					String stringURL = url.toString();
					// Lowercasing makes URLs that differ only in letter case share a single row
					// and bucket.
					stringURL = stringURL.toLowerCase();
					synchronized (registrationURLsToMachines) {
						SortedList<Machine> machineList = registrationURLsToMachines.computeIfAbsent(stringURL, k -> new SortedList<>());
						machineList.add(machine);
					}
				}
				
			} catch(TechClient.PasswordRequiredException pre) {
				machinePasswordList.add(machine);
			} catch(Exception e) {
				errorList.add(machine);
			}
			
			updateUI();
		}
	}
	
	/**
	 * When called from a worker, the method posts itself to the event thread and returns, so the
	 * list model is only changed on that thread.
	 */
	private void updateUI() {
		if(!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(this::updateUI);
			return;
		}
		
		// Adds any URL or bucket row that is still missing, scanning the existing rows each time.
		// Rows are never removed, so repeated calls add nothing new once every key already has a
		// row.
		synchronized (registrationURLsToMachines) {
			
			for(String url : registrationURLsToMachines.keySet()) {
				boolean found = false;
				for(ConfigResult result : list) {
					if(!(result instanceof RegisitrationURLResult)) continue;
					RegisitrationURLResult regisitrationURLResult = (RegisitrationURLResult) result;
					if(regisitrationURLResult.url.equals(url)) {
						found =true;
						break;
					}
				}
				if(!found) {
					list.add(new RegisitrationURLResult(url));
				}
			}
			
			if(!machinePasswordList.isEmpty()) {
				boolean found = false;
				for(ConfigResult result : list) {
					if(result instanceof MachinePasswordResult) {
						found = true;
						break;
					}
				}
				if(!found) {
					list.add(new MachinePasswordResult());
				}
			}
			
			if(!errorList.isEmpty()) {
				boolean found = false;
				for(ConfigResult result : list) {
					if(result instanceof ErrorResult) {
						found = true;
						break;
					}
				}
				if(!found) {
					list.add(new ErrorResult());
				}
			}
			// Reveals the tree panel as soon as any row exists.
			contentsInfoPanel.setHasContents(list.size() > 0);
		}
	}
	
	/**
	 * Each selection builds a new tree model rather than clearing the old one. A null selection
	 * only disables Export and leaves the current tree and description as they are.
	 */
	public void selectResult(ConfigResult result) {
		this.lastSelectedResult = result;
		exportToCSVButton.setEnabled(result != null);
		if(result instanceof RegisitrationURLResult) {
			RegisitrationURLResult regisitrationURLResult = (RegisitrationURLResult) result;
			treeModel = new SimpleTreeModel<AbstractTreeNode>();
			SortedList<Machine> machinesResult = registrationURLsToMachines.get(regisitrationURLResult.url);
			addToModel(machinesResult, treeModel);
			tree.setModel(treeModel.getTreeModel());
			descLabel.setText(Language.get("URL_D", regisitrationURLResult.url));
		} else if(result instanceof MachinePasswordResult) {
			treeModel = new SimpleTreeModel<AbstractTreeNode>();
			addToModel(machinePasswordList, treeModel);
			tree.setModel(treeModel.getTreeModel());
			descLabel.setText(Language.get("URL_P", "The following machines are password protected:"));
		} else if(result instanceof ErrorResult) {
			treeModel = new SimpleTreeModel<AbstractTreeNode>();
			addToModel(errorList, treeModel);
			tree.setModel(treeModel.getTreeModel());
			descLabel.setText(Language.get("URL_E", "The following machines did not respond:"));
		}
	}

	/**
	 * Walks each machine's group path from the invisible root (a null parent), reusing a child
	 * equal by name or adding a new one, then hangs the machine under the deepest group. For
	 * example, two machines with groups [Sites, North] share one Sites branch with one North
	 * branch holding both. A machine with an empty path is added directly under the root.
	 */
	private void addToModel(SortedList<Machine> machinesResult, SimpleTreeModel<AbstractTreeNode> treeModel) {
		for(Machine machine : machinesResult) {
			AbstractTreeNode parent = null;
			String[] groups = machine.getMachineName().getGroup();
			for(int i = 0; i < groups.length; i++) {
				MachineGroupNode groupNode = new MachineGroupNode(groups[i]);
				AbstractTreeNode childNode = treeModel.getChildWithValueThatEquals(parent,groupNode);
				if(childNode == null) {
					treeModel.addChild(parent, groupNode);
					parent = groupNode;
				} else {
					parent = childNode;
				}
			}
			MachineNode node = new MachineNode(machine);
			treeModel.addChild(parent, node);
		}
	}
	
	/**
	 * Attaches a determinate progress reference to the label's circular icon, starting at 0, but
	 * shows the infinite spinner until the first task finishes.
	 */
	private void start() {
		CircularProgressIcon circular = progressLabel.getCircular();
		circular.setUpdateComponent(progressLabel);
		progressLabel.switchOn();
		progressLabel.getCircular().setDrawBackground(true);
		this.progressRef = new ProgressRef(0, true);
		progressRef.setBackground(Color.red);
		progressRef.setForeground(Color.green);
		progressRef.setProgress(0);
		circular.addProgressRef(progressRef);
		
		progressLabel.setText(Language.get("STARTING_PW"));
		progressLabel.repaint();
		progressLabel.setIcon(SHProgressIcons.getCircularInfinite(SHProgressIcons.SIZE_16));
		
		// Sets the flag and resets count and total before any machine task is queued, so the first
		// finishing task divides by the real machine count.
		manager.runImmediately(() -> {
			isStarted = true;
			count = 0;
			total = machines.length;
			for (Machine machine : machines) {
				manager.runImmediately(new MachineTask(machine));
			}
		});
	}
	
	/**
	 * Sets the content again and shows the panel in a glass dialog over the given root pane.
	 */
	public void showDialog(RootPaneContainer rootPane) {
		super.setContent(rootComponent);
		AbstractGlassDialog dialog = new AbstractGlassDialog(rootPane, 600, this);
		dialog.setTitle(Language.getWithDefault("URL_REPORT","Configuration Analysis"));
		dialog.showDialog();
	}

	
	/**
	 * Draws each tree node from its AbstractTreeNode value; nodes without a value keep the default
	 * rendering, and setting the border selection colour to null means no outline is drawn around
	 * the selected cell.
	 */
	private class URLTreeRenderer extends DefaultTreeCellRenderer {
		
		public URLTreeRenderer() {
			super.setBorderSelectionColor(null);
		}
		
	    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        	JLabel label = (JLabel) super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        	label.setBorder(emptyBorder);
    		if(value instanceof SimpleTreeModel.TreeNode) {
    			@SuppressWarnings("unchecked")
    			SimpleTreeModel.TreeNode<AbstractTreeNode> result = (SimpleTreeModel.TreeNode<AbstractTreeNode>) value;
    			if(result.value != null) {
    				label.setText(result.value.getText());
        			label.setIcon(result.value.getIcon());
    			}
    		}
    		return label;
    	}
	}
	
	/**
	 * Demo launcher with eighteen test machines and a null client; every request then throws a
	 * NullPointerException, so all machines land in the error bucket.
	 */
	public static void main(String args[]) throws IOException {
		Language.loadTranslations();
		JFrame frame = QuaneVikFrame.createFrame();
		frame.setSize(800,800);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		URLReportDialog dialog = new URLReportDialog(null, 
				new Machine[] 
						{	
					Machine.createTestMachine(), 
					Machine.createTestMachine(), 
					Machine.createTestMachine(), 
					Machine.createTestMachine(), 
					Machine.createTestMachine(), 
					Machine.createTestMachine(), 
					Machine.createTestMachine(), 
					Machine.createTestMachine(), 
					Machine.createTestMachine(), 
					Machine.createTestMachine(), 
					Machine.createTestMachine(), 
					Machine.createTestMachine(), 
					Machine.createTestMachine(), 
					Machine.createTestMachine(), 
					Machine.createTestMachine(), 
					Machine.createTestMachine(), 
					Machine.createTestMachine(), 
					Machine.createTestMachine() });
		dialog.showDialog(frame);
	}
}
