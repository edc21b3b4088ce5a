package com.garvozo.factorypmi.designer.tools;

import com.garvozo.ignition.common.BundleUtil;

import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Helper for POSTing JSON to the resource sharing web service and wrapping the reply.
 */
public class IAWebServiceUtils {
    private static final String WS_URI = "https://webservices.example/ws/resourcesharing/" ;

    static Logger logger = Logger.getLogger(IAWebServiceUtils.class);

    /**
     * Calls the named web service function without a request body.
     * A successful response has "status": "success"; otherwise "errormessage", "statuscode"
     * and "stacktrace" are read from the response when present.
     *
     * @param function String representing the function to call.
     * @param trace prefix for the trace log message.
     * @return the result of the call.
     */
    public static WebServiceResult callWebService(String function, String trace) {
        return callWebService(function, null, trace);
    }

    /**
     * Calls the named web service function, posting the given JSON request if it is not null.
     * A successful response has "status": "success"; otherwise "errormessage", "statuscode"
     * and "stacktrace" are read from the response when present.
     *
     * @param function String representing the function to call.
     * @param req JSONObject representing the arguments passed to the function.
     * @param trace prefix for the trace log message.
     * @return the result of the call.
     */
    public static WebServiceResult callWebService(String function, JSONObject req, String trace) {
        HttpURLConnection connection = null;
        try {
            // The function name is lower-cased and added to the base URI (the system property
            // vision.cloudTemplates.webService names another one).
            String uri = System.getProperty("vision.cloudTemplates.webService", WS_URI) + function.toLowerCase();
            logger.trace(trace + ": " + uri);

            URL url = new URL(uri);

            connection = (HttpURLConnection)url.openConnection();
            connection.setRequestProperty("Content-type", "application/json");
            connection.setRequestMethod("POST");
            connection.setDoInput(true);

            // A request body is written only when req is given. The request is always a POST, with
            // or without a body.
            if(req != null) {
                connection.setDoOutput(true);
                Writer writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
                req.write(writer);
                writer.flush();
                writer.close();
            }

            StringWriter writer = new StringWriter();
            IOUtils.copy(connection.getInputStream(), writer, "UTF-8");
            String xml = writer.toString();

            logger.trace("Web service output: " + xml);

            JSONObject obj = new JSONObject(xml);

            // A missing "status" key throws and is reported by the catch below as a failure.
            boolean success = "success".equals(obj.getString("status"));
            String stacktrace = getStringSafe(obj, "stacktrace", "Unknown");
            String errorMessage = getStringSafe(obj, "errormessage", "Unknown");
            String code = getStringSafe(obj, "statuscode", null);

            if (!success) {
                logger.trace(errorMessage + " (" + code + "): " + stacktrace);
            }

            return new WebServiceResult(success, errorMessage, stacktrace, code, obj);

        } catch (Exception ex) {
            logger.error("Error communicating with web service", ex);

            return new WebServiceResult(false, "Unknown", "Unknown", "Server", null);
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns defaultValue when the key is missing or the value cannot be read as a string.
     */
    public static String getStringSafe(JSONObject obj, String key, String defaultValue) {
        try {
            return obj.getString(key);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static class WebServiceResult {
        private boolean success = false;

        private String errorMessage;
        private String stacktrace;
        private String resultCode;

        private JSONObject obj;

        public WebServiceResult(boolean success, String errorMessage, String stacktrace, String resultCode, JSONObject obj) {
            this.success = success;
            this.errorMessage = errorMessage;
            this.stacktrace = stacktrace;
            this.resultCode = resultCode;
            this.obj = obj;
        }

        public boolean isSuccess() {
            return success;
        }

        private String getErrorMessage() {
            return errorMessage;
        }

        /**
         * Known result codes map to localized messages. Any other code returns the raw error
         * message from the service.
         */
        public String getError() {
            if ("Database".equals(getResultCode()) || "Server".equals(getResultCode())) {
                return BundleUtil.get().getString("fpmi.IAWebService.ServerError");
            } else if ("JSON".equals(getResultCode())) {
                return BundleUtil.get().getString("fpmi.IAWebService.JSONError");
            } else if ("Unknown".equals(getResultCode())) {
                return BundleUtil.get().getString("fpmi.IAWebService.InternalError");
            } else {
                return getErrorMessage();
            }
        }

        public String getStacktrace() {
            return stacktrace;
        }

        public String getResultCode() {
            return resultCode;
        }

        public JSONObject getObj() {
            return obj;
        }
    }
}
