package com.fendenor.irf.artefact.convertor.contracts.screen;

import com.fendenor.irf.artefact.convertor.contracts.Entity;

/** class to represent the FieldEntity AggregationEntity, associated with ArtefactEntity
 * @see Entity 
 * @see ArtefactEntity 
 */
public class FieldsEntity extends Entity {

}
