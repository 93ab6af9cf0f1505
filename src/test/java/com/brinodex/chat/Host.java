package com.brinodex.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brinodex.chat.chatserver.ChatServerService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Android device's part under Robolectric: launches the activities and services that the app
 * starts, hands a started service's binder to bindService, and runs the main looper and the
 * app's own threads until they settle. It does nothing the app would do itself.
 */
public class Host {
    public final Application app;
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final List<ServiceController<? extends Service>> created = new ArrayList<>();
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /** Makes the manifest's services ready to start, each answering bindService with its own binder. */
    public Host() {
        app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
        // a new device starts with no communicator running: one an earlier test in this JVM left
        // running is stopped
        BitTorrentCommunicator communicator = BitTorrentCommunicator.get();
        if (communicator != null && communicator.isStarted()) {
            communicator.stopCommunicator();
        }
        try {
            for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
                Intent intent = new Intent().setClassName(app, info.name);
                ServiceController<? extends Service> c = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class), intent);
                services.put(info.name, c);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), c.get().onBind(intent));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts the manifest's launcher activity, as the device's launcher does. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setComponent(new ComponentName(app, info.activityInfo.name));
        return start(main);
    }

    /**
     * Runs the start as a new user does and makes an unlisted account with this nickname: intro,
     * create account, continue unlisted, skip the address book. Returns the activity then on top.
     */
    public Activity onboard(String nickname) {
        unlistedAccount(nickname);
        click(R.id.txt_skip_step);
        run(Duration.ofSeconds(3));
        return top();
    }

    /**
     * The user leaves the app with Home: every resumed activity is paused and stopped, and the
     * ones that have finished are destroyed.
     */
    public void home() {
        for (ActivityController<? extends Activity> c : activities) {
            if (c.get().isResumed()) {
                c.pause().stop();
            }
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                c.stop().destroy();
            }
        }
        settle();
    }

    /**
     * The user leaves the chat with Back, then Home; the idle service stops itself (as after its
     * background timeout) and the device destroys it.
     */
    public void closeApp() {
        back();
        home();
        service(ChatServerService.class).stopService(false);
        if (!until(() -> shadowOf(service(ChatServerService.class)).isStoppedBySelf())) {
            throw new AssertionError("chat service still running");
        }
        destroyStoppedServices();
    }

    /** The user presses Back. */
    public void back() {
        top().onBackPressed();
        settle();
    }

    /**
     * Lets the app run until the condition holds, for work on the app's own threads; false when
     * it still does not after 20 seconds.
     */
    public boolean until(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 100; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            run(Duration.ofMillis(200));
        }
        return condition.getAsBoolean();
    }

    /** The same steps up to the address-book screen, which is left open. */
    public void unlistedAccount(String nickname) {
        launch();
        run(Duration.ofSeconds(3));
        click(R.id.btn_create_account);
        click(R.id.txt_continue_unlisted);
        ((EditText) view(R.id.edit_nickname)).setText(nickname);
        click(R.id.btn_continue);
    }

    /** The app's scheduled alarm whose broadcast action ends with this name. */
    public ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (alarm.operation != null && shadowOf(alarm.operation).getSavedIntent().getAction().endsWith(action)) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm " + action);
    }

    /** The device fires that alarm, once the app has scheduled it, and lets the app settle. */
    public void fireAlarm(String action) {
        until(() -> shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .anyMatch(a -> a.operation != null && shadowOf(a.operation).getSavedIntent().getAction().endsWith(action)));
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm(action));
        run(Duration.ofMillis(1500));
    }

    /** The view with this id on the top activity's window. */
    public View view(int id) {
        return top().getWindow().getDecorView().findViewById(id);
    }

    /** Taps the view with this id on the top activity and lets the app settle. */
    public void click(int id) {
        view(id).performClick();
        run(Duration.ofMillis(500));
    }

    /** Runs an intent aimed at one of the app's activities and lets everything settle. */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            for (ActivityController<? extends Activity> c : activities) {
                Activity a = c.get();
                if (a.getClass() == cls && !a.isFinishing() && !a.isDestroyed()
                        && (intent.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)) != 0) {
                    c.newIntent(intent);
                    settle();
                    return a;
                }
            }
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            activities.add(c);
            c.create();
            services();
            // As on a device, an activity that finishes in onCreate goes no further.
            if (!c.get().isFinishing()) {
                c.start().postCreate(null);
                services();
                c.resume().visible();
            }
            settle();
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Creates each service the app started, once, and hands it the start command. */
    public void services() {
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            ServiceController<? extends Service> c = services.get(intent.getComponent().getClassName());
            if (c == null) {
                continue;
            }
            if (!created.contains(c)) {
                created.add(c);
                c.create();
            }
            c.get().onStartCommand(intent, 0, 1);
        }
    }

    /**
     * The device destroys each service that has stopped itself (stopSelf); the app's next start
     * of that service then creates a new instance.
     */
    public void destroyStoppedServices() {
        for (Map.Entry<String, ServiceController<? extends Service>> e : services.entrySet()) {
            ServiceController<? extends Service> c = e.getValue();
            if (created.contains(c) && shadowOf(c.get()).isStoppedBySelf()) {
                c.destroy();
                created.remove(c);
                Intent intent = new Intent().setClassName(app, e.getKey());
                ServiceController<? extends Service> fresh = Robolectric.buildService(c.get().getClass(), intent);
                e.setValue(fresh);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), fresh.get().onBind(intent));
            }
        }
    }

    public <T extends Service> T service(Class<T> cls) {
        return cls.cast(services.get(cls.getName()).get());
    }

    /** Lets the looper and the app's threads run for a while, following started activities and services. */
    public void settle() {
        run(Duration.ofMillis(0));
    }

    public void run(Duration time) {
        long end = SystemClock.uptimeMillis() + time.toMillis();
        for (int quiet = 0; quiet < 3; ) {
            services();
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = follow();
            if (SystemClock.uptimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, end - SystemClock.uptimeMillis())));
                busy = true;
            }
            try {
                Thread.sleep(busy ? 5 : 30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /**
     * Lets this much real time pass with the device's clock following it, never ahead of it, for
     * app timers that count on the wall clock (run() moves the device's clock faster).
     */
    public void pass(Duration time) {
        long start = System.currentTimeMillis();
        long done = 0;
        while (done < time.toMillis()) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            long now = Math.min(System.currentTimeMillis() - start, time.toMillis());
            services();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - done));
            follow();
            done = now;
        }
        settle();
    }

    private boolean follow() {
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) {
            return false;
        }
        if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
            start(next);
        }
        return true;
    }

    /** The activity on top: the last one launched that is not finishing. */
    public Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                return a;
            }
        }
        return null;
    }

    /** The texts a person sees on the top activity, one a line. */
    public String texts() {
        StringBuilder sb = new StringBuilder();
        texts(top().getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            CharSequence h = ((TextView) v).getHint();
            if (t != null && t.length() > 0) {
                sb.append(t).append('\n');
            } else if (h != null && h.length() > 0) {
                sb.append('[').append(h).append("]\n");
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                texts(g.getChildAt(i), sb);
            }
        }
    }

    /** Draws the top activity's window into a PNG file. */
    public void screenshot(String path) throws Exception {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Makes the device's address book hold these rows: {contact id, name, phone or email}. */
    public static void addressBook(Object[]... rows) {
        Rows book = Rows.provide(ContactsContract.AUTHORITY, Data._ID, Data.CONTACT_ID, Data.DISPLAY_NAME, Data.PHOTO_URI, Data.MIMETYPE, Data.DATA1);
        for (Object[] row : rows) {
            String data = (String) row[2];
            book.add(book.mRows.size() + 1, row[0], row[1], null, data.contains("@")
                    ? ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE : ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, data);
        }
    }

    /** A device content provider (address book, media store) answering every query with its rows. */
    public static class Rows extends ContentProvider {
        private String[] mColumns;
        private final List<Object[]> mRows = new ArrayList<>();

        public static Rows provide(String authority, String... columns) {
            Rows provider = Robolectric.setupContentProvider(Rows.class, authority);
            provider.mColumns = columns;
            return provider;
        }

        public Rows add(Object... row) {
            mRows.add(row);
            return this;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(mColumns);
            for (Object[] row : mRows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
