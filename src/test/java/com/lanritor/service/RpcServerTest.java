/*
 * Starts the server from RpcServer on a free port in a background thread, then calls each of the
 * six service methods with an empty request over a binary-protocol socket. Each call must fail
 * with MISSING_RESULT, which the Thrift client raises when a reply carries no result value.
 * Finally it stops the server and checks that the serving thread has ended.
 */
package com.lanritor.service;

import com.gen.AddSiteIdAndRealPackageMappingRequest;
import com.gen.CreateAppRequest;
import com.gen.QueryAppRequest;
import com.gen.QuerySiteInfoRequest;
import com.gen.QueryUserInfoByUserIdRequest;
import com.gen.QueryUserInfoRequest;
import com.gen.UnionAccountService;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.transport.TSocket;
import org.testng.Assert;
import org.testng.annotations.Test;

public class RpcServerTest {

    @Test
    public void everyMethodAnswersWithMissingResult() throws Exception {
        int port;
        // Binds port 0 to learn a free port, then closes the socket so the server can bind that
        // port.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        TServer server = RpcServer.createServer(port);
        // serve blocks, so it runs on its own thread while this thread acts as the client.
        Thread serving = new Thread(server::serve);
        serving.start();
        try (TSocket socket = new TSocket("127.0.0.1", port)) {
            socket.open();
            UnionAccountService.Client client = new UnionAccountService.Client(new TBinaryProtocol(socket));
            List<Callable<Object>> calls = Arrays.asList(
                    () -> client.CreateApp(new CreateAppRequest()),
                    () -> client.QueryUserInfo(new QueryUserInfoRequest()),
                    () -> client.QueryUserInfoByUserId(new QueryUserInfoByUserIdRequest()),
                    () -> client.QuerySiteInfo(new QuerySiteInfoRequest()),
                    () -> client.AddSiteIdAndRealPackageMapping(new AddSiteIdAndRealPackageMappingRequest()),
                    () -> client.QueryApp(new QueryAppRequest()));
            for (Callable<Object> call : calls) {
                // All calls share one connection; a single-threaded server serving one client at a
                // time is enough for this.
                TApplicationException answer = Assert.expectThrows(TApplicationException.class, call::call);
                Assert.assertEquals(answer.getType(), TApplicationException.MISSING_RESULT);
            }
        } finally {
            // stop makes serve return, and join waits up to five seconds for the thread so the
            // isAlive check below confirms the shutdown.
            server.stop();
            serving.join(5000);
        }
        Assert.assertFalse(serving.isAlive());
    }
}
