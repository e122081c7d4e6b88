/*
 * Extracts an epub into a temp folder and packs a chosen set of files into a new archive, driving
 * one shared progress bar across both steps: extraction fills 0 to 0.48 and packing 0.5 to 1.0.
 * Both steps report their own errors through message boxes, so callers only check the result, -1
 * from unzip or false from zip. Before extracting, unzip empties its destination with a recursive
 * delete so files left from an earlier run do not mix in.
 */
package net.bratarex.tools.epub2zip;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javafx.scene.control.ProgressBar;

public class ZipUtil {

    /**
     * Map keys are entry names and values are source file paths. A failing entry is reported and
     * skipped. Progress runs from 0.5 to 1.0: 30 of 60 bytes gives 0.75. False when the archive
     * could not be written, which is already reported.
     */
    public static boolean zip(Map<String, String> imgMap, String targetZip, double totalLength, ProgressBar pb) {
        // Bytes read from source files so far, used with totalLength to place the bar.
        double doneLength = 0;
        try (FileOutputStream fos = new FileOutputStream(targetZip);
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            // Entries are written in the map's iteration order.
            for (Map.Entry<String, String> fileEntry : imgMap.entrySet()) {
                try {
                    // 加入zip包
                    zos.putNextEntry(new ZipEntry(fileEntry.getKey()));
                    byte[] bytes = Files.readAllBytes(Paths.get(fileEntry.getValue()));
                    zos.write(bytes, 0, bytes.length);
                    zos.closeEntry();
                    doneLength += bytes.length;
                    UIThread.updateProgressBar(pb, (doneLength / totalLength) * 0.5 + 0.5);
                } catch (Exception e) {
                    MessageBox.showError("打包文件["+fileEntry+"]失败：" + e.getMessage());
                }
            }
        } catch(Exception ex) {
            MessageBox.showError("打包时遭遇未知错误：" + ex.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Returns the epub's byte size, or -1 when extracting failed, which is already reported.
     */
    public static double unzip(String zipFilePath, String destDirectory, ProgressBar pb) {
        File destDir = new File(destDirectory);
        // Clears whatever an earlier run left, so mkdirs below creates a fresh folder.
        deletefile(destDir.getAbsolutePath());
        // mkdirs also returns false when the old folder could not be removed.
        if (!destDir.mkdirs()) {
            MessageBox.showError("临时目录没有写入权限");
            return -1;
        }
        // The compressed file size is the progress total here, and it is returned so zip can reuse
        // it.
        double totalLength = new File(zipFilePath).length();
        double doneLength = 0;
        try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFilePath))) {
            ZipEntry entry = zipIn.getNextEntry();
            // iterates over entries in the zip file
            while (entry != null) {
                // Entry names use "/" and are joined onto the destination path as they stand.
                File targetFile = new File(destDir.getAbsolutePath() + File.separator + entry.getName());
                // skip entries whose path would leave the target folder
                if (!targetFile.toPath().normalize().startsWith(destDir.getAbsoluteFile().toPath().normalize())) {
                    zipIn.closeEntry();
                    entry = zipIn.getNextEntry();
                    continue;
                }
                if (entry.isDirectory()) {
                    // 如果是目录
                    targetFile.mkdirs();
                } else {
                    // 如果是文件
                    BufferedOutputStream bos = null;
                    try {
                        // Parent folders are created here because an archive may list files
                        // without separate directory entries.
                        targetFile.getParentFile().mkdirs();
                        bos = new BufferedOutputStream(new FileOutputStream(targetFile));
                        byte[] bytesIn = new byte[4096];
                        int read = 0;
                        // read returns -1 at the end of each entry, which ends this loop.
                        while ((read = zipIn.read(bytesIn)) > 0) {
                            bos.write(bytesIn, 0, read);
                            doneLength += read;
                            // With 2400 of 5000 bytes done, the bar shows 0.48 times 0.48, about
                            // 0.23.
                            UIThread.updateProgressBar(pb, (doneLength / totalLength) * 0.48);
                        }
                        // Buffered bytes are written here, so a failure is caught below.
                        bos.flush();
                    } catch (Exception e) {
                        // 目标文件夹无权写入
                        e.printStackTrace();
                        MessageBox.showError("目标文件夹没有写入权限");
                        // Extraction stops at the first file that cannot be written; finally still
                        // closes the output stream.
                        return -1;
                    } finally {
                        if (bos != null) {
                            try { bos.close(); } catch (Exception ignore) {};
                        }
                    }
                }
                // Moves to the next entry; a null entry ends the loop.
                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
            }
        } catch (Exception e) {
            MessageBox.showError("解析时遭遇未知错误：" + e.getMessage());
            return -1;
        }
        return totalLength;
    }

    /**
     * Recursive delete like Controller's; errors, including a folder that cannot be listed, are
     * printed and stop the deletion.
     */
    private static void deletefile(String delpath) {
        try {
            File file = new File(delpath);
            // 当且仅当此抽象路径名表示的文件存在且是一个目录时，返回 true
            if (!file.isDirectory()) {
                // A missing path is not a directory, so delete here just returns false.
                file.delete();
            } else if (file.isDirectory()) {
                String[] filelist = file.list();
                for (int i = 0; i < filelist.length; i++) {
                    File delfile = new File(delpath + File.separator + filelist[i]);
                    if (!delfile.isDirectory()) {
                        delfile.delete();
                    } else if (delfile.isDirectory()) {
                        deletefile(delpath + File.separator + filelist[i]);
                    }
                }
                // A folder can only be deleted once empty, so it goes after its contents.
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
