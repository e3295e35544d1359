/*
 * Sends HTTP requests to a service and builds signed JSON request bodies for them. QueryData runs
 * a GET, or a POST whose body comes from PreData. It hands the response text back through the
 * caller's Dictionary rather than a return value. PreData merges the user identity read through
 * Toolkit with fixed client fields and the caller's data. It signs the result with an MD5 digest
 * of the value-sorted key=value pairs, then serializes everything except the secret to JSON.
 */
package com.QuareTo.integrate;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;

public class CommonHelper {
	public static void QueryData(String strUrl, boolean isPost, Dictionary<String, String> html){
		HttpClient client = new DefaultHttpClient();
		try {
			HttpUriRequest request;
			if (isPost) {
				// POST 时带上签名后的公共数据
				HttpPost post = new HttpPost(strUrl);
				// An empty map is passed, so a POST body holds only the common signed fields.
				post.setEntity(PreData(new HashMap()));
				request = post;
			} else {
				request = new HttpGet(strUrl);
			}
			HttpResponse response = client.execute(request);
			// The result is returned only as the "html" entry; after an IOException no entry is
			// added, so callers must check for it.
			html.put("html", EntityUtils.toString(response.getEntity(), "UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Each call makes its own client, and the finally block shuts it down on success and
			// failure alike.
			client.getConnectionManager().shutdown();
		}
	}
	/**
	 * Hashes the platform-default bytes of str and renders them as lowercase hex; any failure
	 * yields the empty string.
	 */
	public static String getMD5(String str) {
		
		String strReturn ="";
	    try {
	    	// 生成一个MD5加密计算摘要
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        // 计算md5函数
	        md.update(str.getBytes());
	        // 转成十六进制字符串（不补前导零）
	        strReturn = new BigInteger(1, md.digest()).toString(16);
	        return strReturn;
	    } catch (Exception e) {
	        
	    }
	    return strReturn;
	}
	
	public static StringEntity PreData(HashMap data) throws ClientProtocolException{
			StringEntity se = null;
		// 读取用户信息
			try {
				Toolkit tk = new Toolkit();
				JSONObject userInfoObject = tk.gaveMemberInfo();
				
				//公共变量
				String MemberId = "";
				String CompanyId = "";
				String DepartId = "";
				
				// Each identity field stays "" unless the info object is non-empty, holds UserID
				// and has a non-null value for that field; the casts expect String values.
				if (userInfoObject != null && userInfoObject.isEmpty() == false && userInfoObject.containsKey("UserID")) {
					//获取用户信息
					if (userInfoObject.get("UserID") != null) {
						MemberId = (String)userInfoObject.get("UserID");
					}else{
						MemberId = "";
					}
					if (userInfoObject.get("CompanyId") != null) {
						CompanyId = (String)userInfoObject.get("CompanyId");
					}else {
						CompanyId = "";
					}
					if (userInfoObject.get("DepartmentId") != null) {
						DepartId = (String)userInfoObject.get("DepartmentId");
					}else {
						DepartId = "";
					}
				}
				Map<String, String> baseData = new HashMap<String, String>();
				
				baseData.put("DepartId", DepartId);
				baseData.put("MemberId", MemberId);
				baseData.put("CompanyId", CompanyId);
				baseData.put("AppKey", "YOUR_APP_KEY");
				baseData.put("AppSec", "YOUR_APP_SECRET");
				// Seconds since the epoch, e.g. 1700000000123 ms gives "1700000000".
				baseData.put("ClientTime",  String.valueOf(System.currentTimeMillis() / 1000));
				baseData.put("Latitude", "0");
				baseData.put("Longitude", "0");
				baseData.put("DeviceType", "1");
				baseData.put("CityId", "0");
				baseData.put("AreaId", "0");
				
				baseData.put("Version", "6.0.0");
				// Caller entries are added last, so they replace any same-named common field
				// before signing.
				baseData.putAll(data);

				//tempStr为拼接字符串 key1=value1key2=value2...
				
				//按value升序排序
				List<Map.Entry<String, String>> list = new ArrayList<Map.Entry<String, String>>(baseData.entrySet());
			       // Sorting is by value, not key, and every value must be non-null for compareTo.
			       // Collections.sort is stable, so equal values such as the several "0" fields
			       // keep HashMap iteration order.
			       Collections.sort(list,new Comparator<Map.Entry<String,String>>() {
			            //升序排序
			            public int compare(Map.Entry<String, String> o1,
			                    Map.Entry<String, String> o2) {
			                return o1.getValue().compareTo(o2.getValue());
			            }
			            
			        });
			       // Pairs are joined with no separator, e.g. A="2", B="1" gives "B=1A=2".
			       String tempStr = "";
			       for(Map.Entry<String,String> mapping:list){
			           tempStr = tempStr + mapping.getKey() + "=" + mapping.getValue();
			       }
				//签名
				baseData.put("SecCode", getMD5(tempStr));
				// 密钥只参与签名，不随请求发出
				baseData.remove("AppSec");
				// converting it to a JSON string representation
				String jsonDataString = JSONObject.toJSONString(baseData);
				// If an IOException was caught earlier, se stays null and null is returned.
				se = new StringEntity(jsonDataString, "UTF-8");
				se.setContentType("application/json");
				
			} catch ( IOException e) {
				e.printStackTrace();
			}
			
			return se;
	}
}
