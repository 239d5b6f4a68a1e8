package belretia.jeancoutu.uploader.model;

/**
 * A row of the picker's drawer: a fixed source (Recent, All, Google Drive, Dropbox) with no path,
 * or a phone album named by its bucket with the path of its newest image.
 */
public class SourceItem {

    private String name;
    private String path;

    public SourceItem(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
