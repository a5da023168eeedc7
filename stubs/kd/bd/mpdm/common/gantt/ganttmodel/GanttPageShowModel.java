// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.math.BigDecimal;

/** How the gantt page shows; a list plugin caches it as "defaultPageShowSet" and the gantt sends it with its data. */
public class GanttPageShowModel {
    private Boolean isTaskBorderShow;
    private Boolean isLineShow;
    private Boolean isRowCheckBoxShow;
    private Boolean normalBarsShow;
    private Boolean weekedBgShow;
    private Boolean isVerticalMode;
    private BigDecimal cellScale;

    public void setIsTaskBorderShow(Boolean isTaskBorderShow) {
        this.isTaskBorderShow = isTaskBorderShow;
    }

    public void setIsLineShow(Boolean isLineShow) {
        this.isLineShow = isLineShow;
    }

    public Boolean getIsRowCheckBoxShow() {
        return isRowCheckBoxShow;
    }

    public void setIsRowCheckBoxShow(Boolean isRowCheckBoxShow) {
        this.isRowCheckBoxShow = isRowCheckBoxShow;
    }

    public void setNormalBarsShow(Boolean normalBarsShow) {
        this.normalBarsShow = normalBarsShow;
    }

    public Boolean getWeekedBgShow() {
        return weekedBgShow;
    }

    public void setWeekedBgShow(Boolean weekedBgShow) {
        this.weekedBgShow = weekedBgShow;
    }

    public void setIsVerticalMode(Boolean isVerticalMode) {
        this.isVerticalMode = isVerticalMode;
    }

    public void setCellScale(BigDecimal cellScale) {
        this.cellScale = cellScale;
    }
}
