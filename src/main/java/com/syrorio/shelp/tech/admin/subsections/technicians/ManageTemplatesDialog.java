/*
 * Shows technician-group templates in an editable table inside a glass dialog, where the user can
 * rename them, remove them and toggle a default flag, and returns the edited list on OK. The
 * constructor calls getContentPanel first, which creates templateList, the table model, the table
 * and the no-contents panel, and only then fills the list from the given array. The list holds the
 * caller's own TechGroup references, so the default-flag toggle in the mouse listener changes
 * those objects directly. Table selection events drive valueChanged, which enables or disables the
 * delete button.
 */
package com.syrorio.shelp.tech.admin.subsections.technicians;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.config.TechGroup;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.components.NoContentsInfoPanel;
import utils.swing.components.SHJTable;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.contents.FixedWidthPanel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.panels.OKCancelDialogPanel;
import utils.swing.images.ImageLoader;
import utils.swing.renderers.AlignTableCellRendererWrapper;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.EditableTableStructure;
import utils.swing.simplelist.jtable.IdentityTypedSupplier;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TypedSupplier;

public class ManageTemplatesDialog extends OKCancelDialogPanel implements ListSelectionListener {

	/**
	 * Backs the table model; it is created in getContentPanel, so it stays null until the
	 * constructor has run that method.
	 */
	private SimpleList<TechGroup> templateList;
	private SimpleTableModel<TechGroup> tableModel = null;

	private SHJTable templateTable;
	private final JButton deleteButton;
	private NoContentsInfoPanel noContentsInfoPanel;

	public ManageTemplatesDialog(final RootPaneContainer rootPane, final TechGroup[] templates) {
		super(Language.get("CLOSE"));

		// The selected view row is used directly as the list index, and nothing is removed when no
		// row is selected (-1).
		deleteButton = addLeftButton(Language.get("TEMPLATE_REMOVE"), false, e -> {
			final int row = templateTable.getSelectedRow();

			if (row == -1)
				return;

			templateList.remove(row);
		});
		// Stays disabled until valueChanged sees a selected row.
		deleteButton.setEnabled(false);
		SHButtonUI.makeButtonRed(deleteButton);

		// Must come before the templates are added, because templateList and noContentsInfoPanel
		// are created here and would still be null otherwise.
		final JPanel contentPanel = getContentPanel();
		final FixedWidthPanel panel = new FixedWidthPanel(contentPanel);
		SwingUtil.setHeight(panel, QuaneVikLookAndFeel.scale(500));
		setContent(panel);

		// With a null array the list stays empty and updateNoContentsPanel is skipped, so the
		// no-contents panel keeps the state it was constructed with.
		if (templates != null) {
			Collections.addAll(templateList, templates);
			updateNoContentsPanel();
		}
	}

	/**
	 * Switches between the TEMPLATE_NONE message and the table; for example, zero templates shows
	 * the message and three shows the table.
	 */
	private void updateNoContentsPanel() {
		if (templateList.size() == 0) {
			noContentsInfoPanel.setTitle(Language.get("TEMPLATE_NONE"));
			noContentsInfoPanel.setHasContents(false);
		} else
			noContentsInfoPanel.setHasContents(true);
	}

	/**
	 * Returns a new array of the current list when OK was chosen, otherwise null, so cancel can be
	 * told apart from an OK with every template removed (an empty array).
	 */
	public static TechGroup[] showDialog(final RootPaneContainer rpc, final TechGroup[] existingTemplates) {
		final ManageTemplatesDialog dialog = new ManageTemplatesDialog(rpc, existingTemplates);
		final AbstractGlassDialog abstractGlassDialog = new AbstractGlassDialog(rpc, 600, dialog);
		abstractGlassDialog.setTitle(Language.get("TEMPLATE_MANAGE_T"));
		abstractGlassDialog.showDialog();

		if (dialog.isOK())
			return dialog.templateList.toArray(new TechGroup[0]);
		else
			return null;
	}

	/**
	 * Reassigns templateList, tableModel, templateTable and noContentsInfoPanel each time it is
	 * called.
	 */
	protected JPanel getContentPanel() {

		// Holds the templates shown in the table
		templateList = new SimpleList<>();

		// Columns: editable template name, and the default template marker
		final EditableTableStructure<TechGroup> ts = new EditableTableStructure<>(
				Arrays.asList(new TypedSupplier<TechGroup, String>(TechGroup::getName, String.class), new IdentityTypedSupplier<>(TechGroup.class)),
				new String[] {Language.get("NAME"), Language.get("ALERT_DEF_NAME")});
		// The second column gets equal minimum and maximum widths, so it stays at 75 scaled while
		// the name column takes the remaining space.
		ts.setWidths(new int[] {QuaneVikLookAndFeel.scale(250), QuaneVikLookAndFeel.scale(75)});
		ts.setScaledMaxWidths(new int[] {-1, QuaneVikLookAndFeel.scale(75)});
		ts.setScaledMinWidths(new int[] {-1, QuaneVikLookAndFeel.scale(75)});
		// Only the first column is editable, and it is bound to the template's name property; the
		// marker column changes only through the mouse listener.
		ts.setEditable(TechGroup.class, new boolean[] {true, false}, new String[] {"name", ""});

		tableModel = new SimpleTableModel<>(templateList, ts);

		// Create the table to display the templates
		templateTable = new SHJTable(tableModel);
		templateTable.setRowHeight(QuaneVikLookAndFeel.scale(32));
		// Selection changes go to valueChanged, which keeps the delete button in step.
		templateTable.getSelectionModel().addListSelectionListener(this);

		templateTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(final MouseEvent e) {
				final int row = templateTable.rowAtPoint(e.getPoint());
				final int col = templateTable.columnAtPoint(e.getPoint());

				// Clicking in the default column toggles the template's default flag
				if (col == 1 && row > -1) {
					final TechGroup group = templateList.get(row);
					final Rectangle cellRect = templateTable.getCellRect(row, col, true);
					if (cellRect.contains(e.getPoint())) {
						group.setDefaultTemplateGroup(!group.isDefaultTemplateGroup());
						// The flag is changed on the object and not through the model, so a
						// repaint is needed for the renderer to redraw the star.
						templateTable.repaint();
					}
				}
			}
		});

		final TemplateRenderer templateRenderer = new TemplateRenderer();
		// The marker column is fed by IdentityTypedSupplier, so its cell value is the TechGroup
		// itself, which the renderer casts in column 1.
		templateTable.setDefaultRenderer(Object.class, templateRenderer);
		templateTable.setDefaultRenderer(Long.class, templateRenderer);

		templateTable.getTableHeader()
				.setDefaultRenderer(new AlignTableCellRendererWrapper(templateTable.getTableHeader().getDefaultRenderer(), new int[] {2, 0}));
		ts.initTableDimensions(templateTable);
		final JScrollPane tableScroller = new JScrollPane(templateTable);
		tableScroller.setBorder(SHBorderFactory.createEmptyBorder());
		// Wraps the table scroller so that updateNoContentsPanel can swap between the table and
		// the empty message.
		noContentsInfoPanel = new NoContentsInfoPanel(Language.get("TEMPLATE_NONE"), null, false);
		noContentsInfoPanel.setContentsPanel(tableScroller);
		noContentsInfoPanel.setBorder(SHBorderFactory.createMatteBorder(1, 1, 1, 1, SHStyle.BORDER_COLOR));

		final JPanel userPanel = new JPanel();
		userPanel.setLayout(new BorderLayout(SHLF.scale(10), SHLF.scale(10)));
		// The "<html>" prefix makes the label render its text as HTML, which lets the description
		// wrap.
		userPanel.add(new JWrapLabel("<html>" + Language.get("TEMPLATE_DESC")), BorderLayout.NORTH);
		userPanel.add(noContentsInfoPanel, BorderLayout.CENTER);
		return userPanel;
	}

	@Override
	public void valueChanged(final ListSelectionEvent e) {
		final int row = templateTable.getSelectedRow();
		deleteButton.setEnabled(row != -1);
		deleteButton.repaint();
	}

	/**
	 * Swing reuses one renderer component for every cell, so the icon, foreground and alignment
	 * are reset on each call before the per-column settings are applied.
	 */
	class TemplateRenderer extends DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus,
				final int row, final int column) {
			final JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			label.setBorder(SHBorderFactory.createEmptyBorder(0, 4, 0, 4));

			if (isSelected)
				label.setForeground(UIManager.getColor("TextField.selectionForeground"));
			else
				label.setForeground(UIManager.getColor("TextField.foreground"));

			label.setIcon(null);

			switch (column) {
				case 0:
					label.setHorizontalAlignment(SwingConstants.LEFT);
					break;
				// Shows a full star for the default template and a light-grey one otherwise, and
				// clears the text so the TechGroup's string form is not drawn.
				case 1:
					if (value != null) {
						final TechGroup group = (TechGroup) value;
						if (group.isDefaultTemplateGroup())
							label.setIcon(ImageLoader.getImageIcon(TechnicianIcons.TREE_FAVOURITE));
						else
							label.setIcon(ImageLoader.getImageIconLightGrey(TechnicianIcons.TREE_FAVOURITE));
					}
					label.setHorizontalAlignment(SwingConstants.CENTER);
					label.setText("");
					break;
				default:
					break;
			}

			return label;
		}
	}
}
