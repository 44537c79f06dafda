/*
 * Protocol of an interface under test, either HTTP or Thrift.
 */
package tools.testng;

/**
 * 被测接口的协议类型
 */
public enum ProtocolTypeEnum {
    HTTP, THRIFT
}
