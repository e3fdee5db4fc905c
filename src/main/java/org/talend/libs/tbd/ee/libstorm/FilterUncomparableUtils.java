package org.talend.libs.tbd.ee.libstorm;

import storm.trident.operation.BaseFilter;
import storm.trident.tuple.TridentTuple;

/**
 * A filter used to compare the first field of a tuple with a reference object using equality only.
 */
public class FilterUncomparableUtils extends BaseFilter {

    private static final long serialVersionUID = 1L;
    private Object ref;
    private String comparator;

    
    /**
     * Filter uncomparable objects
     * 
     * @param ref is the value to compare with
     * @param comparator Can be one of { "==", "!=" }; any other value rejects every tuple
     */
    public FilterUncomparableUtils(Object ref, String comparator) {
        this.ref = ref;
        this.comparator = comparator;
    }


    /**
     * A first field of a different runtime class than ref is dropped for both operators, e.g. Long
     * 5 against Integer 5 with "!=".
     */
    public boolean isKeep(TridentTuple tuple) {
        if (tuple.getValue(0).getClass() != ref.getClass()) {
            return false;
        }

        if (comparator.equals("==")) {
            return tuple.getValue(0).equals(ref);
        } else if (comparator.equals("!=")) {
            return !tuple.getValue(0).equals(ref);
        }
        else
            return false;
    }
}
