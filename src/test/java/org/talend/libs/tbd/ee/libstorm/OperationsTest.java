/*
 * Calls Trident operations directly, without a topology. The spout emits into a collector that
 * records each row, filters are checked through isKeep on fresh tuples of (first field, "x"), and
 * the function goes through execute. The results are compared as compact strings: list toString
 * output, or one 'y' or 'n' per tuple.
 */
package org.talend.libs.tbd.ee.libstorm;

import static org.junit.Assert.assertEquals;

import backtype.storm.tuple.Fields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.talend.libs.tbd.ee.libstorm.example.Example;

import storm.trident.operation.BaseFilter;
import storm.trident.operation.TridentCollector;
import storm.trident.tuple.TridentTupleView;

public class OperationsTest {

    private static final Fields FIELDS = new Fields("id", "name");

    /** Collects what an operation emits, one list of values a tuple. */
    private static class Emitted implements TridentCollector {

        /**
         * Each entry is the list of values from one emit call.
         */
        final List<List<Object>> rows = new ArrayList<List<Object>>();

        @Override
        public void emit(List<Object> values) {
            rows.add(values);
        }

        /**
         * Errors are dropped; the checks rely only on the emitted rows.
         */
        @Override
        public void reportError(Throwable t) {
        }
    }

    /**
     * Emits batches with ids 1 up to the given count into one collector and returns the rows
     * collected across all of them.
     */
    private static String emitBatches(TRowGeneratorSpout spout, int batches) {
        Emitted emitted = new Emitted();
        for (int batch = 1; batch <= batches; batch++) {
            spout.emitBatch(batch, emitted);
        }
        return emitted.rows.toString();
    }

    @Test
    public void rowGeneratorEmitsOneRowABatchInGeneratorOrderUpToItsCap() throws Exception {
        List<AbstractFieldGenerator> generators = Arrays.<AbstractFieldGenerator> asList(new Example.IdSequence(),
                new Example.NameSequence());
        // A cap of 2 lets only the first two batches emit, one row each; batches 3 and 4 add
        // nothing.
        assertEquals("[[1, name1], [2, name2]]", emitBatches(new TRowGeneratorSpout(FIELDS, generators, 2), 4));
        // The same generator instances are reused, so the uncapped spout continues at 3, giving
        // one row for each of its three batches.
        assertEquals("[[3, name3], [4, name4], [5, name5]]", emitBatches(new TRowGeneratorSpout(FIELDS, generators), 3));
    }

    private static String keeps(BaseFilter filter, Object... firstFields) {
        StringBuilder keeps = new StringBuilder();
        for (Object firstField : firstFields) {
            // Only the first field varies; the second is always "x".
            keeps.append(filter.isKeep(TridentTupleView.createFreshTuple(FIELDS, firstField, "x")) ? 'y' : 'n');
        }
        return keeps.toString();
    }

    @Test
    public void filterUtilsComparesTheFirstFieldOfTheSameClass() {
        // Each operator compares the first field with 5 for the inputs 4, 5 and 6; for "<=", 4 and
        // 5 pass and 6 fails, giving "yyn"; the unrecognized "=>" keeps nothing.
        String[][] operators = { { "==", "nyn" }, { "!=", "yny" }, { "<=", "yyn" }, { "<", "ynn" }, { ">=", "nyy" },
                { ">", "nny" }, { "=>", "nnn" } };
        for (String[] operator : operators) {
            assertEquals(operator[0], operator[1], keeps(new FilterUtils<Integer>(5, operator[0]), 4, 5, 6));
        }
        // A Long against an Integer value keeps nothing, even with "!=".
        assertEquals("n", keeps(new FilterUtils<Integer>(5, "!="), 4L));
    }

    @Test
    public void filterUncomparableUtilsTestsEquality() {
        assertEquals("yn", keeps(new FilterUncomparableUtils("a", "=="), "a", "b"));
        // The Character 'b' differs in class from the String "a" and is not kept under "!=".
        assertEquals("nyn", keeps(new FilterUncomparableUtils("a", "!="), "a", "b", 'b'));
    }

    @Test
    public void moduloFilterKeepsMultiplesIncludingNegativeOnes() {
        // Remainder zero decides: -6 and 9 are kept; -7 and 4 are not.
        assertEquals("yynn", keeps(new ModuloFilter(3), -6, 9, -7, 4));
    }

    @Test
    public void addErrorMessageAppendsTheMessageAsOneField() {
        Emitted emitted = new Emitted();
        // Only the message is emitted, as a single value; the input fields are not passed on.
        new AddErrorMessage("rejected").execute(TridentTupleView.createFreshTuple(FIELDS, 1, "x"), emitted);
        assertEquals("[[rejected]]", emitted.rows.toString());
    }
}
