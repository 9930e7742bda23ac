/*
 * Runs the app the way a launcher would and reports on the result: it resolves the launcher
 * activity from the package's launch intent, builds it through setup, waits for the Bgm_init
 * thread and for Glide to fill the page image, then renders the window to a PNG. Which sound plays
 * is found by matching each playing player's data source against a resource URI built from every
 * R.raw field.
 */
package blue.soo.rainsounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: Robolectric stands in for the phone. Launches the app as the launcher does, saves a
 * screenshot to target/screenshot.png and prints which sound plays. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The host's decoder: every raw sound is a 1 s clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> named = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(named, launch).setup().get();
        ((MainActivity) activity).Bgm_init.join();

        // Glide loads the images in the background: let it deliver them.
        ImageView page = activity.findViewById(R.id.imageView);
        // Runs at least 20 rounds so background loads get a chance, then stops as soon as the page
        // image has a drawable, giving up after 300 rounds of idle plus a 10 ms sleep.
        for (int i = 0; i < 300 && (i < 20 || page.getDrawable() == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the screenshot covers the full
        // window; the target directory must already exist for the file to open.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
        for (Field sound : R.raw.class.getFields()) {
            // R.raw fields are static ints, so getInt(null) reads each resource id; a name prints
            // once for every playing player whose data source equals this URI.
            DataSource source = DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + sound.getInt(null));
            for (MediaPlayer player : players) {
                if (player.isPlaying() && shadowOf(player).getDataSource().equals(source)) {
                    System.out.println("Playing: " + sound.getName());
                }
            }
        }
    }
}
