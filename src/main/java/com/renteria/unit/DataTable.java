/*
 * Parses an XML result into rows of ordered string fields and offers typed lookups on them. The
 * constructor ignores everything until the end tag named schema; after that, a start tag with no
 * open row opens a row named by that tag, each nested start tag adds one field from the text after
 * it, and the row's end tag stores it. DataRow keeps fields as a list of key/value pairs, so
 * duplicate keys are kept and name lookups return the first match. SimpleDateFormat is not
 * thread-safe, and the synchronized static methods serialize access to the shared pair.
 */
package com.renteria.unit;

import android.text.TextUtils;
import android.util.Xml;

import com.renteria.serialize.SerializeHelper;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class DataTable {	 
	public final static String DATA_FORMAT="yyyy-MM-dd HH:mm:ss";	
	public final static String DATA_FORMAT2="yyyy/MM/dd HH:mm:ss";
	/**
	 * Shared by all callers; only parseDate and formatDate use them, under the class lock.
	 */
	private static SimpleDateFormat mDateFmt= new SimpleDateFormat(DATA_FORMAT);
	private static SimpleDateFormat mDateFmt2= new SimpleDateFormat(DATA_FORMAT2);
	
	public static synchronized Date parseDate(String str){
		Date d=null;
		if(!TextUtils.isEmpty(str)){
			try {
				// Any slash selects the slash pattern, otherwise the dash pattern; a parse failure
				// or empty input returns null.
				if(str.indexOf("/")>=0){
					d=mDateFmt2.parse(str);
				}else{
					d=mDateFmt.parse(str);
				}
			} catch (Exception e) {}
		}
		return d;
	}
	
	public static synchronized String formatDate(Date d){
		String str=null;
		if(d!=null){
			try {				
				str=mDateFmt.format(d);
			} catch (Exception e) {}
		}		
		return str;
	}			
		
	public static String guid2TableName(byte[] buf){
		String szBuf=SerializeHelper.guid2String(buf);
		return guid2TableName(szBuf);
	}

	public static String guid2TableName(String szBuf){
		return szBuf.replace('-','_');
	}
			
	private List<String> mColumns=new ArrayList<String>();	
	private List<DataRow> mDatas=new ArrayList<DataRow>();
	
	public DataTable(byte[] xmlData){		
		try {
			XmlPullParser parser=Xml.newPullParser();
			parser.setInput(new ByteArrayInputStream(xmlData), "UTF-8");
			
			String tName;
			int type=parser.getEventType();
			String tableName=null;
			boolean isEndSchema=false;
			DataRow r=null;
			while(type!=XmlPullParser.END_DOCUMENT){
				tName=parser.getName();				
				// Events without a name, such as text or the document start, just advance.
				if(tName==null){
					type=parser.next();
					continue;
				}
				String txt=null;
				switch(type){					
				case XmlPullParser.START_TAG:
					if(r!=null){
						// Moves one event forward and stores that event's text as the value; the
						// loop's next step then reaches the field's end tag, which the END_TAG
						// case ignores.
						parser.next();//移到viewData节点
						txt=parser.getText();
						r.put(tName, txt);
					}else if(isEndSchema){
						tableName=tName;
						r=new DataRow();
					}										
					break;
				case XmlPullParser.END_TAG:
					if("schema".equals(tName)){
						isEndSchema=true;
					}else if(tName.equals(tableName)){
						mDatas.add(r);
						r=null;
						tableName=null;												
					}
					break;
				}
				type=parser.next();
			}
		} catch (Exception e) {			
			// A parse error ends the loop; rows already stored stay in the table.
			L.e(this.getClass().getSimpleName(), e);
		}
	}
		
	/**
	 * Reads the first field of the first row; a missing row or field keeps defVal, and non-numeric
	 * text throws NumberFormatException.
	 */
	public int getSignInteger(int defVal){
		if(mDatas.size()>0){
			DataRow row=getRow(0);
			defVal=row.getInteger(0, defVal);
		}
			
		return defVal;
	}
	
	public DataRow getRow(int idx){
		DataRow row=null;
		if(idx>=0 && idx<mDatas.size())
			row=mDatas.get(idx);
		return row;		
	}
	
	public boolean containsValue(String key,String value){
		DataRow row=findRow(key, value);
		return row!=null;
	}
	
	public DataRow findRow(String key,String val){
		DataRow row;		
		Iterator<DataRow> t=mDatas.iterator();
		while(t.hasNext()){
			row=t.next();
			// val must be non-null once any row has key; a row whose value is null never matches.
			if((row.containsKey(key) && val.equals(row.get(key)))){
				return row;
			}
		}
		return null;
	}
	
	public boolean isEmpty(){
		return (mDatas==null) || (mDatas.size()==0);
	}
	
	public int count(){
		return (mDatas==null)? 0 : mDatas.size();
	}
	
	public static class DataRow{
		private List<FieldValue> mValues=new ArrayList<FieldValue>();		
		
		/**
		 * Appends rather than replaces, so a second put with the same key is hidden from
		 * get(String).
		 */
		public String put(String key,String val){
			mValues.add(new FieldValue(key, val));
			return val;
		}
		
		public String remove(String key){
			String bRet=null;
			Iterator<FieldValue> t=mValues.iterator();
			FieldValue fVal;			
			while(t.hasNext()){
				fVal=t.next();
				// The break right after removing through the list, not the iterator, keeps the
				// loop from touching the iterator again and throwing
				// ConcurrentModificationException.
				if(key.equals(fVal.Key)){
					mValues.remove(fVal);
					bRet=fVal.Value;
					break;
				}
			}
			return bRet;
		}
		
		public String getKey(int index){
			if(index>=0 && index<mValues.size()){
				return mValues.get(index).Key;
			}else{
				return null;
			}	
		}
		
		public boolean containsKey(String key){
			boolean bRet=false;
			int size=mValues.size();			
			FieldValue fVal;
			
			for(int i=0;i<size;i++){
				fVal=mValues.get(i);
				if(key.equals(fVal.Key)){
					bRet=true;
					break;
				}
			}
			return bRet;
		}
		
		public int getIndex(String key){
			int size=mValues.size();
			FieldValue fVal;
			for(int i=0;i<size;i++){
				fVal=mValues.get(i);
				if(key.equals(fVal.Key)){
					return i;
				}
			}
			return -1;
		}
		
		public String get(int index){
			if(index>=0 && index<mValues.size()){
				return mValues.get(index).Value;
			}else{
				return null;
			}			
		}
				
		public String get(String field){
			Iterator<FieldValue> t=mValues.iterator();
			FieldValue fVal;
			String bRet=null;
			while(t.hasNext()){				
				fVal=t.next();
				if(field.equals(fVal.Key)){
					bRet=fVal.Value;
					break;
				}
			}
			return bRet;			
		}
		
		public Boolean getBoolean(String field, Boolean defVal){
			return getBoolean(getIndex(field), defVal);
		}
						
		public Boolean getBoolean(int idx, Boolean defVal){
			String val=get(idx);
			if(!TextUtils.isEmpty(val)){
				// "0" or "false" in any case gives false, any other non-empty text such as "no"
				// gives true, and a missing field (index -1) keeps defVal.
				if("0".equals(val) || "FALSE".equals(val.toUpperCase())){
					defVal=false;
				}else{
					defVal=true;
				}
			}
			return defVal;
		}
		
		public Integer getInteger(String field, Integer defVal){
			return getInteger(getIndex(field), defVal);
		}
		
		public Integer getInteger(int idx, Integer defVal){
			String val=get(idx);
			// Non-numeric text throws NumberFormatException; the Long and Float getters behave the
			// same way.
			if(!TextUtils.isEmpty(val))
				defVal=Integer.valueOf(val);
				
			return defVal;
		}
		
		public Long getLong(String field, Long defVal){
			return getLong(getIndex(field), defVal);
		}

		public Long getLong(int idx, Long defVal){
			Long ret=defVal;
			String tmp=get(idx);
			if(!TextUtils.isEmpty(tmp)){
				ret=Long.valueOf(tmp);
			}
			return ret;
		}
		
		public Float getFloat(String field, Float defVal){
			return getFloat(getIndex(field), defVal);
		}
		
		public Float getFloat(int idx, Float defVal){
			Float ret=defVal;
			String tmp=get(idx);
			if(!TextUtils.isEmpty(tmp)){
				ret=Float.valueOf(tmp);
			}
			return ret;
		}
		
		public Date getDate(String field){			
			return getDate(getIndex(field));
		}
	
		public Date getDate(int idx){
			String val=get(idx);
			return parseDate(val);
		}
			
		private static class FieldValue{
			public String Key,Value;
			
			public FieldValue(String f,String v){
				Key=f;
				Value=v;
			}
		}
	}
}
