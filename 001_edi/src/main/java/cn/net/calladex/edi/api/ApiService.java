package cn.net.calladex.edi.api;

import cn.net.calladex.edi.client.PolicyCallback;
import cn.net.calladex.edi.exception.DrmException;

import java.io.File;
import java.util.List;

/**
 * DrmServer's Proxy
 **/
public interface ApiService {
    /**
     * check SDK Policy File update or not, if need, download Begin to download File
     *
     * @param policyFile
     * @param callback
     * @return
     * @throws DrmException
     */
    boolean updateSdkPolicyFile(File policyFile, PolicyCallback callback) throws DrmException;

    /**
     * get all file permissions as an int
     *
     * @param account
     * @param base64FileHeader
     * @param fileMd5
     * @return
     * @throws DrmException
     */
    int findFilePermission(final String account, final String base64FileHeader, final String fileMd5) throws DrmException;

    /**
     * @param query
     * @param pageNumber
     * @param pageSize
     * @return
     * @throws DrmException
     */
    @Deprecated //"not support anymore"
    Page<SearchAccountResult> querySuppliers(String query, int pageNumber, int pageSize) throws DrmException;

    /**
     * return all suppliers
     * @return
     * @throws DrmException
     */
    List<SearchAccountResult> listAllSuppliers() throws DrmException;

    /**
     * only read permission query
     * @param account
     * @param base64FileHeader
     * @return
     * @throws DrmException
     */
    boolean hasReadPermission(final String account, final String base64FileHeader) throws DrmException;
}
