package com.fendenor.irf.core.filter;

/**
 * The request context of the current thread: the model's request context with the tenant of the
 * request, set by RequestContextFilter for the length of one request.
 */
public class RequestContext extends com.fendenor.irf.model.RequestContext {

	private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

	public RequestContext(String tenantId) {
		setTenantId(tenantId);
	}

	public static RequestContext getRequestContext() {
		return CURRENT.get();
	}

	public static void setRequestContext(RequestContext requestContext) {
		CURRENT.set(requestContext);
	}

	public static void clearRequestContext() {
		CURRENT.remove();
	}
}
