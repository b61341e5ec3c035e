package cn.net.calladex.edi.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * rest response: code, message, data
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiResult<T> {
    private int code;
    private String message;
    private T data;

    public ApiResult() {
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
