/*
 * Reads a JSON file from the root of external storage with json-simple; both public readers share
 * the one parse, and the result is null when the file is missing or does not parse.
 */
package com.QuareTo.integrate;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import android.os.Environment;

public class Toolkit {
	
	// 读取本地保存的列表，如联系人 com.lsard.wq.contact.db
	public JSONArray gaveLocalInfoArray(String name){
		// The cast runs outside the try below, so a file holding an object instead of an array
		// throws ClassCastException here, while a null result passes through.
		return (JSONArray)gaveLocalInfo(name);
	}
	
	// 读取登录用户信息
	public JSONObject gaveMemberInfo(){
		return (JSONObject)gaveLocalInfo("com.lsard.wq.member.db");
	}
	
	// 外部存储根目录下同名的JSON文件，不存在或无法读取时返回null
	private Object gaveLocalInfo(String name){
		try {
			Reader reader = new InputStreamReader(new FileInputStream(
					new File(Environment.getExternalStorageDirectory(), name)), "UTF-8");
			try {
				return new JSONParser().parse(reader);
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
