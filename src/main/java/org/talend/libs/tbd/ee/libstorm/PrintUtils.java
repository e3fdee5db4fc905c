package org.talend.libs.tbd.ee.libstorm;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import storm.trident.operation.BaseFilter;
import storm.trident.operation.TridentOperationContext;
import storm.trident.tuple.TridentTuple;

/**
 * A Filter class used to print component outputs in the console for debugging purpose
 */
public class PrintUtils extends BaseFilter {

    private static final long serialVersionUID = 1L;

    private HashMap<String, Integer> fixedLength;
    private String fieldSeparator;
    /**
     * Stay 0 until prepare reads them from the operation context.
     */
    private int partitionIndex;
    private int numPartitions;
    private boolean displayHeader;
    private boolean displayComponentUniqueName;
    private boolean displayColumnName;
    private boolean displayPartitionInfo;
    private boolean useFixedLength;
    private List<String> columnNames;
    private String name;

    /**
     * @param fieldSeparator: the char to use to separate the fields in output
     */
    public PrintUtils(String fieldSeparator) {
        this.fieldSeparator = fieldSeparator;
        this.fixedLength = null;
        this.columnNames = null;
        this.partitionIndex = 0;
        this.numPartitions = 0;
        this.displayHeader = false;
        this.displayColumnName = false;
        this.useFixedLength = false;
        this.displayComponentUniqueName = false;
        this.displayPartitionInfo = false;
    }

    /**
     * Used to display the output columns
     * 
     * @param columnName
     */
    public void displayHeader(List<String> columnName) {
        // Shares columnNames with displayColumnName, so whichever call comes last supplies the
        // names for both.
        this.displayHeader = true;
        this.columnNames = columnName;
    }

    /**
     * Used for displaying the output columns with the corresponding value on the same line
     * 
     * @param columnName
     */
    public void displayColumnName(List<String> columnName) {
        this.displayColumnName = true;
        this.columnNames = columnName;
    }

    /**
     * Set the fixed length output flag
     */
    public void forceFixedLength() {
        this.useFixedLength = true;
    }

    /**
     * Display component unique name before every printed line
     * 
     * @param componentUniqueName
     */
    public void displayComponentUniqueName(String componentUniqueName) {
        this.displayComponentUniqueName = true;
        this.name = componentUniqueName;
    }

    /**
     * Display the partition information for every line
     */
    public void displayPartitionInfo() {
        this.displayPartitionInfo = true;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void prepare(Map conf, TridentOperationContext context) {
        partitionIndex = context.getPartitionIndex();
        numPartitions = context.numPartitions();

        // Runs in prepare, so the header is printed once per partition, e.g. four times for four
        // partitions.
        if (this.displayHeader == true) {
            if (displayPartitionInfo) {
                System.out.print("Partition " + partitionIndex + " out of " + numPartitions + " partitions: ");
            }

            System.out.println(StringUtils.join(columnNames, fieldSeparator));
            System.out.flush();
        }

    }

    private void printFieldWithColumnName(TridentTuple tuple) {
        // A tuple whose field count differs from the names prints nothing more than the name and
        // partition prefix already printed by isKeep, and ends that line.
        if (columnNames.size() != tuple.size() ) {
            System.out.println();
            return;
        }
        Iterator<String> columnNameIterator = columnNames.iterator();
        Iterator<Object> tupleIterator = tuple.iterator();

        // print each fieldName / fieldValue pair on one line, separated by the field separator
        if (tupleIterator.hasNext()) {
            do {
                String columnName = columnNameIterator.next();
                Object tupleObject = tupleIterator.next();
                System.out.print(columnName + ": " + tupleObject);

                if (tupleIterator.hasNext() == true) {
                    System.out.print(this.fieldSeparator);
                } else {
                    System.out.println();
                    break;
                }
            } while (true);
        } else {
            // Reached only when both the column names and the tuple are empty.
            System.out.println("Empty");
        }

    }

    @Override
    public boolean isKeep(TridentTuple tuple) {
        // Prefix order on each line: component name, then partition info, then the fields.
        if (displayComponentUniqueName) {
        	System.out.print(name + ": ");
        }

        if (displayPartitionInfo) {
            System.out.print("Partition " + partitionIndex + " out of " + numPartitions + " partitions: ");
        }
        if (displayColumnName) {
            printFieldWithColumnName(tuple);
            System.out.flush();
        } else {
            // Joins the fields with the separator; StringUtils.join writes null fields as empty
            // text.
            System.out.println(StringUtils.join(tuple, fieldSeparator));
            System.out.flush();
        }
        // Always keeps the tuple; this filter only prints.
        return true;
    }

}
