package cn.dradavo.mapzone.bean;

/**
 * One part of a project's configuration that can go into an exported package (map documents,
 * dictionaries, checks, forms, advanced settings), and whether the project has any of it.
 */
public class ExportDataConfigBean {
    private final String exportName;
    private final boolean available;

    public ExportDataConfigBean(String exportName, boolean available) {
        this.exportName = exportName;
        this.available = available;
    }

    public String getExportName() {
        return exportName;
    }

    public boolean isAvailable() {
        return available;
    }
}
