// UnionAccountService, served by com.lanritor.service.RpcServiceImpl.
namespace java com.gen

struct CreateAppRequest {
}

struct CreateAppResponse {
}

struct QueryUserInfoRequest {
}

struct QueryUserInfoResponse {
}

struct QueryUserInfoByUserIdRequest {
}

struct QueryUserInfoByUserIdResponse {
}

struct QuerySiteInfoRequest {
}

struct QuerySiteInfoResponse {
}

struct AddSiteIdAndRealPackageMappingRequest {
}

struct AddSiteIdAndRealPackageMappingResponse {
}

struct QueryAppRequest {
}

struct QueryAppResponse {
}

service UnionAccountService {
    CreateAppResponse CreateApp(1: CreateAppRequest req)
    QueryUserInfoResponse QueryUserInfo(1: QueryUserInfoRequest req)
    QueryUserInfoByUserIdResponse QueryUserInfoByUserId(1: QueryUserInfoByUserIdRequest req)
    QuerySiteInfoResponse QuerySiteInfo(1: QuerySiteInfoRequest req)
    AddSiteIdAndRealPackageMappingResponse AddSiteIdAndRealPackageMapping(1: AddSiteIdAndRealPackageMappingRequest req)
    QueryAppResponse QueryApp(1: QueryAppRequest req)
}
