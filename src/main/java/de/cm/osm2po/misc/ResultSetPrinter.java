/*
 * Prints the result of a query as a text table, running it twice: the first pass only measures
 * column widths, and the second prints. Each Column starts 3 wide and widens to its longest label,
 * type name or value, and every cell is padded to that width. A numbered row block is framed above
 * and below by dashes and by three header lines of column index, label and type name.
 */
package de.cm.osm2po.misc;

import java.io.PrintStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;

/**
 * Pretty printing the results of a SQL statement.
 */
public class ResultSetPrinter {

    private ResultSetPrinter() {
    }

    private static String repeatChars(char c, int n) {
        char[] chars = new char[n];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    /**
     * Pads with spaces on the right up to width and never truncates. Null prints as an empty cell.
     */
    private static String formatColumnValue(Object obj, int width) {
        String s = null == obj ? "" : obj.toString();
        int l = s.length();
        if (l < width) {
            s += repeatChars(' ', width - l);
        }
        return s;
    }

    /**
     * pretty prints the results of a <code>SELECT</code>-statement
     *
     * @param stm the database-statement to execute the query
     * @param sql a <code>SELECT</code>-statement
     * @param out the <code>PrintStream</code> to write the results to
     * @throws Exception on SQL-error.
     */
    public static void prettyPrint(Statement stm, String sql, PrintStream out) throws Exception {
        // The statement prepared here is closed even when printing throws.
        PreparedStatement pstm = stm.getConnection().prepareStatement(sql);
        try {
            prettyPrint(pstm, out);
        } finally {
            pstm.close();
        }
    }

    /**
     * pretty prints the results of a <code>SELECT</code>-statement
     *
     * @param stm the database-statement to execute the query
     * @param out the <code>PrintStream</code> to write the results to
     * @throws Exception on SQL-error.
     */
    public static void prettyPrint(PreparedStatement stm, PrintStream out) throws Exception {
        ResultSet rst = stm.executeQuery();

        ResultSetMetaData rstm = rst.getMetaData();
        final int nColumns = rstm.getColumnCount();

        // fitWidth returns "" for null but leaves the width as it is.
        final class Column {

            private String name;
            private String type;
            private int width = 3;

            public final String fitWidth(String s) {
                if (null == s) {
                    return "";
                }
                int sl = s.length();
                if (sl > width) {
                    width = sl;
                }
                return s;
            }
        }

        // Slot 0 stays unused so indexes match the 1-based JDBC column numbers.
        Column[] columns = new Column[nColumns + 1];
        for (int x = 1; x <= nColumns; x++) {
            Column c = new Column();
            columns[x] = c;
            c.name = c.fitWidth(rstm.getColumnLabel(x));
            c.type = c.fitWidth(rstm.getColumnTypeName(x));
        }

        int numRows = 0;
        while (rst.next()) {
            numRows++;
            for (int x = 1; x <= nColumns; x++) {
                Object v = rst.getObject(x);
                // Nulls are measured as "<null>", the same text the second pass prints.
                String s = null == v ? "<null>" : v.toString();
                columns[x].fitWidth(s);
            }
        }
        rst.close();

        // The widths fit only if this second run returns the same rows. A longer value is printed
        // in full and shifts the columns after it.
        rst = stm.executeQuery();

        // 150 rows give log10 of 2.17, so 3 digits and pattern "000", and row 7 prints as "007".
        // Zero rows still take one digit.
        int nDigits = numRows > 0 ? (int) Math.log10(numRows) + 1 : 1;
        String columnZero = repeatChars(' ', nDigits);
        NumberFormat nf = new DecimalFormat(repeatChars('0', nDigits));

        out.print(columnZero);
        for (int x = 1; x <= nColumns; x++) {
            out.print(" | " + formatColumnValue("C" + x, columns[x].width));
        }
        out.println();

        out.print(columnZero);
        for (int x = 1; x <= nColumns; x++) {
            out.print(" | " + formatColumnValue(columns[x].name, columns[x].width));
        }
        out.println();

        out.print(columnZero);
        for (int x = 1; x <= nColumns; x++) {
            out.print(" | " + formatColumnValue(columns[x].type, columns[x].width));
        }
        out.println();

        out.print(repeatChars('-', nDigits));
        for (int x = 1; x <= nColumns; x++) {
            out.print(" | " + repeatChars('-', columns[x].width));
        }
        out.println();

        // Reset so the printed row numbers start at 1.
        numRows = 0;
        while (rst.next()) {
            numRows++;
            out.print(nf.format(numRows));
            for (int x = 1; x <= nColumns; x++) {
                Object v = rst.getObject(x);
                String s = null == v ? "<null>" : v.toString();
                out.print(" | " + formatColumnValue(s, columns[x].width));
            }
            out.println();
        }

        // The footer repeats the separator and the three header lines, so column names appear at
        // both ends of a long table.
        out.print(repeatChars('-', nDigits));
        for (int x = 1; x <= nColumns; x++) {
            out.print(" | " + repeatChars('-', columns[x].width));
        }
        out.println();

        out.print(columnZero);
        for (int x = 1; x <= nColumns; x++) {
            out.print(" | " + formatColumnValue("C" + x, columns[x].width));
        }
        out.println();

        out.print(columnZero);
        for (int x = 1; x <= nColumns; x++) {
            out.print(" | " + formatColumnValue(columns[x].name, columns[x].width));
        }
        out.println();

        out.print(columnZero);
        for (int x = 1; x <= nColumns; x++) {
            out.print(" | " + formatColumnValue(columns[x].type, columns[x].width));
        }
        out.println();
        rst.close();
    }
}
