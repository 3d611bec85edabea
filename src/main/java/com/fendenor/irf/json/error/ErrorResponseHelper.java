/*
 * Builds the JSON replies a Camel route sends back. Success replies go through CamelResponseHelper
 * with a header and a body, while error replies are written straight onto the exchange's message
 * with an HTTP status code and a JSON content type. isConnectionIssue inspects an upstream JSON
 * result, and when it reports a host connection failure it writes a 500 reply itself and tells the
 * caller so.
 */
package com.fendenor.irf.json.error;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fendenor.irf.integration.json.JSONHelper;
import com.fendenor.irf.util.camel.CamelResponseHelper;

import java.io.IOException;

import org.apache.camel.Exchange;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class ErrorResponseHelper {

    /**
     * Reports a file-count success; the body text is fixed, so only the count in the header varies
     * between calls.
     */
    public static void createSuccessResponse(Exchange exchange, int successCount) throws JsonProcessingException, IOException {
        org.json.JSONObject header = new org.json.JSONObject();
        header.put("status", "success");
        header.put("fileCount", successCount);

        org.json.JSONObject body = new org.json.JSONObject();
        body.put("msg", "Saved all responses to given directory");
        CamelResponseHelper.createResponseFromBodyAndHeader(body, header, exchange);
    }

    /**
     * Same shape as createSuccessResponse but counts resources and attributes instead of files,
     * e.g. (exchange, 3, 12) gives a header with status success, resourceCount 3 and
     * attributeCount 12.
     */
    public static void createApiSuccessResponse(Exchange exchange, int successCount,int attributeCount ) throws JsonProcessingException, IOException {
        org.json.JSONObject header = new org.json.JSONObject();
        header.put("status", "success");
        header.put("resourceCount", successCount);
        header.put("attributeCount", attributeCount);

        org.json.JSONObject body = new org.json.JSONObject();
        body.put("msg", "Saved all responses to given directory");
        CamelResponseHelper.createResponseFromBodyAndHeader(body, header, exchange);
    }

    public static void createErrorResponse(Exchange exchange, int totalCount, int failureCount, String message) throws JsonProcessingException, IOException {
        org.json.JSONObject errorResponse = new org.json.JSONObject();
        org.json.JSONObject header = new org.json.JSONObject();
        org.json.JSONObject error = new org.json.JSONObject();
        // A non-blank message wins: the reply then carries only the error object, and both counts
        // are dropped with no header key at all.
        if (!StringUtils.isBlank(message)) {
            error.put("msg", message);
            errorResponse.put("error", error);
        } else {
            // Without a message, the counts go into a header and a generic error text is used,
            // e.g. totalCount 5 and failureCount 2 alongside "File Not Saved".
            header.put("failureCount", failureCount);
            header.put("totalCount", totalCount);
            errorResponse.put("header", header);
            error.put("msg", "File Not Saved");
        }

        errorResponse.put("error", error);
        // The org.json tree is converted with JSONHelper before it becomes the body; the status is
        // 400 in both branches.
        exchange.getMessage().setBody(com.fendenor.irf.integration.json.JSONHelper.convertToJackson(errorResponse));
        exchange.getMessage().setHeader("CamelHttpResponseCode", 400);
        exchange.getMessage().setHeader("content-type", "application/json");
    }

    public static void createConnectionErrorResponse(Exchange exchange, org.json.JSONObject obj) throws JsonProcessingException, IOException {
        org.json.JSONObject json = new org.json.JSONObject();
        // An empty header object keeps this reply in the same header/error shape as the other
        // error reply, and the upstream error object is passed through as given.
        json.put("header", new JSONObject());
        json.put("error", obj);

        exchange.getOut().setHeader("content-type", "application/json");
        exchange.getOut().setBody(JSONHelper.convertToJackson(json));
        exchange.getOut().setHeader("CamelHttpResponseCode", 500);
    }

    /**
     * Returns true only after it has already written the 500 reply, so callers should not build
     * their own response then; a missing, non-object or non-matching error returns false and
     * leaves the exchange untouched.
     */
    public static boolean isConnectionIssue(Exchange exchange, org.json.JSONObject json) throws JsonProcessingException, IOException {

        if (json.has("error")) {
            Object error = json.get("error");
            if (error instanceof org.json.JSONObject) {
                org.json.JSONObject obj = (org.json.JSONObject) error;
                String code = obj.has("code") ? obj.getString("code") : null;
                String msg = obj.has("msg") ? obj.getString("msg") : null;

                // Either the code or the message matching, ignoring case, is enough.
                if ((code != null && code.equalsIgnoreCase("TGVCP-001")) || (msg != null && msg.equalsIgnoreCase("Unable to Connect to Host System"))) {
                    createConnectionErrorResponse(exchange, obj);
                    return true;
                }
            }
        }

        return false;
    }

}
