package com.dorvilix.cnkengine;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import com.epam.parso.Column;
import com.epam.parso.SasFileReader;
import com.epam.parso.impl.SasFileReaderImpl;

/**
 * Stand-in for the native data engine's SAS data set reader (file.type SAS7, .sas7bdat),
 * through parso: character columns are strings, numeric columns numbers, and numeric columns
 * with a date or datetime format dates (timeDate).
 */
final class SasFile {

    private SasFile() {
    }

    static FileTable read(File file) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            SasFileReader rdr = new SasFileReaderImpl(in);
            List<Column> columns = rdr.getColumns();
            if (columns == null || columns.isEmpty())
                throw new IOException("not a SAS data set, or one without columns");
            FileTable table = new FileTable();
            for (Column c : columns)
                table.addColumn(c.getName(), c.getType() == String.class ? "string" : null);
            Object[] vals;
            while ((vals = rdr.readNext()) != null) {
                Object[] cells = new Object[columns.size()];
                for (int col = 0; col < cells.length && col < vals.length; col++) {
                    Object val = vals[col];
                    if (val instanceof Date)
                        cells[col] = Long.valueOf(((Date) val).getTime());
                    else if (val instanceof Number) {
                        double d = ((Number) val).doubleValue();
                        cells[col] = Double.isNaN(d) ? null : Double.valueOf(d);
                    }
                    else if (val != null)
                        cells[col] = val.toString();
                }
                table.m_rows.add(cells);
            }
            return table;
        } finally {
            in.close();
        }
    }
}
