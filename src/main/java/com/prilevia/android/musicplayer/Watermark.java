/*
 * Shows a text watermark over the view at random places, switching it on and off through a
 * main-looper timer. The constructor sets the text and, ten seconds later, starts a
 * self-rescheduling task. That task shows the text for five seconds and then hides it for three to
 * four minutes, or for ten seconds in test mode. stop ends the cycle the next time the task runs,
 * and setSize changes the area used for later placements.
 */
package com.prilevia.android.musicplayer;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class Watermark {


    TextView textView;
    String text;
    int width, height;
    boolean visible = false;
    boolean stopped = false;

    /**
     * Width and height are the area where the watermark may be placed, and they are used every
     * time it is shown.
     */
    public Watermark(TextView _textView, String _text, int _width, int _height) {
        textView = _textView;
        text = _text;
        height = _height;
        width = _width;


        textView.setText(text);

        stopped = false;

        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        handler.postDelayed(hideShowTask, 10 * 1000);
    }

    /**
     * The text is placed by setting the left and top padding of the view, not by moving the view
     * itself.
     */
    private void placeWatermark() {

        float scaledPixels = textView.getTextSize();
        float pixels = scaledPixels / Resources.getSystem().getDisplayMetrics().scaledDensity;

        // Estimates the text width as the character count times the text size.
        int textWidth = text.length() * (int) scaledPixels; // the text size is in pixels already


        int x, y, area;


        // Portrait: one of three horizontal bands is chosen, with x random across the full width.
        if (height > width) {
            area = (int) (Math.random() * 3.0);
            x = (int) (Math.random() * (width - textWidth));

            int area_height = height / 3;
            y = area_height * area + (int) (Math.random() * area_height);

            Log.d("浮水印", "Watermark show area(" + (area + 1) + "), x(" + x + "), y(" + y + ")");
            textView.setVisibility(View.VISIBLE);
        } else {
            area = (int) (Math.random() * 3.0);

            int column = (int) (Math.random() * 3.0);
            int area_width = width / 3;
            int area_height = height / 3;

            // cells 2 and 5 of the 3x3 grid are moved one column to the right
            int position = (area * 3) + column + 1;
            // For example, the top row's middle cell is 2, so a choice of area 0 and column 1
            // moves to column 2.
            if (position == 2 || position == 5) column++;

            textView.setVisibility(View.VISIBLE);

            // x is random inside the chosen column, kept one text width short of its right edge.
            x = (int) (Math.random() * (area_width - textWidth));
            x = area_width * column + x;

            y = area_height * area + (int) (Math.random() * area_height);

            Log.d("浮水印", "Watermark show area(" + (area * 3 + column + 1) + "), x(" + x + "), y(" + y + ")");
        }


        textView.setPadding(x, y, 0, 0);
    }


    /**
     * Each run flips visibility and posts itself again, so one chain runs from the constructor
     * until stop.
     */
    private final Runnable hideShowTask = new Runnable() {
        @Override
        public void run() {
            if (stopped) return;


            if (visible) {
                hide();
                // The hidden time is 180 to 239 seconds; the log reports it in whole minutes.
                int seconds = (int) (180 + (Math.random() * 60));

                if (!MainActivity.appOptions.watermarkTest) {
                    Log.d("浮水印", "Watermark Hide, will show after " + seconds / 60 + "  min(s)");
                    android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                    handler.postDelayed(hideShowTask, seconds * 1000);
                    return;
                } else {
                    Log.d("浮水印", "Watermark Hide, will show after 10 sec(s)");

                    android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                    handler.postDelayed(hideShowTask, 10 * 1000);
                }
            } else {
                show();
                Log.d("浮水印", "Watermark Show");
                android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                handler.postDelayed(hideShowTask, 5 * 1000);
            }

        }
    };

    /**
     * The pending post is not removed; the next run sees the flag, returns and posts nothing more.
     */
    public void stop() {
        stopped = true;
    }

    public void hide() {
        textView.setVisibility(View.GONE);
        visible = false;
    }

    /**
     * Only later placements use the new size; a watermark already shown keeps its padding.
     */
    public void setSize(int _width, int _height) {
        width = _width;
        height = _height;
    }

    public void show() {
        textView.setVisibility(View.VISIBLE);
        placeWatermark();
        visible = true;
    }
}
