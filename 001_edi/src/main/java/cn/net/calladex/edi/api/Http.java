package cn.net.calladex.edi.api;

import com.github.kevinsawicki.http.HttpRequest;

import java.util.Map;

/**
 * http GET request, over HttpRequest
 *
 */
public class Http {

    private HttpRequest request;

    private Http(HttpRequest request) {
        this.request = request;
    }

    public static Http get(String url) {
        return new Http(HttpRequest.get(url));
    }

    public Http headers(Map<String, String> headers) {
        request.headers(headers);
        return this;
    }

    /**
     * send the request
     *
     * @return response body
     */
    public String request() {
        return request.body();
    }
}
