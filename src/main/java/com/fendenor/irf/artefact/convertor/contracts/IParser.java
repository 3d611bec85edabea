/*
 * Contract each parser here implements: Analyze fills an entity from a context.
 */
package com.fendenor.irf.artefact.convertor.contracts;

public abstract interface IParser {
    boolean Analyze(Entity entity, ProcessorContext pContext) throws Exception;
}
