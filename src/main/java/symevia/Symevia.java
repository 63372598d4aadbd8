/*
 * Exports the results of one or more SQL queries to an .xlsx workbook, one sheet per query. main
 * reads settings from command-line flags and from a properties file loaded by getConfigs, builds
 * an output name that may carry a timestamp, and opens one JDBC connection for all sheets. For
 * each sheet index it reopens the workbook saved so far or starts a new one. It then adds a sheet
 * with optional title rows, a styled header from the result-set metadata, one row per result row
 * and a generated-at footer, and writes the whole workbook back to the same file before the next
 * index. The sheet count comes only from the properties file, so without -f no sheet is written.
 */
package symevia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Holds only static code; all state lives in local variables of main, shared by the flag loop and
 * the per-sheet loop.
 */
public class Symevia {

    /**
     * Loads key=value settings from the given path. On any IOException, a missing file included,
     * it prints a message and returns whatever was loaded so far, so callers see null for absent
     * keys instead of an exception.
     */
    private static Properties getConfigs(String fileName) {
        Properties props = new Properties(); // create an empty properties object
        try (InputStream propsStream = new FileInputStream(fileName)) {
            props.load(propsStream);
        } catch (IOException ex) {
            System.out.print("error pada saat baca file");
        }
        return props;
    }

    //main program
    public static void main(String[] args) throws IOException {

        // JDBC driver name and database URL
        String JDBC_DRIVER = null;
        String DB_URL = null;

        //  Database credentials
        String USER = null;
        String PASS = null;

        //sql statement
        String SQL = null;

        String SHEET = null;
        // These Y defaults hold only when -f is not given; -f replaces both with whatever the file
        // holds for those keys.
        String AUTOWIDTHCOLUMN = "Y";
        String AUTOSUFFIXDATE = "Y";
        String FILEATTACHMENT = "";
        String FILEATTACHMENTNAME = "";

        // isikolom, jumlahKolom and typefield are reused for every cell and sheet; each is
        // reassigned before it is read.
        String isikolom = null;

        // base indexes args in the flag loop. n is the number of sheets; it stays 0 without -f,
        // and then the sheet loop runs no passes.
        int base = 0;
        int jumlahKolom = 0;
        int typefield = 0;
        int n = 0;
        String NUMOFSHEET = null;
        //array for multi sheet
        String[] SQLNEW = new String[20];
        // These arrays are indexed by sheet number m, so NUMOFSHEET must stay between 0 and 20 or
        // the fill loop runs past their end. Entries that are not filled stay null.
        String[] SHEETNEW = new String[20];
        String[] REPORTTITTLENEW = new String[20];
        String[] REPORTSUBTITTLE1NEW = new String[20];
        String[] REPORTSUBTITTLE2NEW = new String[20];
        String[] POSISIX = new String[20];
        String[] POSISIY = new String[20];

        //codingan untuk ambil parameter dari windows command
        for (base = 0; base < args.length - 1; base++) {
            // The loop stops one short of the end so args[base + 1] always exists, and a flag
            // given as the last argument is ignored. Flags apply left to right, so a later flag
            // wins, and -f overwrites every value it reads, including ones set by an earlier -j,
            // -d, -u, -p, -o or -a.
            switch (args[base]) {

                case "-f":
                    // -f config file
                    String fileconfigs = args[base + 1];

                    Properties PROPS = getConfigs(fileconfigs);

                    JDBC_DRIVER = PROPS.getProperty("configs.xls.JDBC_DRIVER");
                    DB_URL = PROPS.getProperty("configs.xls.DB_URL");
                    USER = PROPS.getProperty("configs.xls.USER");
                    PASS = PROPS.getProperty("configs.xls.PASS");
                    SQL = PROPS.getProperty("configs.xls.SQL");
                    SHEET = PROPS.getProperty("configs.xls.SHEET");
                    AUTOWIDTHCOLUMN = PROPS.getProperty("configs.xls.AUTOWIDTHCOLUMN");
                    AUTOSUFFIXDATE = PROPS.getProperty("configs.xls.AUTOSUFFIXDATE");
                    NUMOFSHEET = PROPS.getProperty("configs.xls.NUMOFSHEET");

                    // isi filename report dan filename attachment
                    FILEATTACHMENT = PROPS.getProperty("configs.xls.FILEATTACHMENT");
                    FILEATTACHMENTNAME = PROPS.getProperty("configs.xls.FILEATTACHMENTNAME");
                    
                    // parseInt throws if NUMOFSHEET is absent or not an integer. The count drives
                    // both the key loop below and the sheet loop later.
                    n=Integer.parseInt(NUMOFSHEET);
                    for(int m=0;m<n;m++) {
                        // Per-sheet keys are the base name followed by the zero-based index. With
                        // NUMOFSHEET=2 it reads configs.xls.SQL0 and configs.xls.SQL1, and
                        // likewise SHEET0, TITTLE0, SUBTITTLE10 and so on.
                        SQLNEW[m] = PROPS.getProperty("configs.xls."+"SQL" + Integer.toString(m));
                        SHEETNEW[m] = PROPS.getProperty("configs.xls."+"SHEET" + Integer.toString(m));
                        REPORTTITTLENEW[m] = PROPS.getProperty("configs.xls."+"TITTLE" + Integer.toString(m));
                        REPORTSUBTITTLE1NEW[m] = PROPS.getProperty("configs.xls."+"SUBTITTLE1" + Integer.toString(m));
                        REPORTSUBTITTLE2NEW[m] = PROPS.getProperty("configs.xls."+"SUBTITTLE2" + Integer.toString(m));
                        POSISIX[m] = PROPS.getProperty("configs.xls."+"POSISIX" + Integer.toString(m));
                        POSISIY[m] = PROPS.getProperty("configs.xls."+"POSISIY" + Integer.toString(m));
                    }
                    
                    break;

                case "-j":
                case "-J":
                    // -j jdbc driver
                    JDBC_DRIVER = args[base + 1];
                    break;

                case "-d":
                case "-D":
                    // -d database url
                    DB_URL = args[base + 1];
                    break;

                case "-u":
                    // -u db user
                    USER = args[base + 1];
                    break;

                case "-p":
                    // -p db pass
                    PASS = args[base + 1];
                    break;

                case "-s":
                    // -s query
                    SQL = args[base + 1];
                    // -s fills only SQLNEW[0], so it affects the first sheet alone. It must come
                    // after -f, which would otherwise replace that entry, and that sheet exists
                    // only when NUMOFSHEET is at least 1.
                    SQLNEW[0] = args[base + 1];
                    break;

                // -o gives the base output path; .xlsx and the optional timestamp are appended
                // after parsing, so the value is passed without an extension.
                case "-o":
                    // -o output report
                    FILEATTACHMENT = args[base + 1];

                    break;

                case "-a":
                    // -a auto width column
                    AUTOWIDTHCOLUMN = args[base + 1];
                    break;

                // Unknown tokens fall through here and are skipped, and so do the values that
                // follow each flag.
                default:

            }

        }

        // ambil tanggal sekarang (suffixdate)
        Date date = new Date();
        // ft gives the file suffix yyyyMMdd_HHmmss and ft2 the footer text. Both format the same
        // instant, so every sheet of one run carries the same time.
        SimpleDateFormat ft = new SimpleDateFormat("yyyyMMdd'_'HHmmss");
        SimpleDateFormat ft2 = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");

        // The comparison ignores case, so y or Y adds the suffix. A base name report becomes
        // report_ plus the yyyyMMdd_HHmmss stamp plus .xlsx; any other value gives just
        // report.xlsx.
        if (AUTOSUFFIXDATE.toUpperCase().equals("Y")) {
            FILEATTACHMENT = FILEATTACHMENT + "_" + ft.format(date) + ".xlsx";
            FILEATTACHMENTNAME = FILEATTACHMENTNAME + "_" + ft.format(date) + ".xlsx";
        } else {
            FILEATTACHMENT = FILEATTACHMENT + ".xlsx";
            FILEATTACHMENTNAME = FILEATTACHMENTNAME + ".xlsx";
        }

        // connection database
        try {
            // The driver class is loaded by name before connecting. If it is not found, the outer
            // catch reports it and no sheet is written; the one connection is shared by every
            // sheet.
            Class.forName(JDBC_DRIVER);
            Connection conn = DriverManager.getConnection(DB_URL, USER, PASS);

            //utama sheet
            //lakukan perulangan disini untuk lebih dari sheet
            System.out.println("mulai perulangan... ");
            // Each pass handles sheet m end to end and writes the file before the next pass reads
            // it back, so sheets accumulate in one workbook in index order.
            for (int m = 0; m < n; m++) {
                System.out.println("no : " +m);
                File file = null;
                FileOutputStream outputStream = null;
                XSSFWorkbook workbook = null;
                XSSFSheet sheet = null;
                // create file xlsx hasil report

                file = new File(FILEATTACHMENT);
                // After the first pass, or when the suffix is off and an earlier run left the
                // file, the existing workbook is loaded and the new sheet is appended to it. The
                // cast requires the file to be .xlsx.
                if (file.exists()) {
                    try {
                        workbook = (XSSFWorkbook) WorkbookFactory.create(new FileInputStream(file));

                    } catch (FileNotFoundException ex) {
                        // A failed open skips this sheet only; later passes try the file again.
                        Logger.getLogger(Symevia.class.getName()).log(Level.SEVERE, null, ex);
                        continue;
                    }
                } else {

                    workbook = new XSSFWorkbook();
                }
                //        create sheet
                sheet = workbook.createSheet(SHEETNEW[m]);

                // sql
                try (
                        //execute query
                        Statement stmt = conn.createStatement(
                                ResultSet.TYPE_SCROLL_INSENSITIVE,
                                ResultSet.CONCUR_READ_ONLY);) {
                    // The statement is closed after each sheet. The result set is only read
                    // forward with next, even though its type is scrollable.
                    try (ResultSet rs = stmt.executeQuery(SQLNEW[m])) {
                        //get metadata columns and counts
                        ResultSetMetaData meta = rs.getMetaData();
                        //get jumlah kolom
                        jumlahKolom = meta.getColumnCount();

                        //mulai isi colum dan row
                        int colNum = 0;
                        // rowNum is the next free row index and advances after each createRow, so
                        // titles, header and data stack without gaps.
                        int rowNum = 0;
                        //create tittle
                        if (REPORTTITTLENEW[m] != null
                                && !"".equals(REPORTTITTLENEW[m].trim())) {
                            // Each non-blank title line takes its own row, merged over columns A
                            // to E, and rowNum - 1 is the row just created. With a title and a
                            // first subtitle but a blank second subtitle, they fill rows 0 and 1,
                            // the header goes in row 2 and data starts at row 3.
                            Row row = sheet.createRow(rowNum++);
                            Font tittleFont = workbook.createFont();
                            tittleFont.setBold(true);
                            tittleFont.setFontHeightInPoints((short) 16);
                            tittleFont.setColor(IndexedColors.BLACK.getIndex());

                            CellStyle tittleCellStyle = workbook.createCellStyle();
                            tittleCellStyle.setFont(tittleFont);
                            Cell cell = row.createCell(0);
                            cell.setCellValue(REPORTTITTLENEW[m]);
                            cell.setCellStyle(tittleCellStyle);
                            sheet.addMergedRegion(new CellRangeAddress(rowNum - 1, rowNum - 1, 0, 4));

                        }
                        //create report subtittle 1
                        if (REPORTSUBTITTLE1NEW[m] != null
                                && !"".equals(REPORTSUBTITTLE1NEW[m].trim())) {
                            // Same layout as the title, at 12 points instead of 16.
                            Row row = sheet.createRow(rowNum++);
                            Font subtittle1Font = workbook.createFont();
                            subtittle1Font.setBold(true);
                            subtittle1Font
                                    .setFontHeightInPoints((short) 12);
                            subtittle1Font.setColor(IndexedColors.BLACK.getIndex());
                            CellStyle subtittle1CellStyle = workbook.createCellStyle();
                            subtittle1CellStyle.setFont(subtittle1Font);
                            Cell cell = row.createCell(0);
                            cell.setCellValue(REPORTSUBTITTLE1NEW[m]);
                            cell.setCellStyle(subtittle1CellStyle);
                            sheet.addMergedRegion(new CellRangeAddress(rowNum - 1, rowNum - 1, 0, 4));

                        }
                        //create report subtittle 2
                        if (REPORTSUBTITTLE2NEW[m] != null
                                && !"".equals(REPORTSUBTITTLE2NEW[m].trim())) {
                            Row row = sheet.createRow(rowNum++);
                            Font subtittle2Font = workbook.createFont();
                            subtittle2Font.setBold(true);
                            subtittle2Font
                                    .setFontHeightInPoints((short) 12);
                            subtittle2Font.setColor(IndexedColors.BLACK.getIndex());
                            CellStyle subtittle2CellStyle = workbook.createCellStyle();
                            subtittle2CellStyle.setFont(subtittle2Font);
                            Cell cell = row.createCell(0);
                            cell.setCellValue(REPORTSUBTITTLE2NEW[m]);
                            cell.setCellStyle(subtittle2CellStyle);
                            sheet.addMergedRegion(new CellRangeAddress(rowNum - 1, rowNum - 1, 0, 4));

                        }
                        //create header
                        Row row = sheet.createRow(rowNum++);
                        Font headerFont = workbook.createFont();
                        headerFont.setBold(true);
                        headerFont.setFontHeightInPoints((short) 10);
                        headerFont.setColor(IndexedColors.BLACK.getIndex());

                        CellStyle headerCellStyle = workbook.createCellStyle();
                        headerCellStyle.setFont(headerFont);
                        headerCellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
                        headerCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                        headerCellStyle.setBorderBottom(BorderStyle.THIN);
                        headerCellStyle.setBorderLeft(BorderStyle.THIN);
                        headerCellStyle.setBorderRight(BorderStyle.THIN);
                        headerCellStyle.setBorderTop(BorderStyle.THIN);
                        headerCellStyle.setAlignment(HorizontalAlignment.CENTER);

                        //kolom
                        for (int h = 1; jumlahKolom >= h; h++) {
                            // JDBC columns are numbered from 1 while cells start at 0, so column h
                            // lands in cell h - 1 through colNum.
                            Cell cell = row.createCell(colNum++);
                            cell.setCellValue(meta.getColumnName(h));
                            cell.setCellStyle(headerCellStyle);
                        }

                        // One body style is created per sheet and shared by every data cell, so
                        // the number of styles does not grow with the row count.
                        Font bodyFont = workbook.createFont();
                        bodyFont.setFontHeightInPoints((short) 8);
                        bodyFont.setBold(false);
                        bodyFont.setColor(IndexedColors.BLACK.getIndex());
                        CellStyle bodyCellStyle = workbook.createCellStyle();
                        bodyCellStyle.setBorderBottom(BorderStyle.THIN);
                        bodyCellStyle.setBorderLeft(BorderStyle.THIN);
                        bodyCellStyle.setBorderRight(BorderStyle.THIN);
                        bodyCellStyle.setBorderTop(BorderStyle.THIN);
                        bodyCellStyle.setFont(bodyFont);
                        // create format data
                        XSSFDataFormat format = workbook.createDataFormat();

                        //baris
                        while (rs.next()) {
                            // colNum is reset so each data row starts in column A.
                            row = sheet.createRow(rowNum++);
                            colNum = 0;
                            for (int j = 1; jumlahKolom >= j; j++) {
                                typefield = meta.getColumnType(j);
                                Cell cell = row.createCell(colNum++);
                                // Every value is read as text and then converted according to the
                                // column's JDBC type.
                                isikolom = rs.getString(j);
                                if (isikolom == null) {
                                    // A null value is written as a blank cell.
                                    cell.setCellValue(isikolom);
                                } else {
                                    // Integer and decimal types become numeric cells
                                    switch (typefield) {
                                        // parseLong throws on any text with a fraction or
                                        // exponent.
                                        case Types.TINYINT:
                                        case Types.BIGINT:
                                        case Types.INTEGER:
                                        case Types.SMALLINT:
                                            cell.setCellValue(Long.parseLong(isikolom));
                                            // Setting the format on the shared body style changes
                                            // it for every body cell of the sheet, cells already
                                            // written included. Once any numeric column has a
                                            // value, all cells use #,##0.00, and an integer 5
                                            // shows as 5.00.
                                            bodyCellStyle.setDataFormat(format.getFormat("#,##0.00"));
                                            break;
                                        case Types.BIT:
                                            // A boolean column can come as BIT with t/f or
                                            // true/false text: it counts as 1 or 0.
                                            if (Character.isLetter(isikolom.charAt(0))) {
                                                // BIT has no break, so it falls through to the
                                                // numeric branch. t or true becomes 1 and then the
                                                // numeric cell 1.0, while a value that already
                                                // starts with a digit is parsed as it is.
                                                isikolom = rs.getBoolean(j) ? "1" : "0";
                                            }
                                        case Types.NUMERIC:
                                        case Types.DECIMAL:
                                        case Types.FLOAT:
                                        case Types.REAL:
                                        case Types.DOUBLE:
                                            // set format number
                                            cell.setCellValue(Double.parseDouble(isikolom));
                                            bodyCellStyle.setDataFormat(format.getFormat("#,##0.00"));
                                            break;
                                        default:
                                            // Dates, text and every other type are written as the
                                            // driver's string form.
                                            cell.setCellValue(isikolom);
                                            break;
                                    }
                                }
                                cell.setCellStyle(bodyCellStyle);
                            }
                        }

                        // After the loop rowNum is the first unused row, and the footer goes two
                        // rows below it. If the last data row is 9, rowNum is 10 and the footer
                        // goes in row 12, leaving rows 10 and 11 empty.
                        row = sheet.createRow(rowNum + 2);
                        Cell cell = row.createCell(0);
                        cell.setCellValue("Generate : " + ft2.format(date));
                        sheet.addMergedRegion(new CellRangeAddress(rowNum + 2, rowNum + 2, 0, 4));

                        //autosizecolumn
                        if (AUTOWIDTHCOLUMN.toUpperCase().equals("Y")) {
                            // Sizing runs after every row is written, so widths fit all the
                            // content. Only the result columns are sized.
                            for (int l = 0; jumlahKolom > l; l++) {
                                sheet.autoSizeColumn(l);
                            }
                        }

                        //save file
                        try {
                            // The whole workbook, earlier sheets included, is rewritten to the
                            // same path, and the next pass reopens this file.
                            outputStream = new FileOutputStream(file);
                            workbook.write(outputStream);
                            outputStream.close();
                            workbook.close();
                        } catch (IOException e) {
                            // A save failure is printed and the loop moves on to the next sheet.
                            System.out.println("gagal simpan file " + e);
                        }

                    }
                } catch (SQLException f) {
                    // A query failure is printed and the loop moves on. Saving happens inside the
                    // query block, so nothing from this sheet reaches the file.
                    System.out.println("gagal execute query " + f);
                }

            }
            //close connection
            conn.close();
        } catch (ClassNotFoundException | SQLException e) {
            // Driver lookup and connection failures end the run here, printing the URL and the
            // driver class.
            System.out.println("gagal connect " + DB_URL + JDBC_DRIVER);
        }

    }

}
