package com.amap.location.support.bean.cell;

/**
 * Filled from either the cell-info or the cell-location CDMA identity.
 */
public class AmapCellCdma extends AmapCell {

    public int sid;

    public int nid;

    public int bid;

    /**
     * Base station latitude and longitude, in the units the platform gives them.
     */
    public int latitude;

    public int longitude;
}
