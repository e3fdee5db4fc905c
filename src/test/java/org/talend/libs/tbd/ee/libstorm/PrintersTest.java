/*
 * Redirects System.out into a byte buffer around each test and compares what PrintUtils and
 * PrintVerticalUtils print. A fixed operation context gives the partition details, and a shared
 * helper prints two rows, the second with a null description.
 */
package org.talend.libs.tbd.ee.libstorm;

import static org.junit.Assert.assertEquals;

import backtype.storm.task.TopologyContext;
import backtype.storm.tuple.Fields;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import storm.trident.operation.TridentOperationContext;
import storm.trident.tuple.TridentTupleView;

public class PrintersTest {

    /**
     * Kept so that restore can put the real stdout back; without it, later tests would print into
     * this test's buffer.
     */
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void capture() {
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void restore() {
        System.setOut(stdout);
    }

    private static final List<String> COLUMNS = Arrays.asList("id", "description");

    /** The second of four partitions. */
    private static final TridentOperationContext PARTITION = new TridentOperationContext((TopologyContext) null, null) {

        @Override
        public int getPartitionIndex() {
            // The index is printed as given, so the prefix reads "Partition 1 out of 4".
            return 1;
        }

        @Override
        public int numPartitions() {
            return 4;
        }
    };

    private void print(PrintUtils printer) {
        // prepare receives the fixed context, which is where the partition prefix comes from.
        printer.prepare(null, PARTITION);
        printer.isKeep(TridentTupleView.createFreshTuple(new Fields(COLUMNS), 2, "two"));
        printer.isKeep(TridentTupleView.createFreshTuple(new Fields(COLUMNS), 3, null));
    }

    @Test
    public void printUtilsPrintsHeaderPrefixesAndFields() {
        PrintUtils joined = new PrintUtils(";");
        joined.displayHeader(COLUMNS);
        joined.displayPartitionInfo();
        print(joined);
        PrintUtils named = new PrintUtils(", ");
        named.displayColumnName(COLUMNS);
        named.displayComponentUniqueName("tLogRow_1");
        print(named);

        // In joined mode the prefix starts the header and each row, and a null field prints as an
        // empty string.
        String partition = "Partition 1 out of 4 partitions: ";
        // In named mode each row starts with the component name and lists name: value pairs joined
        // by ", ", and a null prints as "null".
        assertEquals(String.format(partition + "id;description%n" + partition + "2;two%n" + partition + "3;%n"
                + "tLogRow_1: id: 2, description: two%ntLogRow_1: id: 3, description: null%n"), printed.toString());
    }

    @Test
    public void verticalTablePrintsANullFieldInAFrameOfOneWidth() {
        PrintVerticalUtils printer = new PrintVerticalUtils("tLogRow_1", COLUMNS);
        printer.isKeep(TridentTupleView.createFreshTuple(new Fields(COLUMNS), 1, null));

        // Splits on "\n" after trimming the trailing line break, leaving one entry per printed
        // line of the table.
        String[] lines = printed.toString().trim().split("\n");
        assertEquals("| description | null    |", lines[6]);
        // Every line has the same width as the first, so the frame stays rectangular.
        for (String line : lines) {
            assertEquals(lines[0].length(), line.length());
        }
    }
}
