/*
 * AspectJ advice that puts an SLA timeout around Processor.process calls in com packages. Unless
 * the route or context id matches the "internal" pattern, the call runs on a new executor thread
 * while the caller waits. The timeout comes from an SLA, found by matching the route to a REST
 * verb id and domain and looked up in ConfigMicroserviceReader.configMicroServMap, or else from
 * the apiTimeOut property. On timeout it records a monitor event. It then either waits for the
 * work to finish (production) or writes a 408 response. propertyReader must be set before a
 * non-microservice call reaches getTimeoutDuration.
 */
package com.fendenor.irf.core;

import com.fendenor.irf.config.IPropertyReader;
import com.fendenor.irf.core.config.microservice.ConfigMicroserviceReader;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.monitoring.IRISFendenorMonitor;
import com.fendenor.irf.monitoring.MonitorFactory;
import com.fendenor.irf.util.camel.CamelResponseHelper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.camel.Exchange;
import org.apache.camel.model.rest.RestDefinition;
import org.apache.camel.model.rest.VerbDefinition;
import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
class IrisSchedulerProcessor {

    private static final Logger logger = LoggerFactory.getLogger(IrisSchedulerProcessor.class);
    private IRISFendenorMonitor irisFendenorMonitor = MonitorFactory.getIrisFendenorMonitor(IrisSchedulerProcessor.class);
    /**
     * Set through the setter and read only when the microservice flag is off.
     */
    private IPropertyReader propertyReader;

    public void setPropertyReader(IPropertyReader propertyReader) {
        this.propertyReader = propertyReader;
    }

    /**
     * Advice around process(Exchange) of Camel processors. Unless the route id or
     * the camel context id contains "internal" as a separate word, the actual
     * processing runs inside a task submitted to an executor and is waited for
     * with the configured timeout. On timeout, production waits for the request
     * to complete, other environments answer with a timeout error response.
     */
    @Around(value = "execution(* com..*.process(org.apache.camel.Exchange)) && args(exchange) && target(org.apache.camel.Processor)")
    public void wrapProcessorInInterceptors(ProceedingJoinPoint pjp, Exchange exchange) throws Throwable {

        // \W on both sides means "internal" needs a non-word character before and after it. For
        // example, "orders-internal-sync" matches, but "internal" and "orders-internal" do not.
        if (!(exchange.getFromRouteId().toLowerCase().matches(".*\\Winternal\\W.*")
                || exchange.getContext().getManagedCamelContext().getCamelId().toLowerCase().matches(".*\\Winternal\\W.*"))) {
            // A new pool is made for each call. submitTask shuts it down right after submitting,
            // so its thread ends once the task does.
            ExecutorService executor = Executors.newCachedThreadPool();

            // Failures of the wrapped processor are logged inside the task and handed on to the
            // exchange, for the route's onException; future.get does not rethrow them.
            Callable<Void> task = () -> {
                try {
                    pjp.proceed();
                } catch (Throwable e) {
                    logger.error(e.getMessage());
                    exchange.setException(e);
                }
                return null;
            };
            submitTask(exchange, executor, task);
        } else {
            pjp.proceed();
        }
    }

    private void submitTask(Exchange exchange, ExecutorService executor, Callable<Void> task) throws InterruptedException, IOException {
        // The SLA name, timeout and environment are resolved before the task is submitted, so the
        // lookup time does not count against the timeout.
        String slaForOperationId = computeDefinedSla(exchange);
        // An exchange counts as AA when its activity property is non-blank. AA only changes the
        // fallback default: 5000 ms instead of 1000 ms.
        boolean isAA = StringUtils.isNotBlank(exchange.getProperty(Constants.ACTIVITY, "", String.class));
        // The value is cast to Boolean, so a non-Boolean value under this key throws
        // ClassCastException.
        boolean isMicroServEnv = (Boolean) ConfigMicroserviceReader.configMicroServMap.getOrDefault("system.isConfigMs", false);
        Long timeout = getTimeoutDuration(slaForOperationId, isAA, isMicroServEnv);
        boolean isProduction = isProduction();
        Future<Void> future = executor.submit(task);
        // shutdown only refuses new submissions; the task already submitted keeps running.
        executor.shutdown();
        try {
            future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException ex) {
            // The task is not cancelled on timeout; in both branches it keeps running on its
            // thread.
            this.irisFendenorMonitor.logSlaTimeout(exchange, System.currentTimeMillis());
            if (isProduction) {
                logger.warn(String.format(Constants.EXCEEDED_TIME_LIMIT, slaForOperationId, timeout), ex);
                // block here and wait for the request to complete in production.
                executor.shutdown();
                // Waits with no practical limit, so the caller returns only after the wrapped
                // processor has finished.
                executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
            } else {
                logger.error(String.format(Constants.EXCEEDED_TIME_LIMIT, slaForOperationId, timeout), ex);
                requestTimeout(String.format(Constants.EXCEEDED_TIME_LIMIT, slaForOperationId, timeout), exchange);
            }
        } catch (InterruptedException | ExecutionException e) {
            // Restores the interrupt flag for the caller. An ExecutionException also takes this
            // path, although the task itself catches every Throwable.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * In the microservice environment the SLA lookup decides and propertyReader is never read.
     * Otherwise apiTimeOut is parsed as milliseconds, and a non-numeric value makes parseLong
     * throw NumberFormatException. With neither source, Long.MAX_VALUE makes the wait effectively
     * unbounded.
     */
    protected Long getTimeoutDuration(String slaForOperationId, boolean isAA, boolean isMicroServEnv) {
        if (isMicroServEnv) {
            // this call gets the time out value for the app.
            return getTimeoutForMicroServEnv(slaForOperationId, isAA);
        } else if (propertyReader.getProperties() != null && StringUtils.isNotBlank(propertyReader.getProperty("apiTimeOut"))) {
            return Long.parseLong(propertyReader.getProperty("apiTimeOut"));
        }
        logger.warn("API timeout not configured and hence defaulting to the maximum timeout limit.");
        return Long.MAX_VALUE;
    }

    /**
     * Reads the key apiTimeOut.<SLA in upper case>. For example, SLA "fast" reads apiTimeOut.FAST,
     * and a stored 3000 gives 3000 ms. The cast expects an Integer value.
     */
    private Long getTimeoutForMicroServEnv(String slaForOperationId, boolean isAA) {
        if (StringUtils.isNotBlank(slaForOperationId)) {
            Object result = ConfigMicroserviceReader.configMicroServMap.get("apiTimeOut." + slaForOperationId.toUpperCase());
            if (result != null)
                return Long.valueOf((int) result);
        }
        // no SLA specific timeout configured, fall back to the static defaults.
        return isAA ? Constants.DEFAULT_AA_TIMEOUT : Constants.DEFAULT_NON_AA_TIMEOUT;
    }

    /**
     * Both the REST domain and the operation id must be non-blank. Otherwise no SLA is looked up,
     * and the empty name leads to the default timeouts.
     */
    private String computeDefinedSla(Exchange exchange) {
        String operationId = getOperationId(exchange);
        String domain = getDomain(exchange);
        logger.debug("domain is : " + domain);
        logger.debug("operation Id : " + operationId);
        if (StringUtils.isNotBlank(domain) && StringUtils.isNotBlank(operationId)) {
            return getSlaForApi(domain, operationId);
        }
        return "";
    }

    /**
     * Uses only the first REST definition's path. The domain is index 2 because a leading slash
     * yields an empty first element: "/api/orders/v1" splits to ["", "api", "orders", "v1"] and
     * gives "orders". Any exception, such as an empty definition list, gives "".
     */
    public static String getDomain(final Exchange exchange) {
        try {
            String path = exchange.getContext().getRestDefinitions().get(0).getPath();
            if (StringUtils.isNotBlank(path) && path.startsWith("/")) {
                logger.debug("path is " + path);
                String[] split = path.split("/");
                return split.length > 2 ? split[2] : "";
            }
        } catch (Exception e) {
            logger.debug("unable to get the domain from the URI path, hence defaulting to empty. ");
            return "";
        }
        return "";
    }

    /**
     * The key has the form slaMappings.<domain>.<operationId>, for example
     * slaMappings.orders.getOrder.
     */
    private String getSlaForApi(String domain, String operationId) {
        Object result = ConfigMicroserviceReader.configMicroServMap.get(Constants.SLA_MAPPINGS + "." + domain + "." + operationId);
        return result != null ? result.toString() : "";
    }

    /**
     * Returns the id of the first REST verb whose target URI, with direct prefixes stripped,
     * equals the route id stripped the same way. For example, route id "getOrder" matches a verb
     * that sends to "direct:getOrder".
     */
    private String getOperationId(Exchange exchange) {
        String fromRouteId = cleanUp(exchange.getFromRouteId());
        List<RestDefinition> restDefList = exchange.getContext().getRestDefinitions();
        for (RestDefinition restDefinition : restDefList) {
            for (VerbDefinition verb : restDefinition.getVerbs()) {
                // A verb whose route is written inside it has no target URI.
                String uri = verb.getTo() == null ? "" : cleanUp(verb.getTo().getUri());
                if (uri.contentEquals(fromRouteId)) {
                    return verb.getId();
                }
            }
        }
        return "";
    }

    private String cleanUp(String input) {
        // Removes the colon and dot forms of both direct prefixes wherever they occur in the text.
        return input.replace("direct-vm:", "").replace("direct:", "").replace("direct-vm.", "").replace("direct.", "");
    }

    /**
     * The config map value wins only when it says PRODUCTION. Otherwise the JVM system property
     * decides, and it defaults to DEVELOPMENT.
     */
    private boolean isProduction() {
        String result = (String) ConfigMicroserviceReader.configMicroServMap.get(Constants.SYSTEM_ENVIRONMENT);
        if (StringUtils.isNotBlank(result) && result.equalsIgnoreCase(Constants.PRODUCTION)) {
            return true;
        }
        result = System.getProperty(Constants.SYSTEM_ENVIRONMENT, Constants.DEVELOPMENT);
        return result.equalsIgnoreCase(Constants.PRODUCTION);
    }

    private void requestTimeout(String message, Exchange exchange) throws IOException {

        CamelResponseHelper.createErrorResponse(exchange, message, 408);

    }

}
