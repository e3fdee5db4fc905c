/*
 * A Trident function that ignores the incoming fields and emits one value, the message given at
 * construction, once for each input tuple.
 */
package org.talend.libs.tbd.ee.libstorm;

import backtype.storm.tuple.Values;

import storm.trident.operation.BaseFunction;
import storm.trident.operation.TridentCollector;
import storm.trident.tuple.TridentTuple;

/**
 * Function to add the error message using trident functionnality
 */
public class AddErrorMessage extends BaseFunction {

    private static final long serialVersionUID = 1L;
    private String errorMessage;

    public AddErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public void execute(TridentTuple tuples, TridentCollector collector) {
        // Trident appends this value to the input tuple, so the stream gains exactly one field.
        collector.emit(new Values(errorMessage));
    }
}
