/*
 * Provides a one-column variant of the key/value table in which each row holds only a key, created
 * from a single string by a caller-supplied creator. Setup runs in the same order as the
 * two-column table: store the creator, build the UI, create the add-new placeholder row, then show
 * an empty list.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings.ui;

import java.util.Collections;
import java.util.function.Function;

import utils.progtools.tuples.StringKeyValue;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.simplelist.jtable.EditableTableStructure;
import utils.swing.simplelist.jtable.IdentityTypedSupplier;

public abstract class SingleValueTable<T extends StringKeyValue> extends AbstractKeyValueTable<T> {
	private final Function<String,T> newInstanceCreator;
	
	public SingleValueTable(final Function<String,T> newInstanceCreator) {
		// Passes -1 where the two-column table passes 1, because this table has only one column.
		super(0, -1);
		
		this.newInstanceCreator = newInstanceCreator;
		
		initUI();
		initAddNewLineWrapper();
		
		setTableContents(Collections.emptyList());
	}
	
	private void initAddNewLineWrapper() {
		addNewLineWrapper = newInstanceCreator.apply("ADD-NEW-KEY");
	}
	
	@Override
	protected EditableTableStructure<StringKeyValue> createTableStructure() {
		// The single column gets a scaled width of 300, the sum of the two-column table's 100 and
		// 200.
		final EditableTableStructure<StringKeyValue> ts = new EditableTableStructure<>(Collections.singletonList(new IdentityTypedSupplier<StringKeyValue>(StringKeyValue.class)),
				new String[] {getKeyLabel()}, new int[] {QuaneVikLookAndFeel.scale(300)});
		ts.setEditable(StringKeyValue.class, new boolean[] {true}, new String[] {""});
		
		return ts;
	}
	
	@Override
	protected T createWrapperForColumn(final String newValue, final int column) {
		// The column index is ignored because every edit lands in the one key column.
		return newInstanceCreator.apply(newValue);
	}
	
	@Override
	protected void repaintRow(final int row) {
		// Repaints only the key cell of the given row, which is the only column this table has.
		table.repaint(table.getCellRect(row, keyColumn, true));
	}
}
