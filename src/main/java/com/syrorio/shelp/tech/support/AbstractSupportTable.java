/*
 * Base for a Swing table of support items of type T, shown under a title and subtitle inside one
 * root panel. Subclasses supply the titles, the last column's label, a cell renderer and a
 * reaction to selection. Rows live in customerList and reach the table through filterWrapper and a
 * SimpleTableModel, and selected rows are read back through the same wrapper. setCoreDetails
 * builds the columns and layout, passing the detail keys to the renderer first.
 */
package com.syrorio.shelp.tech.support;

import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.util.ElapsedTimeFormatter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import utils.swing.components.SHJTable;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.SHStyle;
import utils.swing.renderers.AlignTableCellRendererWrapper;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.IdentityTypedSupplier;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;
import utils.swing.simplelist.jtable.TypedSupplier;
import utils.swing.simplelist.wrapper.filter.FilterWrapper;

public abstract class AbstractSupportTable<T>
{
	private JPanel rootComponent = new JPanel(new BorderLayout());
	private JLabel label = new JLabel();
	protected SimpleList<T> customerList = new SimpleList<>();
	private FilterWrapper<T> filterWrapper =  new FilterWrapper<>(customerList);
	protected SHJTable table = new SHJTable();
	/**
	 * Runs during field setup, before the subclass's own field initialisers and constructor body,
	 * so getRenderer must not rely on subclass instance fields.
	 */
	private AbstractSupportTableRenderer renderer = getRenderer();
	protected final SupportPanelListener supportPanelListener;
	private JScrollPane pane = new JScrollPane(table);
	private TechClient client;

	protected abstract AbstractSupportTableRenderer getRenderer();

	public AbstractSupportTable(SupportPanelListener listener)
	{
		this.supportPanelListener = listener;
	}

	/**
	 * Builds keys.length + 2 columns: an unlabelled first column, one per detail key, and a last
	 * column named by getLastColumnLabel. With three keys the labels are "", k0, k1, k2 and the
	 * last label, five in all.
	 */
	protected void initUI(String[] customerDetailsKeys)
	{
		List<TypedSupplier<Customer,?>> suppliers = new ArrayList<>();
		for (int i = 0; i<( customerDetailsKeys.length + 2 ); i++)
		{
			suppliers.add(new IdentityTypedSupplier<Customer>(Customer.class));
		}
		String[] columnLabels = new String[suppliers.size()];
		System.arraycopy(customerDetailsKeys, 0, columnLabels, 1, customerDetailsKeys.length);
		columnLabels[0] = "";
		columnLabels[columnLabels.length-1] = getLastColumnLabel();
		int[] columnWidths = new int[suppliers.size()];
		Arrays.fill(columnWidths, 100);
		columnWidths[0] = SHLF.scale(100);
		columnWidths[columnWidths.length-1] = SHLF.scale(150);
		int[] maxWidths = new int[suppliers.size()];
		Arrays.fill(maxWidths, -1);
		maxWidths[0] = SHLF.scale(100); // First column has a maximum width
		// With no detail keys there are only two columns, and the last one keeps -1 instead of a
		// scaled cap.
		if ( maxWidths.length > 2 )
		{
			maxWidths[maxWidths.length-1] =  SHLF.scale(150); // Last column has a maximum width
		}
		// Only the last column's header is right-aligned; these alignments go to the header
		// renderer, while cell alignment is set by the cell renderer itself.
		int[] alignments = new int[suppliers.size()];
		Arrays.fill(alignments, SwingConstants.LEFT);
		alignments[maxWidths.length-1] = SwingConstants.RIGHT;

		TableStructure<Customer> tableStructure = new TableStructure<>(suppliers, columnLabels);
		tableStructure.setScaledMaxWidths(maxWidths);
		tableStructure.setWidths(columnWidths);
		SimpleTableModel<T> model = new SimpleTableModel<T>(filterWrapper, tableStructure);
		model.assignToTable(table);
		table.setRowHeight(SHStyle.ROW_HEIGHT);
		table.setDefaultRenderer(Object.class, renderer);
		table.setDefaultRenderer(String.class, renderer);
		TableCellRenderer rendererWrapper = new AlignTableCellRendererWrapper(table.getTableHeader().getDefaultRenderer(), alignments);
		table.getTableHeader().setDefaultRenderer(rendererWrapper);
		// Adjusting events are skipped, so handleTableSelection runs once per finished selection
		// change, possibly with null.
		table.getSelectionModel().addListSelectionListener(e ->
		{
			if (!e.getValueIsAdjusting())
			{
				handleTableSelection(getSelection());
			}
		});
		pane.setBorder(SHBorderFactory.createEmptyBorder());
		JPanel labelPanels = new JPanel(new BorderLayout(SHLF.scale(5),SHLF.scale(3)));
		labelPanels.setBorder(SHBorderFactory.createEmptyBorder(10,10,10,10));
		label.setText(getTitle());
		label.setFont(SHStyle.largeFont);
		JLabel subLabel = new JLabel(getSubTitle());
		subLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		labelPanels.add(label, BorderLayout.NORTH);
		labelPanels.add(subLabel, BorderLayout.SOUTH);
		rootComponent.add(labelPanels, BorderLayout.NORTH);
		rootComponent.add(pane, BorderLayout.CENTER);
	}

	protected abstract void handleTableSelection(T selection);

	/**
	 * Returns the element at the selected row, or null when nothing is selected (row -1) or the
	 * row lies past the wrapper's size.
	 */
	protected T getSelection()
	{
		int row = table.getSelectedRow();
		if ( row < 0 || row >= filterWrapper.size() )
		{
			return null;
		}
		return filterWrapper.get(row);
	}

	protected T getRow(int index)
	{
		return filterWrapper.get(index);
	}

	protected abstract String getSubTitle();

	protected abstract String getTitle();

	protected abstract String getLastColumnLabel();

	/**
	 * Keys go to the renderer first, then the same array sets the column count and labels.
	 */
	public void setCoreDetails(String[] details)
	{
		renderer.setDetailsKeys(details);
		initUI(details);
	}

	public Component getRootComponent()
	{
		return rootComponent;
	}

	public void setTechClient(TechClient client)
	{
		this.client = client;
	}

	/**
	 * Only repaints, so cells are drawn again from the current row objects; no rows are added or
	 * removed.
	 */
	public void update()
	{
		table.repaint();
	}

	public void clearSelection()
	{
		table.clearSelection();
	}

	/**
	 * Removes the element from customerList, the list under filterWrapper and the table model.
	 */
	public void remove(T element)
	{
		customerList.remove(element);
	}

	/**
	 * Base cell renderer; keys and etf are kept for subclasses. Every call resets alignment, font
	 * and a 5-pixel side padding, because DefaultTableCellRenderer hands back one shared label for
	 * all cells, so settings left by one cell would otherwise carry over.
	 */
	public static class AbstractSupportTableRenderer extends DefaultTableCellRenderer
	{
		protected String[] keys;
		protected ElapsedTimeFormatter etf = new ElapsedTimeFormatter();
		private Border rendererBorder = SHBorderFactory.createEmptyBorder(0, 5, 0, 5);

		public void setDetailsKeys(String[] keys)
		{
			this.keys = keys;
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			JLabel renderer = (JLabel) super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);
			renderer.setHorizontalAlignment(SwingConstants.LEFT);
			renderer.setFont(SHStyle.normalFont);
			renderer.setBorder(rendererBorder);
			return renderer;
		}
	}
}
