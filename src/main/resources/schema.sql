-- site_reldb的表结构，H2与MySQL/MariaDB通用
CREATE TABLE IF NOT EXISTS test_statistic (
    uid INT AUTO_INCREMENT PRIMARY KEY,
    unique_tag VARCHAR(64),
    project_name VARCHAR(128),
    suite_name VARCHAR(256),
    xml_test_name VARCHAR(256),
    class_name VARCHAR(256),
    test_name VARCHAR(256),
    assertion VARCHAR(8),
    test_anno_info VARCHAR(512),
    test_parameters VARCHAR(1024),
    expect VARCHAR(1024),
    error_msg TEXT,
    stack_trace VARCHAR(1024),
    inter_name VARCHAR(256),
    method_name VARCHAR(256),
    inter_path VARCHAR(256),
    protocol_type VARCHAR(16),
    method_parameters VARCHAR(1024),
    test_result VARCHAR(16),
    duration VARCHAR(32),
    start_time VARCHAR(32),
    finish_time VARCHAR(32)
);

CREATE TABLE IF NOT EXISTS test_case (
    id INT AUTO_INCREMENT PRIMARY KEY,
    psm_key VARCHAR(128),
    project_name VARCHAR(128),
    test_class VARCHAR(256),
    test_method VARCHAR(256),
    version INT,
    test_desc VARCHAR(512),
    protocol_type VARCHAR(16),
    inter_name VARCHAR(256)
);

-- 每个PSM服务的全部接口（HTTP接口记path，RPC接口记rpc_method，不用的一列为''）
CREATE TABLE IF NOT EXISTS api_interface (
    endpoint_id VARCHAR(64) PRIMARY KEY,
    psm VARCHAR(128),
    path VARCHAR(256) NOT NULL DEFAULT '',
    rpc_method VARCHAR(256) NOT NULL DEFAULT ''
);

-- 未被测试用例覆盖的接口；id由CoverDiff.genUniqueId生成
CREATE TABLE IF NOT EXISTS non_cov_interface (
    id VARCHAR(32) PRIMARY KEY,
    endpoint_id VARCHAR(64),
    psm VARCHAR(128),
    path VARCHAR(256),
    rpc_method VARCHAR(256)
);
