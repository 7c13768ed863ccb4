/** Stand-in for the Kingdee Cosmic platform (kd.bos): a receiver of the rows of a sheet read by ExcelReader. */
package kd.bos.impt;

import java.util.List;

public abstract class SheetHandler {
	/** One row: its 0-based index and its cells as text ("" for empty cells). */
	public abstract void handleRow(int rowIndex, List<String> cells);
}
