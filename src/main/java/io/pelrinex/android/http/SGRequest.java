/*
 * Plain holder for one HTTP call, built through the nested Builder and read field by field by
 * SGHttpClient. All fields are public and mutable, and SGHttpClient rewrites url and getParams
 * while preparing and retrying.
 */
package io.pelrinex.android.http;

import java.util.Map;

public class SGRequest {
    public String url;// 接口地址
    public String method;// 请求方式 get or post
    public Map<String, String> headers;// 请求头
    // get参数，拼接到url中
    public Map<String, Object> getParams;
    /**
     * POST body: a String from the builder, or a Map that SGHttpClient form-encodes.
     */
    public Object postParams;
    public int readTimeout;
    public int connectTimeout;

    public static class Builder {
        private String url;
        /**
         * Used when method() is never called; the client compares the method case-insensitively,
         * so "post" and "POST" both work.
         */
        private String method = "GET";
        private Map<String, String> headers;
        private Map<String, Object> getParams;
        private Object postParams;
        /**
         * Milliseconds, passed straight to HttpURLConnection.
         */
        private int readTimeout = 10000;
        private int connectTimeout = 10000;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * Only Map and String are recognized; any other type, including null, is ignored. Calling
         * it with both a Map and a String sets both fields, but the client reads only the one that
         * matches the method.
         */
        public Builder params(Object params) {
            if (params instanceof Map) {// 传递的是Map->包含get参数
                this.getParams = (Map<String, Object>) params;
            } else if (params instanceof String) {// 传递的是String->作为post请求体
                postParams = (String) params;
            }
            return this;
        }

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public Builder headers(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Builder readTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public Builder connectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        /**
         * Copies references, not contents, so the built request shares the caller's header and
         * parameter maps.
         */
        public SGRequest build() {
            SGRequest request = new SGRequest();
            request.url = url;
            request.method = method;
            request.getParams = getParams;
            request.postParams = postParams;
            request.headers = headers;
            request.readTimeout = readTimeout;
            request.connectTimeout = connectTimeout;

            return request;
        }
    }
}
