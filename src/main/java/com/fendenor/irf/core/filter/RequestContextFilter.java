/*
 * Servlet filter that reads the TenantId header, binds it in a RequestContext for the rest of the
 * filter chain, and clears it once the chain returns or throws.
 */
package com.fendenor.irf.core.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * The filter to stores the request context for
 * multi tenant
 */
public class RequestContextFilter implements Filter {

    private static final String MULTI_TENANT = "TenantId";

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {

	    // The cast requires an HTTP request; any other ServletRequest type throws
	    // ClassCastException.
	    HttpServletRequest servletRequest = (HttpServletRequest) request;

    	//MultiTenantId in the request header
        String multiTenantId = servletRequest.getHeader(MULTI_TENANT);
        // If the header is missing, the id is null, but a context is still created and set.
        RequestContext req = new RequestContext(multiTenantId);
        RequestContext.setRequestContext(req);

        // Clearing in finally means the tenant set here is removed even when downstream processing
        // throws.
        try {
            chain.doFilter(request, response);
        } finally {
            //Request Context cleared post request
            RequestContext.clearRequestContext();
        }
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void destroy() {

    }

}
