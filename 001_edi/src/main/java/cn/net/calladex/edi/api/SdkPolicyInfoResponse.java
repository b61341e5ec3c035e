package cn.net.calladex.edi.api;

/**
 * response of /policy/sdk
 *
 */
public class SdkPolicyInfoResponse extends ApiResult<SdkPolicyInfo> {
}
