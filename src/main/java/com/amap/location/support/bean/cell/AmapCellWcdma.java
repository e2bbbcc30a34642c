/*
 * Identity and radio-channel fields of a WCDMA cell, on top of the shared cell data.
 */
package com.amap.location.support.bean.cell;

public class AmapCellWcdma extends AmapCell {

    public int lac;

    public int cid;

    public int psc;

    public int uarfcn;
}
