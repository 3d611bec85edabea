package com.fendenor.irf.artefact.convertor.contracts.screen;

import com.fendenor.irf.artefact.convertor.contracts.Entity;

/** class to represent the VersionEntity AggregationEntity, associated with Version
 * @see Entity 
 * 
 */
public class VersionEntity extends Entity {

}
