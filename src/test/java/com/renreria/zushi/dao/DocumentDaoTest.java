/*
 * Checks that a document created through DocumentDao from ContentValues holding type 1, name
 * "Shopping" and user id "u1" reads back with the same name and type.
 * CloudInkSpace.initCloudService is called on the Robolectric application before
 * DocumentDao.getInstance is called on that same application.
 */
package com.renreria.zushi.dao;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.entity.DocumentEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DocumentDaoTest {

    @Test
    public void createdDocumentIsReadBack() throws Exception {
        ContentValues values = new ContentValues();
        values.put("document_type", 1);
        values.put("name", "Shopping");
        values.put("user_id", "u1");
        CloudInkSpace.initCloudService("test-app", RuntimeEnvironment.getApplication());
        DocumentDao dao = DocumentDao.getInstance(RuntimeEnvironment.getApplication());

        DocumentEntity created = dao.createDocument(values);
        // The read goes by the local id held by the entity that createDocument returned, not by
        // any value put into values.
        DocumentEntity read = dao.getDocument(created.getLocalId());

        assertEquals("Shopping", read.getDocumentName());
        assertEquals(1, read.getDocumentType());
    }
}
