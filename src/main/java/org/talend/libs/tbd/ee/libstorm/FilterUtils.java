package org.talend.libs.tbd.ee.libstorm;

import storm.trident.operation.BaseFilter;
import storm.trident.tuple.TridentTuple;

/**
 * A filter used to compare the first field of a tuple with a Comparable reference value.
 * 
 */
@SuppressWarnings("serial")
public class FilterUtils<T extends Comparable<T>> extends BaseFilter {

    private static final long serialVersionUID = 1L;
    private T ref;
    private String comparator;

    
    /**
     * Filter comparable objects
     * 
     * @param ref is the value to compare with
     * @param comparator Can be one of { "==", "!=",  "<=", "<" ,">=", ">" }
     */
    public FilterUtils(T ref, String comparator) {
        this.ref = ref;
        this.comparator = comparator;
    }


    /**
     * The exact class check makes the unchecked cast below hold; a first field of another class is
     * rejected for every operator, including "!=".
     */
    public boolean isKeep(TridentTuple tuple) {
        if (tuple.getValue(0).getClass() != ref.getClass()) {
            return false;
        }

        T currentObject = (T) tuple.getValue(0);
        // Only the sign of compareTo is used, so "==" follows compareTo rather than equals, e.g.
        // BigDecimal 1.0 and 1.00 count as equal. An unknown operator rejects every tuple.
        if (comparator.equals("==")) {
            return currentObject.compareTo(ref) == 0;
        } else if (comparator.equals("!=")) {
            return currentObject.compareTo(ref) != 0;
        } else if (comparator.equals("<=")) {
            return currentObject.compareTo(ref) <= 0;
        } else if (comparator.equals("<")) {
            return currentObject.compareTo(ref) < 0;
        } else if (comparator.equals(">=")) {
            return currentObject.compareTo(ref) >= 0;
        } else if (comparator.equals(">")) {
            return currentObject.compareTo(ref) > 0;
        } 
        else
            return false;
    }
}
