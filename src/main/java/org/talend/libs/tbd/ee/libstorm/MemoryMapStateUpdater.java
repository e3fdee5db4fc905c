/*
 * Trident state updater that appends every tuple of each batch to a single list kept in a
 * MemoryMapState. MemoryMapStateGet reads that list back.
 */
package org.talend.libs.tbd.ee.libstorm;

import java.util.LinkedList;
import java.util.List;

import storm.trident.operation.TridentCollector;
import storm.trident.state.BaseStateUpdater;
import storm.trident.testing.MemoryMapState;
import storm.trident.tuple.TridentTuple;

/**
 * The updater state class for memory map
 */
public class MemoryMapStateUpdater extends BaseStateUpdater<MemoryMapState<LinkedList<TridentTuple>>> {

    private static final long serialVersionUID = 1L;
    
    public MemoryMapStateUpdater() {
    }

    @Override
    public void updateState(MemoryMapState<LinkedList<TridentTuple>> state, List<TridentTuple> tuples,
            TridentCollector collector) {
        LinkedList<TridentTuple> fieldsList;
        fieldsList = state.get();
        // On the first batch nothing is stored yet, so an empty list is stored before appending.
        // Later batches append to the list returned by get.
        if (fieldsList == null) {
            fieldsList = new LinkedList<TridentTuple>();
            state.set(fieldsList);
        }

        // append all tuples of the batch
        fieldsList.addAll(tuples);
    }
}
