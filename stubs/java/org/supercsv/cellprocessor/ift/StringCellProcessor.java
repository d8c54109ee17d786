// Stand-in for SuperCSV 1.x's API as this project calls it (no registry serves it).
package org.supercsv.cellprocessor.ift;

/** Marks a processor that accepts string input. */
public interface StringCellProcessor extends CellProcessor {
}
