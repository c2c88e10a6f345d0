package com.lanmetro.base.ui.widget.swipeview.transferview;

/**
 * Data of one task row in a background-task detail list.
 */
public class QBU_TransferTaskData {

    public String tittle;
    public String targetNas;
    public String startDate;
    public String path;
    /**
     * Task state; what each value means is up to the screen that fills the list.
     */
    public int statusCode;
    /**
     * Handed to the screen's image-loading listener for the row icon (a drawable id, a file item,
     * ...); null for none.
     */
    public Object imageSource;
    /**
     * The screen's own object behind the row.
     */
    public Object attached;

    public QBU_TransferTaskData(String tittle, String targetNas, String startDate, String path, int statusCode, Object imageSource, Object attached) {
        this.tittle = tittle;
        this.targetNas = targetNas;
        this.startDate = startDate;
        this.path = path;
        this.statusCode = statusCode;
        this.imageSource = imageSource;
        this.attached = attached;
    }
}
