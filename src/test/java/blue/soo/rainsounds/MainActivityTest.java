/*
 * Launches the main activity on Robolectric with every sound reported as a 1 s clip, then checks
 * start-up state, play and pause, swiping, gallery taps, volume, the sleep-timer dialogs, call
 * pausing, the phone-permission flow and release on close. The launch in the @Before step runs
 * before each test, and the create listener fills the players list in creation order for the state
 * helper to index. Timed behaviour is checked by idling the main looper for exact spans.
 */
package blue.soo.rainsounds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Every MediaPlayer the app creates, in order: slot i's first player is at 2 * i. */
    final List<MediaPlayer> players = new ArrayList<>();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void launch() throws InterruptedException {
        // The host's decoder: every raw sound is a 1 s clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("blue.soo.rainsounds");
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        // Joining Bgm_init waits for that thread to end, so whatever it prepares is in place
        // before any assertion; the launch check counts 26 players right after this.
        activity.Bgm_init.join();
    }

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    State state(int slot) {
        // Reads only the slot's first player, so its answer follows the slot's sound only until
        // that player completes and hands over.
        return shadowOf(players.get(2 * slot)).getState();
    }

    void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    void tapPageImage() {
        // A lone ACTION_UP at (0, 0) with zero times and meta state is enough to trigger the page
        // image's tap handling, which the dialog checks rely on to open the timer dialogs.
        activity.viewPager.findViewById(R.id.imageView)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    void setTimer(int choice) {
        tapPageImage();
        // Opens the sleep-timer list and picks the item at index choice; here 5 gives the one-hour
        // Korean toast and 6 the 90-minute timer.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
    }

    @Test
    public void launchShowsTheScreenAndPlaysTheFirstSound() {
        int flags = activity.getWindow().getAttributes().flags;
        assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertNull(activity.getSupportActionBar());
        assertEquals(13, activity.gallery.getAdapter().getCount());
        ImageView thumbnail = (ImageView) activity.gallery.getChildAt(0);
        assertEquals(128, thumbnail.getImageAlpha());
        assertNotNull(thumbnail.getBackground());
        assertEquals(13, activity.viewPager.getAdapter().getCount());
        assertEquals(100, activity.seekbar.getMax());
        assertEquals(80, activity.seekbar.getProgress());
        assertEquals(0.3f, activity.playButton.getAlpha(), 0.001f);
        assertEquals(View.INVISIBLE, activity.timer.getVisibility());
        // Two players for each of the 13 sounds, matching the two that a single LoopMediaPlayer
        // creates.
        assertEquals(26, players.size());
        for (int i = 0; i < MainActivity.Rain_Number; i++) {
            assertEquals(i == 0, activity.rain_sounds[i].isPlaying());
        }
    }

    /** The colour Glide put into the play button, sampled at its corner: green for play, red for pause. */
    int buttonColor(Drawable expectedNot) throws InterruptedException {
        // Polls up to 200 times, idling the main looper so Glide's finished load reaches the view
        // and sleeping 10 ms for its background work, until the drawable is set and differs from
        // expectedNot.
        for (int i = 0; i < 200 && (activity.playButton.getDrawable() == null
                || activity.playButton.getDrawable() == expectedNot); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Bitmap bitmap = ((BitmapDrawable) activity.playButton.getDrawable()).getBitmap();
        return bitmap.getPixel(2, 2);
    }

    /**
     * Native graphics mode is needed so decoded bitmaps carry real pixels for buttonColor to
     * sample.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void playButtonPausesAndResumes() throws InterruptedException {
        Drawable before = activity.playButton.getDrawable();
        activity.playButton.performClick();
        assertEquals(State.PAUSED, state(0));
        // Play_pause_status 1 marks the user's pause and 0 playing, as this and the next click
        // show.
        assertEquals(1, activity.Play_pause_status);
        int play = buttonColor(before);
        assertTrue(Color.green(play) > Color.red(play));

        before = activity.playButton.getDrawable();
        activity.playButton.performClick();
        assertEquals(State.STARTED, state(0));
        assertEquals(0, activity.Play_pause_status);
        int pause = buttonColor(before);
        assertTrue(Color.red(pause) > Color.green(pause));

        // A swipe after a pause plays the new page, so the status and the icon say playing again.
        activity.playButton.performClick();
        // Waits for this click's icon to land first, so the icon captured next is the settled one
        // and the swipe's change can be told apart.
        buttonColor(activity.playButton.getDrawable());
        before = activity.playButton.getDrawable();
        activity.viewPager.setCurrentItem(1);
        assertEquals(0, activity.Play_pause_status);
        pause = buttonColor(before);
        assertTrue(Color.red(pause) > Color.green(pause));
    }

    @Test
    public void swipePlaysOnlyTheSelectedPageAndMovesTheGallery() {
        activity.viewPager.setCurrentItem(3);
        assertEquals(3, activity.gallery.getSelectedItemPosition());
        for (int i = 0; i < MainActivity.Rain_Number; i++) {
            // The new page plays, page 0 was playing and is now paused, and every other slot was
            // prepared but never started.
            assertEquals(i == 3 ? State.STARTED : i == 0 ? State.PAUSED : State.PREPARED, state(i));
        }
    }

    @Test
    public void galleryTapMovesThePagerWithoutPushingTheGalleryBack() {
        activity.gallery.performItemClick(null, 5, 5);
        assertEquals(5, activity.viewPager.getCurrentItem());
        assertTrue(activity.rain_sounds[5].isPlaying());
        assertFalse(activity.rain_sounds[0].isPlaying());
        // The gallery keeps selection 0 although the pager moved to 5, and the flag read next is
        // cleared once the tap's page change has been handled.
        assertEquals(0, activity.gallery.getSelectedItemPosition());
        assertEquals(0, activity.After_gallery_touch_changed_pager);
    }

    @Test
    public void volumeBarSetsEveryPlayer() {
        activity.seekbar.setProgress(35);
        for (int i = 0; i < MainActivity.Rain_Number; i++) {
            // Progress 35 of the bar's maximum 100 becomes volume 0.35 on both channels of each
            // slot's first player.
            assertEquals(0.35f, shadowOf(players.get(2 * i)).getLeftVolume(), 0.001f);
            assertEquals(0.35f, shadowOf(players.get(2 * i)).getRightVolume(), 0.001f);
        }
    }

    @Test
    public void sleepTimerFinishesAfterTheChosenMinutes() {
        tapPageImage();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sleep Timer", shadowOf(dialog).getTitle().toString());
        assertEquals(12, shadowOf(dialog).getItems().length);
        shadowOf(dialog).clickOnItem(6);
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, activity.timer.getVisibility());
        assertEquals("Will you sleep in one and a half hours? :)", ShadowToast.getTextOfLatestToast());
        // Idling 89 minutes then 1 more brackets the 90-minute mark: the activity must still be
        // open just before it and finishing exactly at it.
        idle(Duration.ofMinutes(89));
        assertFalse(activity.isFinishing());
        idle(Duration.ofMinutes(1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deleteDialogCancelsThePendingTimerAndNoKeepsIt() {
        setTimer(0);
        tapPageImage();
        AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.timer_text), shadowOf(delete).getMessage().toString());
        delete.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling zero time runs the tasks already posted to the main looper, so the dismissal has
        // taken effect before the checks.
        idle(Duration.ZERO);
        assertFalse(delete.isShowing());
        assertEquals(View.VISIBLE, activity.timer.getVisibility());

        tapPageImage();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(delete, again);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ZERO);
        assertEquals(View.INVISIBLE, activity.timer.getVisibility());
        idle(Duration.ofMinutes(20));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aSecondTapWhileADialogShowsOpensNoOther() {
        tapPageImage();
        tapPageImage();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        tapPageImage();
        tapPageImage();
        // After a timer is picked the list is gone, so the next tap opens the delete dialog and
        // the tap after it adds nothing; the shown-dialog count includes the closed first one.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    /**
     * The ko qualifier runs this with Korean resources, so the toast comes from the Korean
     * strings.
     */
    @Test
    @Config(qualifiers = "ko")
    public void koreanLocaleGetsTheKoreanToast() {
        setTimer(5);
        assertEquals("1 시간 안에 잘거죠? ^^*", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callsPauseTheSoundAndIdleResumesIt() {
        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
        // Ringing pauses the playing slot, idle restarts it and an answered call pauses it again;
        // each change reaches the activity as soon as the shadow sets the state.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(State.PAUSED, state(0));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(State.STARTED, state(0));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(State.PAUSED, state(0));
    }

    @Test
    public void idleDoesNotResumeASoundTheUserPaused() {
        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
        activity.playButton.performClick();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // The pause from the button survives the call ending, so idle restarts only what the call
        // itself paused.
        assertEquals(State.PAUSED, state(0));
    }

    @Test
    public void phonePermissionIsAskedAgainAfterADenial() {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE}, first.requestedPermissions);
        String[] asked = first.requestedPermissions;

        // Calls the result callback directly with request code 0; a grant shows no toast within
        // four seconds and makes no new request.
        activity.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        idle(Duration.ofSeconds(4));
        assertNull(ShadowToast.getLatestToast());
        assertSame(first, shadow.getLastRequestedPermission());

        // Telling the package manager a rationale should be shown sends a denial down the
        // ask-again path.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], true);
        activity.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("We will request permission again"));
        // The new request lands between 3400 and 3500 ms after the denial: not yet at 3400, made
        // by 3500.
        idle(Duration.ofMillis(3400));
        assertSame(first, shadow.getLastRequestedPermission());
        idle(Duration.ofMillis(100));
        assertNotSame(first, shadow.getLastRequestedPermission());
        assertArrayEquals(asked, shadow.getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void denialWithoutAskingAgainOpensTheAppSettings() {
        String[] asked = {Manifest.permission.READ_PHONE_STATE};
        activity.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("In a few moments, go to the app information"));
        // With no rationale flag set, 3.5 s after the denial the activity has started the
        // app-details screen for its own package, addressed by a package: URI.
        idle(Duration.ofMillis(3500));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:blue.soo.rainsounds", settings.getDataString());
    }

    @Test
    public void closingReleasesEveryPlayerAndDropsThePendingTimer() {
        setTimer(0);
        controller.pause().stop().destroy();
        for (int i = 0; i < MainActivity.Rain_Number; i++) {
            assertNull(activity.rain_sounds[i]);
            assertEquals(State.END, state(i));
        }
        idle(Duration.ofMinutes(10));
        // Ten minutes pass after closing with no finish, so the timer picked before closing was
        // dropped.
        assertFalse(activity.isFinishing());
        // A call after closing reaches no released player.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
    }
}
