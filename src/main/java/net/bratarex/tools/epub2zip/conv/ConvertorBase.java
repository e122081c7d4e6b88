package net.bratarex.tools.epub2zip.conv;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A way of reading the book's pages. toString supplies the display name.
 */
public abstract class ConvertorBase {

    // 图片扩展名，小写，不带点
    protected static final List<String> PIC_TYPES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");

    private String name;

    public ConvertorBase(String name) {
        this.name = name;
    }

    /**
     * f is the folder the book was unzipped to. Keys are entry names and values are picture
     * paths; null when this format can't read the book.
     */
    public abstract Map<String, String> doConvert(String f);

    @Override
    public String toString() {
        return name;
    }
}
