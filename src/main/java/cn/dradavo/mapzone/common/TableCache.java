/*
 * Builds the code-to-name dictionary for one field, either from the current record's table or,
 * with no record, from the field's owner table. Results are kept in a shared memory cache keyed by
 * table and field name, but only for fields with no dictionary code. Fields with a code are
 * rebuilt on every call. Codes that are empty or contain "*" are left out of every dictionary
 * built here.
 */
package cn.dradavo.mapzone.common;

import android.text.TextUtils;

import com.lorvetec.common.dict.DictData;
import com.lorvetec.common.dict.DictEntry;
import com.lorvetec.common.dict.MemoryDictCache;
import com.draderio.core.data.dictionary.DictionaryItem;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.FieldInfo;

import java.util.ArrayList;

public class TableCache {
	
	//构造缓存,缓存所有关联字段
    public static DictData buildCache(CheckErrorRecord record,FieldInfo fieldInfo){
    	
    	// A null field gives null, and a null record switches to the table-based build.
    	if(fieldInfo == null)
    		return null;
    	
        if(record == null){
            return buildCacheFromTable(fieldInfo);
        }
        
        // The key joins the table name and field name with no separator.
        String key = buildCacheKey(fieldInfo);
        
        DictData dictData = null;
        //当这个字段的字典不存在，才从内存缓存里取
        if(TextUtils.isEmpty(fieldInfo.getDictCode())){
        	dictData = MemoryDictCache.getInstance().getDict(key);
        }
        
        if(dictData == null){
	    	// 尝试从当前输入行所在表找出字段字典
	        ArrayList<DictionaryItem> items = record.queryDictionary(fieldInfo).getItems();
	        
	        dictData = new DictData(key);
	        for(DictionaryItem item: items){
	            // Empty codes and codes containing "*" are skipped.
	            if(!TextUtils.isEmpty(item.code) && !item.code.contains("*")){
	            	dictData.addEntry(new DictEntry(item.code, item.name));
	            }
	        }
	        
	        if(TextUtils.isEmpty(fieldInfo.getDictCode())){
	        	// Caches the new dictionary only for fields without a code, which are also the
	        	// only ones read from the cache above.
	        	MemoryDictCache.getInstance().cacheDict(dictData);
	        }
        }
        
        return dictData;
    }

    //从table构建缓存
    public static DictData buildCacheFromTable(FieldInfo fieldInfo){
        if (fieldInfo == null) {
            return null;
        }
        
        // Same key and cache rules as buildCache, so the two paths share cache entries.
        String key = buildCacheKey(fieldInfo);
        
        DictData dictData = null;
        //当这个字段的字典不存在，才从内存缓存里取
        if(TextUtils.isEmpty(fieldInfo.getDictCode())){
        	dictData = MemoryDictCache.getInstance().getDict(key);
        }
        
        if (dictData == null) {
            //如果这个字段有关联字典，则查找这个关联字典。
            ArrayList<DictionaryItem> items = ConfigManager.getInstance().getDictionary(fieldInfo,
                    ConfigManager.getInstance().getTable(fieldInfo.ownerTable).queryDictionary((CheckErrorRecord) null, fieldInfo)).getItems();
            
            // The owner table's dictionary is queried with no record, and ConfigManager gets the
            // field's linked dictionary from that result.
            dictData = new DictData(key);
            for(DictionaryItem item: items){
                if(!TextUtils.isEmpty(item.code) && !item.code.contains("*")){
                	dictData.addEntry(new DictEntry(item.code, item.name));
                }
            }
            
            if(TextUtils.isEmpty(fieldInfo.getDictCode())){
            	MemoryDictCache.getInstance().cacheDict(dictData);
            }
        }
        return dictData;
    }
    
    /**
     * For example, table "T" and field "F" give the key "TF".
     */
    private static String buildCacheKey(FieldInfo fieldInfo) {
    	return fieldInfo.tableName + fieldInfo.fieldName;
	}

}
