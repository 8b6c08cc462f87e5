package com.renreria.zushi.entity;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class MetaDataEntity {
	/**
	 * local Id
	 */
	private int id;
	/**
	 * Content ID
	 */
	private int contentId;
	/**
	 * Property
	 */
	private String property;
	/**
	 * Value
	 */
	private String value;
	
	
	/**
	 * Builds the entity from the current cursor row
	 * @param cursor
	 */
	public MetaDataEntity(Cursor cursor){
		setId(cursor.getInt(0));
		setContentId(cursor.getInt(1));
		setProperty(cursor.getString(2));
		setValue(cursor.getString(3));
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the contentId
	 */
	public int contentId() {
		return contentId;
	}

	/**
	 * @param pageId the contentId to set
	 */
	public void setContentId(int pageId) {
		this.contentId = pageId;
	}

	/**
	 * @return the property
	 */
	public String getProperty() {
		return property;
	}

	/**
	 * @param property the property to set
	 */
	public void setProperty(String property) {
		this.property = property;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * Entries with the same property overwrite each other, so the last one in the list wins. An
	 * empty list gives an empty map, and a null list throws.
	 */
	public static HashMap<String, String> convertAsMap(ArrayList<MetaDataEntity> metaDataEntities)
	{
		HashMap<String, String> metaDataMap = new HashMap<String, String>();
		
		for (MetaDataEntity entity : metaDataEntities)
		{
			metaDataMap.put(entity.getProperty(), entity.getValue());
		}
		
		return metaDataMap;
	}
	
	/**
	 * A null object returns null, not an empty map, so callers must check. Values are read with
	 * optString, so non-string values are stored as text.
	 */
	public static HashMap<String, String> convertAsMap(JSONObject jsonProperties) {
		if (jsonProperties == null)
			return null;

		HashMap<String, String> metaDataMap = new HashMap<String, String>();

		Iterator<String> iteratorItem = jsonProperties.keys();
		while (iteratorItem.hasNext()) {
			String key = iteratorItem.next();
			metaDataMap.put(key, jsonProperties.optString(key));
		}

		return metaDataMap;
	}
}
