/*
 * Wraps a DRM REST server reached by host, port and scheme, issuing GET and POST calls and file
 * downloads. The constructor fixes the connection settings, and each call builds its URL from
 * them. The GET and download calls send the login name and password as request headers.
 */
package cn.net.calladex.edi.api;

import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.exception.Exceptions;
import cn.net.calladex.edi.util.DsmLogger;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * drm rest api
 *
 */
public class DrmServer {

    private String serverIp;
    private int port;
    private String loginName;
    private String password;
    private boolean secure;
    private String path;

    public DrmServer(String serverIp,
                     int port,
                     boolean secure,
                     String loginName,
                     String password,
                     String path) {
        super();
        this.serverIp = serverIp;
        this.port = port;
        this.loginName = loginName;
        this.password = password;
        this.secure = secure;
        // Only whether path is null matters here: null gives "sdk" and any other value gives
        // "agent".
        this.path = (path == null ? "sdk" : "agent");
    }

    public String getPath() {
        return path;
    }

    public String request(String path)
            throws IOException, DrmException {
        String url = (this.secure ? "https://" : "http://") + serverIp + ":" + port + path;
        Http http = Http.get(url);
        Map<String, String> headers = new HashMap<>();

        headers.put("loginName", loginName);
        headers.put("password", password);
        headers.put("Connection", "close"); // per http 1.1 rfc

        http.headers(headers);
        // Sends the headers set above with the GET and returns the response text.
        return http.request();
    }

    public String post(String path, String body)
            throws IOException, DrmException {
        String url = (this.secure ? "https://" : "http://") + serverIp + ":" + port + path;

        // Posts the body as UTF-8 JSON and returns the response body as text.
        HttpRequest request = HttpRequest.post(url).contentType("application/json", "UTF-8");
        request.send(body);
        return request.body();
    }

    /**
     * download file
     *
     * @param downloadUrl
     * @param file
     */
    public void download(String downloadUrl, File file) throws DrmException {
        try {
            // The connect timeout is 3 minutes and the read timeout is 30 minutes, allowing for
            // large policy files.
            HttpRequest request = HttpRequest.get(downloadUrl).connectTimeout(3 * 60 * 1000)
                    .readTimeout(30 * 60 * 1000);
            DsmLogger.info("begin to download Policy file:" + downloadUrl);

            request.header("loginName", this.loginName);
            request.header("password", password);
            request.header("Connection", "close"); // per http 1.1 rfc

            // A non-OK status throws here and is then caught below, so the caller gets it wrapped
            // in a second DrmException.
            if (request.ok()) {
                request.receive(file);
            } else {
                throw new DrmException("download file failed, http status:" + request.code());
            }
            DsmLogger.log(Level.INFO, "download " + file.getAbsolutePath() + " from " + downloadUrl + " successfully.");
        } catch (Exception e) {
            DsmLogger.log(Level.INFO, Exceptions.getStackTraceAsString(e));
            throw new DrmException("download file failed from:" + downloadUrl, e);
        }
    }
}
