// Stand-in for the phone's home screen, not a test: under Robolectric it starts the app as a tap
// on its icon does, with the services the app starts, lets it settle, prints the texts on screen
// and saves the screen as a PNG.
package com.garvavel.today;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvavel.modules.ble.BleServiceIW;
import com.garvavel.modules.ble.BluetoothLeServiceIW;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    /**
     * The GATT service that the host created, as the system would hand it to a binder.
     */
    public static BluetoothLeServiceIW leService;

    /**
     * The host's part for the services: Robolectric records a started or bound service but does
     * not run it, so they are created here, and the bound one hands over its binder.
     */
    public static void startServices() {
        Application app = RuntimeEnvironment.getApplication();
        leService = Robolectric.setupService(BluetoothLeServiceIW.class);
        // onBind gets a null Intent here, where the system passes the Intent given to bindService;
        // later binds to this component receive the returned binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeServiceIW.class), leService.onBind(null));
        Robolectric.setupService(BleServiceIW.class);
    }

    /**
     * A start on the phone is a new process with a new EventBus; Robolectric keeps the static one.
     */
    private static void resetEventBus() {
        try {
            Field field = EventBus.class.getDeclaredField("defaultInstance");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the launcher activity as the home screen does and lets it settle.
     */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        resetEventBus();
        startServices();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ComponentName component = intent.getComponent();
        Activity activity;
        try {
            activity = Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // A fixed four seconds of main-looper time stands in for the app settling; anything
        // scheduled later is still queued when launch returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return activity;
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        View root = activity.getWindow().getDecorView();
        printTexts(root);

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
