package com.fendenor.irf.artefact.convertor.contracts.screen;

import com.fendenor.irf.artefact.convertor.contracts.Entity;

/** class to represent the TransactionFlowEntity AggregationEntity, associated with Version
 * @see Entity 
 * @see VersionEntity 
 */
public class TransactionFlowEntity extends Entity {

}
