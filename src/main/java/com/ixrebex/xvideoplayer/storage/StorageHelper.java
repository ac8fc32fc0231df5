package com.ixrebex.xvideoplayer.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's storage volumes, and which of them a file is on.
 */
public class StorageHelper {

    public static class StorageVolume {
        private final String uuid;
        private final boolean primary;
        private final String path;

        StorageVolume(String uuid, boolean primary, String path) {
            this.uuid = uuid;
            this.primary = primary;
            this.path = path;
        }

        public String getUuid() {
            return uuid;
        }

        public boolean isPrimary() {
            return primary;
        }

        public String getPath() {
            return path;
        }

        @Override
        public String toString() {
            return "StorageVolume{uuid=" + uuid + ", primary=" + primary + ", path=" + path + "}";
        }
    }

    public static List<StorageVolume> getVolumes(Context context) {
        List<StorageVolume> volumes = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Before API 30 a volume's root is found from the app's folder on it; a removable
            // volume's root folder is named after its uuid.
            for (File dir : context.getExternalFilesDirs(null)) {
                if (dir == null) {
                    continue;
                }
                String path = dir.getAbsolutePath();
                int index = path.indexOf("/Android/data/");
                String root = index == -1 ? path : path.substring(0, index);
                boolean primary = !Environment.isExternalStorageRemovable(dir);
                volumes.add(new StorageVolume(primary ? null : new File(root).getName(), primary, root));
            }
            return volumes;
        }
        StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (manager == null) {
            return volumes;
        }
        for (android.os.storage.StorageVolume volume : manager.getStorageVolumes()) {
            File directory = volume.getDirectory();
            volumes.add(new StorageVolume(volume.getUuid(), volume.isPrimary(),
                    directory == null ? null : directory.getAbsolutePath()));
        }
        return volumes;
    }

    /**
     * True when path is on a removable volume. Then parts[0] is the volume's uuid, parts[1] its
     * root folder, shown to the user, and parts[2] the path of its document tree uri,
     * "/tree/uuid:".
     */
    public static boolean resolveVolume(Context context, String path, String[] parts) {
        if (path == null) {
            return false;
        }
        for (StorageVolume volume : getVolumes(context)) {
            if (volume.isPrimary() || volume.getUuid() == null || volume.getPath() == null) {
                continue;
            }
            if (path.startsWith(volume.getPath() + File.separator)) {
                parts[0] = volume.getUuid();
                parts[1] = volume.getPath();
                parts[2] = "/tree/" + volume.getUuid() + ":";
                return true;
            }
        }
        return false;
    }

    public static boolean resolveFileVolume(Context context, File file, String[] parts) {
        return resolveVolume(context, file.getAbsolutePath(), parts);
    }
}
