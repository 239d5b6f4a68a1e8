/*
 * Holds one lazily created, process-wide Drive client; getDriveService returns null until
 * setDriveService has stored one, and GetDriveImagesTask reads it from here.
 */
package belretia.jeancoutu.uploader.drive;

import com.google.api.services.drive.Drive;

public class DriveService {
    private static DriveService instance;

    private Drive driveService;

    protected DriveService() {
    }

    public static DriveService getInstance() {
        if (instance == null) {
            instance = new DriveService();
        }
        return instance;
    }

    public Drive getDriveService() {
        return driveService;
    }

    public void setDriveService(Drive driveService) {
        this.driveService = driveService;
    }
}
