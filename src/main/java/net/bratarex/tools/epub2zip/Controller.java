/*
 * Drives the main window: the user picks epub files into a list, chooses a source layout and an
 * output format, then starts a background thread that converts the listed files one at a time. For
 * each file the thread extracts the epub into a temp folder with ZipUtil.unzip, has the chosen
 * ConvertorBase turn that folder into a map of entry names to file paths, packs that map into a
 * new archive beside the epub with ZipUtil.zip, then drops the file from the list and deletes its
 * temp folder. Any failure shows a message, re-enables both buttons and stops, leaving the failed
 * file and those after it in the list.
 */
package net.bratarex.tools.epub2zip;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.input.MouseEvent;
import javafx.stage.FileChooser;

import net.bratarex.tools.epub2zip.conv.ConvertToFormat;
import net.bratarex.tools.epub2zip.conv.ConvertorBase;

public class Controller {

    @FXML
    private Button convertBtn;

    @FXML
    private Button selectPathBtn;

    /**
     * Holds ConvertorBase items; doConvert casts the selected value to that type.
     */
    @FXML
    public ChoiceBox formatChoiceBox;

    /**
     * Holds ConvertToFormat items, whose extension names the output file.
     */
    @FXML
    public ChoiceBox formatToChoiceBox;

    @FXML
    private ProgressBar progressBar;

    /**
     * Holds File items and serves as the work queue: the worker always takes the head and removes
     * it once that file is done.
     */
    @FXML
    private ListView listView;

    /**
     * Opens a fixed web page in the system browser, choosing a launch method by OS name; any error
     * is swallowed, so a failed launch does nothing.
     */
    public void linkClicked(MouseEvent mouseEvent) {
        try {
            String url = "http://software.example/epub2zip.php";
            String osName = System.getProperty("os.name", "").toLowerCase();
            // Mac OS X
            if (osName.contains("mac os")) {
                Method openURL = Class.forName("com.apple.eio.FileManager").getDeclaredMethod("openURL", String.class);
                openURL.invoke(null, url);
            }
            // Windows
            else if (osName.startsWith("windows")) {
                Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
            }
            // Other systems: use the first known browser that is installed
            else {
                String browser = null;
                String[] browsers = { "firefox", "opera", "konqueror", "epiphany", "mozilla", "chrome", "chromium" };
                // Tries each name with "which" and stops at the first one that exits with status
                // 0.
                for (int count = 0; count < browsers.length && browser == null; count++)
                    if (Runtime.getRuntime().exec(new String[] { "which", browsers[count] }).waitFor() == 0)
                        browser = browsers[count];
                // If no listed browser is found, nothing opens.
                if (browser != null) Runtime.getRuntime().exec(new String[] { browser, url });
            }
        } catch(Exception e) {
            //ignore
        }
    }

    public void doConvert(ActionEvent actionEvent) {
        // An empty list has nothing to convert, so the thread is never started.
        if (listView.getItems().size() == 0) {
            MessageBox.showInfo("请选择需要转换的epub文件");
            return;
        }
        // Both buttons stay disabled until the run ends, so the list cannot be replaced while the
        // worker reads it.
        UIThread.setEnabled(convertBtn, false);
        UIThread.setEnabled(selectPathBtn, false);
        // Both choices are read here, before the thread starts, so changing them during a run does
        // not affect it.
        String ext = ((ConvertToFormat)formatToChoiceBox.getValue()).getExt();
        ConvertorBase conr = (ConvertorBase) formatChoiceBox.getValue();
        new Thread(() -> {
            String lastFile = "";
            while(listView.getItems().size() > 0) {
                File targetFile = (File) listView.getItems().get(0);
                // Removal is posted to the UI thread, so the head can still be the file just
                // finished; the worker waits 100 ms and checks again rather than converting it
                // twice.
                if (targetFile.getAbsolutePath().equals(lastFile)) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {}
                    continue;
                }
                // The ".epub" suffix check also guarantees the five characters stripped below are
                // exactly that suffix.
                if (!targetFile.exists() || !targetFile.getName().toLowerCase().endsWith(".epub")) {
                    MessageBox.showError("epub文件【"+targetFile+"】非法或不存在");
                    UIThread.setEnabled(convertBtn, true);
                    UIThread.setEnabled(selectPathBtn, true);
                    return;
                }
                // For "/books/a.epub" this gives "/books/a", and the output becomes "/books/a"
                // plus the chosen extension.
                String filePathWithoutExt = targetFile.getAbsolutePath().substring(0, targetFile.getAbsolutePath().length()-5);
                File targetZip = new File(filePathWithoutExt+ext);
                // An existing output is never overwritten; the run stops instead.
                if (targetZip.exists()) {
                    MessageBox.showError("要转换到的目标文件【"+targetZip+"】已存在");
                    UIThread.setEnabled(convertBtn, true);
                    UIThread.setEnabled(selectPathBtn, true);
                    return;
                }
                // Each book gets its own temp folder named after the file. If tmpdir ends with a
                // separator, "/tmp/" gives "/tmp//bratarex.e2z/a", which the next line collapses.
                String folder = System.getProperty("java.io.tmpdir") + File.separator + "bratarex.e2z" + File.separator + new File(filePathWithoutExt).getName();
                folder = folder.replace(File.separator + File.separator, File.separator);
                // Returns the epub's byte size, used as the progress total for the packing step,
                // or -1 when extracting failed.
                double totalLength = ZipUtil.unzip(targetFile.getAbsolutePath(), folder, progressBar);
                // unzip has already shown its own error.
                if (totalLength < 0) {
                    UIThread.setEnabled(convertBtn, true);
                    UIThread.setEnabled(selectPathBtn, true);
                    return;
                }
                try {
                    Thread.sleep(1);
                } catch (Exception e) {}
                // A null map means the folder did not match the chosen layout.
                Map<String, String> imgMap = conr.doConvert(folder);
                if (imgMap == null) {
                    MessageBox.showError("按"+conr+"格式解析失败，请确认epub来源");
                    UIThread.setEnabled(convertBtn, true);
                    UIThread.setEnabled(selectPathBtn, true);
                    return;
                }
                // zip has already shown its own error when it returns false.
                if (!ZipUtil.zip(imgMap, targetZip.getAbsolutePath(), totalLength, progressBar)) {
                    UIThread.setEnabled(convertBtn, true);
                    UIThread.setEnabled(selectPathBtn, true);
                    return;
                }
                Platform.runLater(() -> {
                    listView.getItems().remove(targetFile);
                });
                // Cleanup errors are ignored because the output archive is already written.
                try {
                    Thread.sleep(1);
                    //清理临时文件
                    deletefile(folder);
                } catch (Exception e) {}
                // Remembered so the loop can tell when the posted removal has not happened yet.
                lastFile = targetFile.getAbsolutePath();
            }
            // Reached only when every file converted; the bar is reset to 0 for the next run.
            UIThread.setEnabled(convertBtn, true);
            UIThread.setEnabled(selectPathBtn, true);
            MessageBox.showInfo("转换完成");
            UIThread.updateProgressBar(progressBar, 0);
        }).start();
    }

    /**
     * Null on first use, so the chooser opens in its default folder; afterwards it reopens where
     * the last selection was.
     */
    private File startSelectPath = null;
    public void doSelectPath(ActionEvent actionEvent) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("选择要转换的epub文件");
        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("epub文件", "*.epub"));
        fileChooser.setInitialDirectory(startSelectPath);
        // Returns null when the dialog is cancelled, which leaves the list unchanged.
        List<File> epubFiles = fileChooser.showOpenMultipleDialog(Main.mainWindow);
        if (epubFiles != null && epubFiles.size() > 0) {
            // Replaces the whole list instead of appending to it.
            listView.setItems(FXCollections.observableArrayList(epubFiles));
            startSelectPath = epubFiles.get(0).getParentFile();
        }
    }

    /**
     * Deletes a file, or a folder after its contents, depth first.
     */
    private static void deletefile(String delpath) {
        File file = new File(delpath);
        // 当且仅当此抽象路径名表示的文件存在且是一个目录时，返回 true
        if (!file.isDirectory()) {
            // For a path that does not exist, delete just returns false.
            file.delete();
        } else if (file.isDirectory()) {
            String[] filelist = file.list();
            if (filelist != null && filelist.length > 0) {
                for (String s : filelist) {
                    File delfile = new File(delpath + File.separator + s);
                    if (!delfile.isDirectory()) {
                        delfile.delete();
                    } else if (delfile.isDirectory()) {
                        deletefile(delpath + File.separator + s);
                    }
                }
            }
            // The folder is deleted last, once it has been emptied.
            file.delete();
        }
    }
}
