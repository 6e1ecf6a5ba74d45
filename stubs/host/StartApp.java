package host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.teltario.loguploader.AddPicturesActivity;
import com.teltario.loguploader.LogActivity;
import com.teltario.loguploader.LogUploaderService;
import com.teltario.loguploader.MainActivity;
import com.teltario.loguploader.MyTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: opens the app under Robolectric as the launcher does, then each tab's activity as the
 * tab host embeds it on a device (Robolectric's TabHost does not), and saves a PNG of each screen
 * under target/screens/. Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AndroidHttp.install();
        Services.get(LogUploaderService.class);
        save(Robolectric.buildActivity(MyTabActivity.class).setup().get(), "MyTabActivity");
        save(Robolectric.buildActivity(MainActivity.class).setup().get(), "MainActivity");
        save(Robolectric.buildActivity(AddPicturesActivity.class).setup().get(), "AddPicturesActivity");
        save(Robolectric.buildActivity(LogActivity.class).setup().get(), "LogActivity");
    }

    private static void save(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen: " + file.getAbsolutePath());
    }
}
