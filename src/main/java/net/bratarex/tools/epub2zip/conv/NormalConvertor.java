package net.bratarex.tools.epub2zip.conv;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NormalConvertor extends ConvertorBase {

    public static NormalConvertor instance;

    public NormalConvertor() {
        super("通用格式");
        instance = this;
    }

    @Override
    public Map<String, String> doConvert(String f) {
        ArrayList<String> fileList = new ArrayList<>();
        listFiles(fileList, new File(f));

        // Zero-pad page keys to the width of the file count so the names sort in page order. For
        // example, 120 images give width 3 and keys "000" to "119".
        int digitCount = (fileList.size() + "").length();
        StringBuilder supplSb = new StringBuilder();
        for (int i = 0; i < digitCount; i++) {//digits count
            supplSb.append("0");
        }
        String supplStr = supplSb.toString();
        Map<String, String> imgMap = new HashMap<>();
        for (int i = 0; i < fileList.size(); i++) {
            // Left-pads the index. For example, i=7 at width 3 gives "00" + "7" = "007".
            String pageIndex = supplStr.substring(0, supplStr.length() - (i + "").length()) + i;
            // The key keeps the source file's extension, taken from its last dot. Page order
            // follows the order in which files were collected, which is by path name.
            imgMap.put(pageIndex + fileList.get(i).substring(fileList.get(i).lastIndexOf(".")), fileList.get(i));
        }
        return imgMap;
    }

    /**
     * 递归方式获取指定路径下所有图片文件路径
     */
    private static void listFiles(List<String> fileList, File f) {
        // Only files whose lower-cased extension is in PIC_TYPES are kept. Directories are walked
        // recursively.
        if (f.isFile()) {
            String extName = f.getName().substring(f.getName().lastIndexOf(".") + 1).toLowerCase();
            if (PIC_TYPES.contains(extName)) {
                fileList.add(f.getAbsolutePath());
            }
        } else if (f.isDirectory()) {
            // File.listFiles is not sorted, so entries are walked in name order; it returns null
            // when a directory cannot be read.
            File[] subFiles = f.listFiles();
            if (subFiles != null && subFiles.length > 0) {
                Arrays.sort(subFiles);
                for (File subFile : subFiles) {
                    listFiles(fileList, subFile);
                }
            }
        }
    }

}
