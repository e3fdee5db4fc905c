/*
 * Trident query function that reads the tuple list held in a MemoryMapState and emits the values
 * of each stored tuple. batchRetrieve returns one list per query tuple, and execute then drains
 * that list.
 */
package org.talend.libs.tbd.ee.libstorm;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import storm.trident.operation.TridentCollector;
import storm.trident.state.BaseQueryFunction;
import storm.trident.testing.MemoryMapState;
import storm.trident.tuple.TridentTuple;

/**
 * Query function returning the tuples stored in a memory map state and emitting them.
 */
public class MemoryMapStateGet extends BaseQueryFunction<MemoryMapState<LinkedList<TridentTuple>>, LinkedList<TridentTuple>> {

    private static final long serialVersionUID = 1L;
    public MemoryMapStateGet() {
    }

    @Override
    public List<LinkedList<TridentTuple>> batchRetrieve(MemoryMapState<LinkedList<TridentTuple>> state,
            List<TridentTuple> args) {

        List<LinkedList<TridentTuple>> ret = new ArrayList<LinkedList<TridentTuple>>();
        for (int i = 0; i < args.size(); i++) {
            // When the state holds tuples, each query tuple in the batch gets the list from
            // state.get(). Otherwise it gets a fresh empty list, and execute emits nothing for it.
            if (state.getTuples().hasNext()) {
                ret.add(state.get());
            } else {
                ret.add(new LinkedList<TridentTuple>());
            }
        }
        return ret;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void execute(TridentTuple tuple, LinkedList<TridentTuple> tuplesIterator, TridentCollector collector) {
        // pop takes from the front, so tuples are emitted in the order they were stored. The list
        // passed in is emptied as it goes.
        while (tuplesIterator.size() > 0) {
            collector.emit(tuplesIterator.pop().getValues());
        }
    }
}
