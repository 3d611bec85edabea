/*
 * Builds one traceability string from five request values. Each value is written as a key wrapped
 * in TMK markers, followed by the value wrapped in TMV markers. The payload and request URL are
 * Base64-encoded, while the auth token, signature and UUID are appended as given.
 */
package com.fendenor.irf.util;

import org.springframework.util.Base64Utils;

public class ComputeTraceabilityUtil {


    public static String ComputeTracebilityInfo(String payload, String authToken, String requestURL, String PayloadSignature, String UUID)
    {
        // Entries are appended in a fixed order: payload, token, URL, signature, UUID; for
        // example, payload "a" starts the result with $TMK$TRACE.ORIG.MSG$TMK$$TMV$YQ==$TMV$.
        StringBuilder tracingContent = new StringBuilder();
       
        //Payload
        tracingContent.append(APIConstants.TMK);
        tracingContent.append(APIConstants.TRACE_PAYLOAD);
        tracingContent.append(APIConstants.TMK);
        tracingContent.append(APIConstants.TMV);
        // getBytes uses the platform default charset; a null payload throws NullPointerException.
        tracingContent.append(Base64Utils.encodeToString(payload.getBytes()));
        tracingContent.append(APIConstants.TMV);

        //Authorization
        tracingContent.append(APIConstants.TMK);
        tracingContent.append(APIConstants.TRACE_AUTH_TOKEN);
        tracingContent.append(APIConstants.TMK);
        tracingContent.append(APIConstants.TMV);
        // A null token is appended as the text "null"; the same holds for the signature and UUID.
        tracingContent.append(authToken);
        tracingContent.append(APIConstants.TMV);

        //Request URL
        tracingContent.append(APIConstants.TMK);
        tracingContent.append(APIConstants.TRACE_REQ_URL);
        tracingContent.append(APIConstants.TMK);
        tracingContent.append(APIConstants.TMV);
        // A null requestURL throws NullPointerException here.
        tracingContent.append(Base64Utils.encodeToString(requestURL.getBytes()));
        tracingContent.append(APIConstants.TMV);

        //Payload Signature
        tracingContent.append(APIConstants.TMK);
        tracingContent.append(APIConstants.TRACE_SIGNATURE);
        tracingContent.append(APIConstants.TMK);
        tracingContent.append(APIConstants.TMV);
        tracingContent.append(PayloadSignature);
        tracingContent.append(APIConstants.TMV);

        //UUID
        tracingContent.append(APIConstants.TMK);
        tracingContent.append(APIConstants.TRACE_UUID);
        tracingContent.append(APIConstants.TMK);
        tracingContent.append(APIConstants.TMV);
        tracingContent.append(UUID);
        tracingContent.append(APIConstants.TMV);

        return tracingContent.toString();
    }
}
