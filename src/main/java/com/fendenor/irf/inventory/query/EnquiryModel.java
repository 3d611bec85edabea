/*
 * Collects an enquiry's columns and selections, sorting each added column into a header, footer,
 * first-row or body list. The body, first-row and selection getters hand back fresh copies, while
 * the header and footer getters return the lists themselves, so only those two can be changed from
 * outside.
 */
package com.fendenor.irf.inventory.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Model bean holding an enquiry's columns and selections
 */
public class EnquiryModel implements Serializable {

	private static final long serialVersionUID = -3011343607446096124L;
	private final List <ColumnModel> columns = new ArrayList<ColumnModel> ();
	private final List <SelectionModel> selections = new ArrayList<SelectionModel> ();
	private final List <ColumnModel> firstRowcolumns = new ArrayList<ColumnModel> ();
	private final List <ColumnModel> headerColumns = new ArrayList<ColumnModel> ();
	private final List <ColumnModel> footerColumns = new ArrayList<ColumnModel> ();	
	private boolean isInheritSourceEnabled = false;
	/**
	 * Checks run in this order, so a header column whose display break is "once" still goes to the
	 * header list; only columns in neither section with a break of "once", in any case, go to
	 * first-row.
	 */
	public void addColumn(ColumnModel column) {
		if (column.isHeader()) {
			getHeaderColumns().add(column);
		} else if (column.isFooter()) {
			getFooterColumns().add(column);
		} else if ("once".equalsIgnoreCase(column.getDisplayBreak())) {
			firstRowcolumns.add(column);
		} else {
			columns.add(column);
		}
	}	
	public List<ColumnModel> getColumns() {
		List<ColumnModel> dupe = new ArrayList<ColumnModel>();
		dupe.addAll(columns);
		return dupe;
	}
	public List<ColumnModel> getFirstRowColumns() {
		List<ColumnModel> dupe = new ArrayList<ColumnModel>();
		dupe.addAll(this.firstRowcolumns);
		return dupe;
	}
	public void addSelection(SelectionModel selection) {
		selections.add(selection);
	}
	public List<SelectionModel> getSelections() {
		List<SelectionModel> dupe = new ArrayList<SelectionModel>();
		dupe.addAll(selections);
		return dupe;
	}
	/**
	 * Searches only the body columns, matching the label without regard to case; header, footer
	 * and first-row columns are not searched, and no match gives "alphanumeric".
	 */
	public String getDataType(String key) {
		for (ColumnModel cm: columns) {
			if (cm.getLabel()!= null && cm.getLabel().equalsIgnoreCase(key)) {
				return cm.getDataType();
			}
		}
		return "alphanumeric";
	}
	public List<ColumnModel> getHeaderColumns() {
		return headerColumns;
	}
	public List<ColumnModel> getFooterColumns() {
		return footerColumns;
	}
	public boolean isInheritSourceEnabled() {
		return isInheritSourceEnabled;
	}
	public void setInheritSourceEnabled(boolean isInheritSourceEnabled) {
		this.isInheritSourceEnabled = isInheritSourceEnabled;
	}
}
