/*
 * Receives bus events for note ink data and turns them into files on disk, thumbnails and saved
 * note records, through one shared instance. A count message (what 102) starts a batch, and each
 * CreateNoteEvent then counts up through that batch. Restore and create events both go through
 * saveNoteData, which writes the raw bytes to the note's vectors file, renders paths from the same
 * bytes into a thumbnail, sets the sync flag and saves the note. Load requests read and
 * deserialize a note's strokes and always post a response, while save requests serialize edited
 * strokes, regenerate the thumbnail and mark the note as not synced. The batch counters
 * currentNote and noteCount are plain fields shared between the count message and create events.
 */
package com.renreria.mate.controller;

import android.content.Context;
import android.graphics.Path;
import android.net.Uri;
import android.os.Message;
import android.util.Log;

import com.renreria.mate.cloud.ZushiCloudService;
import com.renreria.mate.event.CreateNoteEvent;
import com.renreria.mate.event.LoadStrokesRequestEvent;
import com.renreria.mate.event.LoadStrokesResponseEvent;
import com.renreria.mate.event.NoteAvailableEvent;
import com.renreria.mate.event.RestoreNoteEvent;
import com.renreria.mate.event.SaveStrokesEvent;
import com.renreria.mate.event.SparkErrorEvent;
import com.renreria.mate.event.cloud.NoteSyncEvent;
import com.renreria.mate.cloud.manager.Stroke;
import com.renreria.mate.model.StrokeSerializer;
import com.renreria.mate.persistence.DataPersistenceManager;
import com.renreria.mate.persistence.DatabaseTransactionListener;
import com.renreria.mate.persistence.Note;
import com.renreria.mate.persistence.PathResolver;
import com.renreria.mate.persistence.Persistence;
import com.renreria.mate.util.FileUtils;
import com.renreria.mate.util.RasterCacheUtils;
import com.renreria.mate.util.VectorDataRenderer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/**
 * This class aggregates Handlers for {@link Note} vector data (ink data).
 * 
 */
public class VectorDataHandler {

    private static final String TAG = "VectorDataHandler";
    
    private static final boolean DEBUG = false;

    private final DataPersistenceManager           persistenceManager;

    private final Context                          context;

    private final PathResolver                     pathResolver;

    private final StrokeSerializer                 strokeSerializer;
    
    private int currentNote;

    private int noteCount;
    
    private static VectorDataHandler instance;
    
    /**
     * The first call creates the handler, and later calls return it unchanged, so any Context they
     * pass is ignored.
     */
    public static VectorDataHandler getInstance(Context context){
    	if(instance == null){
    		synchronized (VectorDataHandler.class) {
    			if(instance == null){
    				instance = new VectorDataHandler(context);
    			}
			}
    	}
    	
    	return instance;
    }
    

    public VectorDataHandler( Context context ) {
        
        this.persistenceManager = Persistence.getManager(context);
        this.pathResolver = PathResolver.getInstance(context);
        // The persistence manager and path resolver get the passed context, but the handler itself
        // keeps only the application context, so a long-lived instance does not hold on to a
        // shorter-lived one.
        this.context = context.getApplicationContext();
        
        strokeSerializer = new StrokeSerializer();

    }

    
    public void onEventAsync( Message msg )  {
       
        // Any other message code is ignored.
        switch (msg.what) {
        // number of notes about to be transferred from the Spark library
        case 102:
            // Example: arg1 = 3 resets currentNote to 0, so the third CreateNoteEvent raises it to
            // 3 and is flagged as the last note of the batch.
            noteCount = msg.arg1;
            currentNote = 0;
            break;
        }
    }
    
    /**
     * Handle a restore note event (from bootstrapping) by requesting a save for
     * the ink data content and starting the thumbnail generation; if the save
     * fails the note is marked as having no generated content and an error is posted.
     * 
     * @param event
     */
    public void onEventAsync( final RestoreNoteEvent event )  {
        
        Note note = event.note;
        // Restored notes are stored as already synced.
        boolean success = saveNoteData( note, event.data, DataPersistenceManager.SyncStatus.SYNCED.getValue() );
        if (!success) {
            // Overwrites whatever flag saveNoteData may have set, and saves again so the stored
            // record shows that the ink content is missing.
            note.setFlags(DataPersistenceManager.SyncStatus.CONTENT_NOT_GENERATED.getValue());
            // update sync status
            persistenceManager.save(note);
            EventBusProvider.getSparkCommunicationEventBus().post(new SparkErrorEvent(5003));     
        }
       
    }
    
    /**
     * Handle a new note event fired by Spark by requesting a save for the incoming ink data content and starting the thumbnail generation,
     * also, on full save completion a new event will be posted to notify the app about the new {@link Note} addition.
     *
     * @param event
     */
    public void onEventAsync( final CreateNoteEvent event )  {
        boolean lastNote = false;
        // Counts every create event, including those that are not saved because no cloud account
        // is active.
        currentNote++;
        if(currentNote == noteCount){
            lastNote = true;
        }
        
        // Save to persistence manager
        final Note note = event.getNote() != null ? event.getNote() : new Note(event.timestamp, event.orientation);
        // Only a note built here gets its modification date and sync id from the event; a note
        // passed in with the event keeps its own values.
        if(event.getNote() == null){
            note.setLastModifiedDate(event.timestamp);
            note.setSyncId(event.syncId);
        }
        // Only when the cloud service reports an active account is the note saved and the batch
        // counters reset.
        if ( ZushiCloudService.getInstance(context).hasActiveAccount()) {
           
            final NoteSyncEvent noteSyncEvent = new NoteSyncEvent(note.getCreationDate(), note.getId(),event.isUpdate);
            EventBusProvider.getSparkCommunicationEventBus().post(noteSyncEvent);

            int flag = DataPersistenceManager.SyncStatus.SYNCED.getValue();
            // A sync id of -1, the default of the CreateNoteEvent constructors that take no sync
            // id, marks the note as not synced.
            if(event.syncId == -1){
                flag = DataPersistenceManager.SyncStatus.NOT_SYNCED.getValue();
            }
            
            boolean success = saveNoteData(note, event.data,flag);
            if (success) {
                EventBusProvider.getAppEventBus().post(new NoteAvailableEvent(note));
            }
            else {
                // Failures go to the app bus here, while restore failures go to the Spark
                // communication bus.
                EventBusProvider.getAppEventBus().post(new SparkErrorEvent(5003));
            }       
            if(lastNote){
                // Resetting on the last note keeps the next batch from being compared against the
                // old count.
                noteCount = 0;
                currentNote = 0;
            }
        }
    }
    
    /**
     * Returns true only if the note record is saved. When data is null, no file or thumbnail is
     * written, but the flag is still set and the note saved. A copy or thumbnail failure returns
     * false before the flag changes.
     */
    private boolean saveNoteData(Note note, byte[] data,int flag){
        boolean success = false;
        if (data != null) {
            // URIs must be assigned before the vectors path and thumbnail URI are read below.
            pathResolver.setUris(note);
            try {
                FileUtils.copy(new ByteArrayInputStream(data), new File(pathResolver.getAbsolutePath(note.getVectorsUri())));
            } catch (IOException e) {
                e.printStackTrace();
                return success;
            }
            
            // generate the thumbnail image
            VectorDataRenderer vectorDataRenderer = VectorDataRenderer.getInstance(context);
            // The thumbnail is drawn from paths rendered from the raw bytes, not from a
            // deserialized stroke list.
            List<Path> paths = vectorDataRenderer.getPaths(data);
            success = RasterCacheUtils.generateThumbnail(context, paths, note.getThumbUri());
            if (!success) {
               return success;
            }
        }
        note.setFlags(flag);
        success = persistenceManager.save(note);
        return success;
    }
    
    /**
     * Loads the stroke vector data for a {@link Note} on demand.
     * 
     * @param event
     */
    public void onEventAsync( final LoadStrokesRequestEvent event )  {
        
        Uri uri = event.get();
        FileInputStream fis;
        List<Stroke> strokes = null;
        List<Path> paths = null;
        
        try {
            // The bytes read here are only checked for null; the strokes are deserialized again
            // from the file's absolute URI.
            fis = new FileInputStream(pathResolver.getFile(uri));
            byte[] data = FileUtils.readFully(fis);
            if (data != null) {
                strokes = strokeSerializer.deserialize(pathResolver.getAbsoluteUri(uri), null);
                VectorDataRenderer vectorDataRenderer = VectorDataRenderer.getInstance(context);
                paths = vectorDataRenderer.getPaths(strokes);
            }
        } catch (IOException e) {
            // On failure strokes or paths may stay null, but a response is still posted so the
            // requester always gets a reply.
            e.printStackTrace();
        }
        
        EventBusProvider.getStrokeSerializerBus().post(new LoadStrokesResponseEvent(strokes,paths));
    }
    

    /**
     * Saves the ink data and the thumbnail associated to the incoming {@link Note}.
     * 
     * @param event
     */
    public void onEventAsync( final SaveStrokesEvent event )  {

        // URIs are assigned only to notes that have none yet, so an existing note's vector file is
        // overwritten in place.
        if (event.note.getVectorsUri() == null) {
            pathResolver.setUris(event.note);
        }
        
        strokeSerializer.serialize(pathResolver.getAbsoluteUri(event.note.getVectorsUri()), event.strokes);
        
        boolean success = RasterCacheUtils.generateThumbnail(context, event.paths, event.note.getThumbUri());
        
        // When the thumbnail fails, the note's flag and record are left unchanged and no
        // NoteAvailableEvent is posted.
        if (!success) {
            Log.e(TAG, "Thumb image generation failed for note: " + event.note);
        }   else {
            event.note.setFlags(DataPersistenceManager.SyncStatus.NOT_SYNCED.getValue());
            // The save is asynchronous, and the availability event is posted from the callback
            // whatever state it reports.
            persistenceManager.save(event.note, new DatabaseTransactionListener<Note>() {
                
                @Override
                public void onTransactionCompleted( Note result, boolean state ) {
                    EventBusProvider.getAppEventBus().post(new NoteAvailableEvent(event.note));
                    
                }
            });
        }
    }

}
