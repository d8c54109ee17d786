/*
 * Process-wide caches shared by all threads: the current Form per id, RecordFilter lists per bq
 * string, ETags per session and form, forms by space and label, and compressed query results per
 * form. put and remove replace or drop one form, clear its tracked and pooled copies, and flush
 * the whole bq and label caches. Query results are Deflate-compressed and stored under a
 * "sessionId#hash" key inside a map per form id. removeQueryResult also empties the maps of the
 * form's one-to-many related forms.
 */
package com.ixsatec.platform.ext.form.pool;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.FormPersister;
import com.ixsatec.platform.ext.form.relation.record.RecordFilter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class LatestForm {
	private static ConcurrentMap<String,Form> map=new ConcurrentHashMap<String,Form>();
	private static ConcurrentMap<String,List<RecordFilter>> bqmap=new ConcurrentHashMap<String,List<RecordFilter>>();
	private static ConcurrentMap<String,String> etagmap=new ConcurrentHashMap<String,String>();
	private static ConcurrentMap<String,ConcurrentMap<String,byte[]>> querymap=new ConcurrentHashMap<String,ConcurrentMap<String,byte[]>>();
	private static ConcurrentMap<String,Form> formsByLabel=new ConcurrentHashMap<String,Form>();
	public static Form findOneByLabel(String spaceId,String label){
		// Keys join space id and label with "#", so space "s1" and label "Order" look up
		// "s1#Order"; a miss loads the form through FormPersister and does not store it here.
		Form form=formsByLabel.get(spaceId+"#"+label);
		if(form==null){
			FormPersister persister=new FormPersister();
			form=(Form)persister.findByLabel(label, spaceId);
		}
		return form;
	}
	public static void remove(String id){
		if(id==null) return;
		FormTracker.clear(id);
		FormPoolFactory.clear(id);
		map.remove(id);
		// These two caches are cleared completely, not just for this id, because neither is keyed
		// by form id.
		bqmap.clear();
		formsByLabel.clear();
	}
	public static void removeAll(){
		// Only the calling thread's tracked forms are handed back; the tracker maps of other
		// threads are untouched.
		FormTracker.clear();
		for(String id:map.keySet()){
			FormPoolFactory.clear(id);
		}
		map.clear();
		bqmap.clear();
		formsByLabel.clear();
	}
	public static Form get(String id){
		return map.get(id);
	}
	public static void put(String id,Form form){
		FormTracker.clear(id);
		FormPoolFactory.clear(id);
		map.put(id, form);
		bqmap.clear();
		formsByLabel.clear();
	}
	public static void setBq(String bq,List<RecordFilter> list){
		bqmap.put(bq, list);
	}
	public static List<RecordFilter> getBq(String bq){
		return bqmap.get(bq);
	}
	/**
	 * Unlike put, add only stores the form and leaves the tracker, the pool and the other caches
	 * as they are.
	 */
	public static void add(String id,Form form){
		map.put(id, form);
	}
	public static String getETag(String sessionKey,String formId){
		return etagmap.get(sessionKey+"#"+formId);
	}
	public static void setETag(String sessionKey,String formId,String etag){
		etagmap.put(sessionKey+"#"+formId,etag);
	}
	public static void removeAllETags(){
		etagmap.clear();
	}
	public static void setQueryResult(String formId,String sessionId,int hash,String result){
		try{
			ConcurrentMap<String,byte[]> qmap=querymap.get(formId);
			// The per-form map is created on the first result stored for that form.
			if(qmap==null){
				qmap=new ConcurrentHashMap<String,byte[]>();
				querymap.put(formId, qmap);
			}
			byte[] data=compress(result);
			// Results whose compressed size is over 1 GiB are not cached.
			if(data.length>(1024*1024*1024)) return;
			// Once a form holds more than 50 results, one existing entry, found by walking the key
			// set with a random stop, is removed before the new one is added.
			if(qmap.size()>50){
				synchronized(qmap){
					Set<String> keys=qmap.keySet();
					int stop=(new Random()).nextInt(50);
					int i=0;
					String ikey=null;
					for(String key:keys){
						ikey=key;
						if((i++)<stop) break;
					}
					if(ikey!=null) qmap.remove(ikey);
				}
			}
			qmap.put(sessionId+"#"+hash,data);
		}catch(Exception ex){
			
		}
	}
	public static String getQueryResult(String formId,String sessionId,int hash){
		try{
			// Any failure, including no map for the form or no entry for the key, yields null.
			return decompress(querymap.get(formId).get(sessionId+"#"+hash));
		}catch(Exception ex){
			return null;
		}
	}
	public static void removeQueryResult(String formId){
		try{
			querymap.get(formId).clear();
		}catch(Exception ex){
		}
		try{
			Form form=new Form();
			form.setId(formId);
			// Loading the form through its context gives the ids of its one-to-many related forms,
			// whose cached results are cleared as well; any exception ends this step without
			// notice.
			form=(Form)form.getContext().load(form);
			List<String> formIds=form.getOneToManyFormIds();
			for(String rformId:formIds){
				querymap.get(rformId).clear();
			}
		}catch(Exception ex){
		}
	}
	public static void removeQueryResultBySessionId(String sessionId){
		try{
			for(String formId:querymap.keySet()){
				Map<String,byte[]> qmap=querymap.get(formId);
				for(String key:qmap.keySet()){
					// Keys are stored as sessionId + "#" + hash, so session "ab" removes "ab#123"
					// but not "abc#123".
					if(key.startsWith(sessionId+"#")){
						qmap.remove(key);
					}
				}
			}
		}catch(Exception ex){
		}
	}
	private static byte[] compress(String result){
		// getBytes here and new String in decompress both use the platform default charset.
		byte[] input=result.getBytes();
		Deflater compressor=new Deflater();
		compressor.setLevel(Deflater.BEST_COMPRESSION);
		 compressor.setInput(input);
		compressor.finish();
		// The output buffer starts at the input size, and deflate writes up to 1024 bytes per pass
		// until the stream is finished.
		ByteArrayOutputStream bos=new ByteArrayOutputStream(input.length);
		byte[] buf=new byte[1024];
		 while (!compressor.finished()) {
	            int count = compressor.deflate(buf);
	            bos.write(buf,0,count);
	     }
		try{bos.close();}catch(IOException ex){}
		byte[] compressedData=bos.toByteArray();
		return compressedData;
	}
	private static String decompress(byte[] compressedData){
		Inflater decompressor = new Inflater();
        decompressor.setInput(compressedData);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(compressedData.length);
        byte[] buf = new byte[1024];
        // Inflates in 1024-byte chunks until the end of the Deflate stream is reached.
        while (!decompressor.finished()) {
           try{
                int count = decompressor.inflate(buf);
                bos.write(buf, 0, count);
           }catch(DataFormatException e){

           }
        }
        try {bos.close();} catch (IOException e) {}
		byte[] decompressedData = bos.toByteArray();
		return new String(decompressedData);
	}
}
