/*
 * Plays the Android system's part under Robolectric so tests can drive the app through broadcasts
 * and screens. Every action ends in run, which idles the main looper, pops finished activities,
 * then runs one queued service or starts one queued activity, and repeats until neither queue
 * holds anything. Activities sit on a stack of controllers, and start, coverTop, uncover and
 * closeFinished move them through pause, stop, restart and resume in the system's order. The
 * constructor resets the app's statics and the msr.serial property, so each test builds a fresh
 * Host before anything else.
 */
package com.symbol.msrn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * Does the host's part under Robolectric, as Android would: delivers broadcasts to the
 * receivers, runs each service that the app starts and waits for its worker, starts each
 * activity that the app starts, keeps the activity stack and idles the main looper.
 */
class Host {

  final Application app = RuntimeEnvironment.getApplication();
  private final ShadowApplication shadowApp = shadowOf(app);
  /**
   * The head of the deque is the activity on top; push, peek and pop all work at the head.
   */
  private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
  /**
   * Activities that coverTop stopped, so that uncover calls restart before resume; activities that
   * were only paused are absent.
   */
  private final Set<Activity> stopped = new HashSet<>();
  private final boolean print;

  /** Clears the app's statics, which Robolectric keeps between tests, and attaches the reader with this serial (null: none). */
  Host(String serial, boolean print) {
    this.print = print;
    // These names must match the app's private statics; setStaticField throws at run time if one
    // is renamed.
    ReflectionHelpers.setStaticField(MSRProvision.class, "instance", null);
    ReflectionHelpers.setStaticField(MSRNService.class, "isInitialized", false);
    ReflectionHelpers.setStaticField(MsrNotification.class, "message", null);
    ReflectionHelpers.setStaticField(MsrNotification.class, "dialog", null);
    // The MSR stub reads this property on each call, so a test may change or clear it later to
    // attach or remove the reader.
    if (serial == null)
      System.clearProperty("msr.serial");
    else
      System.setProperty("msr.serial", serial);
  }

  Host(String serial) {
    this(serial, false);
  }

  /** Sends the broadcast and runs what it starts. */
  void send(Intent intent) {
    app.sendBroadcast(intent);
    // run idles the main looper, which delivers the broadcast, then handles the services and
    // activities that the receivers started.
    run();
  }

  /** Starts the launcher activity and what it starts; returns the activity on top. */
  Activity launch() {
    // The launcher activity may itself start another, so the returned top can be a different
    // screen, such as the password screen on a fresh install.
    start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    run();
    return top();
  }

  Activity top() {
    return stack.isEmpty() ? null : stack.peek().get();
  }

  /** Runs each service and starts each activity that the app started, until there is none left. */
  void run() {
    while (true) {
      // Idling first runs posted work, such as finish calls and dialogs, before the queues are
      // read. Each pass handles one service or one activity and then loops, so anything that item
      // queued is handled too, with services always ahead of activities.
      shadowOf(Looper.getMainLooper()).idle();
      closeFinished();
      Intent intent = shadowApp.getNextStartedService();
      if (intent != null) {
        runService(intent);
        continue;
      }
      intent = shadowApp.getNextStartedActivity();
      if (intent == null)
        return;
      start(intent);
    }
  }

  void runService(Intent intent) {
    ServiceController<MSRNService> service = Robolectric.buildService(MSRNService.class, intent).create();
    service.get().onStartCommand(intent, 0, 1); // as the system calls it: intent null for a restarted sticky service
    // Idling the worker looper kept in mServiceLooper runs the queued work synchronously, so its
    // effects are complete before destroy.
    Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
    shadowOf(worker).idle();
    service.destroy();
  }

  private void start(Intent intent) {
    ActivityInfo info;
    try {
      info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
    } catch (PackageManager.NameNotFoundException ex) {
      throw new IllegalStateException(ex);
    }
    for (ActivityController<? extends Activity> controller : stack) {
      // Any launch mode but standard reuses an activity of the same class already on the stack,
      // delivering the intent through onNewIntent instead of building a new one.
      if (info.launchMode != ActivityInfo.LAUNCH_MULTIPLE && controller.get().getClass().getName().equals(info.name)) {
        if (controller == stack.peek()) {
          controller.pause();
        } else {
          // A reused activity below the top is moved up after the current top is covered;
          // activities that were above it stay on the stack beneath it.
          stack.remove(controller);
          coverTop(info);
          stack.push(controller);
        }
        controller.newIntent(intent);
        uncover(controller);
        show(controller.get());
        return;
      }
    }
    // The old top is paused, and stopped unless see-through, before the new activity's setup runs
    // create, start and resume.
    coverTop(info);
    Class<? extends Activity> type;
    try {
      type = Class.forName(info.name).asSubclass(Activity.class);
    } catch (ClassNotFoundException ex) {
      throw new IllegalStateException(ex);
    }
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
    stack.push(controller);
    show(controller.get());
  }

  /** Pauses the activity on top; stops it unless the new one lets it show through. */
  private void coverTop(ActivityInfo next) {
    if (stack.isEmpty())
      return;
    ActivityController<? extends Activity> top = stack.peek();
    top.pause();
    // Only this exact theme counts as see-through; any other theme stops the covered activity.
    if (next.getThemeResource() != android.R.style.Theme_Translucent_NoTitleBar) {
      top.stop();
      stopped.add(top.get());
    }
  }

  /** Destroys finished activities and resumes the one below. */
  private void closeFinished() {
    // Recursion handles a chain: with A, B, C on the stack and both C and B finishing, C is popped
    // and B resumed, then B is popped and A resumed.
    if (stack.isEmpty() || !stack.peek().get().isFinishing())
      return;
    stack.pop().pause().stop().destroy();
    if (stack.isEmpty())
      return;
    uncover(stack.peek());
    closeFinished();
  }

  /** Resumes an activity that was covered, restarting it first when it was stopped. */
  private void uncover(ActivityController<? extends Activity> controller) {
    // remove returns true only for an activity that was stopped, so a merely paused one goes
    // straight to resume.
    if (stopped.remove(controller.get()))
      controller.restart();
    controller.resume();
  }

  /** @return the dialog that is showing, or null */
  static AlertDialog dialog() {
    // getShownDialogs keeps dialogs shown earlier even after they are dismissed, so only one still
    // showing counts; the first such AlertDialog is returned.
    for (Dialog dialog : ShadowDialog.getShownDialogs())
      if (dialog.isShowing() && dialog instanceof AlertDialog)
        return (AlertDialog) dialog;
    return null;
  }

  /** @return the message of the dialog that is showing */
  static String message() {
    return shadowOf(dialog()).getMessage().toString();
  }

  /** Taps the showing dialog's OK and runs what it starts. */
  void clickOk() {
    dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    run();
  }

  /** @return the ongoing notifications' text */
  String notifications() {
    // Each notification gives one line, title then big text, for example "MSR Notification: MSR
    // has been removed"; a missing extra appends "null", and no notifications give an empty
    // string.
    StringBuilder text = new StringBuilder();
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    for (Notification notification : shadowOf(manager).getAllNotifications())
      text.append(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ")
          .append(notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)).append('\n');
    return text.toString();
  }

  /** Prints what the screen shows: its views' texts and enabled states, the dialog and the notifications. */
  private void show(Activity activity) {
    if (!print)
      return;
    StringBuilder text = new StringBuilder("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")\n");
    views(activity.findViewById(android.R.id.content), text);
    AlertDialog dialog = dialog();
    if (dialog != null)
      text.append("dialog: ").append(shadowOf(dialog).getTitle()).append(": ").append(shadowOf(dialog).getMessage()).append('\n');
    text.append("notifications: ").append(notifications());
    System.out.println(text);
  }

  private static void views(View view, StringBuilder text) {
    // Buttons and edit fields are TextViews too. Those with an id print their resource name, their
    // text, the hint when the text is empty and a disabled mark, so an empty edit field prints as
    // its name, an empty text and its hint.
    if (view instanceof TextView && view.getId() != View.NO_ID) {
      TextView textView = (TextView) view;
      text.append(view.getResources().getResourceEntryName(view.getId())).append(": \"").append(textView.getText())
          .append(textView.getText().length() == 0 ? "\" hint \"" + textView.getHint() : "")
          .append("\"").append(view.isEnabled() ? "" : " (disabled)").append('\n');
    } else if (view instanceof TextView) {
      text.append("text: \"").append(((TextView) view).getText()).append("\"\n");
    }
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        views(((ViewGroup) view).getChildAt(i), text);
  }
}
