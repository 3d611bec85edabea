package com.fendenor.irf.artefact.convertor.contracts.query;

/**
 * class to represent Columns
 * @see EnquiryEntity
 */
public class ColumnsEntity extends EnquiryEntity {

    //No properties defined -- all the required info are found~
    //in collection of ColumnEntity
}
