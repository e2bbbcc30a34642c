package com.amap.location.collection.collector;

import com.amap.location.collection.freshness.RssiManager;
import com.amap.location.support.bean.cell.AmapCell;
import com.amap.location.support.bean.cell.AmapCellCdma;
import com.amap.location.support.bean.cell.AmapCellGsm;
import com.amap.location.support.bean.cell.AmapCellLte;
import com.amap.location.support.bean.cell.AmapCellWcdma;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Builds the cell part of a record and keeps the main cells seen before the current one.
 */
public class CellCollector {
    private static final int MAX_HISTORY_MAIN_CELL_COUNT = 10;

    public static class CellInfo {
        public List<AmapCell> cells;
        public String operator;
        public byte radio;
        /**
         * Former main cells, newest first.
         */
        public List<AmapCell> historyMainCellList;
    }

    /**
     * This state is not locked here. FpsCollector calls build only while holding its builder lock.
     */
    private final LinkedList<AmapCell> mHistoryMainCells = new LinkedList<>();
    private AmapCell mLastMainCell;

    /**
     * When the main cell changes, the one before it goes to the front of the history; a cell that
     * is main again leaves the history, and only the newest ten are kept.
     */
    public CellInfo build(List<AmapCell> cells, String operator, byte radio) {
        AmapCell mainCell = findMainCell(cells);
        if (mainCell != null) {
            // The first main cell ever seen has no predecessor, so the history stays empty.
            if (mLastMainCell != null && !isSameCell(mLastMainCell, mainCell)) {
                mHistoryMainCells.addFirst(mLastMainCell);
            }
            // The loop walks backward so that removing by index skips nothing. It drops every copy
            // of the current cell.
            for (int i = mHistoryMainCells.size() - 1; i >= 0; i--) {
                if (isSameCell(mHistoryMainCells.get(i), mainCell)) {
                    mHistoryMainCells.remove(i);
                }
            }
            // After one addFirst the list has at most 11 entries, so this removes at most one.
            while (mHistoryMainCells.size() > MAX_HISTORY_MAIN_CELL_COUNT) {
                mHistoryMainCells.removeLast();
            }
            // A null list, or one with no main cell, leaves both the history and the last main
            // cell unchanged.
            mLastMainCell = mainCell;
        }

        CellInfo cellInfo = new CellInfo();
        // The cell list is passed on as given, without copying.
        cellInfo.cells = cells;
        cellInfo.operator = operator;
        cellInfo.radio = radio;
        // The copy keeps later builds from changing a record's history.
        cellInfo.historyMainCellList = new ArrayList<>(mHistoryMainCells);
        return cellInfo;
    }

    private static AmapCell findMainCell(List<AmapCell> cells) {
        if (cells != null) {
            for (AmapCell cell : cells) {
                if (cell != null && cell.main) {
                    return cell;
                }
            }
        }
        return null;
    }

    private static boolean isSameCell(AmapCell a, AmapCell b) {
        // The class check keeps a GSM cell and a WCDMA cell with the same lac and cid apart.
        return a.getClass() == b.getClass() && getCellKey(a) == getCellKey(b);
    }

    /**
     * The same keys as the freshness of cells uses.
     */
    private static long getCellKey(AmapCell cell) {
        if (cell instanceof AmapCellGsm) {
            return RssiManager.getCellKey(((AmapCellGsm) cell).lac, ((AmapCellGsm) cell).cid);
        } else if (cell instanceof AmapCellLte) {
            return RssiManager.getCellKey(((AmapCellLte) cell).tac, ((AmapCellLte) cell).ci);
        } else if (cell instanceof AmapCellWcdma) {
            return RssiManager.getCellKey(((AmapCellWcdma) cell).lac, ((AmapCellWcdma) cell).cid);
        } else if (cell instanceof AmapCellCdma) {
            return RssiManager.getCellKey(((AmapCellCdma) cell).nid, ((AmapCellCdma) cell).bid);
        }
        // Every other cell type gets key 0, so two such cells of the same class count as the same
        // cell.
        return 0;
    }
}
