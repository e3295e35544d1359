/*
 * Checks CommonHelper under Robolectric: its MD5 text, the signed JSON body PreData builds from
 * the saved member file, and QueryData storing a reply from a local HTTP server. The member file
 * is written with PhoneStatReceiverTest.save, and the server records requests in arrival order so
 * each QueryData call can be matched to what it sent.
 */
package com.QuareTo.integrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class CommonHelperTest {
	
	@Test
	public void getMD5GivesHexWithoutLeadingZeros() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", CommonHelper.getMD5("abc"));
		// This digest has 30 hex digits, not 32, so the expected text keeps no zero padding.
		assertEquals("411460f7c92d2124a67ea0f4cb5f85", CommonHelper.getMD5("363"));
	}
	
	/**
	 * Fails unless the entity is marked as JSON, then decodes its text as UTF-8 into an object.
	 */
	private static JSONObject body(StringEntity se) throws Exception {
		assertEquals("application/json", se.getContentType().getValue());
		return (JSONObject) JSONValue.parse(EntityUtils.toString(se, "UTF-8"));
	}
	
	@Test
	public void preDataSignsAllFieldsOfSavedMember() throws Exception {
		PhoneStatReceiverTest.save("com.lsard.wq.member.db", "{\"UserID\":\"7\",\"CompanyId\":\"8\",\"DepartmentId\":\"9\"}");
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("Page", "1");
		data.put("Keyword", "张三");
		JSONObject body = body(CommonHelper.PreData(data));
		assertEquals("7", body.get("MemberId"));
		assertEquals("8", body.get("CompanyId"));
		assertEquals("9", body.get("DepartId"));
		assertEquals("1", body.get("Page"));
		assertEquals("张三", body.get("Keyword"));
		
		// 密钥不随请求发出；签名连同密钥和数据，按value升序（稳定排序）重算
		assertFalse(body.containsKey("AppSec"));
		// The signature is rebuilt from the secret plus every sent field except SecCode itself.
		Map<String, String> base = new HashMap<String, String>();
		base.put("AppSec", "YOUR_APP_SECRET");
		for (Object key : body.keySet()) {
			if (!key.equals("SecCode")) {
				base.put((String) key, (String) body.get(key));
			}
		}
		List<Map.Entry<String, String>> list = new ArrayList<Map.Entry<String, String>>(base.entrySet());
		// List.sort keeps equal values, such as empty strings, in HashMap iteration order, so the
		// expected signature only matches if ties are ordered the same way.
		list.sort(Map.Entry.comparingByValue());
		String tempStr = "";
		for (Map.Entry<String, String> mapping : list) {
			// Pairs are joined with no separator between them, e.g. "AppSec=…" then directly
			// "CompanyId=8".
			tempStr = tempStr + mapping.getKey() + "=" + mapping.getValue();
		}
		// 14 entries are the secret plus 13 sent fields: the five checked above and eight more
		// that PreData adds.
		assertEquals(14, base.size());
		assertEquals(CommonHelper.getMD5(tempStr), body.get("SecCode"));
	}
	
	@Test
	public void preDataWithoutMemberHasEmptyIds() throws Exception {
		// Nothing is saved first, so this relies on no member file existing in this test's storage
		// and expects empty strings instead of missing keys.
		JSONObject body = body(CommonHelper.PreData(new HashMap()));
		assertEquals("", body.get("MemberId"));
		assertEquals("", body.get("CompanyId"));
		assertEquals("", body.get("DepartId"));
	}
	
	@Test
	public void queryDataPutsAnswerIntoHtml() throws Exception {
		final List<String> seen = new ArrayList<String>();
		// Port 0 lets the system choose a free port, which is read back when the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			seen.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] answer = "你好".getBytes(StandardCharsets.UTF_8);
			// The length is in bytes: the two characters take six bytes in UTF-8.
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/query";
			Hashtable<String, String> html = new Hashtable<String, String>();
			CommonHelper.QueryData(url, false, html);
			assertEquals("你好", html.get("html"));
			// A GET is expected with an empty body.
			assertEquals("GET ", seen.get(0));
			
			html = new Hashtable<String, String>();
			CommonHelper.QueryData(url, true, html);
			assertEquals("你好", html.get("html"));
			// Strips the method prefix the handler added so only the posted JSON is parsed.
			JSONObject posted = (JSONObject) JSONValue.parse(seen.get(1).substring("POST ".length()));
			assertEquals("YOUR_APP_KEY", posted.get("AppKey"));
			assertTrue(posted.containsKey("SecCode"));
		} finally {
			server.stop(0);
		}
	}
}
