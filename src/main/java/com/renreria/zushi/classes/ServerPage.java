/*
 * Carries the server-side copy of a conflicted page as a Parcelable: IDs, version and dates are
 * copied from a PageEntity. Every accessor first calls Utilities.throwErrorOnServiceDisabled and
 * can throw CloudError. Metadata comes from PageDao and the page's conflicted elements come from
 * ElementDao, wrapped as ServerElement objects, each time they are requested.
 */
package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.dao.ElementDao;
import com.renreria.zushi.dao.PageDao;
import com.renreria.zushi.entity.ElementEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

public class ServerPage implements Parcelable {
	/**
	 * Rebuilds instances through the private Parcel constructor, which reads documentId before
	 * pageId to match writeToParcel.
	 */
	public static final Parcelable.Creator<ServerPage> CREATOR = new Parcelable.Creator<ServerPage>() {
		@Override
		public ServerPage createFromParcel(Parcel source) {
			return new ServerPage(source);
		}

		@Override
		public ServerPage[] newArray(int size) {
			return new ServerPage[size];
		}

	};
	/**
	 * documentId is not exposed by a getter; it is kept so getServerElements can look up elements
	 * by both document and page.
	 */
	private int pageId, documentId, version;
	private long createDate, lastModifiedDate, lastSyncDate;
	private HashMap<String, String> metaData;
	/**
	 * metaData and serverElements are rebuilt on each call to their getters and are not written to
	 * the parcel.
	 */
	private ArrayList<ServerElement> serverElements;

	public ServerPage(PageEntity pageEntity) {
		this.pageId = pageEntity.getLocalId();
		this.documentId = pageEntity.getDocumentId();
		this.version = pageEntity.getVersion();
		this.createDate = pageEntity.getCreatedDate();
		this.lastModifiedDate = pageEntity.getLastModifiedDate();
		this.lastSyncDate = pageEntity.getLastSyncDate();
	}

	/**
	 * documentId comes first here, unlike the field order, because writeToParcel writes it first;
	 * both sides must change together.
	 */
	private ServerPage(Parcel in) {
		documentId = in.readInt();
		pageId = in.readInt();
		version = in.readInt();
		createDate = in.readLong();
		lastModifiedDate = in.readLong();
		lastSyncDate = in.readLong();
	}

	/**
	 * As in every getter here, the service-enabled check runs before the field is returned.
	 */
	public int getPageId() throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		return pageId;
	}

	/** Version of data as a sequence number */
	public int getVersion() throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		return version;
	}

	/** Date and time when page was created */
	public long getCreateDate() throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		return createDate;
	}

	/** Date and time when the last modification of page was done on client side */
	public long getLastModifiedDate() throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		return lastModifiedDate;
	}

	/** Date and time when page was last time in sync with server */
	public long getLastSyncDate() throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		return lastSyncDate;
	}

	/** Returns the list of metadata associated with the page */
	public HashMap<String, String> getMetaDataList() throws CloudError {
		// Reads metadata of the conflicted page; non-CloudError failures are logged and rethrown
		// as INTERNAL_ERROR.
		Utilities.throwErrorOnServiceDisabled(true);
		try {
			PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
			ArrayList<MetaDataEntity> metaDataEntityList = new ArrayList<MetaDataEntity>(pageDao.getMetaDataListConflicted(pageId));
			metaData = new HashMap<String, String>();
			metaData = MetaDataEntity.convertAsMap(metaDataEntityList);
			return metaData;
		} catch (Exception e) {
			InkLog.printStackTrace(e);
			if (e instanceof CloudError)
				throw (CloudError)e;
			else
				throw CloudError.INTERNAL_ERROR;
		}
	}

	/** Returns the list of all conflicted elements in the page */
	public ArrayList<ServerElement> getServerElements() throws CloudError {
		// Builds a new list on each call, wrapping each conflicted element of this document and
		// page as a ServerElement; DAO exceptions are not caught here.
		Utilities.throwErrorOnServiceDisabled(true);
		ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
		ArrayList<ElementEntity> elementEntities = elementDao.getConflictedElementListOnly(documentId, pageId);
		serverElements = new ArrayList<ServerElement>();
		for (ElementEntity elementEntity : elementEntities) {
			serverElements.add(new ServerElement(elementEntity));
		}
		return serverElements;
	}
	

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order here defines the parcel layout that the Parcel constructor reads back.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(documentId);
		dest.writeInt(pageId);
		dest.writeInt(version);
		dest.writeLong(createDate);
		dest.writeLong(lastModifiedDate);
		dest.writeLong(lastSyncDate);
	}

}
