/*
 * Builds a single-threaded Thrift server that hands each binary-protocol call on a server socket
 * to a Processor wrapping RpcServiceImpl. createServer only builds the server. main parses the
 * port and then blocks in serve, so tests can build a server and serve it on their own thread.
 */
package com.lanritor.service;

import com.gen.UnionAccountService;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TSimpleServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 启动UnionAccountService的Thrift服务（TServerSocket + 二进制协议），端口为第一个参数，默认9090。
 */
public class RpcServer {
    private static final Logger LOGGER = LoggerFactory.getLogger(RpcServer.class);

    public static TServer createServer(int port) throws TTransportException {
        // Opening TServerSocket binds the port at once, so a port already in use fails here with
        // TTransportException.
        TServer.Args args = new TServer.Args(new TServerSocket(port))
                .processor(new UnionAccountService.Processor<>(new RpcServiceImpl()))
                .protocolFactory(new TBinaryProtocol.Factory());
        return new TSimpleServer(args);
    }

    public static void main(String[] args) throws TTransportException {
        // A non-numeric argument throws NumberFormatException before any socket is opened.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9090;
        TServer server = createServer(port);
        LOGGER.info("UnionAccountService 正在监听端口 {}", port);
        // serve blocks this thread until the server is stopped.
        server.serve();
    }
}
