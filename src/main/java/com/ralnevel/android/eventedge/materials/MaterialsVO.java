/*
 * Carries one material row from MaterialsDAO to the screens: id, title, file name and download
 * flag behind accessors, plus fk_feature_id as a public field the DAO writes directly.
 */
package com.ralnevel.android.eventedge.materials;

/**
 * One material (an event_materials row).
 */
public class MaterialsVO {

    private String title;
    private String file;
    private long material_id;
    /**
     * The 0/1 flag written by MaterialsDAO, where 1 means the file was found on disk or the
     * material was marked downloaded.
     */
    private int downloadStatus;

    public long fk_feature_id;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public long getMaterial_id() {
        return material_id;
    }

    public void setMaterial_id(long material_id) {
        this.material_id = material_id;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }
}
