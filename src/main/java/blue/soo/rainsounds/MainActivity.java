/*
 * Plays one of thirteen looping rain recordings, chosen by swiping a full-screen pager or tapping
 * a thumbnail strip, with a volume bar, a sleep timer and pausing during phone calls. onCreate
 * sets up the window and starts Bgm_init on a background thread to build the players, then wires
 * up the gallery, pager, play button and seek bar. Each handler that touches rain_sounds first
 * joins Bgm_init so the array is filled. One index, currentPosition, selects the pager page, the
 * gallery thumbnail and the player together, so the two image arrays and rain_sounds must keep the
 * same order and length. Tapping a page image opens either the timer chooser or the timer-delete
 * dialog, depending on whether mHandler still holds its pending message 0. When that message
 * fires, the activity finishes and onDestroy releases the players.
 */
package blue.soo.rainsounds;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

public class MainActivity extends AppCompatActivity {
    /**
     * Language code read from the device configuration in onCreate; every user-facing message is
     * chosen in Korean when this equals "ko" and in English otherwise.
     */
    String localeLanguage;
    /**
     * Screen density in dots per inch, used here only to size the gallery thumbnails.
     */
    int density;
    /**
     * Thumbnail width in pixels, density times 0.625; for example, 480 dpi gives 300.
     */
    int Gallery_X_pixel;
    /**
     * Thumbnail height in pixels, density times 0.53125; for example, 480 dpi gives 255.
     */
    int Gallery_Y_pixel;
    /**
     * Request code sent with each phone-state permission request.
     */
    private static final int REQUEST_PHONE = 0;
    /**
     * Timer icon; it is made visible when a timer is set and hidden when the timer is deleted.
     */
    ImageView timer;
    /**
     * Permissions checked by checkPermission; the toasts below describe this one as needed to
     * pause sound while a call is in progress.
     */
    String[] permission_list = {
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Kept so that a second tap while the dialog is already showing returns early instead of
     * stacking another dialog.
     */
    AlertDialog timer_set_dialog = null;
    AlertDialog timer_delete_dialog = null;
    /**
     * One toast reused across timer choices, so a later choice changes the text on screen rather
     * than queueing a second toast.
     */
    Toast timer_toast;
    /**
     * Holds the pending message 0 that finishes the activity; it is null until the first timer is
     * set and is replaced by each new timer.
     */
    private Handler mHandler = null;

    /**
     * One player per sound, indexed like the image arrays. Rain_Number is a static constant, so it
     * is already set here even though it is declared below. Slots stay null until Bgm_init fills
     * them.
     */
    LoopMediaPlayer[] rain_sounds = new LoopMediaPlayer[Rain_Number];
    ImageView playButton;
    TextView textView;
    Gallery gallery;
    ViewPager viewPager;
    SeekBar seekbar;
    AudioManager audioManager;
    PhoneStateCheckListener phoneCheckListener;
    /**
     * Set to 1 when a gallery tap has moved the pager and the resulting onPageSelected has not yet
     * run; it tells that handler not to push the selection back to the gallery.
     */
    int After_gallery_touch_changed_pager = 0;
    /**
     * Index of the page, thumbnail and player currently in use; it is shared by the click, page,
     * call and volume handlers.
     */
    int currentPosition = 0;
    /**
     * Set to 1 after the user pauses with the play button and to 0 otherwise; when a call ends,
     * playback restarts only if this is not 1.
     */
    int Play_pause_status = 0;
    static final int Rain_Number = 13;

    /**
     * Gallery thumbnails; entry i must show the same scene as viewpagerImageId[i] and match
     * rain_sounds[i].
     */
    Integer[] galleryImageId = {
            R.drawable.steady_small, R.drawable.window_small, R.drawable.thunder_small, R.drawable.pond_small, R.drawable.car_small
            , R.drawable.drop_small, R.drawable.roof_small, R.drawable.forest_small
            , R.drawable.city_small, R.drawable.umbrella_small, R.drawable.light_small, R.drawable.tent_small, R.drawable.forest_water_small
    };
    /**
     * Full-size pager images; the length of this array sets the pager's page count.
     */
    Integer[] viewpagerImageId = {
            R.drawable.steady_min, R.drawable.window, R.drawable.thunder, R.drawable.pond_min, R.drawable.car_min
            , R.drawable.drop, R.drawable.roof_min, R.drawable.forest_min
            , R.drawable.city_min, R.drawable.umbrella, R.drawable.light_min, R.drawable.tent_min, R.drawable.forest_water
    };
    /**
     * Below API 23, permissions are granted at install, so the method returns at once. Otherwise
     * it asks for the whole list whenever an entry is denied, and the answer arrives in
     * onRequestPermissionsResult.
     */
    public void checkPermission(){
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M){
            return;
        }
        for(String permission : permission_list) {
            int chk = checkCallingOrSelfPermission(permission);
            if(chk == PackageManager.PERMISSION_DENIED){
                requestPermissions(permission_list,REQUEST_PHONE);
            }
        }
    }

    private void TimerDialog() {
        // Labels shown in the list. The branches below map each index to its minute count and to
        // the localized wording used in the toast.
        final String[] Timer_method = {"10 minutes", "20 minutes", "30 minutes", "40 minutes", "50 minutes", "1 hour", "one and a half hours", "2 hours", "3 hours", "4hours","5 hours","6 hours"};
        if (timer_set_dialog != null && timer_set_dialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Sleep Timer");
        builder.setIcon(R.drawable.ic_launcher);
        builder.setSingleChoiceItems(Timer_method,
                0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The icon stays visible until the timer is deleted or the activity finishes.
                timer.setVisibility(View.VISIBLE);
                // start_sleep_timer converts the minutes. Items and minutes pair by index, e.g.
                // which 6 means 90.
                int minutes = 0;
                // Wording for the toast; it stays empty only if which falls outside 0 to 11, which
                // the twelve list items do not produce.
                String Timer_Method_Message = "";
                if (which == 0) {
                    if(localeLanguage.equals("ko")) {
                        Timer_Method_Message = "10 분";
                    }
                    else {
                        Timer_Method_Message = "10 minutes";
                    }
                    minutes = 10;
                } else if (which == 1) {
                    if(localeLanguage.equals("ko")) {
                        Timer_Method_Message = "20 분";
                    }
                    else {
                        Timer_Method_Message = "20 minutes";
                    }
                    minutes = 20;
                } else if (which == 2) {
                    if(localeLanguage.equals("ko")) {
                        Timer_Method_Message = "30 분";
                    }
                    else {
                        Timer_Method_Message = "30 minutes";
                    }
                    minutes = 30;
                } else if (which == 3) {
                    if(localeLanguage.equals("ko")) {
                        Timer_Method_Message = "40 분";
                    }
                    else {
                        Timer_Method_Message = "40 minutes";
                    }
                    minutes = 40;
                } else if (which == 4) {
                    if(localeLanguage.equals("ko")) {
                        Timer_Method_Message = "50 분";
                    }
                    else {
                        Timer_Method_Message = "50 minutes";
                    }
                    minutes = 50;
                } else if (which == 5) {
                    if(localeLanguage.equals("ko")) {
                        Timer_Method_Message = "1 시간";
                    }
                    else {
                        Timer_Method_Message = "1 hour";
                    }
                    minutes = 60;
                } else if (which == 6) {
                    if(localeLanguage.equals("ko")) {
                        Timer_Method_Message = "1 시간 30분";
                    }
                    else {
                        Timer_Method_Message = "one and a half hours";
                    }
                    minutes = 90;
                } else if (which == 7) {
                    if(localeLanguage.equals("ko")) {
                        Timer_Method_Message = "2 시간";
                    }
                    else {
                        Timer_Method_Message = "2 hours";
                    }
                    minutes = 120;
                }else if (which == 8) {
                    if(localeLanguage.equals("ko")) {
                        Timer_Method_Message = "3 시간";
                    }
                    else {
                        Timer_Method_Message = "3 hours";
                    }
                    minutes = 180;
                }else if (which == 9) {
                    if(localeLanguage.equals("ko")) {
                        Timer_Method_Message = "4 시간";
                    }
                    else {
                        Timer_Method_Message = "4 hours";
                    }
                    minutes = 240;
                }else if (which == 10) {
                    if(localeLanguage.equals("ko")) {
                        Timer_Method_Message = "5 시간";
                    }
                    else {
                        Timer_Method_Message = "5 hours";
                    }
                    minutes = 300;
                }else if (which == 11) {
                    if(localeLanguage.equals("ko")) {
                        Timer_Method_Message = "6 시간";
                    }
                    else {
                        Timer_Method_Message = "6 hours";
                    }
                    minutes = 360;
                }
                // A single-choice item click does not close an AlertDialog by itself, so the
                // dialog is dismissed here.
                timer_set_dialog.dismiss();
                // Replaces mHandler, so any earlier pending message 0 now sits on a handler that
                // Timer_stop_Dialog no longer reaches.
                start_sleep_timer(minutes);
                // The first choice builds the toast with the application context; later choices
                // only set new text on it.
                if (timer_toast == null) {
                    if(localeLanguage.equals("ko")) {
                        timer_toast = Toast.makeText(getApplicationContext(), Timer_Method_Message + " 안에 잘거죠? ^^*", Toast.LENGTH_SHORT);
                    }
                    else {
                        timer_toast = Toast.makeText(getApplicationContext(), "Will you sleep in " + Timer_Method_Message + "? :)", Toast.LENGTH_SHORT);
                    }
                } else {
                    if(localeLanguage.equals("ko")) {
                        timer_toast.setText(Timer_Method_Message + " 안에 잘거죠? ^^*");
                    }
                    else {
                        timer_toast.setText("Will you sleep in " + Timer_Method_Message + "? :)");
                    }
                }
                timer_toast.setGravity(Gravity.CENTER, 0, 0);
                timer_toast.show();
            }
        });
        timer_set_dialog = builder.create();
        timer_set_dialog.show();
    }

    /**
     * The no-argument Handler binds to the looper of the calling thread, which is the main thread
     * when a dialog item is clicked. Message 0 is posted after the delay, and when it arrives
     * finish() closes the activity, leading to onDestroy. For example, 90 minutes becomes
     * 5,400,000 ms.
     */
    void start_sleep_timer(int minutes) {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0)
                    finish();
            }
        };
        // The largest choice, 360 minutes, gives 21,600,000 ms, which fits easily in an int.
        int millis = 60000 * minutes;
        mHandler.sendEmptyMessageDelayed(0, millis);
    }

    /**
     * Shown only when mHandler holds message 0, so mHandler is non-null when the delete button
     * runs. "No" just cancels the dialog and leaves the timer pending.
     */
    private void Timer_stop_Dialog() {
        if (timer_delete_dialog != null && timer_delete_dialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.timer_text)
                .setTitle("Sleep Timer").setIcon(R.drawable.ic_launcher)
                .setPositiveButton("Delete Timer",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // After this, hasMessages(0) is false, so the next tap on the
                                // image opens TimerDialog instead of this dialog.
                                mHandler.removeMessages(0);
                                timer.setVisibility(View.INVISIBLE);
                            }
                        })
                .setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
        timer_delete_dialog = builder.create();
        timer_delete_dialog.show();
    }

    /**
     * A granted result does nothing. For a denial, if the system still allows a rationale, a toast
     * explains why and the permission is requested again after 3.5 seconds. Otherwise a toast
     * explains and the app's settings page opens after 3.5 seconds so the user can grant the
     * permission there.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // This returns false once the system will no longer show the request dialog, for
                // example after the user chose not to be asked again; in that case only the
                // settings page can grant the permission.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                    if(localeLanguage.equals("ko")) {
                        Toast.makeText(this, "잠시 후에 다시 권한 요청을 합니다.\n" + "전화 올때 재생을 일시정지 하기 위해 [전화] 권한이 필요합니다.", Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(this, "We will request permission again after a while.\n" + "Need to allow phone permission to pause sound while calling", Toast.LENGTH_LONG).show();
                    }
                    // The 3500 ms delay lets the long toast appear before the system request
                    // dialog covers the screen.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PHONE);
                        }
                    }, 3500);
                } else {
                    if(localeLanguage.equals("ko")) {
                        Toast.makeText(this, "잠시 후에 앱 정보로 이동합니다. 권한 항목에서 [전화]를 허용해주세요.", Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(this, "In a few moments, go to the app information. Please allow Phone in the Permissions", Toast.LENGTH_LONG).show();
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // A package URI naming this app opens this app's own details page
                            // rather than a general list.
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    }, 3500);
                }
            }
        }
    }

    /**
     * Builds every player off the main thread at full volume and starts only player 0, which
     * matches the initial currentPosition of 0. A Thread can be started only once, so onCreate
     * starts it and all other code only joins it; joining a finished thread returns at once.
     */
    Thread Bgm_init = new Thread() {
        public void run() {
            rain_sounds[0] = new LoopMediaPlayer(getBaseContext(), R.raw.steady_rain_in_the_city);
            rain_sounds[0].setVolume(1, 1);
            rain_sounds[0].start();
            rain_sounds[1] = new LoopMediaPlayer(getBaseContext(), R.raw.window);
            rain_sounds[1].setVolume(1, 1);
            rain_sounds[2] = new LoopMediaPlayer(getBaseContext(), R.raw.thunder);
            rain_sounds[2].setVolume(1, 1);
            rain_sounds[3] = new LoopMediaPlayer(getBaseContext(), R.raw.pond);
            rain_sounds[3].setVolume(1, 1);
            rain_sounds[4] = new LoopMediaPlayer(getBaseContext(), R.raw.car);
            rain_sounds[4].setVolume(1, 1);
            rain_sounds[5] = new LoopMediaPlayer(getBaseContext(), R.raw.drop);
            rain_sounds[5].setVolume(1, 1);
            rain_sounds[6] = new LoopMediaPlayer(getBaseContext(), R.raw.roof);
            rain_sounds[6].setVolume(1, 1);
            rain_sounds[7] = new LoopMediaPlayer(getBaseContext(), R.raw.forest);
            rain_sounds[7].setVolume(1, 1);
            rain_sounds[8] = new LoopMediaPlayer(getBaseContext(), R.raw.city);
            rain_sounds[8].setVolume(1, 1);
            rain_sounds[9] = new LoopMediaPlayer(getBaseContext(), R.raw.umbrella);
            rain_sounds[9].setVolume(1, 1);
            rain_sounds[10] = new LoopMediaPlayer(getBaseContext(), R.raw.light);
            rain_sounds[10].setVolume(1, 1);
            rain_sounds[11] = new LoopMediaPlayer(getBaseContext(), R.raw.tent);
            rain_sounds[11].setVolume(1, 1);
            rain_sounds[12] = new LoopMediaPlayer(getBaseContext(), R.raw.forest_water);
            rain_sounds[12].setVolume(1, 1);
        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A call after this point must not reach the released players.
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneCheckListener, PhoneStateListener.LISTEN_NONE);
        // Waits for an unfinished Bgm_init, so every player it builds is released below.
        try {
            Bgm_init.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Stops and releases each built player, then clears its slot so the array keeps no
        // reference to a released player.
        for (int i = 0; i < Rain_Number; i++) {
            if (rain_sounds[i] != null) {
                rain_sounds[i].stop();
                rain_sounds[i].release();
                rain_sounds[i] = null;
            }
        }
        // Removing message 0 keeps a pending timer from calling finish on an activity that is
        // already destroyed.
        if (mHandler != null && mHandler.hasMessages(0)) {
            mHandler.removeMessages(0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on and hides the status bar while this activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Window features must be requested before setContentView, which is why this call comes
        // first.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        //수면 타이머!
        timer = findViewById(R.id.timer);
        localeLanguage = getResources().getConfiguration().locale.getLanguage();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        density = dm.densityDpi;
        // For example, 480 dpi gives 300 by 255 pixel thumbnails.
        Gallery_X_pixel = (int)(density * 0.625);
        Gallery_Y_pixel = (int)(density * 0.53125);
        // Started before any listener is wired up, because joining a thread that was never started
        // returns at once and would leave rain_sounds empty for the handler that called join.
        Bgm_init.start();
        phoneCheckListener = new PhoneStateCheckListener(this);
        TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Registers for call-state changes so the listener can pause and resume the current sound;
        // onDestroy unregisters it with LISTEN_NONE.
        telManager.listen(phoneCheckListener, PhoneStateListener.LISTEN_CALL_STATE);
        checkPermission();

        gallery = findViewById(R.id.gallery1);
        viewPager = findViewById(R.id.viewpager);
        gallery.setAdapter(new GalleryAdapter(this));
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Tapping the page already shown selects no page, so nothing would reset the flag.
                After_gallery_touch_changed_pager = position != viewPager.getCurrentItem() ? 1 : 0;
                currentPosition = position;
                // This fires onPageSelected, which switches the sound; the flag set above stops
                // that handler from moving the gallery back.
                viewPager.setCurrentItem(position);
            }
        });
        ViewPagerAdapter adapter = new ViewPagerAdapter(this); // -> Viewpager Adapter 클래스 초기화
        viewPager.setAdapter(adapter);
        ViewPagerChangeListener listener = new ViewPagerChangeListener(); //뷰페이저 리스너 초기화
        viewPager.addOnPageChangeListener(listener);

        playButton = findViewById(R.id.playButton);
        // The button is drawn at 30 percent opacity.
        playButton.setAlpha(0.3f);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button can be tapped before Bgm_init finishes; join blocks the main thread
                // until every player exists.
                try {
                    Bgm_init.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Toggles the current sound. The icon shows what the next tap will do: the play
                // icon while paused and the pause icon while playing.
                if (rain_sounds[currentPosition].isPlaying()) {
                    Glide.with(MainActivity.this).load(R.drawable.play).into(playButton);
                    rain_sounds[currentPosition].pause();
                    Play_pause_status = 1;
                } else {
                    Glide.with(MainActivity.this).load(R.drawable.pause).into(playButton);
                    rain_sounds[currentPosition].start();
                    Play_pause_status = 0;
                }
            }
        });

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        seekbar = findViewById(R.id.seekBar);
        // Progress from 0 to 100 becomes a player volume of progress times 0.01; for example, 80
        // gives 0.8.
        seekbar.setMax(100); //음량은 100이다!!
        seekbar.setProgress(80);
        // Writes the music stream volume back unchanged, with the FLAG_PLAY_SOUND flag.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_PLAY_SOUND);
        // While this activity is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    Bgm_init.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Applies the level to all thirteen players, not only the current one, so
                // switching pages keeps the same volume.
                for (int i = 0; i < Rain_Number; i++) {
                    rain_sounds[i].setVolume(progress * 0.01F, progress * 0.01F);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Pauses the current sound when a call rings or is answered. When the line goes idle again, it
     * restarts the sound unless the user had paused it with the button. Each branch joins Bgm_init
     * before touching rain_sounds.
     */
    public class PhoneStateCheckListener extends PhoneStateListener {

        MainActivity mainActivity;
        PhoneStateCheckListener(MainActivity activity) {
            mainActivity = activity;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                try {
                    Bgm_init.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The isPlaying check keeps a sound that is already playing from being started
                // again, and the Play_pause_status check respects a pause made with the play
                // button.
                if (rain_sounds[currentPosition]!=null&&rain_sounds[currentPosition].isPlaying() == false&&Play_pause_status != 1) {
                    rain_sounds[currentPosition].start();
                }
            } else if (state == TelephonyManager.CALL_STATE_RINGING) {
                try {
                    Bgm_init.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (rain_sounds[currentPosition].isPlaying()) {
                    rain_sounds[currentPosition].pause();
                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                try {
                    Bgm_init.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if ((currentPosition != Rain_Number&&rain_sounds[currentPosition].isPlaying()) == true) {
                    rain_sounds[currentPosition].pause();
                }
            }
        }
    }

    class ViewPagerChangeListener implements ViewPager.OnPageChangeListener {
        public void onPageScrollStateChanged(int state) {
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * Makes the selected page the current sound: it syncs the gallery unless a gallery tap
         * caused the change, then leaves only the new player running.
         */
        public void onPageSelected(int position) {
            currentPosition = position;
            // A flag of 0 means the user swiped, so the gallery is moved to match. A flag of 1
            // means the gallery already shows the page, so the flag is just cleared for the next
            // change.
            if (After_gallery_touch_changed_pager == 0) {
                gallery.setSelection(currentPosition);
            } else {
                After_gallery_touch_changed_pager = 0;
            }
            try {
                Bgm_init.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Each player is paused as the loop reaches it and the selected one is started on
            // every pass, so after the loop only the selected player is left playing.
            for (int index = 0; index < Rain_Number; index++) {
                if (rain_sounds[index].isPlaying()) {
                    rain_sounds[index].pause();
                }
                rain_sounds[currentPosition].start();
            }
            // The new page plays, so a pause made with the play button no longer holds.
            Glide.with(MainActivity.this).load(R.drawable.pause).into(playButton);
            Play_pause_status = 0;
        }
    }

    /**
     * Creates one page per entry in viewpagerImageId, inflated from the pager layout, with its
     * image loaded through Glide. instantiateItem adds the page view to the pager and returns it
     * as the key object, isViewFromObject matches that key by identity, and destroyItem removes
     * it.
     */
    class ViewPagerAdapter extends PagerAdapter {
        LayoutInflater mInflater;
        Context mContext = null;

        public ViewPagerAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return viewpagerImageId.length;
        }

        @Override
        public Object instantiateItem(ViewGroup pager, int position) {
            View view = mInflater.inflate(R.layout.pager, null);
            ImageView imageView = view.findViewById(R.id.imageView);
            imageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Acts only when the finger lifts. Returning true claims the touch from its
                    // first event, which is what lets the later ACTION_UP arrive here.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // A pending message 0 means a timer is running, so the tap offers to
                        // delete it. Otherwise, including while mHandler is still null, the tap
                        // offers to set one.
                        if (mHandler != null && mHandler.hasMessages(0)) {
                            Timer_stop_Dialog();
                        } else {
                            TimerDialog();
                        }
                    }
                    return true;
                }
            });
            Glide.with(mContext).load(viewpagerImageId[position]).into(imageView);
            pager.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View pager, Object obj) {
            return (pager == obj);
        }

        @Override
        public void destroyItem(ViewGroup pager, int position, Object view) {
            pager.removeView((View) view);
        }
    }

    /**
     * Supplies one thumbnail per entry in galleryImageId, using the position itself as both item
     * and id.
     */
    class GalleryAdapter extends BaseAdapter {
        Context context;
        int galleryBackground;

        public GalleryAdapter(Context c) {
            context = c;
            // Reads the first attribute of the GalleryTheme styleable from the current theme,
            // falling back to 0 if it is unset. The array is recycled right after and must not be
            // read afterwards.
            TypedArray a = obtainStyledAttributes(R.styleable.GalleryTheme);
            galleryBackground =
                    a.getResourceId(0, 0);
            a.recycle();
        }

        @Override
        public int getCount() {
            return galleryImageId.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Builds a fresh ImageView on every call rather than reusing the view passed in.
            ImageView imageView = new ImageView(context);
            Glide.with(context).load(galleryImageId[position]).into(imageView);
            // Sized from the density-based pixel values and stretched with FIT_XY to fill that box
            // exactly.
            imageView.setLayoutParams(new Gallery.LayoutParams(Gallery_X_pixel, Gallery_Y_pixel));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setBackgroundResource(galleryBackground);
            // An image alpha of 128 out of 255 draws each thumbnail at about half opacity.
            imageView.setImageAlpha(128);
            return imageView;
        }
    }
}
