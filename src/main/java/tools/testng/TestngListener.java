/*
 * Persists the results of a TestNG run to a database and keeps a table of interfaces that no test
 * case covers. During the run the listener callbacks only log progress. At report time,
 * generateReport opens a TestngMapper, reads the highest stored case version, and walks every
 * suite, `<test>` context and result. For each result, storeCaseData inserts or re-versions a case
 * row and storeExecutionData writes one execution row, with both reading the @ByteApiInfo values
 * through retrieveByteApiInfo. Case rows left on the old version are then deleted. The nested
 * CoverDiff compares stored cases against a psm's interfaces and keeps its own lazily created
 * static mapper.
 */
package tools.testng;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.ibatis.exceptions.TooManyResultsException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.IInvokedMethod;
import org.testng.IInvokedMethodListener;
import org.testng.IReporter;
import org.testng.IResultMap;
import org.testng.ISuite;
import org.testng.ISuiteResult;
import org.testng.ITestContext;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;
import org.testng.TestListenerAdapter;
import org.testng.xml.XmlSuite;

import tools.annotation.ByteApiInfo;
import tools.assertion.AssertAssertion;
import tools.mapper.testng.TestngMapper;
import tools.service.MybatisService;

/**
 * Serves as three kinds of TestNG listener at once: per-invocation hooks, the per-test callbacks
 * of TestListenerAdapter (which also keeps the passed, failed and skipped lists used for the
 * running counts), and the IReporter hook that writes everything to the database after the run.
 */
public class TestngListener extends TestListenerAdapter implements IInvokedMethodListener, IReporter {
    private static final Logger LOGGER = LoggerFactory.getLogger(TestngListener.class);
    // 创建TestngMapper实例
    private TestngMapper testngMapper;

    // IInvokedMethodListener：每当有方法调用时，该方法就会被触发
    public void beforeInvocation(IInvokedMethod iInvokedMethod, ITestResult iTestResult) {
        // The start line is logged only when the invoked method's name and the result's name match
        // exactly; contentEquals compares character by character, so case matters too.
        String methodName = iInvokedMethod.getTestMethod().getMethodName();
        String name = iTestResult.getName();
        if (methodName.contentEquals(name)) {
            LOGGER.info(name + "开始执行。");
        }
    }

    /**
     * As in beforeInvocation, the "finished" line depends on the two names matching, but the four
     * result lines below are logged for every invocation that reaches this hook.
     */
    public void afterInvocation(IInvokedMethod iInvokedMethod, ITestResult iTestResult) {
        String methodName = iInvokedMethod.getTestMethod().getMethodName();
        String name = iTestResult.getName();
        if (methodName.contentEquals(name)) {
            LOGGER.info(name + "执行完毕。");
        }
        LOGGER.info("测试结果是否成功：" + iTestResult.isSuccess());
        // 获取执行结果
        LOGGER.info("执行结果（1-成功，2-失败，3-skip）：" + iTestResult.getStatus());
        LOGGER.info("用例名称：" + iTestResult.getName());
        LOGGER.info("测试结果：" + iTestResult.toString());
    }


    /**
     * 以下方法覆写 TestListenerAdapter 中的 ITestListener 回调
     */
    // 测试开始前会被触发
    @Override
    public void onStart(ITestContext iTestContext) {
        // The superclass call runs first so the adapter's own bookkeeping of this context is kept
        // before anything is logged.
        super.onStart(iTestContext);
        LOGGER.info("测试 " + iTestContext.getName() + " 开始了。");
    }

    // 每一个@Test测试开始之前调用
    @Override
    public void onTestStart(ITestResult iTestResult) {
        // The adapter is updated before logging, matching the order used by every other callback
        // in this class.
        super.onTestStart(iTestResult);
        LOGGER.info("用例 " + iTestResult.getName() + " 测试开始了。");
    }

    @Override
    public void onTestFailure(ITestResult iTestResult) {
        super.onTestFailure(iTestResult);
        LOGGER.info("用例 " + iTestResult.getName() + " 测试失败了。");
        // super.onTestFailure has already added this result to the adapter's list, so the count
        // includes it: the third failure logs 3.
        LOGGER.info("当前测试一共失败了 " + super.getFailedTests().size() + " 个。");
    }

    @Override
    public void onTestSuccess(ITestResult iTestResult) {
        super.onTestSuccess(iTestResult);
        LOGGER.info("用例 " + iTestResult.getName() + " 测试通过了。");
        // The count comes from the adapter's passed list after this result was appended by the
        // superclass call above.
        LOGGER.info("当前测试一共通过了 " + super.getPassedTests().size() + " 个。");
    }

    @Override
    public void onTestSkipped(ITestResult iTestResult) {
        super.onTestSkipped(iTestResult);
        LOGGER.info("用例 " + iTestResult.getName() + " 测试被跳过了。");
        // Counted after the superclass call, so the skipped result being reported is already
        // included.
        LOGGER.info("当前测试一共跳过了 " + super.getSkippedTests().size() + " 个。");
    }

    // 所有测试执行完毕后会被调用
    @Override
    public void onFinish(ITestContext iTestContext) {
        super.onFinish(iTestContext);
        LOGGER.info("测试 " + iTestContext.getName() + " 结束了。");
    }

    @Override
    public void generateReport(List<XmlSuite> xmlSuiteList, List<ISuite> iSuiteList, String outputDirectory) {
        // Runs once after all suites have finished, so every result is already final when rows are
        // written.
        LOGGER.info("*** generateReport Started ***");
        // 本次测试的唯一标识
        String uniqueTagForExtireTestExecution = System.getProperty("uniqueTag");
        // When no uniqueTag system property is given, or it is empty, the current time in
        // milliseconds serves as the run tag; every execution row of this call shares that value.
        if (uniqueTagForExtireTestExecution == null || "".contentEquals(uniqueTagForExtireTestExecution)) {
            uniqueTagForExtireTestExecution = Long.toString(System.currentTimeMillis());
        }
        LOGGER.info("本轮测试唯一标识 = {}", uniqueTagForExtireTestExecution);
        // 本地项目代码路径获取
        /*
        正常情况下：
            project user.dir=/Users/[NAME]/IdeaProjects/xxx
        在target目录下运行时：
            project user.dir=/Users/[NAME]/IdeaProjects/xxx/target
        split("/")[]后,取值最后一个用"/"分隔的内容就是"target"
         */
        String userDir = System.getProperty("user.dir");
        LOGGER.info("userDir = {}", userDir);
        // Only "/" is treated as a separator. Example: user.dir "/home/u/proj/target" gives the
        // segments [..., "proj", "target"], so projectName becomes "proj" and absolutePath becomes
        // "/home/u/proj". For "/home/u/proj", projectName is "proj" and the path is unchanged.
        String[] segmentArray = userDir.split("/");
        // length-1：倒数第一个
        String projectName = segmentArray[segmentArray.length - 1];
        String absolutePath = userDir;
        if ("target".contentEquals(projectName)) {
            projectName = segmentArray[segmentArray.length - 2];
            // 获取项目主目录的绝对路径：
            int indexOfEnd = userDir.lastIndexOf("/");
            absolutePath = userDir.substring(0, indexOfEnd);
        }
        LOGGER.info("项目名称 = " + projectName);
        LOGGER.info("项目绝对路径 = " + absolutePath);
        LOGGER.info("*** Start Assertion Info Retrieve ***");
        // 获取项目中的断言检查情况信息：[key=testngName,value=boolean]
        Map<String, Boolean> assertionMap = AssertAssertion.getTestAssertionInfoMap(absolutePath + "/src/test/java");
        LOGGER.info("assertionMap size = {}", assertionMap.size());
        LOGGER.info("*** Complete Assertion Info Retrieve ***");
        // 存放本次测试case的信息
        List<TestCase> testCaseList = new ArrayList<>();
        // 存放本次测试统计信息
        List<Statistic> statisticList = new ArrayList<>();
        // 更新前最大版本号
        int maxVersion = 0;
        // 填入服务名称
        String psmKey = System.getProperty("psm");
        LOGGER.info("psm={}", psmKey);
        MybatisService mybatisService = new MybatisService();
        try {
            // testng库对应的TestngMapper实例化
            testngMapper = mybatisService.initSqlSessionMapper(TestngMapper.class, true, "site_reldb");
            // 当前服务下的、项目内，最大的版本号记录
            Map<String, Object> maxVersionMap = testngMapper.selectMaxVersion(psmKey, projectName);
            if (maxVersionMap != null && !maxVersionMap.isEmpty()) {
                // The column value is turned into text and then parsed. A stored maximum of 4
                // gives maxVersion 4, and this run's case rows are written with version 5.
                maxVersion = Integer.parseInt(String.valueOf(maxVersionMap.get("MAX_VERSION")));
                LOGGER.info("测试起始的当前maxVersion={}", maxVersion);
            } else {
                LOGGER.info("{}服务的测试项目{}是一个全新新项目。", psmKey, projectName);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        /*
        一个ISuiteResult对应XML中的一个<test>：
        TestNG的上下文 = 该<test>标签
        skip/pass/fail = 不同执行结果的用例，包括了关联参数的用例个数
        name = 该<test>标签的name
         */
        for (ISuite iSuite : iSuiteList) {
            // getResults maps each `<test>` name to its result, and the inner loop handles one
            // `<test>` context at a time.
            Map<String, ISuiteResult> iSuiteResultMap = iSuite.getResults();
            List<IInvokedMethod> iInvokedMethodList = iSuite.getAllInvokedMethods();
            LOGGER.info("所有执行的方法共计 {} 个 ：{}", iInvokedMethodList.size(), iInvokedMethodList);
            List<ITestNGMethod> iTestNGMethodList = iSuite.getAllMethods();
            LOGGER.info("所有@Test标注的方法共计 {} 个 ：{}", iTestNGMethodList.size(), iTestNGMethodList);
            LOGGER.info("Suite名称：{}", iSuite.getName());
            // 输出路径
            LOGGER.info("输出路径：{}", iSuite.getOutputDirectory());
            // 输出并发方式
            LOGGER.info("并发方式：{}", iSuite.getParallel());
            // suite文件中配置的测试人参数
            String testerId = iSuite.getParameter("TESTER_ID");
            // TESTER_ID is read from the suite parameters and is only logged.
            LOGGER.info("TESTER_ID：{}", testerId);
            // 报告写入的路径
            LOGGER.info("报告路径：{}", outputDirectory);

            for (ISuiteResult iSuiteResult : iSuiteResultMap.values()) {
                // TestNG Context对应XML文件中的一个<test>
                ITestContext iTestContext = iSuiteResult.getTestContext();
                LOGGER.info("Test名称 = {}", iTestContext.getName());
                // 成功case集合
                IResultMap iPassedResultMap = iTestContext.getPassedTests();
                LOGGER.info("PassedTests 个数 = {}", iPassedResultMap.size());
                // 失败case集合
                IResultMap iFailedResultMap = iTestContext.getFailedTests();
                LOGGER.info("FailedTests 个数 = {}", iFailedResultMap.size());
                // 跳过case集合
                IResultMap iSkippedResultMap = iTestContext.getSkippedTests();
                LOGGER.info("SkippedTests 个数 = {}", iSkippedResultMap.size());
                /*
                记录用例执行结果
                ――――――――――PASSED――――――――――
                同一个测试方法在不同参数集下的结果会分别出现在结果集中，逐个遍历分开记录
                 */
                Set<ITestResult> iPassedTestResultSet = iPassedResultMap.getAllResults();
                // Data-provider iterations of one method arrive as separate results, so each
                // iteration yields its own case call and its own execution row.
                for (ITestResult iPassedTestResult : iPassedTestResultSet) {
                    LOGGER.info("测试方法：{}", iPassedTestResult.getName());
                    LOGGER.info("执行结果（1-成功，2-失败，3-skip）：{}", iPassedTestResult.getStatus());
                    // 记录用例
                    testCaseList.add(storeCaseData(psmKey, projectName, maxVersion + 1, iPassedTestResult));
                    // 记录执行结果
                    statisticList.add(storeExecutionData(uniqueTagForExtireTestExecution,projectName, iSuite, iTestContext, iPassedTestResult, "PASSED", assertionMap));
                }
                /*
                记录用例执行结果(Failed)
                ――――――――――FAILED――――――――――
                失败用例额外保存错误信息与异常栈
                 */
                Set<ITestResult> iFailedTestResultSet = iFailedResultMap.getAllResults();
                // The only difference from the passed loop is the "FAILED" label, which is what
                // makes storeExecutionData capture the message and stack trace.
                for (ITestResult iFailedTestResult : iFailedTestResultSet) {
                    LOGGER.info("测试方法：{}", iFailedTestResult.getName());
                    LOGGER.info("执行结果（1-成功，2-失败，3-skip）：{}", iFailedTestResult.getStatus());
                    // 记录用例
                    testCaseList.add(storeCaseData(psmKey, projectName, maxVersion + 1, iFailedTestResult));
                    // 记录执行结果
                    statisticList.add(storeExecutionData(uniqueTagForExtireTestExecution, projectName,iSuite, iTestContext, iFailedTestResult, "FAILED", assertionMap));
                }
                /*
            记录用例执行结果（Skipped）
            ――――――――――SKIPPED――――――――――
             */
                Set<ITestResult> iSkippedTestResultSet = iSkippedResultMap.getAllResults();
                // Skipped results get the "SKIPPED" label, so any throwable they carry is not
                // recorded.
                for (ITestResult iSkippedTestResult : iSkippedTestResultSet) {
                    LOGGER.info("测试方法：{}", iSkippedTestResult.getName());
                    LOGGER.info("执行结果（1-成功，2-失败，3-skip）：{}", iSkippedTestResult.getStatus());
                    // 记录用例
                    testCaseList.add(storeCaseData(psmKey, projectName, maxVersion + 1, iSkippedTestResult));
                    // 记录执行结果
                    statisticList.add(storeExecutionData(uniqueTagForExtireTestExecution, projectName, iSuite, iTestContext, iSkippedTestResult, "SKIPPED", assertionMap));
                }
            }
        }
        // 入库完毕后，需要根据版本号，删除老数据
        if (maxVersion > 0 && testngMapper != null) {
            // Cases seen in this run were inserted or updated to maxVersion + 1 by storeCaseData,
            // so the pre-run maximum marks rows the run did not touch. The step is skipped when
            // maxVersion is 0, since no earlier generation exists, or when there is no mapper.
            int delRows = testngMapper.deleteOldVersion(maxVersion, psmKey, projectName);
            LOGGER.info("{}服务、{}测试项目中的{}个用例被成功删除。", psmKey, projectName, delRows);
        }
        LOGGER.info("*** generateReport Completed ***");
    }

    /**
     * 记录一条测试执行结果并入库
     *
     * @param uniqueTag       本轮测试唯一标识
     * @param projectName     项目名称
     * @param iSuite          当前Suite
     * @param iTestContext    当前<test>上下文
     * @param iTestResult     当前测试结果
     * @param executionResult PASSED/FAILED/SKIPPED
     * @param assertionMap    断言覆盖情况
     * @return statistic
     * @Method: storeExecutionData
     */
    private Statistic storeExecutionData(String uniqueTag, String projectName, ISuite iSuite, ITestContext iTestContext, ITestResult iTestResult, String executionResult, Map<String, Boolean> assertionMap) {
        // method start time & end time for this @Test method
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // DateFormat.format accepts the millisecond value as a Number and renders it in the JVM
        // default time zone. Duration is end minus start in milliseconds: a start of 1000 and an
        // end of 1250 give "250".
        String starTime = simpleDateFormat.format(iTestResult.getStartMillis());
        String finishTime = simpleDateFormat.format(iTestResult.getEndMillis());
        long duration = iTestResult.getEndMillis() - iTestResult.getStartMillis();
        LOGGER.info("开始时间：" + starTime);
        LOGGER.info("结束时间：" + finishTime);
        LOGGER.info("测试耗时：" + duration + " 毫秒");
        // statistic item
        Statistic statistic = new Statistic();
        // 本轮测试唯一标识
        statistic.setUniqueTag(uniqueTag);
        // 项目名
        statistic.setProjectName(projectName);
        // Suite名称
        statistic.setSuiteName(iSuite.getName());
        // XML中<test>的名称
        statistic.setXmlTestName(iTestContext.getName());
        // 被测试方法所在的Java类，即@Test的调用方
        statistic.setClassName(iTestResult.getTestClass().getName());
        // 测试方法名称，即@Test()
        String currTestName = iTestResult.getName();
        statistic.setTestName(currTestName);
        // 填入断言覆盖情况
        if (assertionMap != null && assertionMap.containsKey(currTestName)) {
            statistic.setAssertion(Boolean.toString(assertionMap.get(currTestName)));
        } else {
            if (assertionMap == null) {
                LOGGER.error("[错误]：assertionMap为空。");
            } else {
                LOGGER.warn("[警告]：assertionMap中不包括测试用例 {} 。", currTestName);
            }
        }

        // --------- Retrieve TestNGAnno Begin ---------
        // *** 获取@Test注解的属性信息 ***
        JSONObject testNGAnnoObject = new JSONObject(new LinkedHashMap<>());
        ITestNGMethod iTestNGMethod = iTestResult.getMethod();

        // *** id ***
        testNGAnnoObject.put("id", iTestNGMethod.getId());

        // *** priority ***
        testNGAnnoObject.put("priority", iTestNGMethod.getPriority());
        /*
        用户标的groups信息，如：
        @Test(groups = { "smoke" }) ==> smoke
        @Test(groups = { "smoke", "p0" }) => smoke,p0
        如果为空时，本次case不属于任何groups，即空字符串
         */
        testNGAnnoObject.put("groups", String.join(",", iTestNGMethod.getGroups()));
        testNGAnnoObject.put("description", iTestNGMethod.getDescription());

        LOGGER.info("@Test注解的属性信息：{}", JSON.toJSONString(testNGAnnoObject, true));
        // ------------------------------
        statistic.setTestAnnoInfo(controlStrLength(JSON.toJSONString(testNGAnnoObject), 512));
        // ------------------------------

        // --------- Retrieve TestNGAnno End ---------

        Map<String, String> paramAndExpResMap = getParamAndExpRes(iTestResult);
        // A null map means the result had no parameters; both columns then hold the literal text
        // "NULL" rather than being left unset.
        if (paramAndExpResMap == null) {
            statistic.setTestParameters("NULL");
            statistic.setExpect("NULL");
        } else {
            // anyway，controlStrLength限制最大长度
            // 测试参数
            statistic.setTestParameters(controlStrLength(paramAndExpResMap.get("Parameters"), 1024));
            // 预期输出值
            statistic.setExpect(controlStrLength(paramAndExpResMap.get("Expect"), 1024));
        }
        // *** 获取异常栈 ***
        Throwable throwableObj = iTestResult.getThrowable();
        // Only FAILED results with a throwable get errorMsg and stackTrace; for the other results
        // these fields stay unset.
        if ("FAILED".contentEquals(executionResult) && throwableObj != null) {
            LOGGER.info("获取异常栈信息");
            statistic.setErrorMsg(throwableObj.getMessage());
            LOGGER.info("getMessage=" + throwableObj.getMessage());
            // 使用StringBuilder来构建堆栈跟踪信息
            StringBuilder stackTraceBuilder = new StringBuilder();
            // 建立一个堆栈数组
            StackTraceElement[] eleArray = throwableObj.getStackTrace();
            // 遍历堆栈信息（从上向下的顺序）
            for (int i = 0; i < eleArray.length; i++) {
                LOGGER.info(String.valueOf(eleArray[i]));
                if (i == eleArray.length - 1) {
                    // 不追加换行符
                    stackTraceBuilder.append(eleArray[i]);
                } else {
                    stackTraceBuilder.append(eleArray[i]).append("\n");
                }
            }
            // The joined trace is cut to 1024 characters, so deep traces keep only their top
            // frames.
            statistic.setStackTrace(controlStrLength(stackTraceBuilder.toString(), 1024));
            LOGGER.info("************");
        }

        /*
        获取用例注解{@ByteApiInfo}的信息
        ──────────────────────────────
        1. 检验当前测试方法是否额外标注了自定义注解@ByteApiInfo
        2. 获取注解中的参数：protocolType/interName/methodName/interPath
        ──────────────────────────────
         */
        Map<String, String> annoInfoMap = retrieveByteApiInfo(iTestResult);
        // An empty map means the test method has no @ByteApiInfo, and all interface fields stay
        // unset.
        if (annoInfoMap.size() > 0) {
            // interfaceName
            String interName = "";
            // methodName
            String methodName = "";
            // 接口包路径
            String interPath = "";
            // 协议类型
            ProtocolTypeEnum protocolType = ProtocolTypeEnum.HTTP;

            if (annoInfoMap.containsKey("interName")) {
                interName = annoInfoMap.get("interName");
                statistic.setInterName(interName);
            }
            if (annoInfoMap.containsKey("methodName")) {
                methodName = annoInfoMap.get("methodName");
                statistic.setMethodName(methodName);
            }
            if (annoInfoMap.containsKey("interPath")) {
                interPath = annoInfoMap.get("interPath");
                statistic.setInterPath(interPath);
            }
            if (annoInfoMap.containsKey("protocolType")) {
                // valueOf maps the stored constant name back to ProtocolTypeEnum and throws
                // IllegalArgumentException if the name is not one of its constants.
                protocolType = ProtocolTypeEnum.valueOf(annoInfoMap.get("protocolType"));
                statistic.setProtocolType(protocolType);
            }

            // 非HTTP协议且接口包路径、接口名均非空时，解析被测接口方法的参数
            if (protocolType != ProtocolTypeEnum.HTTP && !"".contentEquals(interPath) && !"".contentEquals(interName)) {
                Class<?> interClass;
                try {
                    // 加载给定名称的类或接口
                    interClass = Class.forName(interPath + "." + interName);
                    // getDeclaredMethods returns only methods declared on that class, not
                    // inherited ones, in no fixed order, so with overloads the "first" match
                    // depends on that order.
                    Method[] declaredMethods = interClass.getDeclaredMethods();
                    if (declaredMethods != null && declaredMethods.length > 0) {
                        for (Method method : declaredMethods) {
                            /*
                            匹配方法
                             */
                            if (methodName != null && methodName.contentEquals(method.getName())) {
                                // A matched method with no parameters leaves methodParameters
                                // unset but still ends the search.
                                Parameter[] parameters = method.getParameters();
                                if (parameters != null && parameters.length > 0) {
                                    // KV结构：参数名称+参数类
                                    JSONObject methodParamsJSONObject = new JSONObject(new LinkedHashMap<>());
                                    for (Parameter parameter : parameters) {
                                        // 存放参数名称和参数类
                                        methodParamsJSONObject.put(parameter.getName(), parameter.getType().getTypeName());
                                    }
                                    // ------------------------------
                                    statistic.setMethodParameters(controlStrLength(JSON.toJSONString(methodParamsJSONObject), 1024));
                                    // ------------------------------
                                    // 打印出完整信息
                                    LOGGER.info("被测接口的参数情况：{}", JSON.toJSONString(methodParamsJSONObject, true));
                                }
                                // 同名方法只取第一个
                                break;
                            }
                        }
                    }
                } catch (ClassNotFoundException e) {
                    // A class that cannot be loaded is only printed, and the row is still written
                    // without methodParameters.
                    e.printStackTrace();
                }
            }
        }

        // 记录测试结果：PASSED/FAILED/SKIPPED
        statistic.setTestResult(executionResult);
        // 记录耗时
        statistic.setDuration(Long.toString(duration));
        // 记录起始时间
        statistic.setStartTime(starTime);
        // 记录结束时间
        statistic.setFinishTime(finishTime);
        // The log shows the full row before it is written, including fields that were left unset
        // above.
        LOGGER.info(JSON.toJSONString(statistic, true));
        // 记录测试信息到DataBase
        if (testngMapper != null) {
            // One row is inserted per result as soon as it is built. With no mapper, the Statistic
            // is still returned but is not stored.
            testngMapper.addTestExecutionRecord(statistic);
            LOGGER.info("测试执行记录入库。");
        } else {
            LOGGER.info("testngMapper is null");
        }
        return statistic;
    }

    /**
     * 记录一条测试用例，即作数据库层的入库，若已存在，版本号更新即可
     *
     * @param psmKey
     * @param projectName
     * @param newVersion
     * @param iTestResult
     * @return testCase
     * @Method: storeCaseData
     */
    private TestCase storeCaseData(String psmKey, String projectName, int newVersion, ITestResult iTestResult) {
        // Builds the case identity from project, psm, test class and method name, stamped with the
        // version passed in by generateReport.
        TestCase testCase = new TestCase();
        // 项目名称
        testCase.setProjectName(projectName);
        // 服务名称
        testCase.setPsmKey(psmKey);
        // 测试类名
        testCase.setTestClass(iTestResult.getTestClass().getName());
        // 测试方法名
        testCase.setTestMethod(iTestResult.getName());
        // 本次更新版本号
        testCase.setVersion(newVersion);
        // Attribute: Identification Name
        JSONObject testNGAnnoObject = new JSONObject(new LinkedHashMap<>());
        // This JSON is built only for the log line; of its four values, only the description is
        // stored on the case.
        ITestNGMethod iTestNGMethod = iTestResult.getMethod();
        // Attribute: id
        testNGAnnoObject.put("id", iTestNGMethod.getId());
        // Attribute: priority
        testNGAnnoObject.put("priority", iTestNGMethod.getPriority());
        testNGAnnoObject.put("groups", String.join(",", iTestNGMethod.getGroups()));
        // Attribute: TestDesc
        String testDesc = iTestNGMethod.getDescription();
        testNGAnnoObject.put("description", testDesc);
        LOGGER.info("@Test注解的属性信息：{}", JSON.toJSONString(testNGAnnoObject, true));
        testCase.setTestDesc(testDesc);
        // *** 获取@ByteApiInfo 注解中的接口名称和方法名称
        Map<String, String> annoInfoMap = retrieveByteApiInfo(iTestResult);
        System.out.println("annoInfoMap=" + annoInfoMap);
        // Only annotated test methods reach the database. For others, the TestCase is returned
        // without being read from or written to the mapper.
        if (!annoInfoMap.isEmpty()) {
            String interName = "";
            String methodName = "";
            String interPath = "";
            // 协议类型处理：HTTP与THRIFT协议记录的接口名称不同
            if (annoInfoMap.containsKey("protocolType")) {
                ProtocolTypeEnum protocolType = ProtocolTypeEnum.valueOf(annoInfoMap.get("protocolType"));
                testCase.setProtocolType(protocolType);

                // 判断是否为HTTP协议
                if (protocolType == ProtocolTypeEnum.HTTP) {
                    if (annoInfoMap.containsKey("interPath")) {
                        interPath = annoInfoMap.get("interPath");
                        // HTTP接口记录路径
                        testCase.setInterName(interPath);
                    }
                } else if (protocolType == ProtocolTypeEnum.THRIFT) {     // 判断是否为THRIFT协议
                    // Both keys are required, so a THRIFT case never stores a name with only one
                    // part.
                    if (annoInfoMap.containsKey("interName") && annoInfoMap.containsKey("methodName")) {
                        interName = annoInfoMap.get("interName");
                        methodName = annoInfoMap.get("methodName");
                        // 记录接口名和方法名
                        testCase.setInterName(interName + "." + methodName);
                    }
                }
            } else {
                LOGGER.error("[ERROR]: annoInfoMap中缺少protocolType key。");
            }
            LOGGER.info(JSON.toJSONString(testCase, true));
            // 记录测试用例到DataBase
            if (testngMapper != null) {
                try {
                    // 查询库中是否存在当前记录
                    Map<String, Object> existTestCaseMap = testngMapper.selectExistTestCase(testCase);
                    if (existTestCaseMap != null && !existTestCaseMap.isEmpty()) {    // 当前测试用例库已有相同记录，则更新当前用例版本号
                        LOGGER.info("当前已存在[Test Case]: {}", testCase);
                        testngMapper.updateVersion(testCase);
                        LOGGER.info("更新用例版本成功。");
                    } else {
                        testngMapper.addTestCaseRecord(testCase);
                        LOGGER.info("测试用例记录入库。");
                    }
                } catch (TooManyResultsException e) {
                    LOGGER.error("[ERROR]: 用例：{} 在数据库中存在多个一模一样的记录。", testCase);
                    LOGGER.error(e.getMessage(), e);
                    // The caller still adds this null to its testCaseList.
                    return null;
                }
            } else {
                LOGGER.info("testngMapper is null");
            }
        }
        return testCase;
    }

    /**
     * 获取 @ByteApiInfo 的KV信息
     *
     * @param iTestResult 当前测试用例的执行情况信息
     * @return annoInfoMap
     * @Method: retrieveByteApiInfo
     */
    private Map<String, String> retrieveByteApiInfo(ITestResult iTestResult) {
        // Returns a new map on every call; it is empty unless the test method carries the
        // annotation.
        Map<String, String> annoInfoMap = new HashMap<>();
        // *** Fetch the underlying Java Method instance defined on the ITestNGMethod ***
        ITestNGMethod iTestNGMethod = iTestResult.getMethod();
        // ------------------------------
        Method currTestMethod = iTestNGMethod.getConstructorOrMethod().getMethod();
        Method currRealMethod = null;
        try {
            currRealMethod = currTestMethod.getDeclaringClass().getDeclaredMethod(currTestMethod.getName(), currTestMethod.getParameterTypes());
        } catch (NoSuchMethodException e) {
            LOGGER.error(e.getMessage(), e);
        }
        // 判断当前测试方法是否额外标注了@ByteApiInfo 注解（通过该注解获取信息）
        if (currRealMethod.isAnnotationPresent(ByteApiInfo.class)) {
            LOGGER.info("[有] 测试用例 {} 被 ByteApiInfo 注解修饰。", currRealMethod);
            ByteApiInfo ByteApiInfoAnno = currRealMethod.getAnnotation(ByteApiInfo.class);
            // 接口名
            annoInfoMap.put("interName", ByteApiInfoAnno.interName());
            // 方法名
            annoInfoMap.put("methodName", ByteApiInfoAnno.methodName());
            // 接口包路径
            annoInfoMap.put("interPath", ByteApiInfoAnno.interPath());
            // 协议类型
            annoInfoMap.put("protocolType", ByteApiInfoAnno.protocolType().name());
            // 打印出完整信息
            LOGGER.info("被测 {} 接口为：{} --- 被测方法为：{} --- 被测接口包路径为：{}", ByteApiInfoAnno.protocolType(), ByteApiInfoAnno.interName(), ByteApiInfoAnno.methodName(), ByteApiInfoAnno.interPath());
        } else {
            LOGGER.info("[未] 测试用例 {} 未被 ByteApiInfo 注解修饰。", iTestResult.getName());
        }
        return annoInfoMap;
    }

    /**
     * 分别获取输入参数信息、期望结果信息
     * JSONObject形式的参数中，含有returnJSONObject key的作为期望结果，其余作为输入参数。
     * 其他形式的参数：java./javax.包下的类型直接保存，其余类型转为JSON字符串保存。
     *
     * @param iTestResult 测试结果信息
     * @return 无入参时返回null
     * @Method: getParamAndExpRes
     */
    private Map<String, String> getParamAndExpRes(ITestResult iTestResult) {
        // For data-provider tests these are the row's values; a test without parameters gives an
        // empty array, which ends the method early with null.
        Object[] paramArray = iTestResult.getParameters();
        // 参数
        JSONObject paramJSONObject = new JSONObject(true);
        // 期望结果
        JSONObject expJSONObject = new JSONObject(new LinkedHashMap<>());
        if (paramArray.length == 0) {
            LOGGER.info("测试用例[{}], 无入参。", iTestResult.getName());
            return null;
        }
        for (int i = 0; i < paramArray.length; i++) {
            // JSONObject类型的参数
            if (paramArray[i] instanceof JSONObject) {
                JSONObject jsonObjectParam = (JSONObject) paramArray[i];
                if (jsonObjectParam.containsKey("returnJSONObject")) {  // 期望结果
                    expJSONObject = jsonObjectParam.getJSONObject("returnJSONObject");
                } else {
                    paramJSONObject.put("Parameter" + i, jsonObjectParam);
                }
            }
            // 其他类型的参数
            else {
                // 根据类型判断是否转为JSON字符串
                String paramTypeName = paramArray[i] == null ? "" : paramArray[i].getClass().getTypeName();
                // Types from java. and javax. packages are stored as values. Other objects are
                // stored as a pretty-printed JSON string, so they appear as escaped strings inside
                // the Parameters text; a null parameter is stored as "null".
                if (paramTypeName.startsWith("java.") || paramTypeName.startsWith("javax.")) {
                    paramJSONObject.put("Parameter" + i, paramArray[i]);
                } else {
                    paramJSONObject.put("Parameter" + i, JSON.toJSONString(paramArray[i], true));
                }

            }
        }
        // 输出格式：
        // ->>参数部分
        // {"Parameter0": param0, "Parameter1": param1, ...}
        Map<String, String> paramAndExpResMap = new HashMap<>();
        LOGGER.info("打印入参:{}", JSON.toJSONString(paramJSONObject, true));
        // The stored text is compact JSON; only the log copy is pretty-printed.
        paramAndExpResMap.put("Parameters", JSON.toJSONString(paramJSONObject));
        // ->>期望结果部分
        LOGGER.info("打印预期结果:{}", JSON.toJSONString(expJSONObject, true));
        // 可能会存在NULL情况
        if (expJSONObject.size() == 0) {
            paramAndExpResMap.put("Expect", "NULL");
        } else {
            paramAndExpResMap.put("Expect", JSON.toJSONString(expJSONObject));
        }
        return paramAndExpResMap;
    }

    /**
     * 检测字符串是否超过最大长度，超过则截断
     *
     * @param inputStr     原始参数字符串
     * @param maxLength    约定的最大长度
     * @return
     * @Method: controlStrLength
     */
    private String controlStrLength(String inputStr, int maxLength) {
        // Length counts UTF-16 chars, not bytes: a 1500-char string passed with 1024 keeps its
        // first 1024 chars, while a shorter one is returned unchanged.
        if (inputStr.length() > maxLength) {
            return inputStr.substring(0, maxLength);
        }
        return inputStr;
    }

    /**
     * —————————————————————————————————
     * 计算接口覆盖率差异项
     * —————————————————————————————————
     */
    protected static class CoverDiff {
        /**
         * CoverDiff keeps its own logger and mapper; its static mapper is separate from the
         * listener's instance field and is shared by all its static methods.
         */
        private static final Logger CoverDiffLOGGER = LoggerFactory.getLogger(CoverDiff.class);
        /**
         * The counter is shared by every genUniqueId call in the JVM and is safe to increment
         * across threads.
         */
        private static final AtomicInteger idSequence = new AtomicInteger();
        private static TestngMapper testngMapper = null;

        protected static void initTestngMapperForCoverDiff() {
            // The mapper is created only once; if creation throws IOException, the field stays
            // null and the next call tries again.
            if (testngMapper == null) {
                MybatisService mybatisService = new MybatisService();
                try {
                    testngMapper = mybatisService.initSqlSessionMapper(TestngMapper.class, true, "site_reldb");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * 测试用例中的被测接口，与interface表中该PSM全部接口的差异
         *
         * @param psmKey
         * @param projectName
         * @param protocolType
         * @return 差异条目数量
         */
        public static int getDiffResult(String psmKey, String projectName, String protocolType) {
            // 初始化Mapper
            initTestngMapperForCoverDiff();
            // 当前服务下本测试项目中的测试用例
            List<TestCase> testedCaseList = testngMapper.selectTestCase(psmKey, projectName);
            // Only values other than HTTP, REST, RPC and THRIFT run the comparison and write to
            // the uncovered table.
            if ("HTTP".contentEquals(protocolType) || "REST".contentEquals(protocolType)) {
                CoverDiffLOGGER.info("仅对比HTTP接口");
            } else if ("RPC".contentEquals(protocolType) || "THRIFT".contentEquals(protocolType)){
                CoverDiffLOGGER.info("仅对比RPC接口");
            } else {
                CoverDiffLOGGER.info("HTTP and RPC 接口均对比");
                // 查找出当前服务下所有的接口
                List<Map<String, Object>> totalInterList = testngMapper.selectAllInterfacesByPSM(psmKey);
                // 差异化比较：用例使用的接口和全部可能被使用的接口
                if (testedCaseList.isEmpty()) {
                    CoverDiffLOGGER.info("testedCaseList：为空");
                    // 将所有可能被使用的接口全部作为未覆盖接口入库
                    if (!totalInterList.isEmpty()) {
                        // With no test cases every interface counts as uncovered.
                        // deleteNonCovRecords first removes from totalInterList the rows already
                        // stored, so only new ones are inserted; the count is taken before that.
                        int nonCovCount = totalInterList.size();
                        deleteNonCovRecords(psmKey, totalInterList);
                        insertNonCovToDB(psmKey, totalInterList);
                        return nonCovCount;
                    }
                }
                // 当前testedCaseList不为空，则需要继续做比较
                else {
                    // 若当前总的接口表totalInterList为空
                    if (totalInterList.isEmpty()) {
                        CoverDiffLOGGER.info("totalInterList：为空");
                    }
                    // 若当前total的接口表不为空(正常处理的逻辑)
                    else {
                        // 1. 差异化比较:使用的接口和全部可能被使用的接口
                        List<Map<String, Object>> diffInterList = compareBoth(testedCaseList, totalInterList);
                        // deleteNonCovRecords removes the rows already stored from diffInterList, so
                        // the count is taken before it.
                        int diffCount = diffInterList.size();
                        // 2. 入库前必要的运算：之前入库的数据如果已经被当前用例覆盖，删除之
                        deleteNonCovRecords(psmKey, diffInterList);
                        // 3. 入库
                        insertNonCovToDB(psmKey, diffInterList);
                        return diffCount;
                    }
                }
            }

            // The HTTP/REST and RPC/THRIFT values, and a psm without interfaces, return 0.
            return 0;
        }

        /**
         * 删除未覆盖接口表中已被覆盖的记录；表中已存在的未覆盖记录会从nonCovList中剔除，不再重复插入
         *
         * @param psm
         * @param nonCovList 本次计算出的未覆盖接口
         */
        protected static void deleteNonCovRecords(String psm, List<Map<String, Object>> nonCovList) {
            // 初始化Mapper
            initTestngMapperForCoverDiff();

            // “未覆盖接口列表”为空，全部已测；需要删除表中的全部记录
            if (nonCovList.isEmpty()) {
                CoverDiffLOGGER.info("在【未覆盖接口】表中，删除[PSM]={}，的全部记录。", psm);
                testngMapper.deleteNonCovRecordsByPSM(psm);
            } else {
                // 查找数据库
                List<Map<String, Object>> existingNonCovListInDB = testngMapper.selectNonCovIntersByPSM(psm);
                if (!existingNonCovListInDB.isEmpty()) {
                    /*
                    1. 对比（把db中有、本次nonCovList中没有的endpoint找出来）
                    2. 删除这些已被覆盖的
                    3. 剩余的由insertNonCovToDB插入
                     */
                    List<String> alreadyCovEndPointList = new ArrayList<>();
                    // 对比逻辑
                    for (Map<String, Object> existingNonCovRecord : existingNonCovListInDB) {
                        // 默认设定为未找到
                        boolean found = false;
                        String currEndPointId = existingNonCovRecord.get("endpoint_id").toString();
                        for (Map<String, Object> currNonCovItem : nonCovList) {
                            // db中找到
                            if (currEndPointId.contentEquals(currNonCovItem.get("endpoint_id").toString())) {
                                // 已在库中，从待插入列表中移除
                                if (nonCovList.remove(currNonCovItem)) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                        // A stored endpoint absent from the new list is no longer uncovered and is
                        // queued for deletion.
                        if (!found) {
                            alreadyCovEndPointList.add(currEndPointId);
                        }
                    }
                    int alreadyCovCount = alreadyCovEndPointList.size();
                    CoverDiffLOGGER.info("PSM=[{}]，需要 删除 {} 条记录。", psm, alreadyCovCount);
                    if (alreadyCovCount > 0) {
                        // All covered endpoints are deleted in one mapper call, and only when
                        // there is at least one.
                        testngMapper.deleteNonCovRecordsInEndPoints(alreadyCovEndPointList);
                        CoverDiffLOGGER.info("【Success】PSM=[{}]，成功 删除 {} 条记录。", psm, alreadyCovCount);
                    }
                } else {
                    // 表中没有该psm服务的记录，无需删除
                    CoverDiffLOGGER.info("在【未覆盖接口】表中，[PSM]={}，无记录。", psm);
                }
            }
        }

        /**
         * 将未覆盖接口数据逐条插入未覆盖接口表
         *
         * @param psm
         * @param nonCovList 最终糅合后的结果
         */
        protected static void insertNonCovToDB(String psm, List<Map<String, Object>> nonCovList) {
            // This method does not call initTestngMapperForCoverDiff, so the mapper must already
            // exist, as it does after getDiffResult or deleteNonCovRecords has run.
            if (nonCovList == null || nonCovList.isEmpty()) {
                CoverDiffLOGGER.info("传入[insertNonCovToDB]方法的 nonCovList 为空，无需插入。");
                return;
            }
            CoverDiffLOGGER.info("PSM=[{}]，需要 插入 {} 条记录。", psm, nonCovList.size());
            // Each map is changed in place by adding an "id" key before its own insert, so the
            // caller's list entries carry the ids afterwards.
            for (Map<String, Object> map : nonCovList) {
                // ID直接加入记录中
                map.put("id", genUniqueId());
                // 并插入
                testngMapper.insertNonCovRecord(map);
            }
            CoverDiffLOGGER.info("【Success】PSM=[{}]，成功 插入 {} 条记录。", psm, nonCovList.size());
        }

        /**
         * 差异化比较：从全部接口中移除被测试用例覆盖的HTTP/THRIFT接口
         *
         * @param testedCaseList 当前测试项目的测试用例
         * @param totalInterList 当前服务下对应的所有接口
         * @return 未被覆盖的接口集合
         */
        protected static List<Map<String, Object>> compareBoth(List<TestCase> testedCaseList, List<Map<String, Object>> totalInterList) {
            // Each case removes at most one matching interface row because of the break, so two
            // cases on the same path remove only one row.
            for (TestCase currTestCase : testedCaseList) {
                // HTTP测试用例
                if (currTestCase.getProtocolType() == ProtocolTypeEnum.HTTP) {
                    // HTTP cases compare their stored interPath with the row's "path" exactly,
                    // including case and any trailing slash.
                    String currHttpUri = currTestCase.getInterName();
                    for (Map<String, Object> currInterRecord : totalInterList) {
                        // 当前HTTP接口，在DB中存在，已被覆盖
                        if (currHttpUri.contentEquals(currInterRecord.get("path").toString())) {
                            CoverDiffLOGGER.info("[REST] {} 已被 {} 项目的 {} 测试用例覆盖。", currHttpUri, currTestCase.getProjectName(), currTestCase.getTestMethod());
                            // As in deleteNonCovRecords, removing from the list being iterated is
                            // followed at once by break, so the iteration never continues over the
                            // changed list.
                            totalInterList.remove(currInterRecord);
                            break;
                        }
                    }
                } else if (currTestCase.getProtocolType() == ProtocolTypeEnum.THRIFT) {  // RPC测试用例
                    String currTestCaseInterName = currTestCase.getInterName();
                    String currRpcMethod = "";
                    // Only the text after the last dot is compared with "rpc_method": "Svc.query"
                    // becomes "query", and a name without a dot is used whole. The same method
                    // name in two services therefore matches the first row found.
                    if (currTestCaseInterName.contains(".")) {
                        String[] interNameArray = currTestCaseInterName.split("\\.");
                        currRpcMethod = interNameArray[interNameArray.length-1];
                    } else {
                        currRpcMethod = currTestCaseInterName;
                    }
                    for (Map<String, Object> currInterRecord : totalInterList) {
                        // 当前RPC接口，在DB中存在，已被覆盖
                        if (currRpcMethod.contentEquals(currInterRecord.get("rpc_method").toString())) {
                            CoverDiffLOGGER.info("[RPC] {} 已被 {} 项目的 {} 测试用例覆盖。", currRpcMethod,currTestCase.getProjectName(), currTestCase.getTestMethod());
                            totalInterList.remove(currInterRecord);
                            break;
                        }
                    }
                } else {
                    // Cases of any other protocol cover nothing and only produce a warning.
                    CoverDiffLOGGER.warn("[测试用例] {} 的被测接口类型，既不是HTTP也不是THRIFT。", currTestCase.getTestMethod());
                }
            }
            CoverDiffLOGGER.info("未覆盖 {} 个接口", totalInterList.size());
            // The returned list is the caller's totalInterList, now holding only the uncovered
            // rows.
            return totalInterList;
        }

        /**
         * 采用日期时间和时间戳结合方式
         * @Method: genUniqueId
         * @return uniqueId
         */
        private static String genUniqueId() {
            // Layout: 14 datetime digits, then a 3-digit sequence, then the 13-digit millisecond
            // value, 30 characters in all. The sequence keeps 1000 ids of one millisecond apart.
            Date date = new Date();
            // One Date feeds both the datetime and the millisecond parts, so they describe the
            // same instant; the formatter uses the JVM default time zone.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            String datetime = simpleDateFormat.format(date);
            String timestamp = Long.toString(date.getTime());
            // The counter goes through % 1000, so it repeats after 1000 calls: the 1001st call
            // reuses sequence 000, and "%03d" pads small values, turning 7 into "007".
            return datetime + String.format("%03d", idSequence.getAndIncrement() % 1000) + timestamp;
        }
    }

}
