/*
 * Debug filter that prints each tuple as a boxed two-column key/value table on standard output and
 * keeps every tuple. The constructor fixes the key column width from the column names. prepare
 * records the partition index and count used in the title. isKeep sizes the value column from the
 * tuple, then print builds the whole table in one StringBuilder. Column names are matched to tuple
 * fields by position.
 */
package org.talend.libs.tbd.ee.libstorm;

import java.util.List;
import java.util.Map;

import storm.trident.operation.BaseFilter;
import storm.trident.operation.TridentOperationContext;
import storm.trident.tuple.TridentTuple;

/**
 * A Filter class used to print component partial outputs in the console for debugging purpose
 */
public class PrintVerticalUtils extends BaseFilter {

    private static final long serialVersionUID = 1L;

    private int columnWidth;
    private int partitionIndex;
    private int numPartitions;
    private List<String> columnNames;
    private String uniqueName;

    String[] des_top = { ".", "-" };
    String[] des_data = { "-", "+" };
    String[] des_frame = { "|" };

    public PrintVerticalUtils(String uniqueName, List<String> columns) {
        this.uniqueName = uniqueName;
        this.columnNames = columns;
        // The key column is at least 5 wide and grows to the longest name; for example, the names
        // "id" and "customer" give 8.
        this.columnWidth = 5;
        for (String column: columns) {
            if (this.columnWidth < column.length()) {
                this.columnWidth = column.length();
            }
        }
        this.partitionIndex = 0;
        this.numPartitions = 0;

    }

    @SuppressWarnings("rawtypes")
    @Override
    public void prepare(Map conf, TridentOperationContext context) {
        partitionIndex = context.getPartitionIndex();
        numPartitions = context.numPartitions();
    }

    @Override
    public boolean isKeep(TridentTuple tuple) {
        // The value column starts at 7 and grows to the longest value's string form, where null
        // counts as "null". For example, the values 42 and "hello world" give 11.
        int dataWidth = 7;
        for (int i = 0; i < tuple.size(); i++) {
            if (dataWidth < String.valueOf(tuple.getValue(i)).length()) {
                dataWidth = String.valueOf(tuple.getValue(i)).length();
            }
        }
        print(tuple, dataWidth);

        return true;
    }

    public void print(TridentTuple tuple, int dataWidth) {
        StringBuilder sb = new StringBuilder();

        String title = "node " + uniqueName + " #" + partitionIndex + " of " + numPartitions;

        // The inner width is the key cell (columnWidth+2), the middle separator (1) and the value
        // cell (dataWidth+2). That makes columnWidth+dataWidth+5, the same width as the ruled
        // lines.
        int totalWidth = dataWidth + columnWidth + 5;

        // Header
        sb.append(des_top[0]);
        for (int i = 0; i < totalWidth; i++) {
            sb.append(des_top[1]);
        }
        sb.append(des_top[0] + "\n");

        sb.append(des_frame[0]);
        // The title is centred, with the odd space going to the right. For example, totalWidth 20
        // and a title of length 15 give 2 spaces on the left and 3 on the right. A title wider
        // than totalWidth gets no padding and runs past the box.
        int emptyCenterWidth = (totalWidth - title.length()) / 2;
        for (int i = 0; i < emptyCenterWidth; i++) {
            sb.append(" ");
        }
        sb.append(title);
        for (int i = 0; i < totalWidth - emptyCenterWidth - title.length(); i++) {
            sb.append(" ");
        }
        sb.append(des_frame[0] + "\n");

        // Column titles
        printLine(sb, dataWidth);
        sb.append(des_frame[0] + " key");
        // " key" plus columnWidth-2 spaces fills columnWidth+2 characters, matching printLine's
        // dashes. Likewise, " value" plus dataWidth-4 spaces fills dataWidth+2.
        for (int i = 0; i < (columnWidth - 2); i++) {
            sb.append(" ");
        }
        sb.append(des_frame[0] + " value");
        for (int i = 0; i < (dataWidth - 4); i++) {
            sb.append(" ");
        }
        sb.append(des_frame[0] + "\n");
        printLine(sb, dataWidth);

        // Data
        for (int iterator = 0; iterator < tuple.size(); iterator++) {
            // A null field is printed as "null" through string concatenation. That is why the null
            // branch pads with dataWidth-3 spaces, giving the same dataWidth+2 cell as other
            // values.
            String stringValue = tuple.getValue(iterator) == null ? null : tuple.getValue(iterator).toString();

            // Requires at least as many column names as the tuple has fields, because names are
            // looked up by field index.
            sb.append(des_frame[0] + " " + columnNames.get(iterator).toString());
            for (int j = 0; j < (columnWidth - columnNames.get(iterator).toString().length() + 1); j++) {
                sb.append(" ");
            }
            sb.append(des_frame[0] + " " + stringValue);
            if (stringValue == null) {
                for (int k = 0; k < (dataWidth - 3); k++) {
                    sb.append(" ");
                }
            } else {
                for (int k = 0; k < (dataWidth - stringValue.length() + 1); k++) {
                    sb.append(" ");
                }
            }
            sb.append(des_frame[0] + "\n");
        }
        printLine(sb, dataWidth);

        // Print the whole table at once
        System.out.println(sb.toString());
    }

    /**
     * Draws a rule made of "+", columnWidth+2 dashes, "+", dataWidth+2 dashes and "+". The two
     * dash runs match the cell widths every table row uses.
     */
    public void printLine(StringBuilder sb, int dataWidth) {
        sb.append(des_data[1]);
        for (int i = 0; i < columnWidth + 2; i++) {
            sb.append(des_data[0]);
        }
        sb.append(des_data[1]);
        for (int i = 0; i < dataWidth + 2; i++) {
            sb.append(des_data[0]);
        }
        sb.append(des_data[1] + "\n");
    }
}
