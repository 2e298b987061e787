package com.zalbelio.whatsapp.status.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.zalbelio.whatsapp.status.downloader.model.Model;
import com.zalbelio.whatsapp.status.downloader.model.ModelManager;
import com.zalbelio.whatsapp.status.downloader.storage.MediaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way Android does, with Robolectric as the host: the user's status files
 * (-Dstatuses=folder) are put in the emulated storage, storage permission is granted as a tap on
 * Allow would, the manifest's launcher activity is started, and every activity it starts is
 * started in turn. Prints the screen that shows and each tab's names, and saves a screenshot
 * (-Dscreenshot=file, target/screenshot.png by default).
 * Run: mvn -B -ntp test -Dtest=StartApp -Dstatuses=folder
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File statuses = new File(MediaUtils.getWhatsAppDir() + "Media/.Statuses/");
        statuses.mkdirs();
        File[] files = new File(System.getProperty("statuses", ".")).listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isFile()) {
                Files.copy(file.toPath(), new File(statuses, file.getName()).toPath(),
                        StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        while (intent != null) {
            activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                    intent).setup().get();
            // The splash waits 2 s; loading and images finish on their own threads meanwhile.
            for (int i = 0; i < 60; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
            intent = shadowOf(activity).getNextStartedActivity();
        }

        System.out.println("Showing: " + activity.getClass().getSimpleName());
        print("Status", ModelManager.getInstance().getStatusList());
        print("Downloaded", ModelManager.getInstance().getDownloadedStatusList());

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File shot = new File(System.getProperty("screenshot", "target/screenshot.png"));
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + shot.getAbsolutePath());
    }

    private static void print(String tab, List<Model> models) {
        StringBuilder names = new StringBuilder();
        for (Model model : models) {
            names.append(names.length() == 0 ? "" : ", ").append(model.name);
        }
        System.out.println(tab + " tab: " + names);
    }
}
