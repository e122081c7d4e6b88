/*
 * Pairs an output file extension with a display label, and provides shared zip and cbz instances;
 * getExt supplies the suffix while toString yields the label.
 */
package net.bratarex.tools.epub2zip.conv;

public class ConvertToFormat {

    public static ConvertToFormat ZIP = new ConvertToFormat(".zip", "zip压缩包");
    public static ConvertToFormat CBZ = new ConvertToFormat(".cbz", "cbz电子漫画格式");

    private String ext;
    private String name;

    public ConvertToFormat(String ext, String name) {
        this.ext = ext;
        this.name = name;
    }

    public String getExt() {
        return ext;
    }

    @Override
    public String toString() {
        return name;
    }

}
