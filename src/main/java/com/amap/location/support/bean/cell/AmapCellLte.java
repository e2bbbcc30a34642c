/*
 * Identity and radio-channel fields of an LTE cell, on top of the shared cell data.
 */
package com.amap.location.support.bean.cell;

public class AmapCellLte extends AmapCell {

    public int tac;

    public int ci;

    public int pci;

    public int earfcn;
}
