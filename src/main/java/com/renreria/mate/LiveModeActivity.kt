package com.renreria.mate

import android.app.Activity
import android.content.Intent
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.os.Bundle
import android.view.TextureView
import android.widget.TextView
import android.widget.Toast
import android.preference.PreferenceManager
import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.cloud.manager.Stroke
import com.renreria.mate.controller.EventBusProvider
import com.renreria.mate.edit.AddStrokesEvent
import com.renreria.mate.edit.BlockingEvent
import com.renreria.mate.edit.LiveModeRenderer
import com.renreria.mate.edit.UpdateStrokeEvent
import com.renreria.mate.event.livemode.CurrentPathEvent
import com.renreria.mate.event.livemode.LiveModeErrorEvent
import com.renreria.mate.event.livemode.LiveModeStatusEvent
import com.renreria.mate.event.livemode.NewPathEvent
import com.renreria.mate.event.livemode.StartNewPageEvent
import com.renreria.mate.persistence.DatabaseManager
import com.renreria.mate.preferences.Preferences
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Live mode: shows what is written on the smartpad while it is written. The device session
 * (SparkController with SmartPadLiveMode) is asked to start on open and to exit on leave; it posts
 * the path in progress and the page's strokes on the stroke serializer bus, and saves each page
 * into the store (DatabaseManager) when the pad's button starts a new one, and the last on exit.
 * "currentNotePosition" (default preferences) names the note of the current collection written
 * over; -1 starts on a new page.
 */
class LiveModeActivity : BaseActivity() {

    private val strokeBus = EventBusProvider.getStrokeSerializerBus()
    private val renderBus = EventBusProvider.getStrokeDataHandlingEventBus()
    private lateinit var renderer: LiveModeRenderer
    private lateinit var pagesText: TextView
    private var note: Note? = null
    private var drawnStrokes = 0
    private var pagesSaved = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setOrientation()
        setContentView(R.layout.activity_live_mode)
        val position = PreferenceManager.getDefaultSharedPreferences(this).getInt("currentNotePosition", -1)
        if (position >= 0) {
            note = DatabaseManager.getInstance(this).currentCollection.getNote(position)
                    ?.let { DatabaseManager.getInstance(this).loadFullNote(it) }
        }
        pagesText = findViewById(R.id.live_mode_pages)
        showPagesSaved()
        renderer = LiveModeRenderer(this, renderBus)
        findViewById<TextureView>(R.id.live_mode_texture).surfaceTextureListener = SurfaceListener()
        findViewById<TextView>(R.id.live_mode_btn_close).setOnClickListener { onBackPressed() }

        registerEventBusListener(this, appEventBus)
        registerEventBusListener(this, strokeBus)
        // The session may refuse at once (pages transferring): the screen listens before it asks.
        EventBusProvider.getSparkCommunicationEventBus().post(LiveModeStatusEvent.REQUEST_START)
    }

    override fun onDestroy() {
        unregisterEventBusListener(this, strokeBus)
        unregisterEventBusListener(this, appEventBus)
        renderer.dispose()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The session saves the page written last, then leaves live mode.
        EventBusProvider.getSparkCommunicationEventBus().post(LiveModeStatusEvent.EXIT)
        if (pagesSaved > 0 || drawnStrokes > 0) {
            setResult(Activity.RESULT_OK, Intent().putExtra("liveModeNewPage", true))
        }
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }

    /** The pen's path in progress. */
    @Subscribe
    fun onCurrentPath(event: CurrentPathEvent) {
        render(UpdateStrokeEvent(event.pathChunk, false))
    }

    /** The strokes of the page so far: those not drawn yet join the drawing. */
    @Subscribe(sticky = true)
    @Synchronized
    fun onNewPath(event: NewPathEvent) {
        val strokes = event.strokes ?: return
        val added: List<Stroke> = synchronized(strokes) {
            if (strokes.size < drawnStrokes) drawnStrokes = 0
            ArrayList(strokes.subList(drawnStrokes, strokes.size))
        }
        drawnStrokes += added.size
        render(AddStrokesEvent(added))
    }

    /** The page was saved; writing goes on on a blank one. */
    @Subscribe
    fun onNewPage(event: StartNewPageEvent) {
        note = null
        drawnStrokes = 0
        pagesSaved++
        renderer.clear()
        runOnUiThread { showPagesSaved() }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onLiveModeError(event: LiveModeErrorEvent) {
        appEventBus.removeStickyEvent(event)
        Toast.makeText(this, if (event == LiveModeErrorEvent.SYNC_IN_PROGRESS) R.string.live_mode_alert_sync_description
                else R.string.live_mode_device_disconnected, Toast.LENGTH_LONG).show()
        finish()
    }

    private fun render(event: BlockingEvent) {
        renderBus.post(event)
        event.block()
    }

    private fun showPagesSaved() {
        pagesText.text = getString(R.string.live_mode_pages_saved, pagesSaved)
    }

    /** Hands the surface to the renderer, fits the page into it and draws the note written over. */
    private inner class SurfaceListener : TextureView.SurfaceTextureListener by renderer {
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            renderer.onSurfaceTextureAvailable(surface, width, height)
            fitPage(width, height)
            note?.let { note -> render(AddStrokesEvent(note.layers.flatMap { it.strokes })) }
            // The page's strokes that came before the surface are drawn now.
            synchronized(this@LiveModeActivity) {
                drawnStrokes = 0
                strokeBus.getStickyEvent(NewPathEvent::class.java)?.let { onNewPath(it) }
            }
        }

        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
            renderer.onSurfaceTextureSizeChanged(surface, width, height)
            fitPage(width, height)
        }

        private fun fitPage(width: Int, height: Int) {
            val device = Preferences.getDevicePreferences(this@LiveModeActivity)
            val pageWidth = note?.widthDP ?: device.widthDP
            val pageHeight = note?.heightDP ?: device.heightDP
            val scale = if (pageWidth > 0 && pageHeight > 0) minOf(width.toFloat() / pageWidth, height.toFloat() / pageHeight) else 1f
            renderer.setTransformation(Matrix().apply { setScale(scale, scale) })
        }
    }
}
