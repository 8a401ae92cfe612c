/*
 * Holds a JSON reply string, plus a one-element JSONArray made by wrapping that string in brackets
 * and the first object of that array. It also offers helpers that move data between JSON arrays
 * and lists of Doc maps. The Updatefanhui overloads serialize a Doc list with ListgetJosnarray and
 * splice it into fixed reply templates, and getlist goes the other way. moveString and moveDoc
 * edit the array elements that carry a given key and value. Most methods print a JSONException and
 * return a fallback; parse instead rethrows it as AppException and closes its stream.
 */
package net.velsaro.app.bean;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.tortavia.app.AppException;
import net.tellatra.viewpager.MyImage;
import net.velsaro.app.api.Doc;
import net.velsaro.app.common.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONString extends Entity {
	private static final long serialVersionUID = 1L;
	private String fanhui;
	private JSONArray jsonarry;
	private JSONObject jsonobject;
	/**
	 * Seeds a default reply with pagesize "0" and empty "jsonarray" and "notice" arrays, so
	 * getObject and getArrry are non-null before real data arrives; parse starts from this state
	 * and overwrites all three fields.
	 */
	public  JSONString(){
		try {
			String fanhui ="{\"pagesize\":\"0\",\"login\":\"set\",\"text\":\"初始化\",\"jsonarray\":[],\"notice\":[]}";
			this.setfanhui(fanhui);
			// Wrapping the object text in brackets lets JSONArray parse it, and index 0 then gives
			// the object itself; the other constructor and parse use the same step.
			String atring="["+fanhui+"]";
			JSONArray resultArray = new JSONArray(atring);
			JSONObject resultObject =resultArray.optJSONObject(0);
			
			this.setArry(resultArray);
			this.setObject(resultObject);
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * 替换jsonarray
	 */
	public String Updatefanhui(List<Doc> nlist){
		// The placeholder is replaced together with its quotes so the array lands as raw JSON
		// rather than a string; a list of two Docs gives "pagesize":"2" and
		// "jsonarray":[{...},{...}]. A null list fails at size(), and the catch returns the
		// template with both placeholders still in it.
		String fanhui ="{\"pagesize\":\"@page@\",\"login\":\"set\",\"text\":\"初始化\",\"jsonarray\":\"@jsonarray@\",\"notice\":[]}";
		String newfanhui =fanhui;
		try {
			newfanhui=fanhui.replaceAll("@page@", String.valueOf(nlist.size()));
			String jsonarryg=this.ListgetJosnarray(nlist).toString();
			newfanhui=newfanhui.replace("\"@jsonarray@\"", jsonarryg);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return newfanhui;
		
		
	}
	

	/**
	 * 替换指定字段
	 */
	public String Updatefanhui(List<Doc> nlist,String jsonname){
		// Here the array goes under the caller's key, while "jsonarray" stays empty and pagesize
		// stays "0".
		String fanhui ="{\"pagesize\":\"0\",\"login\":\"set\",\"text\":\"初始化\",\"jsonarray\":[],\""+jsonname+"\":\"@jsonarray@\",\"notice\":[]}";
		String newfanhui =fanhui;
		try {
			nlist.size();
			String jsonarryg=this.ListgetJosnarray(nlist).toString();
			newfanhui=fanhui.replace("\"@jsonarray@\"", jsonarryg);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return newfanhui;
		
		
	}
	/**
	 * This template drops "jsonarray" and "notice" and ends with one extra key/value pair, whose
	 * value is always written as a JSON string.
	 */
	public String Updatefanhui(List<Doc> nlist,String jsonname,String key,String value){
		String fanhui ="{\"pagesize\":\"0\",\"login\":\"set\",\"text\":\"初始化\",\""+jsonname+"\":\"@jsonarray@\",\""+key+"\":\""+value+"\"}";
		String newfanhui =fanhui;
		try {
			nlist.size();
			String jsonarryg=this.ListgetJosnarray(nlist).toString();
			newfanhui=fanhui.replace("\"@jsonarray@\"", jsonarryg);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return newfanhui;
		
		
	}
	/**
	 * If the text does not parse, resultArray stays empty, so the array and object fields remain
	 * null while fanhui still holds the raw text.
	 */
	public  JSONString(String fanhui){
		try {
			this.setfanhui(fanhui);
			String atring="["+fanhui+"]";
			JSONArray resultArray =new JSONArray();
			try {
				resultArray = new JSONArray(atring);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if(resultArray.length()>0){
				JSONObject resultObject =resultArray.optJSONObject(0);
				this.setArry(resultArray);
				this.setObject(resultObject);
			}

			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	
	public JSONObject getObject() {
		return jsonobject;
	}
	public void setObject(JSONObject jsonobject) {
		this.jsonobject = jsonobject;
	}
	
	
	
	public String getfanhui() {
		return fanhui;
	}
	public void setfanhui(String fanhui) {
		this.fanhui = fanhui;
	}
	
	
	
	
	public JSONArray getArrry() {
		return jsonarry;
	}
	public void setArry(JSONArray jsonarry) {
		this.jsonarry = jsonarry;
	}
	
	
	/**
	 * Each array element is handed to the MyImage constructor; on a parse error the list holds
	 * only the elements built before it.
	 */
	public List<MyImage> getMynewslist(String string) {
		List<MyImage> nlist = new ArrayList<MyImage>();
		try {
			JSONArray noticearr = new JSONArray(string);
			for (int i = 0; i < noticearr.length(); i++) {
				JSONObject jsonObject = noticearr.getJSONObject(i);
				nlist.add(new MyImage(jsonObject));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return nlist;

	}
	
	/**
	 * For every element whose key keys holds the value values, sets editkey to editvalues. With
	 * [{"id":"3"},{"id":"4"}], keys "id", values "4", editkey "read" and editvalues "1", only the
	 * second element gains "read":"1". Returns the re-serialized array, or the input unchanged if
	 * any step fails.
	 */
	public String moveString(String string,String keys,String values,String editkey,String editvalues) {
		try {
			JSONArray noticearr = new JSONArray(string);
			for (int i = 0; i < noticearr.length(); i++) {
				JSONObject jsonObject = noticearr.getJSONObject(i);
			    Iterator<String> it =jsonObject.keys();
			    boolean isset=false;
		        while(it.hasNext()){
		            String key = it.next();
		            String value =jsonObject.getString(key);
		            if(value.equals(values)&&key.equals(keys)){
		            	isset=true;
		            }
		        } 
		        if(isset){
		        	jsonObject.put(editkey, editvalues);
		        }
		        noticearr.put(i, jsonObject);
			}
			return  noticearr.toString();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return string;

	}
	
	public String moveDoc(String string,String keys,String values,Doc newdoc) {
		try {
			JSONArray noticearr = new JSONArray(string);
			for (int i = 0; i < noticearr.length(); i++) {
				JSONObject jsonObject = noticearr.getJSONObject(i);
			    Iterator<String> it =jsonObject.keys();
			    boolean isset=false;
		        while(it.hasNext()){
		            String key = it.next();
		            String value =jsonObject.getString(key);
		            if(value.equals(values)&&key.equals(keys)){
		            	isset=true;
		            	break;
		            }
		        }
		        if(isset){
		        	// Every entry of newdoc is copied into the matching element as a string,
		        	// overwriting keys the element already has.
		        	Iterator it2 = newdoc.entrySet().iterator();
					while (it2.hasNext()) {
						 Map.Entry entry = (Map.Entry) it2.next();
						jsonObject.put(entry.getKey().toString(), entry.getValue().toString());
					}
		        }
		        noticearr.put(i, jsonObject);
			}
			return  noticearr.toString();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return string;

	}
	 
	
	
	
	/**
	 * Inverse of ListgetJosnarray: each object becomes a Doc holding the element's fields read as
	 * strings; on error the docs built so far are returned.
	 */
	public static List getlist(String string) {
		List nlist = new ArrayList();
		try {
			JSONArray noticearr = new JSONArray(string);
			for (int i = 0; i < noticearr.length(); i++) {
				JSONObject jsonObject = noticearr.getJSONObject(i);
				Iterator<String> it =jsonObject.keys();
				Doc doc =new Doc();
		        while(it.hasNext()){
		            String key = it.next();
		            String value =jsonObject.getString(key);
		            doc.put(key, value);
		        } 
		        nlist.add(doc);
		
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return nlist;

	}
	
	public JSONArray ListgetJosnarray(List<Doc> nlist) {
		JSONArray noticearr = new JSONArray();
		try {
			for (Doc doc : nlist) {

				JSONObject jsonObject = new JSONObject();
				Iterator it2 = doc.entrySet().iterator();
				while (it2.hasNext()) {
					Map.Entry entry = (Map.Entry) it2.next();
					// Both key and value go through toString, so numbers and nested values are
					// emitted as JSON strings.
					jsonObject.put(entry.getKey().toString(), entry.getValue().toString());
				}
				noticearr.put(jsonObject);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return noticearr;

	}

	/**
	 * Counts are read only from the first array element, and the three extra counts only when
	 * "wodefenxiang" is present and not null. The Notice is stored even when parsing fails
	 * part-way, keeping whatever counts were set before the error.
	 */
	public void setnewsNotice(String string) {
		Notice notice = new Notice();
		try {
			JSONArray noticearr = new JSONArray(string);
			notice.setAtmeCount(noticearr.getJSONObject(0).getInt("atmeCount"));
			notice.setMsgCount(noticearr.getJSONObject(0).getInt("msgCount"));
			notice.setReviewCount(noticearr.getJSONObject(0).getInt("reviewCount"));
			notice.setNewFansCount(noticearr.getJSONObject(0).getInt("newFansCount"));
		if(!noticearr.getJSONObject(0).isNull("wodefenxiang")){
			notice.setwodefenxiang(noticearr.getJSONObject(0).getInt("wodefenxiang"));
			notice.setchengzhangdangan(noticearr.getJSONObject(0).getInt("chengzhangdangan"));
			notice.setjiankangdangan(noticearr.getJSONObject(0).getInt("jiankangdangan"));
	 }

		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.notice=notice;

	}
	/**
	 * 从指定的输入流(InputStream)解析JSON数据
	 * @param inputStream 输入流
	 * @return 存放解析后数据的JSONString对象
	 * @throws IOException 
	 * @throws AppException 
	 */
	public static JSONString parse(InputStream inputStream) throws IOException, AppException {
		// Starts from the default instance and replaces its text, object and array with the
		// stream's content; the finally block closes the stream whether or not parsing succeeds.
		JSONString fh= new JSONString();
		try {
			String fanhui = StringUtils.inputStream2String(inputStream);
			fh.setfanhui(fanhui);
			String atring="["+fanhui+"]";
			JSONArray tea = new JSONArray(atring);
		    JSONObject resultObject =tea.optJSONObject(0);
		    fh.setObject(resultObject);
		    fh.setArry(tea);
		} catch (JSONException e) {
			throw AppException.xml(e);
		} finally {
			inputStream.close();
		}
		return  fh;
	}

	
	
	
}
