/*
 * Sends HTTP GET, form POST and JSON POST requests for test cases and returns each response body
 * as a string, logging the request line, status and body to the TestNG Reporter. Request data
 * comes either from a row of a ParamAnalysis sheet, which doRequest dispatches by its method
 * column, or straight from the caller through the sendDirect methods. Most senders first call
 * httpOrHttps, which swaps in a new client chosen by the URL scheme, shares one cookieStore and
 * the 60 s requestConfig, and closes the client it replaces. The latest response stays in a field
 * that tearDown closes, and cookies from context-based calls are copied into cookieList for
 * lookup.
 */
package com.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.testng.Reporter;

import tools.poi.ParamAnalysis;

public class RestClient {
	/**
	 * Stays null when the no-argument constructor is used, so every row-based method then fails on
	 * its first pa call and only the URL-taking senders can be used.
	 */
	private ParamAnalysis pa = null;
	private CloseableHttpClient httpClient = null;
	/**
	 * Holds only the most recent response from any sender; each execute overwrites it, and
	 * tearDown closes whatever is here at that point.
	 */
	private CloseableHttpResponse response = null;
	/**
	 * 60000 ms, i.e. 60 s, for socket reads, connecting and leasing a pooled connection. It is
	 * static, so all instances share it, and it is applied only to clients built in httpOrHttps.
	 */
	private static RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(60000).setConnectTimeout(60000)
			.setConnectionRequestTimeout(60000).build();
	/**
	 * setRequestHeaders replaces this map with the caller's own map, so later changes the caller
	 * makes to that map show up in later requests.
	 */
	private Map<String, String> headersMap = new ConcurrentHashMap<>();  //存储http请求的Header参数
	/**
	 * Given as the default cookie store to each client built by httpOrHttps, so cookies survive
	 * when the client is replaced; getCookieValueMethod2 reads it directly.
	 */
	private CookieStore cookieStore = new BasicCookieStore();  //全局cookieStore可以保存登录信息
	private HttpClientContext context = HttpClientContext.create();  //本地上下文可以保存登录信息
	/**
	 * Reassigned after each execute that passes context, so it reflects the context's cookie store
	 * as of the latest such call.
	 */
	private List<Cookie> cookieList = new ArrayList<>();  //将context里面的cookieStore转换成List<Cookie>格式，它可以保存登录信息

	/**
	 * java CloseableHttpClient is thread-safe, may be shared between multiple threads.
	 */

	public RestClient() {
		// A createDefault client gets neither the shared cookieStore nor requestConfig;
		// doGetRequest, doPostRequest and doJsonPostRequest use it as is until some method calls
		// httpOrHttps.
		this.httpClient = HttpClients.createDefault();
	}

	public RestClient(String paramFilePath, String sheetName) {
		this.httpClient = HttpClients.createDefault();
		this.pa = new ParamAnalysis(paramFilePath, sheetName);
	}

	private String doGetRequest(int rowNum) {
		List<NameValuePair> params = pa.getParamList(rowNum);
		String paramString = URLEncodedUtils.format(params, "UTF-8");
		Reporter.log("paramString is: " + paramString, true);
		String url = "http://" + pa.getHostName(rowNum) + pa.getUri(rowNum) + "?" + paramString;
		Reporter.log("URL is: " + url, true);
		HttpGet httpGet = new HttpGet(url);
		Reporter.log("Request Line is: " + httpGet.getRequestLine());
		
		try {
			// Both catch blocks log and rethrow as UncheckedIOException, so callers need no
			// checked-exception handling but still see the failure.
			response = this.httpClient.execute(httpGet);
		} catch (ClientProtocolException e1) {
			Reporter.log(e1.getMessage(), true);
			e1.printStackTrace();
			throw new UncheckedIOException(e1);
		} catch (IOException e1) {
			Reporter.log(e1.getMessage(), true);
			e1.printStackTrace();
			throw new UncheckedIOException(e1);
		}

		// A status other than 200 is only logged; the body is still read and returned, so callers
		// can tell failure only from the content or the log.
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode != HttpStatus.SC_OK) {
			Reporter.log("Method failed:" + response.getStatusLine().toString());
		} else {
			Reporter.log("Method succeeded:" + response.getStatusLine().toString());
		}

		HttpEntity responseEntity = response.getEntity();
		// getResultMethod1 drops line breaks from the body, unlike getResultMethod2.
		String resultString = getResultMethod1(responseEntity);
		Reporter.log("GET请求" + url + "后返回的内容:\n" + resultString);
		return resultString;
	}
	
	/* method 1-1 */
	protected String getResultMethod1 (HttpEntity entity) {
		// 获取返回的数据
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		// Reads the body line by line and appends each line without its terminator, so a body
		// "{\n\"a\":1\n}" comes back as "{\"a\":1}".
		StringBuilder jsonStr = new StringBuilder();
		try {
			is = entity.getContent();
			isr = new InputStreamReader(is, "UTF-8");
			br = new BufferedReader(isr);
			String line = "";

			while ((line = br.readLine()) != null) {
				jsonStr.append(line);
			}
			// Fully consuming the entity closes its content stream, which lets the connection be
			// released back to the client's pool.
			EntityUtils.consume(entity);
		} catch (UnsupportedEncodingException e) {
			// An unsupported charset or a content stream that cannot be opened is only printed,
			// and whatever was appended so far, possibly "", is returned.
			e.printStackTrace();
		} catch (UnsupportedOperationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// Read failures are not swallowed: they surface as UncheckedIOException after the
			// finally block closes the readers.
			throw new UncheckedIOException(e);
		} finally {
			// Readers are closed outermost first; a failure while closing is printed and does not
			// hide the body already read.
			try {
				if (br != null)
					br.close();
				if (isr != null)
					isr.close();
				if (is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return jsonStr.toString();
	}
	
	/* method 1-2 */
	/* 用EntityUtils按utf-8把响应实体读成字符串 */
	protected String getResultMethod2 (HttpEntity entity) {
		// Keeps the body's line breaks as received; a ParseException is only printed and leaves
		// the result as "".
		String jsonStr = "";

		try {
			jsonStr = EntityUtils.toString (entity, "utf-8");
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			throw new UncheckedIOException(e);
		} 

		return jsonStr;
	}

	private String doPostRequest(int rowNum) {
		String url = "http://" + pa.getHostName(rowNum) + pa.getUri(rowNum);
		HttpPost httpPost = new HttpPost(url);
		// set user-agent header
		httpPost.setHeader("User-Agent", "Chrome");
		// set referer header
		httpPost.setHeader("Referer", pa.getHostName(rowNum));

		// body:
		List<NameValuePair> params = pa.getParamList(rowNum);
		try {
			// If the UTF-8 form entity cannot be built, the error is printed and the POST goes out
			// with no body.
			HttpEntity uriEncodedFormEntity = new UrlEncodedFormEntity(params, "UTF-8");
			httpPost.setEntity(uriEncodedFormEntity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		Reporter.log("Request Line is: " + httpPost.getRequestLine());
		
		try {
			response = this.httpClient.execute(httpPost);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new UncheckedIOException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new UncheckedIOException(e);
		}

		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode != HttpStatus.SC_OK) {
			Reporter.log("Method failed:" + response.getStatusLine().toString());
		} else {
			Reporter.log("Method succeeded:" + response.getStatusLine().toString());
		}
		
		HttpEntity responseEntity = response.getEntity();
		String resultString = getResultMethod2(responseEntity);
		Reporter.log("POST请求" + url + "后返回的内容:\n" + resultString);
		
		// Header lookups ignore case, so "set-cookie" and "Set-Cookie" find the same headers;
		// these lines only log and do not change any stored cookies.
		Reporter.log("第一条cookies是" + response.getFirstHeader("set-cookie"));
		Reporter.log("最后一条cookies是" + response.getLastHeader("set-cookie"));
		Header[] hs = response.getHeaders("Set-Cookie");
		Reporter.log("cookies的数量是" + hs.length);

		return resultString;
	}

	/**
	 * Sends params in the query string and the sheet's JSON text as the body, both for the same
	 * row, over plain http through the current client.
	 */
	private String doJsonPostRequest(int rowNum) {
		List<NameValuePair> params = pa.getParamList(rowNum);
		String paramString = URLEncodedUtils.format(params, "UTF-8");
		String url = "http://" + pa.getHostName(rowNum) + pa.getUri(rowNum) + "?" + paramString;

		String jsonParamString = pa.getJsonParam(rowNum);

		HttpPost httpPost = new HttpPost(url);
		/*
		 * addHeader() 方法可以对同一个名字，加入不同的value，也是说header中可以存在两个名字一样，而value不一样的项。
		 * setHeader() 会覆盖同名的header
		 * removeHeader()和removeHeaders()可以删除同一个名字的所有的Header。
		 */
		httpPost.addHeader("Content-type", "application/json; charset=utf-8");
		httpPost.setHeader("Accept", "application/json");
		// The JSON text is encoded as UTF-8 bytes, matching the charset named in the Content-type
		// header.
		HttpEntity stringEntity = new StringEntity(jsonParamString, Charset.forName("UTF-8"));
		httpPost.setEntity(stringEntity);

		try {
			response = this.httpClient.execute(httpPost);
		} catch (IOException e) {
			e.printStackTrace();
			throw new UncheckedIOException(e);
		}

		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode != HttpStatus.SC_OK) {
			Reporter.log("Method failed:" + response.getStatusLine().toString(), true);
		} else {
			Reporter.log("Method succeeded:" + response.getStatusLine().toString(), true);
		}

		// Read the response body.
		HttpEntity responseEntity = response.getEntity();
		String resultString = getResultMethod2(responseEntity);
		Reporter.log("POST请求" + url + "后返回的内容:\n" + resultString, true);

		return resultString;
	}
	
	/* Set HTTP request Headers parameters */
	public void setRequestHeaders(Map<String,String> map) {
		// The map must be non-null because setCustomerizedHeaders calls size() on it; an empty map
		// means no extra headers.
		this.headersMap = map;
	}
	
	/**
	 * Uses setHeader, which replaces any earlier header of the same name. Callers run it after
	 * their defaults so the map wins; a "User-Agent" entry, for example, replaces "Chrome".
	 */
	private void setCustomerizedHeaders(HttpRequestBase method) {
		String value = "";
		if (headersMap.size() > 0) {
			Set<String> keySet = headersMap.keySet();
			for (String key : keySet) {
				value = headersMap.get(key);
				method.setHeader(key,value);
				Reporter.log("设置Header: " + key + "=" + value, true);
			}
		} else {
			Reporter.log("没有额外进行Header参数设置", true);
		}
	}
	
	/* 
	 * 从context里保存的cookieList中查找目标cookie
	 */
	public String getCookieValueMethod1(String key) {
		// Returns the value of the first cookie whose name matches key, ignoring case. "" comes
		// back both when no cookie matches and when the match has a null value. All cookies are
		// also printed to stdout.
		Reporter.log("getCookieValueMethod2 method was called.", true);
		String value = "";
		boolean flag = false;
		
		if(!cookieList.isEmpty()){
			cookieList.forEach(item -> System.out.println(item));
			for (Cookie cookie : cookieList) {
				if(cookie.getName().equalsIgnoreCase(key)){
					flag = true;
					value = cookie.getValue() == null ? "" : cookie.getValue();
					Reporter.log("Cookie " + cookie.getName() + " 的值为 " + value,true);
					break;
				}
			}
			if(flag == false) {
				Reporter.log("Cookies列表中没有 " + key + " 这个Cookie Name",true);
			}
		}else{
			Reporter.log("一个Cookie都没有。",true);
		}
		
		return value;
	}
	
	/*
	 * 从cookie store(httpClient里面,存储着所有的cookie) 里面查找目标cookie
	 */
	public String getCookieValueMethod2(String key) {
		// Reads the shared cookieStore instead of cookieList, so it also sees cookies collected by
		// httpOrHttps-built clients on calls made without context.
		Reporter.log("getCookieValueMethod2 method was called.", true);
		Cookie cookie = null;
		String value = "";

		List<Cookie> list = cookieStore.getCookies();
		int size = list.size();

		if (!list.isEmpty()) {
			list.forEach(item -> System.out.println(item));
			for (int i = 0; i < size; i++) {
				cookie = list.get(i);
				System.out.println(cookie.getName().toLowerCase());
				System.out.println(key.toLowerCase());
				if (cookie.getName().equalsIgnoreCase(key)) {
					value = cookie.getValue() == null ? "" : cookie.getValue();
					Reporter.log("Cookie " + cookie.getName() + " 的值为 " + value,true);
					break;
				}
				// Reached only when the last cookie did not match, since a match breaks out first;
				// with three cookies and no match, it logs once, at i == 2.
				if (i == size - 1) {
					Reporter.log("Cookies列表中没有 " + key + " 这个Cookie Name", true);
				}
			}
		} else {
			Reporter.log("一个Cookie都没有。", true);
		}

		return value;
	}
	
	protected String doGetRequestNew(int rowNum) {
		Reporter.log("doGetRequestNew function was called.");
		List<NameValuePair> params = pa.getParamList(rowNum);
		String paramString = URLEncodedUtils.format(params, "UTF-8");
		Reporter.log("paramString is: " + paramString, true);
		String url = pa.getHostName(rowNum) + pa.getUri(rowNum) + "?" + paramString;
		Reporter.log("URL is: " + url, true);
		// Runs before execute so the request goes through the rebuilt client; a URL with neither
		// prefix leaves the current client in place.
		httpOrHttps(url);
		
		HttpGet httpGet = new HttpGet(url);
		setCustomerizedHeaders(httpGet);
		Reporter.log("Request Line is: " + httpGet.getRequestLine(), true);
		
		try {
			response = this.httpClient.execute(httpGet,context);
			// Refreshes cookieList right after the call so getCookieValueMethod1 sees cookies set
			// by this response.
			this.cookieList = context.getCookieStore().getCookies();
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
			throw new UncheckedIOException(e1);
		} catch (IOException e1) {
			e1.printStackTrace();
			throw new UncheckedIOException(e1);
		}
    
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode != HttpStatus.SC_OK) {
			Reporter.log("Method failed:" + response.getStatusLine().toString(), true);
		} else {
			Reporter.log("Method succeeded:" + response.getStatusLine().toString(), true);
		}

		HttpEntity responseEntity = response.getEntity();
		
		String resultString = getResultMethod1(responseEntity);
		Reporter.log("☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆",true);
		Reporter.log("GET请求 " + url + "\n响应内容为:\n" + resultString, true);
		Reporter.log("☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆",true);
		return resultString;
	}

	/**
	 * Form POST for a sheet row whose host includes the scheme; the Referer header is that full
	 * host value, and custom headers run after the defaults.
	 */
	protected String doPostRequestNew(int rowNum) {
		Reporter.log("doPostRequestNew function was called.");
		String url = pa.getHostName(rowNum) + pa.getUri(rowNum);
		HttpPost httpPost = new HttpPost(url);
		
		// set user-agent header
		httpPost.setHeader("User-Agent", "Chrome");
		// set referer header
		httpPost.setHeader("Referer", pa.getHostName(rowNum));
		setCustomerizedHeaders(httpPost);
		
		// body:
		List<NameValuePair> params = pa.getParamList(rowNum);
		try {
			HttpEntity uriEncodedFormEntity = new UrlEncodedFormEntity(params, "UTF-8");
			httpPost.setEntity(uriEncodedFormEntity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		Reporter.log("Request Line is: " + httpPost.getRequestLine(), true);
		
		// Building the client after the request object is fine; it only has to happen before
		// execute.
		httpOrHttps(url);
		
		try {
			response = this.httpClient.execute(httpPost,context);
			this.cookieList = context.getCookieStore().getCookies();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new UncheckedIOException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new UncheckedIOException(e);
		}

		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode != HttpStatus.SC_OK) {
			Reporter.log("Method failed:" + response.getStatusLine().toString(), true);
		} else {
			Reporter.log("Method succeeded:" + response.getStatusLine().toString(), true);
		}
		
		HttpEntity responseEntity = response.getEntity();
		String resultString = getResultMethod2(responseEntity);
		Reporter.log("☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆",true);
		Reporter.log("POST请求 " + url + "\n响应内容为:\n" + resultString, true);
		Reporter.log("☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆",true);
		
		/* Get response's header: cookie */
		Reporter.log("第一条cookies是" + response.getFirstHeader("set-cookie"));
		Reporter.log("最后一条cookies是" + response.getLastHeader("set-cookie"));
		Header[] hs = response.getHeaders("Set-Cookie");
		Reporter.log("cookies的数量是" + hs.length);
		
		return resultString;
	}

	/**
	 * Query string from the row's params, JSON body from its JSON cell, sent with context so
	 * cookies are carried and recorded.
	 */
	protected String doJsonPostRequestNew(int rowNum) {
		Reporter.log("doJsonPostRequestNew function was called.");
		List<NameValuePair> params = pa.getParamList(rowNum);
		String paramString = URLEncodedUtils.format(params, "UTF-8");
		String url = pa.getHostName(rowNum) + pa.getUri(rowNum) + "?" + paramString;
		String jsonParamString = pa.getJsonParam(rowNum);

		HttpPost httpPost = new HttpPost(url);
		
		/*
		 * addHeader() 方法可以对同一个名字，加入不同的value，也是说header中可以存在两个名字一样，而value不一样的项。
		 * setHeader() 会覆盖同名的header
		 * removeHeader()和removeHeaders()可以删除同一个名字的所有的Header。
		 */
		httpPost.addHeader("Content-type", "application/json; charset=utf-8");
		httpPost.setHeader("Accept", "application/json");
		// Custom headers come after Content-type and Accept, so a same-named map entry replaces
		// either default.
		setCustomerizedHeaders(httpPost);
		
		HttpEntity stringEntity = new StringEntity(jsonParamString, Charset.forName("UTF-8"));
		httpPost.setEntity(stringEntity);
		
		httpOrHttps(url);
		
		try {
			response = this.httpClient.execute(httpPost,context);
			this.cookieList = context.getCookieStore().getCookies();
		} catch (IOException e) {
			e.printStackTrace();
			throw new UncheckedIOException(e);
		}

		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode != HttpStatus.SC_OK) {
			Reporter.log("Method failed:" + response.getStatusLine().toString(), true);
		} else {
			Reporter.log("Method succeeded:" + response.getStatusLine().toString(), true);
		}

		// Read the response body.
		HttpEntity responseEntity = response.getEntity();
		String resultString = getResultMethod2(responseEntity);
		Reporter.log("☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆",true);
		Reporter.log("POST请求 " + url + "\n响应内容为:\n" + resultString, true);
		Reporter.log("☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆",true);
		return resultString;
	}
	
	/**
	 * rowNum is 1-based and converted to the 0-based index pa expects, so doRequest(3) reads index
	 * 2 for the case name, the method and the request. The method cell is compared
	 * case-insensitively: "get", "Post" and "json" all match, "JSON" means a POST with a JSON
	 * body, and anything else logs and returns "".
	 */
	public String doRequest(int rowNum) {
		String responseString = "";
		String caseName = pa.getCaseName(rowNum - 1);
		Reporter.log("****************** Case: " + caseName + " ******************", true);
		
		String method = pa.getMethod(rowNum - 1);
		
		if (method.toUpperCase().contentEquals("GET")) {
			responseString = doGetRequestNew(rowNum - 1);
		} else if (method.toUpperCase().contentEquals("POST")) {
			responseString = doPostRequestNew(rowNum - 1);
		} else if (method.toUpperCase().contentEquals("JSON")) {
			responseString = doJsonPostRequestNew(rowNum - 1);
		} else {
			Reporter.log("Your Method is not correct, please check your data source.", true);
		}
		Reporter.log("****************** ******************** ******************", true);
		return responseString;
	}

	
	/*
	 * http or https difference method: rebuilds httpClient with the shared cookieStore and requestConfig,
	 * and closes the client it replaces.
	 */
	public void httpOrHttps(String url) {
		CloseableHttpClient replaced = this.httpClient;
		if (url.startsWith("http:")) {
			this.httpClient = HttpClients.custom().setDefaultCookieStore(this.cookieStore)
					.setDefaultRequestConfig(requestConfig).build();
		} else if (url.startsWith("https")) {
			// The TLS branch uses the context from getSSLSocketFactory with NoopHostnameVerifier
			// and keeps the same cookie store and timeouts as the plain http branch.
			this.httpClient = HttpClients.custom()
					.setSSLSocketFactory(new SSLConnectionSocketFactory(getSSLSocketFactory(), NoopHostnameVerifier.INSTANCE))
					.setDefaultCookieStore(this.cookieStore).setDefaultRequestConfig(requestConfig).build();
		} else {
			Reporter.log("您输入的HostName不正确，请重新输入。", true);
		}
		// The identity check skips closing when no new client was built, which would otherwise
		// close the client still in use.
		if (replaced != null && replaced != this.httpClient) {
			try {
				replaced.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds an "SSL" SSLContext whose only trust manager is MyX509TrustManager and returns its
	 * socket factory, or null if the algorithm is unavailable.
	 */
	private static SSLSocketFactory getSSLSocketFactory() {
		TrustManager[] tm = { new MyX509TrustManager() };
		SSLContext sslContext = null;
		try {
			sslContext = SSLContext.getInstance("SSL");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		if (sslContext != null) {
			// 用上面的trustManagers初始化SSLContext
			try {
				sslContext.init(null, tm, new SecureRandom());
			} catch (KeyManagementException e) {
				e.printStackTrace();
			}
			// 通过sslContext获取SSLSocketFactory对象
			return sslContext.getSocketFactory();
		}
		return null;
	}

	/**
	 * Converts the 1-based row to pa's 0-based index like doRequest, so rowNum 1 edits index 0;
	 * the new value is used by later sends of that row.
	 */
	public void setKeyValueParam(int rowNum, String name, String value) {
		this.pa.setNewParam(rowNum - 1, name, value);
	}

	/*
	 * 以JSON格式把手机号POST到指定URL，返回响应内容
	 */
	public String getMeiTuanOTPMessage(String url, String mobileNo) {
		// mobileNo is placed verbatim between quotes in a JSON object with a single "mobile" key,
		// so it must not contain characters that need JSON escaping.
		String resultString = "";
		String jsonParamString = "{\n" + "    \"mobile\" : \"" + mobileNo + "\"\n" + "}";
		Reporter.log("JSON参数为：" + jsonParamString, true);

		HttpPost httpPost = new HttpPost(url);

		httpPost.addHeader("Content-type", "application/json; charset=utf-8");
		httpPost.setHeader("Accept", "application/json");
		HttpEntity stringEntity = new StringEntity(jsonParamString, Charset.forName("UTF-8"));
		httpPost.setEntity(stringEntity);
		
		httpOrHttps(url);
		
		try {
			// Sent without context and without custom headers, so cookieList is not refreshed,
			// though cookies still reach cookieStore through the rebuilt client.
			response = this.httpClient.execute(httpPost);
		} catch (IOException e) {
			e.printStackTrace();
			throw new UncheckedIOException(e);
		}

		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode != HttpStatus.SC_OK) {
			Reporter.log("Method failed:" + response.getStatusLine().toString(), true);
		} else {
			Reporter.log("Method succeeded:" + response.getStatusLine().toString(), true);
		}

		// Read the response body.
		HttpEntity responseEntity = response.getEntity();
		resultString = getResultMethod2(responseEntity);
		Reporter.log("POST请求" + url + "后返回的内容:\n" + resultString, true);

		return resultString;
	}
	
	public ParamAnalysis getParamAnalysis() {
		// Returns null for an instance built with the no-argument constructor.
		return this.pa;
	}
	
	public String getCellValue(int rowNum, String fieldName) {
		// Same 1-based to 0-based conversion as doRequest: getCellValue(1, name) reads index 0.
		return pa.getCellValueByName(rowNum - 1, fieldName);
	}
	
	/**
	 * Posts a caller-supplied JSON string to a full URL with custom headers applied; it uses no
	 * context, so only cookieStore, not cookieList, picks up new cookies.
	 */
	public String sendDirectJsonPostRequest(String requestUrl, String jsonParamString) {
		String resultString = "";
		Reporter.log("JSON参数为：" + jsonParamString, true);

		HttpPost httpPost = new HttpPost(requestUrl);

		httpPost.addHeader("Content-type", "application/json; charset=utf-8");
		httpPost.setHeader("Accept", "application/json");
		setCustomerizedHeaders(httpPost);
		
		HttpEntity stringEntity = new StringEntity(jsonParamString, Charset.forName("UTF-8"));
		httpPost.setEntity(stringEntity);

		httpOrHttps(requestUrl); 
		
		try {
			response = this.httpClient.execute(httpPost);
		} catch (IOException e) {
			e.printStackTrace();
			throw new UncheckedIOException(e);
		}

		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode != HttpStatus.SC_OK) {
			Reporter.log("Method failed:" + response.getStatusLine().toString(), true);
		} else {
			Reporter.log("Method succeeded:" + response.getStatusLine().toString(), true);
		}

		// Read the response body.
		HttpEntity responseEntity = response.getEntity();
		resultString = getResultMethod2(responseEntity);
		Reporter.log("POST请求" + requestUrl + "后返回的内容:\n" + resultString, true);

		return resultString;
	}
	
	public String sendDirectHttpPostRequest(String hostUrl, String requestUri, Map<String,String> paramsMap) {
		Reporter.log("sendDirectHttpPostRequest function was called.");
		// hostUrl must include the scheme for httpOrHttps, and it is also sent unchanged as the
		// Referer header.
		String url = hostUrl + requestUri;
		HttpPost httpPost = new HttpPost(url);
		// set user-agent header
		httpPost.setHeader("User-Agent", "Chrome");
		// set referer header
		httpPost.setHeader("Referer", hostUrl);
		setCustomerizedHeaders(httpPost);
		
		// body:
		List<NameValuePair> params = new ArrayList<>();
		// Each map entry becomes one form field, in the map's iteration order.
		for (Map.Entry<String,String> entry : paramsMap.entrySet()) {
			params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		try {
			HttpEntity uriEncodedFormEntity = new UrlEncodedFormEntity(params, "UTF-8");
			httpPost.setEntity(uriEncodedFormEntity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		Reporter.log("Request Line is: " + httpPost.getRequestLine(), true);
		
		httpOrHttps(url);
		
		try {
			response = this.httpClient.execute(httpPost,context);
			this.cookieList = context.getCookieStore().getCookies();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new UncheckedIOException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new UncheckedIOException(e);
		}

		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode != HttpStatus.SC_OK) {
			Reporter.log("Method failed:" + response.getStatusLine().toString(), true);
		} else {
			Reporter.log("Method succeeded:" + response.getStatusLine().toString(), true);
		}
		
		HttpEntity responseEntity = response.getEntity();
		String resultString = getResultMethod2(responseEntity);
		Reporter.log("☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆",true);
		Reporter.log("POST请求 " + url + "\n响应内容为:\n" + resultString, true);
		Reporter.log("☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆",true);
		
		/* Get response's header: cookie */
		Reporter.log("第一条cookies是" + response.getFirstHeader("set-cookie"));
		Reporter.log("最后一条cookies是" + response.getLastHeader("set-cookie"));
		Header[] hs = response.getHeaders("Set-Cookie");
		Reporter.log("cookies的数量是" + hs.length);
		
		return resultString;
	}

	public String sendDirectHttpGetRequest(String requestUrl, Map<String,String> paramsMap) {
		Reporter.log("sendDirectHttpGetRequest function was called.");
		/* 将key=value放入NameValuePair里面放入List<NameValuePair>准备作为参数 */
		List<NameValuePair> params = new ArrayList<>();
		for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
			params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		
		String paramString = URLEncodedUtils.format(params, "UTF-8");
		Reporter.log("paramString is: " + paramString, true);
		// "?" is appended even when the map is empty, giving a URL that ends in "?"; requestUrl
		// should therefore carry no query of its own.
		String url = requestUrl + "?" + paramString;
		Reporter.log("URL is: " + url, true);
		httpOrHttps(url);
		
		HttpGet httpGet = new HttpGet(url);
		setCustomerizedHeaders(httpGet);
		Reporter.log("Request Line is: " + httpGet.getRequestLine(), true);
		
		try {
			response = this.httpClient.execute(httpGet,context);
			this.cookieList = context.getCookieStore().getCookies();
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
			throw new UncheckedIOException(e1);
		} catch (IOException e1) {
			e1.printStackTrace();
			throw new UncheckedIOException(e1);
		}
    
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode != HttpStatus.SC_OK) {
			Reporter.log("Method failed:" + response.getStatusLine().toString(), true);
		} else {
			Reporter.log("Method succeeded:" + response.getStatusLine().toString(), true);
		}

		HttpEntity responseEntity = response.getEntity();
		String resultString = getResultMethod1(responseEntity);
		Reporter.log("☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆",true);
		Reporter.log("GET请求 " + url + "\n响应内容为:\n" + resultString, true);
		Reporter.log("☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆",true);
		
		return resultString;
	}
	
	/**
	 * entireUrl is used as given, so any query string must already be encoded by the caller.
	 */
	public String sendDirectHttpGetRequest(String entireUrl) {
		Reporter.log("sendDirectHttpGetRequest function was called.");
		Reporter.log("URL is: " + entireUrl, true);

		httpOrHttps(entireUrl);
		
		HttpGet httpGet = new HttpGet(entireUrl);
		setCustomerizedHeaders(httpGet);
		Reporter.log("Request Line is: " + httpGet.getRequestLine(), true);
		
		try {
			response = this.httpClient.execute(httpGet,context);
			this.cookieList = context.getCookieStore().getCookies();
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
			throw new UncheckedIOException(e1);
		} catch (IOException e1) {
			e1.printStackTrace();
			throw new UncheckedIOException(e1);
		}
    
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode != HttpStatus.SC_OK) {
			Reporter.log("Method failed:" + response.getStatusLine().toString(), true);
		} else {
			Reporter.log("Method succeeded:" + response.getStatusLine().toString(), true);
		}

		HttpEntity responseEntity = response.getEntity();
		String resultString = getResultMethod1(responseEntity);
		Reporter.log("☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆",true);
		Reporter.log("GET请求 " + entireUrl + "\n响应内容为:\n" + resultString, true);
		Reporter.log("☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆",true);
		
		return resultString;
	}
	

	
	/*
	 * 关闭response和httpClient，释放连接资源。
	 */
	public void tearDown() {
		// Closes the last response and the current client; earlier clients were already closed by
		// httpOrHttps. After this, only senders that call httpOrHttps first get a fresh client.
		try {
			if (this.response != null)
				this.response.close();
			if (this.httpClient != null)
				this.httpClient.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
