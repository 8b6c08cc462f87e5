/*
 * Builds a tree of sync change records, with documents holding pages and pages holding elements,
 * and flattens it into nested HashMaps and lists. Every numeric field starts at -1, which means
 * unset. The converters leave unset fields out and return null for an object that ends up with no
 * keys, and each parent drops its null children. Pages and elements are kept unique by id within
 * their parent: the first one added wins, unless the addOrUpdate variant is used.
 */
package com.renreria.zushi.helpers;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationData {

	
	public static final byte TRUE = 1;
	public static final byte FALSE = 0;
	/**
	 * UPDATED shares TRUE's value of 1, so an action field holding 1 is read as UPDATED by code
	 * that compares against either constant.
	 */
	public static final byte UPDATED = TRUE;
	public static final byte ADDED_ON_SERVER = 2;
	public static final byte ADDED_LOCALLY = 3;
	public static final byte DELETED_ON_SERVER = 4;
	public static final byte DELETED_LOCALLY = 5;
	
	/**
	 * Map keys used by the converters below. A document map can hold document, action,
	 * documentDetailsUpdate, documentDetailsConflict and pages. A page map holds the page variants
	 * plus elements, and an element map holds only element and action.
	 */
	private static final String KEY_DOCUMENT  			= "document";
	private static final String KEY_PAGE                = "page";
	private static final String KEY_ELEMENT 			= "element";
	private static final String KEY_ACTION 				= "action";
	private static final String KEY_DOCUMENT_DETAILS_UPDATE = "documentDetailsUpdate";
	private static final String KEY_PAGE_DETAILS_UPDATE	 	= "pageDetailsUpdate";
	private static final String KEY_DOCUMENT_DETAILS_CONFLICT = "documentDetailsConflict";
	private static final String KEY_PAGE_DETAILS_CONFLICT 	 = "pageDetailsConflict";
	private static final String KEY_PAGES 					= "pages";
	private static final String KEY_ELEMENTS 				 = "elements";
	  
	/**
	 * Converts each document in order and skips those whose map is null, so the result can be
	 * shorter than the input. An empty input gives an empty list, not null.
	 */
	public static ArrayList<HashMap<String, Object>> convertDocumentListAsMapList(ArrayList<Document> documentList){
	   
		ArrayList<HashMap<String, Object>> documentMapList = new ArrayList<HashMap<String, Object>>();
	   
		for (Document document : documentList) {
			HashMap<String, Object> documentMap = document.convertDocumentAsMap();
			if(documentMap != null){
				documentMapList.add(documentMap);
			}
	   }
	   return documentMapList;
   	}
   
	public static class Document {
	  
		/**
		 * -1 marks a field as unset, and convertDocumentAsMap omits any field still at -1, so a
		 * real id or value of -1 is never written to the map.
		 */
		private int documentId = -1;
		private byte action = -1;
		private byte documentDetailsUpdate = -1;
		private byte documentDetailsConflict = -1 ;
		private ArrayList<Page> pageList;
	  
		public Document(){
			pageList = new ArrayList<Page>();
		}
	  
		public int getDocumentId() {
			return documentId;
		}
		public void setDocumentId(int documentId) {
			this.documentId = documentId;
		}
		public byte getAction() {
			return action;
		}
		public void setAction(byte action) {
			this.action = action;
		}
		public byte getDocumentDetailsUpdate() {
			return documentDetailsUpdate;
		}
		public void setDocumentDetailsUpdate(byte documentDetailsUpdate) {
			this.documentDetailsUpdate = documentDetailsUpdate;
		}
		public byte getDocumentDetailsConflict() {
			return documentDetailsConflict;
		}
		public void setDocumentDetailsConflict(byte documentConflict) {
			this.documentDetailsConflict = documentConflict;
		}
		
		/**
		 * Keeps the page already stored when one with the same id exists and ignores the new one,
		 * matching by id with a linear scan.
		 */
		public void addPage(Page newPage){
			for (Page existingPage : pageList) {
				if(existingPage.getPageId() == newPage.getPageId()){
					return;
				}
			}
			pageList.add(newPage);
		}
		
		/**
		 * On an id match, copies the new page's action and both detail flags onto the stored page
		 * and keeps the stored page's own element list; the new page's elements are not merged in.
		 * With no match, the new page is appended.
		 */
		public void addOrUpdatePage(Page newPage){
			for (Page existingPage : pageList) {
				if(existingPage.getPageId() == newPage.getPageId()){
					existingPage.setAction(newPage.getAction());
					existingPage.setPageDetailsUpdate(newPage.getPageDetailsUpdate());
					existingPage.setPageDetailsConflict(newPage.getPageDetailsConflict());
					return;
				}
			}
			pageList.add(newPage);
		}
		/**
		 * Returns the live list, so callers that add to it directly bypass the duplicate-id check
		 * in addPage.
		 */
		public ArrayList<Page> getPages(){
			return pageList;
		}
		
		public Page getPage(int pageId){
			for (Page page : pageList) {
				if(page.getPageId() == pageId){
					return page;
				}
			}
			return null;
		}
		
		/**
		 * Returns null rather than an empty list when every page converts to null, which lets
		 * convertDocumentAsMap leave the pages key out.
		 */
		private ArrayList<HashMap<String, Object>> convertPageListAsMap(){
			   
			ArrayList<HashMap<String, Object>> pageList = new ArrayList<HashMap<String, Object>>();
			   
			for (Page page : getPages()) {
				HashMap<String, Object> pageMap = page.convertPageAsMap();
				if(pageMap != null){
					pageList.add(pageMap);
				}
		   }
		   pageList = pageList.size() > 0 ? pageList : null;
		   return pageList;
   		}
		
		/**
		 * Example: id 7, action 2, both flags unset and no pages gives {document=7, action=2},
		 * with the values boxed as Integer and Byte. A document with everything unset and no
		 * convertible pages gives null, and convertDocumentListAsMapList then drops it.
		 */
		public HashMap<String, Object> convertDocumentAsMap() {
			
			HashMap<String, Object> documentMap = new HashMap<String, Object>();
			if(getDocumentId() != -1){
				documentMap.put(KEY_DOCUMENT, getDocumentId());
			}
			if(getAction() != -1){
				documentMap.put(KEY_ACTION, getAction());
			}
			if(getDocumentDetailsUpdate() != -1){
				documentMap.put(KEY_DOCUMENT_DETAILS_UPDATE, getDocumentDetailsUpdate());
			}
			if(getDocumentDetailsConflict() != -1){
				documentMap.put(KEY_DOCUMENT_DETAILS_CONFLICT, getDocumentDetailsConflict());
			}
			if(getPages().size() > 0){
				ArrayList<HashMap<String, Object>> pageListMap = convertPageListAsMap();
				if(pageListMap != null){
					documentMap.put(KEY_PAGES, pageListMap);
				}
			}
			documentMap = documentMap.size() > 0 ? documentMap : null;
			return documentMap;	
		}
   
	}
	
	public static class Page {
		  
		/**
		 * Same -1 unset rule as the Document fields.
		 */
		private int pageId = -1;
		private byte action = -1;
		private byte pageDetailsUpdate = -1;
		private byte pageDetailsConflict = -1 ;
		private ArrayList<Element> elementList;
	  
		public Page(){
			elementList = new ArrayList<Element>();
		}
	  
		public int getPageId() {
			return pageId;
		}
		public void setPageId(int pageId) {
			this.pageId = pageId;
		}
		public byte getAction() {
			return action;
		}
		public void setAction(byte action) {
			this.action = action;
		}
		public byte getPageDetailsUpdate() {
			return pageDetailsUpdate;
		}
		public void setPageDetailsUpdate(byte pageDetailsUpdate) {
			this.pageDetailsUpdate = pageDetailsUpdate;
		}
		public byte getPageDetailsConflict() {
			return pageDetailsConflict;
		}
		public void setPageDetailsConflict(byte pageConflict) {
			this.pageDetailsConflict = pageConflict;
		}
		
		public void addElement(Element newElement){
			for (Element existingElement : elementList) {
				if(existingElement.getElementId() == newElement.getElementId()){
					return;
				}
			}
			elementList.add(newElement);
		}
		
		/**
		 * On an id match only the action is copied; the stored element is otherwise left
		 * unchanged.
		 */
		public void addOrUpdateElement(Element newElement){
			for (Element existingElement : elementList) {
				if(existingElement.getElementId() == newElement.getElementId()){
					existingElement.setAction(newElement.getAction());
					return;
				}
			}
			elementList.add(newElement);
		}
		public ArrayList<Element> getElements(){
			return elementList;
		}
		
		public Element getElement(int elementId){
			for (Element element : elementList) {
				if(element.getElementId() == elementId){
					return element;
				}
			}
			return null;
		}
		
		/**
		 * Follows the same rules as convertDocumentAsMap: unset fields are omitted, the elements
		 * key appears only when at least one element converts, and the result is null when no keys
		 * remain.
		 */
		public HashMap<String, Object> convertPageAsMap() {
			
			HashMap<String, Object> pageMap = new HashMap<String, Object>();
			if(getPageId() != -1){
				pageMap.put(KEY_PAGE, getPageId());
			}
			if(getAction() != -1){
				pageMap.put(KEY_ACTION, getAction());
			}
			if(getPageDetailsUpdate() != -1){
				pageMap.put(KEY_PAGE_DETAILS_UPDATE, getPageDetailsUpdate());
			}
			if(getPageDetailsConflict() != -1){
				pageMap.put(KEY_PAGE_DETAILS_CONFLICT, getPageDetailsConflict());
			}
			if(getElements().size() > 0){
				ArrayList<HashMap<String, Object>> elementListMap = convertElementListAsMap();
				if(elementListMap != null){
					pageMap.put(KEY_ELEMENTS, elementListMap);
				}
			}
			pageMap = pageMap.size() > 0 ? pageMap : null;
			return pageMap;	
		}
		
		/**
		 * Null when no element produced a map.
		 */
		private ArrayList<HashMap<String, Object>> convertElementListAsMap(){
			   
			ArrayList<HashMap<String, Object>> elementList = new ArrayList<HashMap<String, Object>>();
			   
			for (Element element : getElements()) {
				HashMap<String, Object> elementMap = element.convertElementAsMap();
				if(elementMap != null){
					elementList.add(elementMap);
				}
		   }
		   elementList = elementList.size() > 0 ? elementList : null;
		   return elementList;
   		}
   
	}
	
	
	public static class Element {
		private int elementId = -1;
		private byte action = -1;
		
		public int getElementId() {
			return elementId;
		}
		
		public void setElementId(int elementId) {
			this.elementId = elementId;
		}
	
		public byte getAction() {
			return action;
		}
		public void setAction(byte action) {
			this.action = action;
		}
		
		/**
		 * Either key may be absent. An element with both fields unset yields null and is skipped
		 * by its page.
		 */
		public HashMap<String, Object> convertElementAsMap() {
			
			HashMap<String, Object> elementMap = new HashMap<String, Object>();
			if(getElementId() != -1){
				elementMap.put(KEY_ELEMENT, getElementId());
			}
			if(getAction() != -1){
				elementMap.put(KEY_ACTION, getAction());
			}
			elementMap = elementMap.size() > 0 ? elementMap : null;
			return elementMap;
		}
		
	}
	
	
	 
}
