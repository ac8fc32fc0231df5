package com.ixrebex.xvideoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.ixrebex.xvideoplayer.services.MediaPlayerService;
import com.ixrebex.xvideoplayer.services.TimerJobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric, its host here. It fills the media store stand-in with the
 * videos under -Dvideos=DIR (each -Dduration=MS long, 60000 by default), grants the storage
 * permission, starts MainActivity and then carries out -Dsteps, printing the screen and writing
 * target/start-N.png after each.
 * Steps, separated by ";": tap:TEXT, longpress:TEXT, menu:ITEM_ID_NAME, type:TEXT, back,
 * refresh, rescan (the media scanner adds files new in DIR), wait:MS, hold:MS (the clock stands
 * while about MS of real time passes for background work such as the subtitle polling), home
 * (the user leaves the app), reopen (back to it), notification (tap the shown notification),
 * button:TITLE (a button of the shown notification), job (the system runs the pending sleep
 * timer job 22019). The last four and home host the services the app starts or stops and print
 * the shown notification. broadcast:ACTION:URI (the system sends the broadcast to the app's
 * manifest receivers; prints the broadcasts the app sent and the analytics events so far).
 * click:VIEW_ID_NAME (a view without text, such as a player button), drag:X1,Y1,X2,Y2 (a finger
 * drag over the video view, in fractions of its size; the same point twice is a tap),
 * seek:PERMILLE (a finger drag of the seek bar), prefs (prints the "Pref" preferences).
 * -Dopen=FILE starts VideoPlayerActivity instead, as another app opens a file (ACTION_VIEW with
 * a file:// uri).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private final List<String> known = new ArrayList<>();
    private File folder;
    private long duration;
    private Activity activity;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private int screens;
    private ServiceController<MediaPlayerService> service;

    @Test
    public void run() throws IOException {
        MediaHost.registerMediaStore();
        duration = Long.getLong("duration", 60000);
        String videos = System.getProperty("videos");
        if (videos != null) {
            folder = new File(videos);
            rescan(folder);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // The device's media volume, which Robolectric starts at 0.
        RuntimeEnvironment.getApplication().getSystemService(AudioManager.class)
                .setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        String open = System.getProperty("open");
        stack.add(open == null ? Robolectric.buildActivity(MainActivity.class).setup() : open(new File(open)));
        activity = stack.get(0).get();
        MediaHost.settle();
        screen("start");
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(";")) {
            if (!step.trim().isEmpty()) {
                step(step.trim());
                MediaHost.settle();
                followActivities();
                screen(step.trim());
            }
        }
    }

    /**
     * The host's part for activities: starts what the app started, in this package, on top of
     * the stack, and closes the top one when it finishes. Anything else is only printed.
     */
    private void followActivities() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null
                    || !next.getComponent().getPackageName().equals(activity.getPackageName())) {
                System.out.println("[started] " + next + " " + next.getExtras());
                continue;
            }
            stack.get(stack.size() - 1).pause().stop();
            try {
                stack.add(Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class),
                        next).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            activity = stack.get(stack.size() - 1).get();
            MediaHost.settle();
        }
        while (activity.isFinishing() && stack.size() > 1) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
            stack.get(stack.size() - 1).restart().start().resume();
            activity = stack.get(stack.size() - 1).get();
            MediaHost.settle();
        }
    }

    /**
     * The media scanner's part: a row for every video file under dir not yet in the store.
     */
    private void rescan(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                rescan(file);
            } else if (file.getName().matches("(?i).*\\.(mp4|mkv|avi|3gp|webm|mov|flv|ts)")
                    && !known.contains(file.getAbsolutePath())) {
                known.add(file.getAbsolutePath());
                MediaHost.addVideo(file, duration);
            }
        }
    }

    private void step(String step) {
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        View root = topWindow();
        if (step.startsWith("tap:")) {
            click(find(root, arg), false);
        } else if (step.startsWith("longpress:")) {
            click(find(root, arg), true);
        } else if (step.startsWith("menu:")) {
            int id = activity.getResources().getIdentifier(arg, "id", activity.getPackageName());
            shadowOf(activity).clickMenuItem(id);
        } else if (step.startsWith("type:")) {
            EditText edit = findEditText(root);
            edit.setText(arg);
        } else if (step.equals("back")) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                dialog.onBackPressed();
            } else {
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
        } else if (step.equals("refresh")) {
            ((android.support.v4.widget.SwipeRefreshLayout) activity.findViewById(
                    com.cdfsw.crdgd.R.id.swipeRefreshLayout)).setRefreshing(true);
            ((MainVideoListFragment) ((MainActivity) activity).getSupportFragmentManager()
                    .findFragmentById(com.cdfsw.crdgd.R.id.fragmentContainer)).onRefresh();
        } else if (step.equals("rescan")) {
            rescan(folder);
        } else if (step.startsWith("wait:")) {
            ShadowLooper.idleMainLooper(Long.parseLong(arg), java.util.concurrent.TimeUnit.MILLISECONDS);
        } else if (step.startsWith("hold:")) {
            for (long held = 0; held < Long.parseLong(arg); held += 400) {
                MediaHost.settle();
            }
        } else if (step.equals("home")) {
            stack.get(stack.size() - 1).pause().stop();
            hostServices();
        } else if (step.equals("reopen") || step.equals("notification")) {
            ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
            PendingIntent tap = step.equals("notification") ? shownNotification().contentIntent : null;
            if (tap != null && !shadowOf(tap).getSavedIntent().getComponent().getClassName()
                    .equals(activity.getClass().getName())) {
                sendPendingIntent(tap);
            } else {
                top.restart().start();
                if (tap != null) {
                    top.newIntent(shadowOf(tap).getSavedIntent());
                }
                top.resume();
            }
            hostServices();
        } else if (step.startsWith("button:")) {
            for (Notification.Action action : shownNotification().actions) {
                if (arg.contentEquals(action.title)) {
                    sendPendingIntent(action.actionIntent);
                }
            }
            hostServices();
        } else if (step.equals("job")) {
            JobScheduler scheduler = activity.getSystemService(JobScheduler.class);
            JobInfo job = scheduler.getPendingJob(22019);
            System.out.println("[job] " + (job == null ? "none pending"
                    : job.getService().getShortClassName() + " after " + job.getMinLatencyMillis() + " ms"));
            if (job != null) {
                scheduler.cancel(22019);
                Robolectric.buildService(TimerJobService.class).create().get().onStartJob(null);
                hostServices();
            }
        } else if (step.startsWith("broadcast:")) {
            shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
            MediaHost.broadcast(new Intent(arg.substring(0, arg.indexOf(':')),
                    android.net.Uri.parse(arg.substring(arg.indexOf(':') + 1))));
            for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                System.out.println("[broadcast] " + sent.getAction() + " " + sent.getData());
            }
            System.out.println("[analytics] " + com.google.firebase.analytics.FirebaseAnalytics
                    .getInstance(activity).getEvents());
        } else if (step.startsWith("click:")) {
            activity.findViewById(activity.getResources().getIdentifier(arg, "id", activity.getPackageName())).performClick();
        } else if (step.startsWith("drag:")) {
            String[] f = arg.split(",");
            View view = activity.findViewById(com.cdfsw.crdgd.R.id.video_view);
            MediaHost.drag(view, Float.parseFloat(f[0]) * view.getWidth(), Float.parseFloat(f[1]) * view.getHeight(),
                    Float.parseFloat(f[2]) * view.getWidth(), Float.parseFloat(f[3]) * view.getHeight());
        } else if (step.startsWith("seek:")) {
            android.widget.SeekBar bar = activity.findViewById(com.cdfsw.crdgd.R.id.seekBar);
            int span = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
            float y = bar.getHeight() / 2f;
            MediaHost.drag(bar, bar.getPaddingLeft() + span * bar.getProgress() / 1000f, y,
                    bar.getPaddingLeft() + span * Integer.parseInt(arg) / 1000f, y);
        } else if (step.equals("prefs")) {
            System.out.println("[prefs] " + new java.util.TreeMap<>(activity.getSharedPreferences("Pref", 0).getAll()));
        } else {
            throw new IllegalArgumentException("Unknown step " + step);
        }
    }

    /**
     * The host's part for services: destroys what the app stopped, creates and starts what it
     * started, then prints the notification shown.
     */
    private void hostServices() {
        MediaHost.settle();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) {
            if (service != null) {
                service.destroy();
                service = null;
            }
        }
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(MediaPlayerService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
            MediaHost.settle();
        }
        Notification shown = shownNotification();
        if (shown != null) {
            StringBuilder line = new StringBuilder("[notification] "
                    + shown.extras.get(Notification.EXTRA_TITLE) + " | " + shown.extras.get(Notification.EXTRA_TEXT));
            for (Notification.Action action : shown.actions) {
                line.append(" [").append(action.title).append(']');
            }
            System.out.println(line);
        }
    }

    private static Notification shownNotification() {
        List<Notification> all = shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class)).getAllNotifications();
        return all.isEmpty() ? null : all.get(0);
    }

    private static void sendPendingIntent(PendingIntent intent) {
        try {
            intent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
        MediaHost.settle();
    }

    /**
     * The other app's part: registers the file's length under the uri it hands over and opens it.
     */
    private ActivityController<? extends Activity> open(File file) {
        android.net.Uri uri = android.net.Uri.fromFile(file.getAbsoluteFile());
        MediaHost.registerLength(uri.toString(), duration);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*");
        return Robolectric.buildActivity(com.ixrebex.xvideoplayer.player.VideoPlayerActivity.class, intent).setup();
    }

    /**
     * The latest dialog's window while it shows, else the activity's.
     */
    private View topWindow() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return activity.getWindow().getDecorView();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Clicks the view or the nearest clickable parent; a row of a list view is clicked as an item.
     */
    private static void click(View view, boolean longPress) {
        if (view == null) {
            throw new IllegalArgumentException("Nothing shows that text");
        }
        View target = view;
        while (target.getParent() instanceof View) {
            View parent = (View) target.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                return;
            }
            if (longPress ? target.isLongClickable() : target.isClickable()) {
                break;
            }
            target = parent;
        }
        if (longPress) {
            target.performLongClick();
        } else {
            target.performClick();
        }
    }

    private void screen(String title) throws IOException {
        System.out.println("=== " + title + " ===");
        View root = topWindow();
        printTexts(root);
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            System.out.println("[toast] " + toast);
        }
        File png = new File("target/start-" + (screens++) + ".png");
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[png] " + png.getPath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
