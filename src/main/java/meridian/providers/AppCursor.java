package meridian.providers;

import android.database.MatrixCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Cursor whose cells may hold any object (a suggestion row keeps its AppInfo); get returns the
 * cell of the current row as it was added.
 */
public class AppCursor extends MatrixCursor {

    private final List<Object[]> rows = new ArrayList<Object[]>();

    public AppCursor(String[] columnNames) {
        super(columnNames);
    }

    @Override
    public void addRow(Object[] columnValues) {
        super.addRow(columnValues);
        // Keeps the caller's own array, not a copy, so get returns the very objects that were
        // added.
        rows.add(columnValues);
    }

    public Object get(int columnIndex) {
        // Valid only while the cursor is on a row; at position -1 or at the count the list lookup
        // throws.
        return rows.get(getPosition())[columnIndex];
    }
}
