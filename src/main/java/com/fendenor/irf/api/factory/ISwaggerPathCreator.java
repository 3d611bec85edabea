/*
 * Declares no methods, so implementing it adds no obligations.
 */
package com.fendenor.irf.api.factory;

public interface ISwaggerPathCreator {

}
