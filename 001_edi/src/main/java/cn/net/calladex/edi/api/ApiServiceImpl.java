/*
 * Talks to a remote DRM server through the injected DrmServer: it fetches SDK policy metadata,
 * keeps a local policy file in step with it, and posts permission and supplier queries. Each
 * remote call builds a URL, often from drmServer.getPath(), parses the JSON reply into a
 * code/message/data wrapper, and treats any code other than 200 as failure. Every failure,
 * including network and parse errors, leaves as a DrmException. updateSdkPolicyFile first calls
 * readRemoteSdkPolicyInfo for the expected hash and download URL, then hands off to
 * downloadPolicyFile, which writes to a temporary file before replacing the target.
 */
package cn.net.calladex.edi.api;

import cn.net.calladex.edi.client.PolicyCallback;
import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.exception.Exceptions;
import cn.net.calladex.edi.util.DsmLogger;
import cn.net.calladex.edi.util.FileHelper;
import cn.net.calladex.edi.util.JsonHelper;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * ApiService impl by DrmServer
 **/
public class ApiServiceImpl implements ApiService {

    /**
     * Shared by every method: it supplies the path segment and performs the GET, POST and download
     * calls, so a null server makes each call fail.
     */
    private DrmServer drmServer;

    public ApiServiceImpl(DrmServer drmServer) {
        super();
        this.drmServer = drmServer;
    }


    /**
     * get the remote policy info
     *
     * @return
     */
    public SdkPolicyInfo readRemoteSdkPolicyInfo() throws DrmException {
        try {
            String result = drmServer.request("/" + drmServer.getPath() + "/policy/sdk");
            // An empty body is rejected before parsing; this exception, like any other thrown in
            // the try, is re-wrapped by the catch below.
            if (result == null || "".equals(result)) {
                throw new DrmException("remote request get failed. result is empty!");
            }
            DsmLogger.info("readRemoteSdkPolicyInfo resp:" + result);

            SdkPolicyInfoResponse response = JsonHelper.fromJson(result, SdkPolicyInfoResponse.class);

            // Only code 200 counts as success; a reply with code 500, for example, yields a
            // DrmException carrying that code and the server message.
            if (response.getCode() != 200) {
                throw new DrmException(
                        "remote request data parse failed. code:" + response.getCode() + ",message:" + response.getMessage());
            }
            return response.getData();
        } catch (Exception e) {
            throw new DrmException("readRemoteSdkPolicyInfo:remote request failed.", e);
        }
    }

    /**
     * update the local policy file if its hash differs from the remote one
     *
     * @return
     * @throws DrmException
     */
    @Override
    public boolean updateSdkPolicyFile(File policyFile, PolicyCallback policyCallback) throws DrmException {
        // 1. get remote policy info
        SdkPolicyInfo sdkPolicyInfo = readRemoteSdkPolicyInfo();

        //check local exist policy file
        boolean updatePolicyFile = false;

        // With no local file there is nothing to compare, so it downloads unconditionally;
        // otherwise the local MD5 is compared with the remote hash.
        if (policyFile.exists()) {
            String hash = FileHelper.getFileMD5Hash(policyFile);
            DsmLogger.info("verify hash: local:" + hash + ", remote:" + sdkPolicyInfo.getHash());

            //hash differs: download again
            if (!sdkPolicyInfo.getHash().equals(hash)) {
                // Returns false if every attempt fails, and in that case the existing policy file
                // is not overwritten.
                updatePolicyFile = downloadPolicyFile(policyFile, sdkPolicyInfo, policyCallback);
            } else {
                DsmLogger.info("same hash:" + hash + ", downloading ignored.");
            }
        } else {
            updatePolicyFile = downloadPolicyFile(policyFile, sdkPolicyInfo, policyCallback);
        }

        // True only when a new file was verified and copied in; a matching hash returns false.
        return updatePolicyFile;
    }

    private boolean downloadPolicyFile(final File policyFile, SdkPolicyInfo sdkPolicyInfo, PolicyCallback policyCallback) {

        // Downloading into a sibling .tmp file means a partial or corrupt download never
        // overwrites the current policy file; the temp file is not deleted afterwards.
        File tmpFile = new File(policyFile.getAbsolutePath() + ".tmp");

        // retry 5 time to download policy files
        boolean downloadResult = false;
        int tryCount = 0;
        // Up to five attempts, with tryCount running from 0 to 4; the loop stops at the first
        // attempt whose downloaded hash matches.
        while (tryCount < 5 && !downloadResult) {
            try {
                DsmLogger.info("tryCount:" + tryCount + ", begin to download Policy file.");
                drmServer.download(sdkPolicyInfo.getDownloadUrl(), tmpFile);
                String tmpFileHash = FileHelper.getFileMD5Hash(tmpFile);
                DsmLogger.info("verify hash: temp:" + tmpFileHash + ", remote:" + sdkPolicyInfo.getHash());
                // Only a hash match lets the temp file be copied over the target; a mismatch just
                // logs, does not call the callback, and moves on to the next attempt.
                if (tmpFileHash.equals(sdkPolicyInfo.getHash())) {
                    FileUtils.copyFile(tmpFile, policyFile);
                    DsmLogger.info("copy temp file to target:" + policyFile.getAbsolutePath());
                    downloadResult = true;
                    if (policyCallback != null) {
                        policyCallback.download(true, null);
                    }
                } else {
                    DsmLogger.info("invalid hash:" + policyFile.getAbsolutePath() + ", copying ignored.");
                }
            } catch (Exception e) {
                // The callback can get one failure call for each attempt that throws, and still a
                // later success call if a retry works.
                if (policyCallback != null) {
                    policyCallback.download(false, Exceptions.getStackTraceAsString(e));
                }
                DsmLogger.info("tryCount:" + tryCount + ", Exceptions:" + Exceptions.getStackTraceAsString(e));
            }
            tryCount++;
        }

        return downloadResult;
    }

    @Override
    public int findFilePermission(final String account, final String base64FileHeader, final String fileMd5) throws DrmException {

        // get file permission by account, file header, fileMd5
        FileHeaderPermQuery query = new FileHeaderPermQuery(account, base64FileHeader, fileMd5);

        try {
            String request = JsonHelper.toJson(query);
            String url = null;
            // The endpoint depends on the server path: "agent" uses the agent query URL, any other
            // path the SDK one.
            if ("agent".equals(drmServer.getPath())) {
                url = "/agent/query/fileAllPermission";
            } else {
                url = "/sdk/permQuery/fileAllPermission";
            }
            String response = drmServer.post(url, request);
            ApiResult<Integer> result = JsonHelper.getMapper().readValue(
                    response, new TypeReference<ApiResult<Integer>>() {
            });

            if (result.getCode() != 200) {
                throw new DrmException("request file all permission error:" + result.getMessage());
            }
            // The Integer is unboxed here; a null data field throws inside the try and so also
            // ends as a DrmException.
            return result.getData();
        } catch (Exception e) {
            throw new DrmException("request file all permission error", e);
        }
    }

    @Override
    public boolean hasReadPermission(final String account, final String base64FileHeader) throws DrmException {
        // get read permission by account, file header
        FileHeaderPermQuery query = new FileHeaderPermQuery(account, base64FileHeader);
        try {
            String request = JsonHelper.toJson(query);
            // Unlike findFilePermission, this always posts to the SDK endpoint whatever getPath()
            // returns, and the query carries no file MD5.
            String response = drmServer.post("/sdk/permQuery/hasReadPermission", request);
            ApiResult<Boolean> result = JsonHelper.getMapper().readValue(
                    response, new TypeReference<ApiResult<Boolean>>() {
            });

            if (result.getCode() != 200) {
                throw new DrmException("request file read permission error:" + result.getMessage());
            }
            return result.getData();
        } catch (Exception e) {
            throw new DrmException("request file read permission error", e);
        }
    }

    /**
     * @param pageNumber
     * @param pageSize
     * @param query
     * @return
     * @throws DrmException
     */
    @Override
    @Deprecated //"not support anymore"
    public Page<SearchAccountResult> querySuppliers(String query, int pageNumber, int pageSize) throws DrmException {
        // Always throws; listAllSuppliers returns the whole list instead of a page.
        throw new DrmException("not support page query suppliers");
    }

    @Override
    public List<SearchAccountResult> listAllSuppliers() throws DrmException {

        // With path "sdk", for example, this requests "/sdk/suppliers".
        String url = "/" + drmServer.getPath() + "/suppliers";

        try {
            String response = drmServer.request(url);
            ApiResult<List<SearchAccountResult>> result = JsonHelper.getMapper().readValue(
                    response, new TypeReference<ApiResult<List<SearchAccountResult>>>() {
            });

            if (result.getCode() == 200) {
                return result.getData();
            }

            throw new DrmException("list suppliers error:" + result.getMessage());
        } catch (Exception e) {
            throw new DrmException("list suppliers error", e);
        }
    }

    public static void main(String[] args) throws IOException {
        FileUtils.copyFile(new File("c:\\1.doc"), new File("c:\\sample\\1.doc"));
    }
}
