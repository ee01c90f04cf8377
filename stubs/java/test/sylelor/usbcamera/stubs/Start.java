// The start (not the product's code, no test): runs the app as Android would, in Robolectric, with the camera
// stand-in, and prints the screen after every step. Arguments: canon|nikon|busy|none, then steps (see README).
package test.sylelor.usbcamera.stubs;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import sylelor.utils.SystemUtils;
import test.sylelor.usbcamera.USBCameraTest;

/**
 * main hands its arguments to a single JUnit test through the system property start.steps. A step
 * that throws is printed and the run goes on. The two log files are printed at the end, and the
 * exit code is 1 only when the test itself fails.
 */
public class Start {
    public static void main(String[] args) {
        System.setProperty("start.steps", String.join(" ", args));
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        private ActivityController<USBCameraTest> controller;
        private USBCameraTest activity;
        private int toasts, logs;

        @Test
        public void run() throws Exception {
            String[] steps = System.getProperty("start.steps", "").trim().split("\\s+");
            String first = steps[0].isEmpty() ? "none" : steps[0];
            if (!first.matches("canon|nikon|busy|none")) {
                throw new IllegalArgumentException("first argument: canon, nikon, busy or none, not " + first);
            } else if (!first.equals("none")) {
                CameraStand.plug(first, true);
            }
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            controller = Robolectric.buildActivity(USBCameraTest.class, launch).setup();
            activity = controller.get();
            CameraStand.idle();
            show("launch, plugged in: " + first);
            for (int i = 1; i < steps.length; i++) {
                try {
                    step(steps[i]);
                } catch (RuntimeException e) {
                    System.out.println("step failed: " + e);
                }
                show(steps[i]);
            }
            String dir = SystemUtils.getWriteableDir(activity);
            for (String file : new String[]{USBCameraTest.LOGFILE_NAME0, USBCameraTest.USB_LOGFILENAME0}) {
                Path path = Path.of(dir, file);
                System.out.println("==== " + path + "\n" + (Files.exists(path) ? Files.readString(path) : "(none)"));
            }
        }

        private void step(String step) {
            String arg = step.substring(step.indexOf('=') + 1);
            if (step.startsWith("type=")) {
                // Sets the text directly, with none of the key events or input method a device
                // would use, and lets no looper run.
                text("editText1").setText(arg);
            } else if (step.startsWith("tap=")) {
                text(arg).performClick();
                CameraStand.idle();
            } else if (step.startsWith("plug=")) {
                CameraStand.plugWhileRunning(arg, controller);
            } else if (step.startsWith("wait=")) {
                CameraStand.waitMs(Long.parseLong(arg));
            } else if (step.equals("allow")) {
                CameraStand.allow();
            } else if (step.equals("deny")) {
                CameraStand.deny();
            } else if (step.equals("unplug")) {
                CameraStand.unplug();
            } else if (step.equals("back")) {
                // Finishes the activity and drives its lifecycle directly; the back key dispatch
                // and onBackPressed that a device would go through are not invoked.
                activity.finish();
                controller.pause().stop().destroy();
                CameraStand.idle();
            } else {
                throw new IllegalArgumentException("unknown step " + step);
            }
        }

        private TextView text(String id) {
            int view = activity.getResources().getIdentifier(id, "id", activity.getPackageName());
            if (view == 0) {
                throw new IllegalArgumentException("no view " + id);
            }
            return activity.findViewById(view);
        }

        private void show(String step) {
            System.out.println("==== " + step + "\ntitle:     " + activity.getTitle());
            for (String id : new String[]{"tv1", "tv2", "tv3", "tv4", "tv5", "tv6", "infoText", "editText1"}) {
                String value = text(id).getText().toString().replace("\r", "").replace("\n", "\n           ");
                System.out.printf("%-10s %s%n", id + ":", value);
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast:     " + ShadowToast.getTextOfLatestToast());
            }
            List<ShadowLog.LogItem> items = ShadowLog.getLogs();
            for (; logs < items.size(); logs++) {
                ShadowLog.LogItem item = items.get(logs);
                System.out.println("log:       " + "VDIWEA".charAt(Math.max(0, item.type - 2)) + "/" + item.tag + ": "
                        + item.msg.replace("\n", "\n           "));
            }
        }
    }
}
