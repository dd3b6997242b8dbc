/*
 * Builds and reads org.json structures for a method-call message format. The builders produce an
 * object with a methodName ("ExtData_Set" or "ExtData_Get") and a params array holding the key
 * followed by a {"valueObject": {...}} wrapper. Both public readers expect a "property" array on
 * the input and throw JSONException when it is missing. The private getPropertyValue overload
 * unwraps a found value: it takes a valueObject's "value" or the raw value, and falls back to the
 * caller's default.
 */
package com.renteria.unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LowPersonnel {

	/**
	 * 创建指定指令属性(单个)
	 * @param pro_name
	 * @param value
	 * @return
	 * @throws JSONException
	 */
	public static JSONObject createProperty(String pro_name, Object value)
			throws JSONException {
		// Produces a one-entry object {pro_name: value}, which the builders use as the valueObject
		// wrapper inside params.
		JSONObject pro = new JSONObject();
		pro.put(pro_name, value);
		return pro;
	}
	
	/**
	 * For example, ("k", "int", "5") yields
	 * {"methodName":"ExtData_Set","params":["k",{"valueObject":{"type":"int","value":"5"}}]}.
	 */
	public static JSONObject createExtDataSet(String key, String type, String value) throws JSONException{

		//创建ValueObject
		JSONObject valueObj = new JSONObject();
		valueObj.put("type", type);
		valueObj.put("value", value);
		
		//创建参数列表		
		JSONArray params = new JSONArray();
		params.put(key);
		params.put(LowPersonnel.createProperty("valueObject", valueObj));
		
		//创建方法
		JSONObject method = new JSONObject();
		method.put("methodName", "ExtData_Set");
		method.put("params", params);
	
		return method;		
	}
	
	public static JSONObject createExtDataGet(String key, String type, String defValue) throws JSONException{
		
		//创建ValueObject
		JSONObject valueObj = new JSONObject();
		valueObj.put("type", type);
		valueObj.put("value", defValue);
		// Only the get call carries "out":"Result"; getExtDataResult reads the answer from a
		// "Result" field of the returned method object.
		valueObj.put("out", "Result");	
		
		//创建参数列表				
		JSONArray params = new JSONArray();
		params.put(key);
		params.put(LowPersonnel.createProperty("valueObject", valueObj));
		
		//创建方法
		JSONObject method = new JSONObject();
		method.put("methodName", "ExtData_Get");
		method.put("params", params);
	
		return method;
	}
	
	/**
	 * 从jsonObj中获取指定属性值
	 * @param jsonObj
	 * @param proName
	 * @param defValue
	 * @return
	 * @throws JSONException
	 */
	public static <E> E getPropertyValue(JSONObject jsonObj, String proName,
			E defValue) throws JSONException {		
		// The first property entry that contains proName decides the result, and later entries are
		// ignored; if none matches, defValue is returned.
		JSONArray pros = jsonObj.getJSONArray("property");		
		for(int i=0; i<pros.length(); i++) {
			JSONObject pro = pros.getJSONObject(i);			
			if(pro.has(proName)) {								
				defValue = getPropertyValue(pro.get(proName), defValue);
				break;
			}
		}
		
		return defValue;		
	}
	
	public static <E> E getExtDataResult(JSONObject jsonObj, String key,
			E defValue) throws JSONException {		
		// Walks property entries with ObjectExtData, then their method arrays, skipping entries
		// without the needed keys. The first ExtData_Get method listing the key in params decides:
		// its Result is returned if its return flag is true, otherwise defValue is returned.
		JSONArray pros = jsonObj.getJSONArray("property");		
		for(int i=0; i<pros.length(); i++) {
			JSONObject pro = pros.getJSONObject(i);			
			if(!pro.has("ObjectExtData"))
				continue;
			
			JSONObject ObjectExtData = pro.getJSONObject("ObjectExtData");
			if(ObjectExtData == null)
				break;
			
			if(!ObjectExtData.has("method"))
				continue;
				
			JSONArray methods = ObjectExtData.getJSONArray("method");
			if(methods==null)
				break;
			
			for(int j=0; j<methods.length(); j++){
				JSONObject method = methods.getJSONObject(j);
				if(!method.has("methodName") || !method.has("Result")
						|| !method.has("return"))
					continue;				
				
				if(!"ExtData_Get".equals(method.getString("methodName")))
					continue;
				
				// The return flag is unwrapped with false as its default.
				boolean bReturn = getPropertyValue(method.get("return"), false);
				E value = getPropertyValue(method.get("Result"), defValue);
				
				JSONArray params = method.getJSONArray("params");
				for(int k=0; k<params.length(); k++){							
					// params is compared element by element with equals, so only the plain key
					// string matches and the valueObject entry never does.
					if(key.equals(params.get(k))){
						defValue = bReturn ? value : defValue;
						return defValue;
					}
				}
			}					
		}
		
		return defValue;		
	}
	
	/**
	 * 参数值获取(单个)
	 * @param property
	 * @param defValue
	 * @return
	 */
	private static <E> E getPropertyValue(Object property, E defValue) {
		// A null gives defValue; a JSONObject holding a valueObject gives that object's "value";
		// anything else is returned itself. Any exception here falls back to defValue.
		if(property == null)
			return defValue;

		try {
			if (property instanceof JSONObject) {
				JSONObject jsonPro = (JSONObject) property;
				
				if (jsonPro.has("valueObject")) {
					jsonPro = jsonPro.getJSONObject("valueObject");
					defValue = (E) jsonPro.get("value");
					return defValue;
				}
			}

			defValue = (E) property;
		} catch (Exception e) {
			L.e("LowPersonnel.getPropertyValue", e);
		}
		return defValue;
	}
}
