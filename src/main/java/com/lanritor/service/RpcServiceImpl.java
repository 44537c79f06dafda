/*
 * Implements the generated Thrift UnionAccountService.Iface contract: app creation and lookup,
 * user info lookups by request or by user id, site info lookup, and site-id-to-package mapping.
 * Each of the six methods returns null for any request, including a null one, without reading the
 * request or throwing TException.
 */
package com.lanritor.service;

import com.gen.AddSiteIdAndRealPackageMappingRequest;
import com.gen.AddSiteIdAndRealPackageMappingResponse;
import com.gen.CreateAppRequest;
import com.gen.CreateAppResponse;
import com.gen.QueryAppRequest;
import com.gen.QueryAppResponse;
import com.gen.QuerySiteInfoRequest;
import com.gen.QuerySiteInfoResponse;
import com.gen.QueryUserInfoByUserIdRequest;
import com.gen.QueryUserInfoByUserIdResponse;
import com.gen.QueryUserInfoRequest;
import com.gen.QueryUserInfoResponse;
import com.gen.UnionAccountService;

import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpcServiceImpl implements UnionAccountService.Iface {
    private static final Logger LOGGER = LoggerFactory.getLogger(RpcServiceImpl.class);

    public CreateAppResponse CreateApp(CreateAppRequest req) throws TException {
        return null;
    }

    public QueryUserInfoResponse QueryUserInfo(QueryUserInfoRequest req) throws TException {
        return null;
    }

    public QueryUserInfoByUserIdResponse QueryUserInfoByUserId(QueryUserInfoByUserIdRequest req) throws TException {
        return null;
    }

    public QuerySiteInfoResponse QuerySiteInfo(QuerySiteInfoRequest req) throws TException {
        return null;
    }

    /**
     * The request is ignored, so no mapping is stored and callers get a null response.
     */
    public AddSiteIdAndRealPackageMappingResponse AddSiteIdAndRealPackageMapping(AddSiteIdAndRealPackageMappingRequest req) throws TException {
        return null;
    }

    public QueryAppResponse QueryApp(QueryAppRequest req) throws TException {
        return null;
    }
}
