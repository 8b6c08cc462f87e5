package com.renreria.zushi.classes;

import java.util.ArrayList;

/**
 * A page of devices from a paged listing. The counters are set by the caller and not derived from
 * the list, so size() can differ from totalDevices. ArrayList equality and hashing ignore them.
 */
public class DeviceList extends ArrayList<Device> {
	/** 
	 * Holds the current page that the list describes
	 */
	private int currentPage;


	/** 
	 * Holds the total number of devices
	 */
    private int totalDevices;


    /** 
     * Holds the total number of pages that could be retrieved
     */
    private int totalPages;

	/**
	 * Get the current page
	 * @return the current page
	 */
    public int getCurrentPage() {
        return currentPage;
    }

	/**
	 * Set the currentPage
	 * @param currentPage the current page
	 */
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

	/**
	 * Get the total number of devices
	 * @return the total number of devices
	 */
    public int getTotalDevices() {
        return totalDevices;
    }

	/**
	 * Set the total number of devices
	 * @param totalDevices the number of devices
	 */
    public void setTotalDevices(int totalDevices) {
        this.totalDevices = totalDevices;
    }

	/**
	 * Get the total number of pages
	 * @return the total number of pages
	 */
    public int getTotalPages() {
        return totalPages;
    }

	/**
	 * Set the total number of pages
	 * @param totalPages the number of pages
	 */
    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }
}
