/*
 * Drives the program end to end on a JavaFX toolkit started once for the class. Each test opens
 * the window through Main.start, works the controls on the FX thread through fx(), and checks the
 * zip or cbz written beside the book in a JUnit temporary folder. Helpers build archives from name
 * and content pairs, build OPF text, and read archives back into sorted maps. Windows are hidden
 * after every test, so messages() only sees dialogs raised by the current test.
 */
package net.bratarex.tools.epub2zip;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.bratarex.tools.epub2zip.conv.ConvertToFormat;
import net.bratarex.tools.epub2zip.conv.NormalConvertor;
import net.bratarex.tools.epub2zip.conv.StandConvertor;

class Epub2ZipTest {

    /**
     * The rootfile points at OEBPS/content.opf, so any test that uses CONTAINER must also supply
     * that entry, usually built by opf().
     */
    static final String CONTAINER = "<container>\n<rootfiles>\n"
            + "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>\n"
            + "</rootfiles>\n</container>";

    @TempDir
    Path dir;

    @BeforeAll
    static void startFx() {
        // Without this, hiding the last window in closeWindows would end the FX runtime, and later
        // runLater calls would never run.
        Platform.setImplicitExit(false);
        try {
            // startup throws IllegalStateException when the toolkit is already running in this
            // JVM; that case is ignored so the class can still run.
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {}
    }

    @AfterEach
    void closeWindows() throws Exception {
        fx(() -> {
            // The live window list shrinks as windows hide, so a copy is iterated to avoid
            // changing the list while walking it.
            new ArrayList<>(Window.getWindows()).forEach(Window::hide);
            return null;
        });
    }

    @Test
    void startShowsWindowWithBothChoicesMade() throws Exception {
        Scene scene = open();
        ChoiceBox<?> format = (ChoiceBox<?>) scene.lookup("#formatChoiceBox");
        ChoiceBox<?> formatTo = (ChoiceBox<?>) scene.lookup("#formatToChoiceBox");
        assertTrue(Main.mainWindow.isShowing());
        assertSame(scene, Main.mainWindow.getScene());
        assertEquals(List.of(StandConvertor.instance, NormalConvertor.instance), format.getItems());
        assertEquals(List.of(ConvertToFormat.ZIP, ConvertToFormat.CBZ), formatTo.getItems());
        assertNotNull(format.getValue());
        assertNotNull(formatTo.getValue());
    }

    @Test
    void standardFormatPacksPicturesInSpineOrder() throws Exception {
        // Spine order is gone, c, a, b; gone has no manifest item, so numbering starts at c.
        File book = epub("std.epub", "mimetype", "application/epub+zip",
                "META-INF/container.xml", CONTAINER,
                // a spine entry that the manifest lacks is skipped
                "OEBPS/content.opf", opf("c.xhtml", "a.xhtml", "b.xhtml").replace("<spine>\n", "<spine>\n<itemref idref=\"gone\"/>\n"),
                "OEBPS/Text/c.xhtml", "<body>\n<img src=\"../Images/c.jpg\"/>\n</body>",
                "OEBPS/Text/a.xhtml", "<svg>\n<image width=\"1\" xlink:href=\"../Images/a.png\"/>\n</svg>",
                "OEBPS/Text/b.xhtml", "<img src=\"../Images/b.jpg\"/>",
                "OEBPS/Images/a.png", "A", "OEBPS/Images/b.jpg", "B", "OEBPS/Images/c.jpg", "C");
        Scene scene = open();
        assertEquals(List.of(), convert(scene, StandConvertor.instance, ConvertToFormat.ZIP, book));
        // Names count pages in spine order from 0, c being 0. The digit after the dash matches the
        // zero-based line of each picture tag in its page: 1 for c, 1 for a, 0 for b.
        assertEquals(Map.of("0-1.jpg", "C", "1-1.png", "A", "2-0.jpg", "B"), read(dir.resolve("std.zip")));
        // The book is unpacked under java.io.tmpdir/bratarex.e2z/<name without extension>, and
        // that folder must be gone once conversion ends.
        assertFalse(new File(System.getProperty("java.io.tmpdir"), "bratarex.e2z/std").exists());
    }

    @Test
    void normalFormatPacksEveryPictureInNameOrder() throws Exception {
        List<String> entries = new ArrayList<>(List.of("mimetype", "application/epub+zip",
                "OEBPS/Styles/a.css", "body {}", "OEBPS/Text/p.xhtml", "<img src=\"../Images/img01.jpg\"/>"));
        // TreeMap keeps the expected pages in name order for comparison with read().
        Map<String, String> expected = new TreeMap<>();
        for (int i = 1; i <= 12; i++) {
            String name = String.format("img%02d", i);
            entries.addAll(List.of("OEBPS/Images/" + name + ".jpg", name));
            // 12 pictures give two-digit page names
            expected.put(String.format("%02d.jpg", i - 1), name);
        }
        File book = epub("normal.epub", entries.toArray(new String[0]));
        Scene scene = open();
        // The css and xhtml entries are not pictures and get no page; img01 is referenced by
        // p.xhtml but still appears only once.
        assertEquals(List.of(), convert(scene, NormalConvertor.instance, ConvertToFormat.CBZ, book));
        assertEquals(expected, read(dir.resolve("normal.cbz")));
    }

    @Test
    void conversionErrorsWriteNothingAndKeepTheQueue() throws Exception {
        Scene scene = open();
        // With nothing queued, convert only shows a prompt, and both buttons must be enabled again
        // afterwards.
        assertEquals(List.of(), convert(scene, StandConvertor.instance, ConvertToFormat.ZIP));
        assertFalse(fx(() -> scene.lookup("#convertBtn").isDisabled() || scene.lookup("#selectPathBtn").isDisabled()));
        assertTrue(messages().contains("请选择需要转换的epub文件"));

        // The output name is taken, so the book stays queued and the existing file keeps its
        // content.
        File taken = epub("taken.epub", "META-INF/container.xml", CONTAINER);
        Path takenZip = Files.writeString(dir.resolve("taken.zip"), "old");
        assertEquals(List.of(taken), convert(scene, StandConvertor.instance, ConvertToFormat.ZIP, taken));
        assertEquals("old", Files.readString(takenZip));
        assertTrue(messages().contains("要转换到的目标文件【" + takenZip + "】已存在"));

        // Without container.xml, StandConvertor can't read the book, so nothing is written and a
        // failure message names the format.
        File bare = epub("bare.epub", "OEBPS/Images/a.jpg", "A");
        assertEquals(List.of(bare), convert(scene, StandConvertor.instance, ConvertToFormat.ZIP, bare));
        assertFalse(Files.exists(dir.resolve("bare.zip")));
        assertTrue(messages().contains("按" + StandConvertor.instance + "格式解析失败，请确认epub来源"));

        File notes = Files.writeString(dir.resolve("notes.txt"), "text").toFile();
        // The folder listing before and after must match, so a file that is not an archive leaves
        // no output or unpack folder in dir.
        List<String> before = List.of(dir.toFile().list());
        assertEquals(List.of(notes), convert(scene, NormalConvertor.instance, ConvertToFormat.ZIP, notes));
        assertEquals(before, List.of(dir.toFile().list()));
        assertTrue(messages().contains("epub文件【" + notes + "】非法或不存在"));
    }

    @Test
    void linkOpensProjectPageInFirstBrowser() throws Exception {
        // BROWSER_LOG must name a file into which the command started by the link writes the URL;
        // deleting it first stops a stale log from passing.
        Path log = Path.of(System.getenv("BROWSER_LOG"));
        Files.deleteIfExists(log);
        Scene scene = open();
        fx(() -> {
            // The handler is called directly with a null event, so it must not read the event.
            scene.lookup("#linkLabel").getOnMouseClicked().handle(null);
            return null;
        });
        // The browser process writes the log in its own time, so the test polls for up to 10
        // seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (!Files.exists(log) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals("http://software.example/epub2zip.php", Files.readString(log).trim());
    }

    @Test
    void unzipSkipsEntryLeavingTargetFolder() throws Exception {
        // If unzip followed "../x.jpg", the file would land in dir/out/x.jpg, beside the target
        // folder instead of inside it.
        File zip = epub("evil.epub", "../x.jpg", "X", "OEBPS/a.jpg", "A");
        Path dest = dir.resolve("out/book");
        ZipUtil.unzip(zip.getPath(), dest.toString(), new ProgressBar());
        assertFalse(Files.exists(dir.resolve("out/x.jpg")));
        assertEquals("A", Files.readString(dest.resolve("OEBPS/a.jpg")));
    }

    @Test
    void standardFormatResolvesRootedPathsAndSkipsOutsideOnes() throws Exception {
        File zip = epub("rooted.epub", "META-INF/container.xml", CONTAINER,
                "OEBPS/content.opf", opf("p.xhtml"),
                "OEBPS/Text/p.xhtml", "<img src=\"/OEBPS/Images/a.jpg\"/>\n<img src=\"../../../outside.jpg\"/>",
                "OEBPS/Images/a.jpg", "A");
        Files.writeString(dir.resolve("outside.jpg"), "O");
        Path book = dir.resolve("rooted");
        ZipUtil.unzip(zip.getPath(), book.toString(), new ProgressBar());
        Path picture = book.resolve("OEBPS/Images/a.jpg");
        // The value is the full path of the unpacked picture, and the rooted src resolves from the
        // book folder, not from the page.
        assertEquals(Map.of("0-0.jpg", picture.toString()), new StandConvertor().doConvert(book.toString()));
        // no picture left: the book can't be read in this format
        Files.delete(picture);
        assertNull(new StandConvertor().doConvert(book.toString()));
    }

    /** Runs on the FX thread and waits for the result. */
    private static <T> T fx(Callable<T> task) throws Exception {
        // FutureTask lets the caller wait for a result and rethrows a failure from the task as an
        // ExecutionException; the 10-second limit fails the test instead of hanging it.
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        return future.get(10, TimeUnit.SECONDS);
    }

    /** Opens the window as the program does. */
    private static Scene open() throws Exception {
        return fx(() -> {
            // Each call makes a new Stage, which start also stores in Main.mainWindow.
            Stage stage = new Stage();
            new Main().start(stage);
            return stage.getScene();
        });
    }

    /**
     * Queues the books and chooses the formats in the window, presses convert and waits (bounded)
     * until the buttons are enabled again; returns what stays queued. The buttons must change on
     * the UI thread only.
     */
    @SuppressWarnings("unchecked")
    private static List<?> convert(Scene scene, Object format, Object formatTo, File... books) throws Exception {
        ListView<Object> listView = (ListView<Object>) scene.lookup("#listView");
        // Synchronized because the listener may add from any thread that changes the property,
        // while the test thread reads the list afterwards.
        List<Boolean> onUiThread = Collections.synchronizedList(new ArrayList<>());
        ChangeListener<Boolean> listener = (value, was, now) -> onUiThread.add(Platform.isFxApplicationThread());
        fx(() -> {
            // Added before fire so the listener sees both the disable at the start and the enable
            // at the end.
            scene.lookup("#convertBtn").disableProperty().addListener(listener);
            // The cast passes the books as the varargs array itself; setAll replaces the whole
            // queue.
            listView.getItems().setAll((Object[]) books);
            ((ChoiceBox<Object>) scene.lookup("#formatChoiceBox")).setValue(format);
            ((ChoiceBox<Object>) scene.lookup("#formatToChoiceBox")).setValue(formatTo);
            ((Button) scene.lookup("#convertBtn")).fire();
            return null;
        });
        long deadline = System.currentTimeMillis() + 30000;
        // Disabled means the conversion is still running; each check runs on the FX thread, and
        // the loop fails after 30 seconds.
        while (fx(() -> scene.lookup("#convertBtn").isDisabled())) {
            assertTrue(System.currentTimeMillis() < deadline, "conversion did not end");
            Thread.sleep(50);
        }
        fx(() -> {
            scene.lookup("#convertBtn").disableProperty().removeListener(listener);
            return null;
        });
        // Any false entry means the convert button's disabled state changed on a thread other than
        // the FX thread.
        assertFalse(onUiThread.contains(false), "buttons changed off the UI thread");
        return fx(() -> new ArrayList<>(listView.getItems()));
    }

    /** Header texts of the message boxes showing now. */
    private static List<String> messages() throws Exception {
        // A message box is any window whose scene contains a DialogPane; its header text is what
        // the tests match.
        return fx(() -> Window.getWindows().stream()
                .map(w -> w.getScene().lookup(".dialog-pane"))
                .filter(pane -> pane instanceof DialogPane)
                .map(pane -> ((DialogPane) pane).getHeaderText())
                .collect(Collectors.toList()));
    }

    /** An OPF whose spine lists the given pages of OEBPS/Text in that order. */
    private static String opf(String... pages) {
        // Each page gets a manifest item whose id is the file name and whose href is Text/<name>.
        // For example, opf("p.xhtml") gives id p.xhtml, href Text/p.xhtml and one itemref p.xhtml.
        StringBuilder sb = new StringBuilder("<package>\n<manifest>\n");
        for (String p : pages) {
            sb.append("<item id=\"").append(p).append("\" href=\"Text/").append(p).append("\"/>\n");
        }
        sb.append("</manifest>\n<spine>\n");
        for (String p : pages) {
            sb.append("<itemref idref=\"").append(p).append("\"/>\n");
        }
        return sb.append("</spine>\n</package>").toString();
    }

    /** Writes an archive of the given entries: name, content, name, content, ... */
    private File epub(String name, String... entries) throws Exception {
        File file = dir.resolve(name).toFile();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries come in pairs, so an odd count throws ArrayIndexOutOfBoundsException, and a
            // repeated name makes ZipOutputStream throw.
            for (int i = 0; i < entries.length; i += 2) {
                zos.putNextEntry(new ZipEntry(entries[i]));
                zos.write(entries[i + 1].getBytes(UTF_8));
            }
        }
        return file;
    }

    /** Entry names and contents of an archive. */
    private static Map<String, String> read(Path archive) throws Exception {
        // Sorted by entry name, so equality with Map.of or a TreeMap does not depend on archive
        // order.
        Map<String, String> entries = new TreeMap<>();
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                // Contents are decoded as UTF-8, matching how epub() encodes them.
                entries.put(e.getName(), new String(zip.getInputStream(e).readAllBytes(), UTF_8));
            }
        }
        return entries;
    }
}
