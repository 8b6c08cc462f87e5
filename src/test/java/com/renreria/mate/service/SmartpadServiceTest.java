/*
 * Drives SmartpadService under Robolectric against StandInPad, whose memory is the smartpad
 * directory in the app's files dir. Each test starts the service and pairs it through events on
 * the spark communication bus. It then writes page files there and checks where they end up: in
 * smartpad/sent, in the note database, in the device preferences or in the shared service state.
 * All exchanges with the service go through that one process-wide bus, so its sticky state is
 * cleared before each test and the service is destroyed after it. Background work is observed by
 * polling with waitFor; delayed work is reached by advancing the looper clock with idleFor.
 */
package com.renreria.mate.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.renreria.mate.FreshStore;
import com.renreria.mate.PairNewSparkActivity;
import com.renreria.mate.R;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.controller.EventBusProvider;
import com.renreria.mate.controller.PairNewSparkController;
import com.renreria.mate.event.RequestConnectionEvent;
import com.renreria.mate.event.SparkConnectionStatusEvent;
import com.renreria.mate.event.SparkRequestEvent;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.persistence.DevicePreferences;
import com.renreria.mate.persistence.Preferences;
import com.renreria.mate.connectivity.SmartpadServiceState;
import com.renreria.mate.event.PairNewDeviceEvent;
import com.renreria.mate.event.livemode.LiveModeStatusEvent;
import com.renreria.mate.event.SparkDisconnectActionEvent;
import com.renreria.mate.event.SparkNoteTransferProgressEvent;
import com.renreria.mate.util.RasterCacheUtils;
import com.renreria.mate.view.CustomDialog;
import com.renreria.mate.view.settings.SettingsPairNewSparkView;
import com.renreria.smartpad.StandInPad;
import com.renreria.smartpad.enums.DeviceType;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** The smartpad service with the stand-in pad: pairing, then the pad's pages become notes. */
@RunWith(RobolectricTestRunner.class)
public class SmartpadServiceTest {

    /**
     * Robolectric's application context. Its files dir holds the pad's memory and the sent folder
     * where transferred pages are expected to end up.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by startService and used again only by tearDown.
     */
    private ServiceController<SmartpadService> service;

    /** The store and the buses are process-wide singletons: each test starts from empty ones. */
    @Before
    public void freshState() {
        FreshStore.restart("");
        // Without this, a CONNECTION_CONFIRMED left sticky by an earlier test would let pair stop
        // waiting before this test's service has connected.
        EventBusProvider.getSparkCommunicationEventBus().removeAllStickyEvents();
    }

    @After
    public void tearDown() {
        // The field stays null when a test never got as far as startService, and then there is
        // nothing to destroy.
        if (service != null) {
            // Ends the service's lifecycle before the next test reuses the same process-wide
            // buses.
            service.destroy();
        }
    }

    private void startService() {
        // Creates the pad's memory directory before the service starts, so the pad has a place to
        // find pages. A false return from mkdirs when the directory already exists is ignored.
        new File(context.getFilesDir(), "smartpad").mkdirs();
        Intent intent = new Intent(context, SmartpadService.class).setAction("com.renreria.mate.service.SparkService.activate");
        // create runs onCreate. startCommand(0, 0) then delivers the activate intent to
        // onStartCommand with no flags and start id 0.
        service = Robolectric.buildService(SmartpadService.class, intent).create().startCommand(0, 0);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs at most 200 rounds, stopping early once the condition holds. Each round runs
        // whatever the main looper has due, then sleeps 25 ms so background threads can progress,
        // giving about 5 s of real time. idle() does not advance the looper clock, so delayed work
        // needs idleFor instead.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Checked once more after the loop, so a condition that never became true fails the test
        // here.
        assertTrue(done.getAsBoolean());
    }

    /** What the pairing wizard sends: connect with a new app id, then read the device info once confirmed. */
    private void pair(DevicePreferences prefs) throws InterruptedException {
        // Asks the service to connect to StandInPad's address as a Discovery device.
        EventBusProvider.getSparkCommunicationEventBus().post(
                new SparkConnectActionEvent(StandInPad.ADDRESS, DeviceType.DISCOVERY, true, true));
        // The status is read as a sticky event, so a confirmation posted before a given check is
        // still seen by it.
        waitFor(() -> EventBusProvider.getSparkCommunicationEventBus()
                .getStickyEvent(SparkConnectionStatusEvent.class) == SparkConnectionStatusEvent.CONNECTION_CONFIRMED);
        // Pairing is complete only once this reply is handled; the wait ends when the preferences
        // report a paired device.
        EventBusProvider.getSparkCommunicationEventBus().post(SparkRequestEvent.REQUEST_DEVICE_INFO);
        waitFor(prefs::hasPairedDevice);
    }

    @Test
    public void pairingStoresTheStandInPad() throws Exception {
        startService();
        DevicePreferences prefs = Preferences.getDevicePreferences(context);
        pair(prefs);

        // Address and type come from the connect request. The width and the non-null application
        // id show that the device info reply was also written to the preferences.
        assertEquals(StandInPad.ADDRESS, prefs.getDeviceAddress());
        assertEquals(DeviceType.DISCOVERY, prefs.getDeviceType());
        assertEquals(592, prefs.getWidthDP());
        assertNotNull(Preferences.getAppPreferences(context).getApplicationId());
    }

    @Test
    public void pagesOfThePadBecomeNotes() throws Exception {
        startService();
        DevicePreferences prefs = Preferences.getDevicePreferences(context);
        pair(prefs);
        File page = new File(context.getFilesDir(), "smartpad/page1.txt");
        // Two lines, hence two strokes. Each line holds space-separated points, each made of three
        // comma-separated numbers.
        Files.write(page.toPath(), "1000,1000,500 2000,1500,600 3000,2000,700\n5000,5000,400 6000,5200,450\n".getBytes());

        // Starts reading the pad's pages into notes.
        EventBusProvider.getSparkCommunicationEventBus().post(SparkRequestEvent.START_PAGE_TRANSFER);
        DatabaseManager db = DatabaseManager.getInstance(context);
        // The transferred page is expected under sent, with the same file name.
        File sent = new File(context.getFilesDir(), "smartpad/sent/page1.txt");
        // the note joins the library on the main thread
        waitFor(() -> sent.exists() && db.getNotesCollection().size() > 0);

        // The store was emptied before the test, so index 0 is this page's note. loadFullNote
        // supplies its layers and strokes.
        Note note = db.loadFullNote(db.getNotesCollection().getNote(0));
        assertEquals(2, note.getLayers().get(0).getStrokes().size());
        // The note is dated by its page file: its creation date must equal the sent file's
        // modification time exactly.
        assertEquals(sent.lastModified(), note.getCreationDate());
        // the library can show the page at once
        assertTrue(RasterCacheUtils.getThumbFile(context, note.getIdentifier()).exists());
    }

    private File page(String name, String strokes) throws Exception {
        File page = new File(context.getFilesDir(), "smartpad/" + name);
        Files.write(page.toPath(), strokes.getBytes());
        return page;
    }

    @Test
    public void anEmptyPageIsSkippedAndTheRestArrive() throws Exception {
        startService();
        pair(Preferences.getDevicePreferences(context));
        page("p1.txt", "1000,1000,500 2000,1500,600\n");
        // A lone newline: a page with no strokes.
        page("p2.txt", "\n");
        page("p3.txt", "3000,3000,500 4000,3500,600\n");

        EventBusProvider.getSparkCommunicationEventBus().post(SparkRequestEvent.START_PAGE_TRANSFER);
        // Waits for the last page's file first. The count of 2 then shows that p1 and p3 became
        // notes and p2 did not.
        waitFor(new File(context.getFilesDir(), "smartpad/sent/p3.txt")::exists);
        waitFor(() -> DatabaseManager.getInstance(context).getNotesCollection().size() == 2);
    }

    @Test
    public void pagesWrittenWhileThePadWasOffArriveWhenItIsOnAgain() throws Exception {
        startService();
        pair(Preferences.getDevicePreferences(context));
        // the wizard's end
        EventBusProvider.getSparkCommunicationEventBus().post(new PairNewDeviceEvent(false));
        File memory = new File(context.getFilesDir(), "smartpad");
        File off = new File(context.getFilesDir(), "smartpad-off");
        // Renaming the memory directory away is how the test switches the pad off. The rename must
        // succeed, or the test stops here.
        assertTrue(memory.renameTo(off));
        // Drops the connection, so the service has to reach the pad again.
        EventBusProvider.getSparkCommunicationEventBus().post(new SparkDisconnectActionEvent(true));
        // Ten seconds of looper time let the service's delayed work come due while the pad is off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The page is written into the moved directory, so it is in the pad's memory once the
        // directory is renamed back.
        Files.write(new File(off, "p1.txt").toPath(), "1000,1000,500 2000,1500,600\n".getBytes());
        assertTrue(off.renameTo(memory));

        // Advances the clock again, so later delayed work finds the pad present.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(new File(memory, "sent/p1.txt")::exists);
    }

    /** Holds the transfer at its start until the test has looked at the state. */
    public static class TransferGate {
        /**
         * Counted down when the first progress event reaches the gate.
         */
        final CountDownLatch started = new CountDownLatch(1);
        /**
         * Holds the thread that posted that event until the test counts it down.
         */
        final CountDownLatch proceed = new CountDownLatch(1);

        /**
         * Priority -1 puts the gate after subscribers of the default priority 0 for the same
         * event, so they have already seen the progress before the gate blocks.
         */
        @Subscribe(priority = -1)
        public void onEvent(SparkNoteTransferProgressEvent event) throws InterruptedException {
            started.countDown();
            proceed.await();
        }
    }

    @Test
    public void theScreensAreToldWhileFilesTransfer() throws Exception {
        startService();
        pair(Preferences.getDevicePreferences(context));
        page("p1.txt", "1000,1000,500 2000,1500,600\n");
        TransferGate gate = new TransferGate();
        // The gate sits on the shared bus, so it is unregistered in finally to keep it from
        // blocking later tests.
        EventBusProvider.getSparkCommunicationEventBus().register(gate);
        try {
            EventBusProvider.getSparkCommunicationEventBus().post(SparkRequestEvent.START_PAGE_TRANSFER);
            waitFor(() -> gate.started.getCount() == 0);
            // Runs the main looper once more, so a state change queued there is applied before it
            // is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Boolean.TRUE, SmartpadServiceState.INSTANCE.isTransferringFiles().getValue());
        } finally {
            // Released in finally, so a failed assertion still frees the blocked thread.
            gate.proceed.countDown();
            EventBusProvider.getSparkCommunicationEventBus().unregister(gate);
        }
        waitFor(new File(context.getFilesDir(), "smartpad/sent/p1.txt")::exists);
        // A null value does not satisfy this; the flag must have been set back to false.
        waitFor(() -> SmartpadServiceState.INSTANCE.isTransferringFiles().getValue() == Boolean.FALSE);
    }

    @Test
    public void aScreenOpenedDuringATransferDoesNotKeepThePadFromBeingContactedAgain() throws Exception {
        startService();
        pair(Preferences.getDevicePreferences(context));
        EventBusProvider.getSparkCommunicationEventBus().post(new PairNewDeviceEvent(false));
        page("p1.txt", "1000,1000,500 2000,1500,600\n");
        TransferGate gate = new TransferGate();
        EventBusProvider.getSparkCommunicationEventBus().register(gate);
        try {
            EventBusProvider.getSparkCommunicationEventBus().post(SparkRequestEvent.START_PAGE_TRANSFER);
            waitFor(() -> gate.started.getCount() == 0);
            // a screen starts while the pages come: its connection request comes due during the transfer
            EventBusProvider.getSparkCommunicationEventBus().post(new RequestConnectionEvent());
            // The clock is advanced here, before the gate is released, so the request's delayed
            // work falls inside the transfer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        } finally {
            gate.proceed.countDown();
            EventBusProvider.getSparkCommunicationEventBus().unregister(gate);
        }
        waitFor(new File(context.getFilesDir(), "smartpad/sent/p1.txt")::exists);

        // A second page written after the first transfer ended. It only arrives if the pad is
        // contacted again.
        page("p2.txt", "3000,3000,500 4000,3500,600\n");
        File sent = new File(context.getFilesDir(), "smartpad/sent/p2.txt");
        // Unlike waitFor, each round advances the looper clock by 200 ms. Up to 100 rounds give 20
        // s of looper time, so delayed work can fire.
        for (int i = 0; i < 100 && !sent.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(25);
        }
        assertTrue(sent.exists());
    }

    @Test
    public void theWizardPairsAPadAgainWhileOneIsPaired() throws Exception {
        startService();
        pair(Preferences.getDevicePreferences(context));
        EventBusProvider.getSparkCommunicationEventBus().post(new PairNewDeviceEvent(false));

        // setup runs the wizard's lifecycle up to a resumed, visible activity.
        ActivityController<PairNewSparkActivity> wizard = Robolectric.buildActivity(PairNewSparkActivity.class).setup();
        try {
            // The controller is read from a private field by name, so renaming that field breaks
            // this test.
            PairNewSparkController controller = ReflectionHelpers.getField(wizard.get(), "pairNewSparkController");
            // The controller gets a plain view carrying the tag settings_turn_on_spark_next, as if
            // the view with that tag were clicked.
            View next = new View(wizard.get());
            next.setTag("settings_turn_on_spark_next");
            controller.onClick(next);
            // the screen's start asked the service to reconnect to the paired pad: that comes due while the scan runs
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            controller.onSparkSelectionConfirmed();
            SettingsPairNewSparkView pages = wizard.get().findViewById(R.id.settings_pair_new_spark);
            // Reaching the naming page is the sign that pairing got through.
            waitFor(() -> pages.getCurrentPosition() == PairNewSparkController.SETTINGS_DEVICE_NAMING);
            // no "Pairing failed" on the way
            assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(CustomDialog.class::isInstance));
        } finally {
            // Runs even when an assertion fails, so the wizard does not outlive the test.
            wizard.pause().stop().destroy();
        }
    }

    @Test
    public void aNameGivenInTheSettingsIsWrittenToThePadOnceConnected() throws Exception {
        startService();
        DevicePreferences prefs = Preferences.getDevicePreferences(context);
        pair(prefs);
        EventBusProvider.getSparkCommunicationEventBus().post(new PairNewDeviceEvent(false));
        // Together with the changed flag, this leaves a name waiting to be written to the pad. The
        // final wait checks that the flag is cleared once the name is on the pad.
        prefs.setDeviceName("Desk pad");
        prefs.setDeviceNameChanged(true);

        // Dropping the connection and advancing four seconds of looper time brings about a new
        // connection, where the pending name is expected to be written.
        EventBusProvider.getSparkCommunicationEventBus().post(new SparkDisconnectActionEvent(true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Checked through a new StandInPad on the same context, not through the preferences.
        waitFor(() -> new StandInPad(context).getName().equals("Desk pad"));
        waitFor(() -> !prefs.isDeviceNameChanged());
    }

    @Test
    public void livePagesWrittenOnThePadBecomeANote() throws Exception {
        startService();
        pair(Preferences.getDevicePreferences(context));
        EventBusProvider.getSparkCommunicationEventBus().post(new PairNewDeviceEvent(false));
        // The live page goes into the live folder of the pad's memory.
        new File(context.getFilesDir(), "smartpad/live").mkdirs();
        page("live/l1.txt", "1000,1000,500 2000,1500,600\n3000,3000,500 4000,3500,600\n");

        // what the live mode screen asks when it opens; the session starts it on the next connection
        EventBusProvider.getSparkCommunicationEventBus().post(LiveModeStatusEvent.REQUEST_START);
        // Forces the next connection on which the live session starts.
        EventBusProvider.getSparkCommunicationEventBus().post(new SparkDisconnectActionEvent(true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        DatabaseManager db = DatabaseManager.getInstance(context);
        waitFor(() -> db.getNotesCollection().size() == 1);
        // the page's two strokes, in memory while it is stored and once stored
        assertEquals(2, db.loadFullNote(db.getNotesCollection().getNote(0)).getLayers().get(0).getStrokes().size());
        waitFor(() -> db.getStrokes(db.getNotesCollection().getNote(0)).size() == 2);
    }
}
