package com.fendenor.irf.artefact.convertor.contracts.query;

import com.fendenor.irf.artefact.convertor.contracts.Entity;

/**
 * class to represent Enquiry. As of now, all required content for query is covered with
 * individual entities -- like, SelectionsEntity, ColumnsEntity. Usage of this class is
 * restricted to synchronize namespace.
 * @see Entity
 */
public class EnquiryEntity extends Entity {

}
