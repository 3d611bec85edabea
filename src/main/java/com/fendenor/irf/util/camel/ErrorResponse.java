/*
 * Declares a class with no fields or methods.
 */
package com.fendenor.irf.util.camel;

public class ErrorResponse {
}
