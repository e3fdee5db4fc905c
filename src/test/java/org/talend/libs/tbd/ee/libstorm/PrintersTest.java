package org.talend.libs.tbd.ee.libstorm;

import static org.junit.Assert.assertEquals;

import backtype.storm.tuple.Fields;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import storm.trident.tuple.TridentTupleView;

public class PrintersTest {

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

    @Test
    public void verticalTablePrintsANullFieldInAFrameOfOneWidth() {
        PrintVerticalUtils printer = new PrintVerticalUtils("tLogRow_1", Arrays.asList("id", "description"));
        printer.isKeep(TridentTupleView.createFreshTuple(new Fields("id", "description"), 1, null));

        String[] lines = printed.toString().trim().split("\n");
        assertEquals("| description | null    |", lines[6]);
        for (String line : lines) {
            assertEquals(lines[0].length(), line.length());
        }
    }
}
