/*
 * Builds a map from output entry names to image file paths for an unpacked EPUB directory by
 * following its package files. It reads META-INF/container.xml for full-path entries and parses
 * each package file line by line into manifest ids and hrefs. It then lists the pages in itemref
 * order and scans each page line by line for img src or image href values. Each image that exists
 * under the base directory is keyed by page and line position, so sorting the keys as text follows
 * reading order. Null means there is no container file, a container or package file could not be
 * read, or no images were found.
 */
package net.bratarex.tools.epub2zip.conv;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandConvertor extends ConvertorBase {

    public static StandConvertor instance;

    public StandConvertor() {
        super("标准格式");
        instance = this;
    }

    @Override
    public Map<String, String> doConvert(String f) {
        File containerXml = new File(f + File.separator + "META-INF" + File.separator + "container.xml");
        // Without container.xml the directory is not handled here, and null is returned before
        // anything else is read.
        if (!containerXml.exists()) {
            return null;
        }
        Map<String, String> imgMap = new HashMap<>();
        try {
            List<File> opfFiles = new ArrayList<>();
            Files.readAllLines(Paths.get(containerXml.getAbsolutePath())).stream()
                    .filter(l -> l.toLowerCase().contains("full-path"))
                    .forEach(l -> {
                        // Takes the text after the first quote that follows full-path, then cuts
                        // it at the next quote, so full-path="OEBPS/content.opf" yields
                        // OEBPS/content.opf; only the first full-path on a line is read.
                        String fn = l.substring(l.indexOf("\"", l.toLowerCase().indexOf("full-path")) + 1);
                        File opfFile = new File(f + File.separator + fn.substring(0, fn.indexOf("\"")));
                        // Package paths that resolve outside the base directory, for example
                        // through .. segments, are dropped.
                        if (isInside(f, opfFile)) {
                            opfFiles.add(opfFile);
                        }
                    });
            System.out.println("opf files : " + opfFiles);

            List<String> htmlPaths = new ArrayList<>();
            for (File opfFilePath : opfFiles) {
                List<String> descLines = Files.readAllLines(Paths.get(opfFilePath.getAbsolutePath()));
                Map<String, String> itemMap = new HashMap<>();
                List<String> refIds = new ArrayList<>();
                for (String descLine : descLines) {
                    String line = descLine.trim();
                    // Lines shorter than two characters cannot hold a tag; the rest lose their
                    // first character, normally '<', so the tag name can be tested.
                    if (line.length() < 2) {
                        continue;
                    }
                    line = line.substring(1);
                    // itemref has to be tested before item, because every itemref line also starts
                    // with item.
                    if (line.startsWith("itemref")) {
                        String idref = line.substring(line.indexOf("\"", line.toLowerCase().indexOf("idref")) + 1);
                        refIds.add(idref.substring(0, idref.indexOf("\"")));
                    } else if (line.startsWith("item")) {
                        String id = line.substring(line.indexOf("\"", line.toLowerCase().indexOf("id")) + 1);
                        String href = line.substring(line.indexOf("\"", line.toLowerCase().indexOf("href")) + 1);
                        href = href.substring(0, href.indexOf("\""));
                        // An href starting with a slash, after backslashes become slashes, is
                        // joined to the base directory; any other href resolves against the
                        // package file's folder.
                        if (href.replace("\\", "/").startsWith("/")) {
                            href = f + href;
                        } else {
                            href = opfFilePath.getParent() + File.separator + href;
                        }
                        itemMap.put(id.substring(0, id.indexOf("\"")), href);
                    }
                }
                //按itemref顺序收集页面路径，跳过清单里没有的itemref
                refIds.stream().filter(itemMap::containsKey).forEach(r -> htmlPaths.add(itemMap.get(r)));
            }
            System.out.println("page files : " + htmlPaths);

            // Page indexes are zero-padded to the digit count of the page total, e.g. 12 pages
            // give width 2, so page 3 becomes 03.
            int digitCount = (htmlPaths.size() + "").length();
            StringBuilder supplSb = new StringBuilder();
            for (int i = 0; i < digitCount; i++) {//digits count
                supplSb.append("0");
            }
            String supplStr = supplSb.toString();
            for (int pageIdx = 0; pageIdx < htmlPaths.size(); pageIdx++) {
                File html = new File(htmlPaths.get(pageIdx));
                // Pages that resolve outside the base directory are skipped without being read.
                if (!isInside(f, html)) {
                    continue;
                }
                try {
                    List<String> htmlLines = Files.readAllLines(Paths.get(html.getAbsolutePath()));
                    // Line indexes are padded to the width of the line count, as page indexes are.
                    String lineFormat = "%0" + (htmlLines.size() + "").length() + "d";
                    for (int i = 0; i < htmlLines.size(); i++) {
                        String line = htmlLines.get(i);
                        String imgPath;
                        if (line.toLowerCase().contains("<img ")) {
                            // The offset 5 skips src= and its opening quote, and the value ends at
                            // the next double quote; for image, offset 6 skips href= the same way.
                            // Only the first tag on a line is read.
                            imgPath = line.substring(line.toLowerCase().indexOf("src=", line.toLowerCase().indexOf("<img ")) + 5);
                        } else if (line.toLowerCase().contains("<image ")) {
                            imgPath = line.substring(line.toLowerCase().indexOf("href=", line.toLowerCase().indexOf("<image ")) + 6);
                        } else {
                            continue;
                        }
                        if (imgPath.startsWith("/")) {
                            imgPath = f + imgPath.substring(0, imgPath.indexOf("\""));
                        } else {
                            imgPath = html.getParent() + File.separator + imgPath.substring(0, imgPath.indexOf("\""));
                        }

                        if (isInside(f, new File(imgPath)) && new File(imgPath).exists()) {
                            // The key is the padded page index, "-", the padded line index, and the
                            // extension. For example, page 3 of 12 on line 40 of 120 gives "03-040.jpg".
                            imgMap.put(supplStr.substring(0, supplStr.length() - (pageIdx + "").length()) + pageIdx + "-" + String.format(lineFormat, i) + imgPath.substring(imgPath.lastIndexOf(".")), imgPath);
                            System.out.println("found image:" + imgPath);
                        }
                    }
                } catch (Exception e) {
                    // A page that cannot be read is reported and skipped, and images already found
                    // on other pages are kept.
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // An empty result is returned as null, the same as the failure cases.
        if (imgMap.size() == 0) {
            return null;
        }
        return imgMap;
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved before the prefix
     * test; Path.startsWith matches whole name elements, so /book2 is not inside /book. An
     * IOException counts as outside.
     */
    private static boolean isInside(String base, File file) {
        try {
            Path basePath = new File(base).getCanonicalFile().toPath();
            Path filePath = file.getCanonicalFile().toPath();
            return filePath.startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }
}
