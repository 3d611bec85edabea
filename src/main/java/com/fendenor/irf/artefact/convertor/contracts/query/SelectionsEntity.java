package com.fendenor.irf.artefact.convertor.contracts.query;

import com.fendenor.irf.artefact.convertor.contracts.Entity;

/**
 * class to represent Custom-Selections
 * @see Entity
 */
public class SelectionsEntity extends Entity {

    // No properties defined -- all the required info are found ~
    // in collection of SelectionEntity
}
