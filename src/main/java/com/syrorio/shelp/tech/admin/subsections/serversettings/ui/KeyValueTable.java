/*
 * Provides an editable two-column table of key/value rows on top of AbstractKeyValueTable, with a
 * caller-supplied creator that turns a key string and a value string into a row object. The
 * constructor stores the creator, builds the UI, creates the placeholder row for adding new
 * entries, and then starts with no rows.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings.ui;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.BiFunction;

import utils.progtools.tuples.StringKeyValue;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.simplelist.jtable.EditableTableStructure;
import utils.swing.simplelist.jtable.IdentityTypedSupplier;
import utils.swing.simplelist.jtable.TypedSupplier;

public abstract class KeyValueTable<T extends StringKeyValue> extends AbstractKeyValueTable<T> {
	private final BiFunction<String,String,T> newInstanceCreator;
	
	public KeyValueTable(final BiFunction<String,String,T> newInstanceCreator) {
		super(0, 1);
		
		this.newInstanceCreator = newInstanceCreator;
		
		initUI();
		// Needs newInstanceCreator, so it must run after the field is assigned above.
		initAddNewLineWrapper();
		
		setTableContents(Collections.emptyList());
	}
	
	private void initAddNewLineWrapper() {
		// The placeholder row uses fixed marker strings rather than user data.
		addNewLineWrapper = newInstanceCreator.apply("ADD-NEW-KEY", "ADD-NEW-VALUE");
	}
	
	@Override
	protected EditableTableStructure createTableStructure() {
		final EditableTableStructure ts = new EditableTableStructure<>(Arrays.asList(new TypedSupplier[] {new IdentityTypedSupplier<>(StringKeyValue.class), new IdentityTypedSupplier<>(StringKeyValue.class)}),
				new String[] {getKeyLabel(), getValueLabel()}, new int[] {QuaneVikLookAndFeel.scale(100), QuaneVikLookAndFeel.scale(200)});
		// Both columns are editable, and each starts with an empty string.
		ts.setEditable(StringKeyValue.class, new boolean[] {true, true}, new String[] {"", ""});
		
		return ts;
	}
	
	@Override
	protected T createWrapperForColumn(final String newValue, final int column) {
		// Editing one cell builds a whole row: typing "x" into column 0 gives creator("x", ""),
		// and into any other column gives creator("", "x").
		if (column == 0) {
			return newInstanceCreator.apply(newValue, "");
		}
		return newInstanceCreator.apply("", newValue);
	}
}
