/*
 * Trident batch spout that emits generated rows. Each batch is a single tuple whose values come
 * from the field generators in list order, matched by position to the declared output fields. An
 * optional cap limits how many batches emit anything.
 */
package org.talend.libs.tbd.ee.libstorm;

import backtype.storm.Config;
import backtype.storm.task.TopologyContext;
import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Values;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import storm.trident.operation.TridentCollector;
import storm.trident.spout.IBatchSpout;

public class TRowGeneratorSpout implements IBatchSpout {

	private static final long serialVersionUID = 1L;
	private Fields fields;
	private List<AbstractFieldGenerator> fieldGenerators;
	private final long maxGeneratorSize;
	private long currentGeneratorSize;

	public TRowGeneratorSpout(Fields fields, List<AbstractFieldGenerator> fieldGenerators) throws IOException {
	    this(fields, fieldGenerators, -1);
	}

	/**
	 * A negative maxGeneratorSize, as the two-argument constructor passes, means no limit.
	 */
	public TRowGeneratorSpout(Fields fields, List<AbstractFieldGenerator> fieldGenerators, long maxGeneratorSize) throws IOException {
		this.fields = fields;
		this.fieldGenerators = fieldGenerators;
		this.maxGeneratorSize = maxGeneratorSize;
		this.currentGeneratorSize = 0;
	}

	public void open(Map conf, TopologyContext context) {
	}

	public void doEmitBatch(long batchId, TridentCollector collector) {
	    Values outputValue = new Values();

	    for (AbstractFieldGenerator fieldGenerator : fieldGenerators) {
	        outputValue.add(fieldGenerator.getNext());
	    }

	    collector.emit(outputValue);
	}

	public void emitBatch(long batchId, TridentCollector collector) {
	    if (maxGeneratorSize < 0) {
	        doEmitBatch(batchId, collector);
	    } else {
	        // With a cap of 3, batches one to three each emit a row and later batches emit
	        // nothing; a cap of 0 never emits. The count lives in this instance only.
	        if (currentGeneratorSize < maxGeneratorSize) {
	            doEmitBatch(batchId, collector);
	            currentGeneratorSize++;
	        }
	    }
	}

	public void ack(long batchId) {
	}

	public void close() {
	}

	public Map getComponentConfiguration() {
		return new Config();
	}

	public Fields getOutputFields() {
		return fields;
	}
}
