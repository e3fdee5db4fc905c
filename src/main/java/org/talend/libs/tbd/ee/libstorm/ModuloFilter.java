package org.talend.libs.tbd.ee.libstorm;

import java.util.Map;

import storm.trident.operation.BaseFilter;
import storm.trident.operation.TridentOperationContext;
import storm.trident.tuple.TridentTuple;

/**
 * Modulo Filter: Keep only tuples whose first field is a multiple of the modulo
 */
public class ModuloFilter extends BaseFilter {

    private static final long serialVersionUID = 1L;
    private int modulo;

    public ModuloFilter(int modulo) {
        this.modulo = modulo;
    }

    @SuppressWarnings("rawtypes")
    public void prepare(Map conf, TridentOperationContext context) {
    }

    /**
     * A zero modulo throws ArithmeticException. Negative multiples are kept, e.g. -6 with modulo
     * 3, and the first field must be an Integer.
     */
    public boolean isKeep(TridentTuple tuple) {
        return tuple.getInteger(0) % modulo == 0;
    }
}
