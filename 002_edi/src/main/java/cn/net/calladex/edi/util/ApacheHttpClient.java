package cn.net.calladex.edi.util;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * the http client communication with server the client transport the xml
 * message to the server and server response a xml message base on apache
 * httpclient
 */
public class ApacheHttpClient extends CommonHttpClient {

    // for remember session
    private HttpState state = null;

    public String request(String serviceName, String xmlMessage)
            throws IOException {
        return request(null, serviceName, xmlMessage);
    }

    public String request(String actionName, String serviceName,
            String xmlMessage) throws IOException {
        String receiveXML = null;
        String url = null;
        if (actionName == null || "".equals(actionName))
            url = getURL();
        else
            url = getURL(actionName);
        PostMethod post = new PostMethod(url);
        try {
            StringBuffer sendMsg = new StringBuffer();
            sendMsg.append("<document>" + LINE_SEP);
            sendMsg.append("<service value=\"" + serviceName.trim() + "\" />"
                    + LINE_SEP);
            sendMsg.append(xmlMessage + LINE_SEP);
            sendMsg.append("</document>" + LINE_SEP);

            ByteArrayRequestEntity requestEntity = new ByteArrayRequestEntity(sendMsg
                    .toString().getBytes("utf-8"), "application/xml");
            post.setRequestEntity(requestEntity);
            HttpClient httpclient = new HttpClient();
            if (this.state != null)
                httpclient.setState(this.state);
            httpclient.executeMethod(post);
            HttpState state = httpclient.getState();
            this.state = state;

            receiveXML = post.getResponseBodyAsString();
        } finally {
            post.releaseConnection();
        }
        String responseCharSet = post.getResponseCharSet();
        if ("ISO-8859-1".equalsIgnoreCase(responseCharSet))
            receiveXML = new String(receiveXML.getBytes("ISO-8859-1"), "utf-8");
        return receiveXML;
    }

    public String request(NameValuePair param) throws IOException {
        return request(null, param);
    }

    public String request(String actionName, NameValuePair param)
            throws IOException {
        if (param != null) {
            NameValuePair[] params = { param };
            return request(actionName, params);
        }
        return null;
    }

    public String request(NameValuePair[] param) throws IOException {
        return request(null, param);
    }

    public String request(String actionName, NameValuePair[] param)
            throws IOException {
        String receiveXML = null;
        String url = null;
        if (actionName == null || "".equals(actionName))
            url = getURL();
        else
            url = getURL(actionName);
        PostMethod post = new PostMethod(url);
        if (param != null && param.length > 0) {
            post.addParameters(param);
        }
        try {
            HttpClient httpclient = new HttpClient();
            if (this.state != null)
                httpclient.setState(this.state);
            httpclient.executeMethod(post);
            HttpState state = httpclient.getState();
            this.state = state;

            receiveXML = post.getResponseBodyAsString();
        } finally {
            post.releaseConnection();
        }
        String responseCharSet = post.getResponseCharSet();
        if ("ISO-8859-1".equalsIgnoreCase(responseCharSet))
            receiveXML = new String(receiveXML.getBytes("ISO-8859-1"), "utf-8");
        return receiveXML;
    }

    // just for test
    public static void main(String[] args) throws IOException {
        String userId = "systemadmin";
        String pwd = "<password>";
        CommonHttpClient commonHttpClient = new ApacheHttpClient();
        String receiveXml = commonHttpClient.request("Login",
                "<user id=\"" + userId + "\" password=\"" + pwd + "\" /> ");
        System.out.println(receiveXml);
    }
}
