package cn.net.calladex.edi.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.httpclient.NameValuePair;

/**
 * the http client communication with server the client transport the xml
 * message to the server and server response a xml message
 */
public abstract class CommonHttpClient {

    public static final String LINE_SEP = System.getProperty("line.separator");

    /**
     * request based on standard java base for Post
     * 
     * @param serviceName
     *            :service name
     * @param xmlMessage
     *            :request message parameter
     * @return xml response message
     * @throws IOException
     *             : network problems
     */
    public String request(String serviceName, String xmlMessage) throws IOException {
        URLConnection conn = null;
        URL url = new URL(getURL());
        conn = url.openConnection();
        conn.setUseCaches(false);
        conn.setDoOutput(true);// need to post data
        conn.setDoInput(true);

        conn.setRequestProperty("Content-type", "application/xml");
        conn.setRequestProperty("From", "JavaSDK");
        // POST the Data base on stream
        DataOutputStream dataOut = new DataOutputStream(conn.getOutputStream());
        StringBuffer sendMsg = new StringBuffer();
        sendMsg.append("<document>");
        sendMsg.append("<service value=\"" + serviceName.trim() + "\" />"
                + LINE_SEP);
        sendMsg.append(xmlMessage + LINE_SEP);
        sendMsg.append("</document>" + LINE_SEP);
        dataOut.write(sendMsg.toString().getBytes("utf-8"));// Java UTF-8==xml utf-8
        dataOut.flush();
        dataOut.close();

        DataInputStream dataIn = new DataInputStream(conn.getInputStream());
        StringBuffer recMsg = new StringBuffer("");
        int i = 0;
        while ((i = dataIn.read()) != -1) {
            recMsg.append((char) i);
        }
        String recXML = new String(recMsg.toString()
                .getBytes("ISO-8859-1"), "utf-8");
        return recXML;
    }

    public abstract String request(NameValuePair param) throws IOException;

    public abstract String request(String actionName,NameValuePair param) throws IOException;
    
    public abstract String request(NameValuePair[] param) throws IOException;
    
    public abstract String request(String actionName,NameValuePair[] param) throws IOException;

    protected String getURL() {
        return "http://" + drmPolicyServerIp + ":" + drmPolicyServerPort
                + "/drmpolicy/" + actionName;
    }

    protected String getURL(String actionName) {
        return "http://" + drmPolicyServerIp + ":" + drmPolicyServerPort
                + "/drmpolicy/" + actionName;
    }

    //the ip of iDRM gateway of iDRM server 
    private String drmPolicyServerIp = "drmpolicyserver";
    
    //the port of iDRM gateway of iDRM server
    private int drmPolicyServerPort = 8080;

    //the name for mapping a op of web interface service
    private String actionName = Action.Service;

    public String getDrmPolicyServerIp() {
        return drmPolicyServerIp;
    }

    public void setDrmPolicyServerIp(String drmPolicyServerIp) {
        this.drmPolicyServerIp = drmPolicyServerIp;
    }

    public int getDrmPolicyServerPort() {
        return drmPolicyServerPort;
    }

    public void setDrmPolicyServerPort(int drmPolicyServerPort) {
        this.drmPolicyServerPort = drmPolicyServerPort;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public static void main(String[] args) throws IOException {
    }
}
