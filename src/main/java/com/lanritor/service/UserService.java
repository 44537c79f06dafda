/*
 * Provides the method that MethodStartAspect advises and that ASMTest rewrites.
 */
package com.lanritor.service;

import com.lanritor.aspect.LogStartTime;
import com.lanritor.aspect.MethodStartAspect;

/**
 * 切面测试类
 */
public class UserService {

    @LogStartTime("Hello World")
    public String fetchUserById(int userId) {
        //模拟耗时操作
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        System.out.println("Point Cut method is executing........");
        // Prints the time the Before advice stored for this thread, or null if none was stored.
        System.out.println("start time: " + MethodStartAspect.getStartTime());
        // For example, userId 7 gives "name Of 7".
        return "name Of " + userId;
    }
}
