/*
 * Identity and radio-channel fields of a GSM cell, on top of the shared cell data.
 */
package com.amap.location.support.bean.cell;

public class AmapCellGsm extends AmapCell {

    public int lac;

    public int cid;

    public int psc;

    public int arfcn;

    public int bsic;
}
