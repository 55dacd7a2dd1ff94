/*
 * Wraps a Volley request so that each call ends in one sequence of ResponseListener callbacks. The
 * subclass turns the raw reply bytes into a Response, and the listener's prepareRequest may
 * reshape a successful parse. On delivery, onSuccess or onFailure runs; when Volley reports a
 * failure, onError runs instead. onFinish follows on every path. Subclasses supply the body, its
 * content type and the parsing, while headers and params are kept here and handed to Volley on
 * demand. The static parseError maps Volley error classes to an ErrorType and a localized message.
 */
package com.elnotec.eduwaredriver.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import com.elnotec.eduwaredriver.R;
import com.elnotec.eduwaredriver.core.AppContext;
import com.elnotec.eduwaredriver.data.api.result.ApiResult;

import java.util.HashMap;
import java.util.Map;

public abstract class ApiRequest<T, K> {

    /**
     * Last parse result, written on the Volley worker thread by the inner parseNetworkResponse; it
     * holds only the latest call's outcome.
     */
    protected com.android.volley.Response<Response<T, K>> response;
    protected HashMap<String, String> headers, params;
    protected ResponseListener<T, K> listener;
    protected Request<Response<T, K>> request;

    public ApiRequest(int method, String url, HashMap<String, String> headers, HashMap<String, String> params, final ResponseListener<T, K> listener) {
        // Null maps are replaced with empty ones, so getHeaders and getParams never hand Volley a
        // null.
        this.headers = headers == null ? new HashMap<String, String>() : headers;
        this.params = params == null ? new HashMap<String, String>() : params;
        this.listener = listener;
        // The anonymous Request forwards body, content type, headers and params back to this
        // object, so a subclass only implements the three abstract methods.
        this.request = new Request<Response<T, K>>(method, url, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Error responses carry no data. The status code becomes the ErrorType code (1 to
                // 7), never 200, so isSuccess reports false. Example: a TimeoutError gives status
                // 3 and the connDelay message.
                Response<T, K> errorResponse = new Response<T, K>(null);
                ApiResult<ErrorType> result = parseError(error);
                errorResponse.setStatusCode(result.getValue().getCode());
                errorResponse.setMessage(result.getMessage());
                errorResponse.setSuccess(true);
                // onError is followed by onFinish; deliverResponse also ends with onFinish, so
                // listeners can reset state in one place whatever the outcome.
                ApiRequest.this.listener.onError(errorResponse);
                ApiRequest.this.listener.onFinish();
            }
        }) {
            @Override
            protected com.android.volley.Response<Response<T, K>> parseNetworkResponse(NetworkResponse response) {
                try {
                    // Runs on Volley's worker thread. Only a parse without an error is offered to
                    // prepareRequest, which returns the response that will be delivered. Any
                    // exception, from the subclass or the listener, becomes an error response with
                    // the unexpectedError message, which Volley then routes to onErrorResponse.
                    ApiRequest.this.response = ApiRequest.this.parseNetworkResponse(response);
                    if (ApiRequest.this.response.isSuccess()) {
                        return ApiRequest.this.listener.prepareRequest(ApiRequest.this.response);
                    }
                } catch (Exception e) {
                    ApiRequest.this.response = com.android.volley.Response.error(new VolleyError(AppContext.instance.context.getString(R.string.unexpectedError)));
                }
                return ApiRequest.this.response;
            }

            @Override
            protected void deliverResponse(Response<T, K> response) {
                // The choice goes by the nested Response's statusCode being 200, not by its
                // success flag.
                if (response.isSuccess())
                    ApiRequest.this.listener.onSuccess(response);
                else
                    ApiRequest.this.listener.onFailure(response);
                ApiRequest.this.listener.onFinish();
            }

            @Override
            public byte[] getBody() {
                return ApiRequest.this.getBody();
            }

            @Override
            public String getBodyContentType() {
                return ApiRequest.this.getBodyContentType();
            }

            @Override
            public Map<String, String> getHeaders() {
                return ApiRequest.this.headers;
            }

            // Volley reads getParams only from its default getBody. Because getBody is delegated
            // to the subclass here, params reach the request only if the subclass body uses them.
            @Override
            protected Map<String, String> getParams() {
                return ApiRequest.this.params;
            }
        };
    }

    protected abstract byte[] getBody();

    protected abstract String getBodyContentType();

    protected abstract com.android.volley.Response<Response<T, K>> parseNetworkResponse(NetworkResponse response);

    /**
     * Checks run in order and the first match wins. In Volley, NoConnectionError is a subclass of
     * NetworkError, so it must be tested before NetworkError to map to CONNECTION_ERROR. Anything
     * not listed, including a plain VolleyError, falls to GENERAL_ERROR. Messages come from string
     * resources through the app-wide context.
     */
    public static ApiResult<ErrorType> parseError(VolleyError error) {
        ErrorType errorType;
        ApiResult<ErrorType> result = new ApiResult<>();

        if (error instanceof NoConnectionError) {
            result.setMessage(AppContext.instance.context.getString(R.string.connError));
            errorType = ErrorType.CONNECTION_ERROR;
        } else if (error instanceof AuthFailureError) {
            result.setMessage(AppContext.instance.context.getString(R.string.unexpectedError));
            errorType = ErrorType.AUTH_FAILURE_ERROR;
        } else if (error instanceof TimeoutError) {
            result.setMessage(AppContext.instance.context.getString(R.string.connDelay));
            errorType = ErrorType.CONNECTION_DELAY_ERROR;
        } else if (error instanceof ServerError) {
            result.setMessage(AppContext.instance.context.getString(R.string.errorServer));
            errorType = ErrorType.SERVER_ERROR;
        } else if (error instanceof NetworkError) {
            result.setMessage(AppContext.instance.context.getString(R.string.unexpectedError));
            errorType = ErrorType.NETWORK_ERROR;
        } else if (error instanceof ParseError) {
            result.setMessage(AppContext.instance.context.getString(R.string.unexpectedError));
            errorType = ErrorType.PARSE_ERROR;
        } else {
            result.setMessage(AppContext.instance.context.getString(R.string.unexpectedError));
            errorType = ErrorType.GENERAL_ERROR;
        }
        result.setValue(errorType);
        return result;
    }

    public enum ResultCode {

        //--------------------------------------------------------
        // Enums
        //--------------------------------------------------------
        STATUS_NON_STANDARD_RESPONSE_ERROR(-100),
        STATUS_JSON_DATA_PARSE_ERROR(-200),
        STATUS_GENERAL_ERROR(-300);
        private final int code;

        ResultCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Callbacks for one request. prepareRequest runs on the worker thread before delivery and must
     * return the response to deliver; the others run at delivery, with onFinish last.
     */
    public interface ResponseListener<T, K> {
        com.android.volley.Response<Response<T, K>> prepareRequest(com.android.volley.Response<Response<T, K>> response);

        void onSuccess(Response<T, K> response);

        void onFailure(Response<T, K> response);

        void onFinish();

        void onError(Response<T, K> response);
    }

    /**
     * Codes 1 to 7 become the status code of the error responses built in onErrorResponse.
     */
    public enum ErrorType {
        CONNECTION_ERROR(1),
        AUTH_FAILURE_ERROR(2),
        CONNECTION_DELAY_ERROR(3),
        SERVER_ERROR(4),
        NETWORK_ERROR(5),
        PARSE_ERROR(6),
        GENERAL_ERROR(7);

        private final int code;

        ErrorType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Result handed to listeners. statusCode starts at 200, so a Response built with data counts
     * as successful until setStatusCode changes it.
     */
    public static class Response<T, K> {
        T data;
        int statusCode = 200;
        String message;
        boolean success;

        public Response(T data) {
            this.data = data;
        }

        public T getData() {
            return data;
        }

        public String getMessage() {
            return message;
        }

        /**
         * Success means statusCode equals ApiResponse's STATUS_SUCCESS (200); the success field
         * plays no part here.
         */
        public boolean isSuccess() {
            return statusCode == ApiResponse.StatusCode.STATUS_SUCCESS.getCode();
        }

        public void setStatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }
    }
}
