package com.velvonex.charts;

/**
 * CallBack when click bar in BarChart
 * */
public interface OnBarClickedListener {
    /**
     * This method will be invoked when a bar in chart click.
     *
     * @param index        is the index of the clicked bar.
     * @param isSelectable whether the clicked bar is selectable.
     */
    void onBarClicked(int index, boolean isSelectable);
}
