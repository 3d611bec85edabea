/*
 * Holds the list of Error objects given to its constructor.
 */
package com.fendenor.irf.util.camel;

import java.util.List;

public class Errors {

    private List<Error> errors = null;

    public Errors(List<Error> errorslist) {
        this.errors = errorslist;
    }
}
