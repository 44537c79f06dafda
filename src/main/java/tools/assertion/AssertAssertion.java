/*
 * Scans a folder tree for source files and reports, for each test method found, whether its body
 * contains the text "Assert". getTestAssertionInfoMap collects paths with getJavaFileList, runs
 * readJavaAsMethodMap on each file and merges the per-file maps into one. readJavaAsMethodMap
 * reads line by line: an @Test or @SofaApiInfo line arms it, a matching signature line after that
 * opens a body, and judgeParentheses decides when the collected body is balanced and so complete.
 * The static filesOutOfScope list is read during the folder walk to skip files by name.
 */
package tools.assertion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.regex.RegexUtil;

/**
 * @description 提供获取某文件夹下所有单元测试方法（@Test修饰）是否有断言的方法。
 */
public class AssertAssertion {

	private static final Logger LOGGER = LoggerFactory.getLogger(AssertAssertion.class);
	
	/**
	 * @description 在这个List中出现的java文件名将不会做“是否有断言”分析。
	 */
	private static List<String> filesOutOfScope;
	
	static {
	
		// Entries are compared with File.getName() through List.contains, so each one skips every
		// file of exactly that name, case-sensitively, in any subfolder.
		filesOutOfScope = new ArrayList<String>();
	
		filesOutOfScope.add("GeneratorTest.java");
		filesOutOfScope.add("NewCoreDBTest.java");
		filesOutOfScope.add("BaseConsumer.java");
		filesOutOfScope.add("CCCBaseTest.java");
		
	}

	/**
	 * 返回给定java文件中test开头方法（test开头 && 包括@Test注解）的方法名及方法体是否包含Assert字样的Map
	 * @param filePath
	 * @return
	 */
	protected static Map<String, Boolean> readJavaAsMethodMap(String filePath){
		
		Map<String, Boolean> testAssertMap = new HashMap<String, Boolean> ();
		File file = new File(filePath);

		try (FileInputStream fileInputStream = new FileInputStream(file);
				InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
			String currLine = "";
			StringBuilder stringBuilder = new StringBuilder();
			// testflag is set by an annotation line and methodBodyflag by the signature that
			// follows; both reset only when a body closes, so lines between the annotation and the
			// signature, such as other annotations, are ignored.
			boolean testflag = false;
			boolean methodBodyflag = false;
			String testName = "";
			while((currLine = bufferedReader.readLine())!=null){
				// Group 5 is the text from "test" onward, and because it is greedy it runs to the
				// last "(" on the line: for "public void testLogin() {" the name is "testLogin",
				// while a signature line holding more parentheses yields a longer name.
				String regexForTestMothodLine = ".*(public|protected|private)( )+(void|.*)( )+(test.*)( )*\\(.*";
				if(currLine.trim().startsWith("@Test") || currLine.trim().startsWith("@SofaApiInfo")) {
					testflag = true;
				} else if(testflag && RegexUtil.match(currLine, regexForTestMothodLine)){
					methodBodyflag = true;
					// The signature line is appended but not checked; the balance test first runs
					// once a further line has been appended.
					stringBuilder.append(currLine).append("\n");
					testName = RegexUtil.getMatchItemByRegex(currLine, regexForTestMothodLine, 5).trim();
					LOGGER.info("testName={}", testName);
				} else if(testflag && methodBodyflag){
					stringBuilder.append(currLine).append("\n");
					// Brackets are counted over the whole collected text, including those inside
					// string literals and comments, so the body ends at the first line where every
					// (, [ and { opened since the signature is closed again.
					if(judgeParentheses(stringBuilder.toString())){
						methodBodyflag = false;
						testflag = false;
						System.out.println("*******");
						System.out.println("方法体："+"\n"+stringBuilder.toString());
						System.out.println("*******");
						// This is a case-sensitive substring search, so Assert.assertEquals or an
						// Assertions class counts as true, while a bare statically imported
						// assertEquals counts as false.
						if(stringBuilder.toString().contains("Assert")) {
							LOGGER.info("{}包括Assert字样", testName);
							testAssertMap.put(testName, true);
						} else {
							LOGGER.info("{}不包括Assert字样", testName);
							testAssertMap.put(testName, false);
						}
						stringBuilder.delete(0, stringBuilder.length());
					}
				}
			}
			return testAssertMap;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after an open or read failure: the trace is printed and the methods
		// gathered before the failure are returned, possibly none.
		return testAssertMap;
	}
	
	/**
	 * 判断读入字符串括号是否匹配；没有对应左括号的右括号也算不匹配
	 * @param strVal
	 * @return
	 */
	protected static boolean judgeParentheses(String strVal){
	
		// Each opener is pushed and each closer must find its own opener on top, else false is
		// returned at once; an empty stack gives topVal "", which matches nothing. For "(a[b])"
		// the stack goes (, ([, (, empty, giving true; "(]" gives false at the ]; "((" leaves
		// openers behind and gives false, which the caller reads as "keep reading".
		char[] charArray = strVal.toCharArray();
		Stack<Character> charStack = new Stack<Character>();
		
	     for(char c : charArray){
	    	 if(c == '{' || c == '[' || c == '('){
	    		 charStack.push(c);
	    	 }
	    	 
	    	 if(c == '}'){
	    		 String topVal = charStack.isEmpty() ? "" : Character.toString(charStack.peek());
	    		 if("{".contentEquals(topVal)){
	    			 charStack.pop();
	    		 }else{
	    			 return false;
	    		 }
	    	 }
	    	 
	    	 if(c == ']'){
	    		 String topVal = charStack.isEmpty() ? "" : Character.toString(charStack.peek());
	    		 if("[".contentEquals(topVal)){
	    			 charStack.pop();
	    		 }else{
	    			 return false;
	    		 }
	    	 }
	    	 
	    	 if(c == ')'){
	    		 String topVal = charStack.isEmpty() ? "" : Character.toString(charStack.peek());
	    		 if("(".contentEquals(topVal)){
	    			 charStack.pop();
	    		 }else{
	    			 return false;
	    		 }
	    	 }
	     }
	     
	     if(charStack.isEmpty()){
	    	 return true;
	     }else{
	    	 return false;
	     }
	}
	   
	/**
	 * 返回某一个文件夹及其子文件夹下全部的java文件的路径。
	 * @param basePackage
	 * @return
	 */
	protected static List<String> getJavaFileList(String basePackage) {

		File basePackageFile = new File(basePackage);
		List<String> javaFileList = new ArrayList<String>();
		
		if(basePackageFile.isDirectory()) {

			// listFiles returns null on an I/O error; that case and an empty folder both log a
			// warning and return the empty list.
			File[] subFileArray = basePackageFile.listFiles();
			if(subFileArray==null || subFileArray.length<=0) {
				LOGGER.warn("[警告]：您传入的路径 {} 下并没有子文件夹或目录。", basePackage);
				return javaFileList;
			}
			
			for(File currFile : subFileArray) {
				if(currFile.isDirectory()) {
					javaFileList.addAll(getJavaFileList(currFile.getAbsolutePath()));
				}	else {
					// Regular files of any extension are added; only names in filesOutOfScope are
					// left out. Subfolders recurse on absolute paths, so the returned paths are
					// absolute.
					if(!filesOutOfScope.contains(currFile.getName())) {
						javaFileList.add(currFile.getAbsolutePath());
					}
				}
			}
			
		} else {
			LOGGER.error("[错误]：您传入的路径 {} 并不是一个directory，请传入正确路径。", basePackage);
		}
		
		return javaFileList;
	}	
	
	/**
	 * 返回给定路径下所有单元测试方法，以及是否有断言。
	 * @param topFolderPath
	 * @return 返回一个Map，key值为方法名，值为boolean表示有、无断言。
	 */
	public static Map<String, Boolean> getTestAssertionInfoMap(String topFolderPath) {
		
		List<String> list = getJavaFileList(topFolderPath);
		Map<String, Boolean> assertMap = new HashMap<String, Boolean>();
		for(String curr : list) {
			Map<String, Boolean> currJavaFileMap = readJavaAsMethodMap(curr);
			// Keys are bare method names. Same-named tests in different files share one entry,
			// which is true only when each of them asserts.
			currJavaFileMap.forEach((name, asserts) -> assertMap.merge(name, asserts, Boolean::logicalAnd));
		}
		return assertMap;
		
	}
	
        public static void main(String args[]){
	           
        		// The relative path resolves against the process working directory.
        		Map<String, Boolean> assertMap = getTestAssertionInfoMap("src/test/java/com/example/xy/ccc");
    		System.out.println(assertMap.size());
    		System.out.println(assertMap);
    	   
    }

}
