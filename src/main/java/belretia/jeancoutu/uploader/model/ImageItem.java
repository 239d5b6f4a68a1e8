package belretia.jeancoutu.uploader.model;

import java.io.Serializable;

/**
 * One image that can be picked and uploaded: a phone image (media store id and path), a Google
 * Drive file (file id) or a Dropbox file (its path as id). Items travel between activities in a
 * HashSet, and ResizeImageTask changes the path of a queued item, so equality rests on the kind
 * and the id only, never on the path or the selected flag.
 */
public class ImageItem implements Serializable {

    public enum Type {
        LOCAL_FILE, DRIVE_FILE, DROPBOX_FILE
    }

    private Type type;
    private long id;
    private String fileId;
    private String name;
    private String path;
    private boolean isSelected = false;

    public ImageItem(long id, String name, String path) {
        this.type = Type.LOCAL_FILE;
        this.id = id;
        this.name = name;
        this.path = path;
    }

    public ImageItem(String fileId, Type type, String name) {
        this(fileId, type, name, null);
    }

    public ImageItem(String fileId, Type type, String name, String path) {
        this.fileId = fileId;
        this.type = type;
        this.name = name;
        this.path = path;
    }

    public Type getType() {
        return type;
    }

    public String getFileId() {
        return fileId;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ImageItem)) {
            return false;
        }
        ImageItem other = (ImageItem) o;
        return type == other.type && id == other.id
                && (fileId == null ? other.fileId == null : fileId.equals(other.fileId));
    }

    @Override
    public int hashCode() {
        int result = type.hashCode();
        result = 31 * result + (int) (id ^ (id >>> 32));
        return 31 * result + (fileId != null ? fileId.hashCode() : 0);
    }
}
