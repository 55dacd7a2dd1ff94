/*
 * Groups app-wide helpers. The static ones check for an active network connection, ping for
 * internet reachability and show long toasts. The collapse and expand height animations are
 * instance methods, reached through the single instance from getInstance. Both animations change
 * layout params on each frame and call requestLayout so the parent reflows while they run.
 */
package com.elnotec.eduwaredriver.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Toast;

import java.io.IOException;

public class Utils {
    /**
     * Built eagerly when the class loads; it has no state and only serves the instance methods.
     */
    private static Utils instance = new Utils();

    public static Utils getInstance() {
        return instance;
    }


    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as not
        // connected.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }


    /**
     * Blocks the calling thread until a single ping finishes, so keep it off the main thread. Only
     * exit code 0 counts as reachable; exec or interrupt failures return false. The address pinged
     * is the system property eduware.ping.host, 8.8.8.8 unless set.
     */
    public static boolean isInternetReachable() {
        Runtime runtime = Runtime.getRuntime();
        try {
            Process ipProcess = runtime.exec("/system/bin/ping -c 1 " + System.getProperty("eduware.ping.host", "8.8.8.8"));
            int exitValue = ipProcess.waitFor();
            return (exitValue == 0);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Reached only after one of the caught exceptions.
        return false;
    }


    /**
     * Creating Toast Message.
     *
     * @param context context
     * @param msg     message
     */
    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public void collapseView(final View view) {

        // Starts from the view's last measured height, so it should already have been laid out.
        final int height = view.getMeasuredHeight();
        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the view is hidden instead of set to zero, so its params keep
                // the height of the frame before. With height 300, time 0.5 gives 150 pixels.
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    view.getLayoutParams().height = height - (int) (height * interpolatedTime);
                    view.requestLayout();
                }

            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        anim.setDuration(250);
        view.startAnimation(anim);
    }

    public void expandView(final View view) {
        // Measured as it will be laid out: the parent's width, and as tall as its content.
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int ht = view.getMeasuredHeight();
        // The view starts one pixel tall and visible, then grows.
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame hands back WRAP_CONTENT, so the view can follow later content
                // changes. With ht 400, time 0.25 gives 100 pixels.
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (ht * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // Expanding takes 400 ms, longer than the 250 ms collapse.
        a.setDuration(400);
        view.startAnimation(a);
    }


}
