/*
 * Tests the report command end to end. Each test builds an in-memory H2 database with db(), writes
 * a properties file with settings(), and calls Symevia.main through run(), which captures
 * everything printed. The tests then open the written .xlsx files with POI and check sheet names,
 * titles, header and data cells, and number formats, or look for "gagal" messages. bit() and
 * BIT_DRIVER wrap H2's JDBC objects in dynamic proxies so that boolean columns are reported as
 * BIT.
 */
package symevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs Symevia.main as a command line does, against in-memory H2 databases. */
class SymeviaTest {

    /**
     * JUnit gives each test a fresh directory, so the settings file, workbooks() and the files
     * opened by name only ever see what the current test wrote.
     */
    @TempDir
    Path dir;

    /** Creates the in-memory database NAME, runs the statements in it and returns its URL. */
    private static String db(String name, String... statements) throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes, so
        // Symevia's later connection to the same URL still finds the tables and rows.
        String url = "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1";
        // These credentials match the defaults written by settings(), which Symevia later connects
        // with.
        try (Connection c = DriverManager.getConnection(url, "sa", "rahasia");
                Statement s = c.createStatement()) {
            for (String sql : statements) {
                s.execute(sql);
            }
        }
        return url;
    }

    /** Writes the settings file: the connection to URL, then the given key/value pairs. */
    private Path settings(String url, String... pairs) throws Exception {
        Properties p = new Properties();
        p.setProperty("configs.xls.JDBC_DRIVER", "org.h2.Driver");
        p.setProperty("configs.xls.DB_URL", url);
        p.setProperty("configs.xls.USER", "sa");
        p.setProperty("configs.xls.PASS", "rahasia");
        p.setProperty("configs.xls.AUTOWIDTHCOLUMN", "Y");
        // With no date suffix the output is DIR/lap.xlsx, which most tests open by name; the first
        // test overrides this with Y.
        p.setProperty("configs.xls.AUTOSUFFIXDATE", "N");
        p.setProperty("configs.xls.FILEATTACHMENT", dir.resolve("dariFile").toString());
        p.setProperty("configs.xls.FILEATTACHMENTNAME", "dariFile");
        // Pairs alternate key then value, so they need an even count; a later setProperty replaces
        // a default of the same key.
        for (int i = 0; i < pairs.length; i += 2) {
            p.setProperty("configs.xls." + pairs[i], pairs[i + 1]);
        }
        // The path is always the same, so a second settings() call in one test overwrites the
        // first file.
        Path file = dir.resolve("report.properties");
        try (Writer w = Files.newBufferedWriter(file)) {
            p.store(w, null);
        }
        return file;
    }

    /** Runs main with -f SETTINGS -o DIR/lap and the extra options; returns what it printed. */
    private String run(Path settings, String... options) throws Exception {
        // The extra options follow -f and -o, so a repeated option such as a second -o comes last,
        // after the defaults.
        List<String> args = new ArrayList<>(List.of("-f", settings.toString(), "-o", dir.resolve("lap").toString()));
        args.addAll(List.of(options));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is swapped back in the finally block, so an exception from main never leaves
        // System.out redirected for later tests.
        System.setOut(new PrintStream(printed, true));
        try {
            Symevia.main(args.toArray(new String[0]));
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    /** Hands TARGET on as TYPE, but with BOOLEAN columns reported as BIT, as PostgreSQL's driver does. */
    private static Object bit(Object target, Class<?> type) {
        return Proxy.newProxyInstance(SymeviaTest.class.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            Object result;
            try {
                result = m.invoke(target, a);
            } catch (InvocationTargetException e) {
                // The driver's own exception is rethrown instead of the reflection wrapper, so
                // callers see the usual SQLException.
                throw e.getCause();
            }
            // Only getColumnType results equal to BOOLEAN change; every other type code is
            // returned as the target gave it.
            if (m.getName().equals("getColumnType") && (int) result == Types.BOOLEAN) {
                return Types.BIT;
            }
            Class<?> r = m.getReturnType();
            // Wrapping returned Statement, ResultSet and ResultSetMetaData objects carries the
            // rewrite from a connection through createStatement and executeQuery down to
            // getMetaData; other return types, matched exactly, pass through unwrapped.
            return r == Statement.class || r == ResultSet.class || r == ResultSetMetaData.class ? bit(result, r) : result;
        });
    }

    /** A driver for jdbc:bit:..., which opens jdbc:h2:... through bit(). */
    private static final Driver BIT_DRIVER = (Driver) Proxy.newProxyInstance(SymeviaTest.class.getClassLoader(),
            new Class<?>[] {Driver.class}, (p, m, a) -> {
                // Arguments can be null for methods without parameters, so the URL is read only
                // when a first String argument exists.
                boolean ours = a != null && a[0] instanceof String url && url.startsWith("jdbc:bit:");
                return switch (m.getName()) {
                    case "acceptsURL" -> ours;
                    // For example jdbc:bit:mem:bit becomes jdbc:h2:mem:bit, the database built by
                    // db("bit"); returning null for any other URL lets DriverManager try other
                    // drivers.
                    case "connect" -> ours ? bit(DriverManager.getConnection(((String) a[0]).replace("jdbc:bit:",
                            "jdbc:h2:"), (Properties) a[1]), Connection.class) : null;
                    // Any other Driver method is answered by H2's own driver.
                    default -> m.invoke(org.h2.Driver.load(), a);
                };
            });

    private List<Path> workbooks() throws Exception {
        try (Stream<Path> files = Files.list(dir)) {
            // The filter keeps only workbooks, leaving out report.properties in the same
            // directory.
            return files.filter(f -> f.toString().endsWith(".xlsx")).toList();
        }
    }

    private static List<String> sheetNames(Path file) throws Exception {
        try (Workbook wb = WorkbookFactory.create(file.toFile())) {
            List<String> names = new ArrayList<>();
            // Names are collected in the workbook's sheet order, which the extension test compares
            // against.
            wb.forEach(s -> names.add(s.getSheetName()));
            return names;
        }
    }

    private static void assertNumber(double expected, Cell cell) {
        assertEquals(CellType.NUMERIC, cell.getCellType());
        assertEquals(expected, cell.getNumericCellValue());
        // Every number cell is expected to use this two-decimal format, integer counts and ids
        // included.
        assertEquals("#,##0.00", cell.getCellStyle().getDataFormatString());
    }

    @Test
    void writesEverySheetOfTheSettingsFile() throws Exception {
        // The second row has a NULL name, to check how empty values are written.
        String url = db("laporan", "CREATE TABLE barang(id INT, nama VARCHAR(20), harga DECIMAL(10,2))",
                "INSERT INTO barang VALUES (1, 'Buku', 12.50), (2, NULL, 3)");
        // The subtitle made only of spaces gets no row: the assertions below put the title on row
        // 0, Gudang on row 1 and the header on row 2.
        String printed = run(settings(url, "AUTOSUFFIXDATE", "Y", "NUMOFSHEET", "2",
                "SQL0", "SELECT id, nama, harga FROM barang ORDER BY id", "SHEET0", "Barang",
                "TITTLE0", "Laporan Barang", "SUBTITTLE10", "   ", "SUBTITTLE20", "Gudang",
                "SQL1", "SELECT COUNT(*) AS jumlah FROM barang", "SHEET1", "Ringkas"));

        assertFalse(printed.contains("gagal"), printed);
        List<Path> written = workbooks();
        assertEquals(1, written.size());
        // The date suffix adds the date as eight digits and the time as six digits to the lap base
        // name.
        assertTrue(written.get(0).getFileName().toString().matches("lap_\\d{8}_\\d{6}\\.xlsx"), written.toString());
        try (Workbook wb = WorkbookFactory.create(written.get(0).toFile())) {
            assertEquals(2, wb.getNumberOfSheets());
            Sheet barang = wb.getSheet("Barang");
            assertEquals("Laporan Barang", barang.getRow(0).getCell(0).getStringCellValue());
            assertEquals("Gudang", barang.getRow(1).getCell(0).getStringCellValue());
            Row header = barang.getRow(2);
            assertEquals(List.of("ID", "NAMA", "HARGA"), List.of(header.getCell(0).getStringCellValue(),
                    header.getCell(1).getStringCellValue(), header.getCell(2).getStringCellValue()));
            assertNumber(1, barang.getRow(3).getCell(0));
            assertEquals("Buku", barang.getRow(3).getCell(1).getStringCellValue());
            assertNumber(12.5, barang.getRow(3).getCell(2));
            assertNumber(2, barang.getRow(4).getCell(0));
            // A NULL value is left as a blank cell rather than text.
            assertEquals(CellType.BLANK, barang.getRow(4).getCell(1).getCellType());
            assertNumber(3, barang.getRow(4).getCell(2));
            // The data ends on row 4, two rows stay empty, and the generation stamp follows on row
            // 7.
            assertNull(barang.getRow(5));
            assertNull(barang.getRow(6));
            assertTrue(barang.getRow(7).getCell(0).getStringCellValue()
                    .matches("Generate : \\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));

            Sheet ringkas = wb.getSheet("Ringkas");
            // Without title settings the header comes first, on row 0.
            assertEquals("JUMLAH", ringkas.getRow(0).getCell(0).getStringCellValue());
            assertNumber(2, ringkas.getRow(1).getCell(0));
        }
    }

    @Test
    void booleanColumnsReportedAsBitBecomeNumbers() throws Exception {
        // The database is named bit so that jdbc:bit:mem:bit reaches it through BIT_DRIVER.
        db("bit", "CREATE TABLE anggota(nama VARCHAR(20), aktif BOOLEAN)",
                "INSERT INTO anggota VALUES ('Ani', TRUE), ('Budi', FALSE)");
        // Registering the proxy lets DriverManager hand jdbc:bit: URLs to it; it accepts no other
        // URL, so staying registered does not affect the other tests.
        DriverManager.registerDriver(BIT_DRIVER);
        String printed = run(settings("jdbc:bit:mem:bit", "NUMOFSHEET", "1",
                "SQL0", "SELECT nama, aktif FROM anggota ORDER BY nama", "SHEET0", "Anggota"));

        assertFalse(printed.contains("gagal"), printed);
        try (Workbook wb = WorkbookFactory.create(dir.resolve("lap.xlsx").toFile())) {
            // Ani's TRUE becomes 1 and Budi's FALSE becomes 0, both as formatted numbers in the
            // second column.
            assertNumber(1, wb.getSheet("Anggota").getRow(1).getCell(1));
            assertNumber(0, wb.getSheet("Anggota").getRow(2).getCell(1));
        }
    }

    @Test
    void withoutDateSuffixASecondRunExtendsTheWorkbook() throws Exception {
        // No statements are needed, because both queries select constants.
        String url = db("tambah");
        run(settings(url, "NUMOFSHEET", "1", "SQL0", "SELECT 1 AS satu", "SHEET0", "Pertama"));
        // The second run writes the same lap.xlsx, and the assertions expect its sheet after the
        // first run's sheet.
        run(settings(url, "NUMOFSHEET", "1", "SQL0", "SELECT 2 AS dua", "SHEET0", "Kedua"));

        assertEquals(List.of(dir.resolve("lap.xlsx")), workbooks());
        assertEquals(List.of("Pertama", "Kedua"), sheetNames(dir.resolve("lap.xlsx")));
    }

    @Test
    void optionsAfterTheFileOverrideIt() throws Exception {
        String url = db("override", "CREATE TABLE kota(nama VARCHAR(20))", "INSERT INTO kota VALUES ('Bandung')");
        // The file points at an empty database with wrong credentials, so the run succeeds only if
        // -d, -u and -p replace them.
        Path file = settings("jdbc:h2:mem:kosong", "USER", "salah", "PASS", "salah", "NUMOFSHEET", "1",
                "SQL0", "SELECT 'dari file' AS asal", "SHEET0", "Kota");
        // -s replaces the file's query, while the sheet name Kota still comes from the file.
        String printed = run(file, "-d", url, "-u", "sa", "-p", "rahasia", "-s", "SELECT nama FROM kota");

        assertFalse(printed.contains("gagal"), printed);
        assertEquals(List.of(dir.resolve("lap.xlsx")), workbooks());
        try (Workbook wb = WorkbookFactory.create(dir.resolve("lap.xlsx").toFile())) {
            assertEquals("Bandung", wb.getSheet("Kota").getRow(1).getCell(0).getStringCellValue());
        }
    }

    @Test
    void aFailingQueryLeavesOutOnlyItsSheet() throws Exception {
        String url = db("gagal");
        // The first query names a table that does not exist; the second one succeeds.
        String printed = run(settings(url, "NUMOFSHEET", "2", "SQL0", "SELECT * FROM tidak_ada", "SHEET0", "Rusak",
                "SQL1", "SELECT 1 AS satu", "SHEET1", "Baik"));

        assertTrue(printed.contains("gagal execute query"), printed);
        // Only the successful query's sheet is saved, and the failure is printed instead of ending
        // the run.
        assertEquals(List.of("Baik"), sheetNames(dir.resolve("lap.xlsx")));
    }

    @Test
    void noConnectionWritesNoFile() throws Exception {
        String[] sheet = {"NUMOFSHEET", "1", "SQL0", "SELECT 1 AS satu", "SHEET0", "Satu"};
        // The settings point at a TCP database that the test expects to be unreachable.
        String printed = run(settings("jdbc:h2:tcp://localhost:1/tidak_ada", sheet));
        assertTrue(printed.contains("gagal connect"), printed);

        // The database exists, but -j names a driver class that cannot be loaded.
        printed = run(settings(db("tanpaDriver"), sheet), "-j", "tidak.ada.Driver");
        assertTrue(printed.contains("gagal connect"), printed);
        // Neither failed connection leaves a workbook in the directory.
        assertEquals(List.of(), workbooks());
    }

    @Test
    void aFailedSaveIsReported() throws Exception {
        // This later -o points inside a directory that does not exist, so saving the workbook
        // fails.
        String printed = run(settings(db("simpan"), "NUMOFSHEET", "1", "SQL0", "SELECT 1 AS satu", "SHEET0", "Satu"),
                "-o", dir.resolve("tidak_ada/lap").toString());
        assertTrue(printed.contains("gagal simpan file"), printed);
    }
}
