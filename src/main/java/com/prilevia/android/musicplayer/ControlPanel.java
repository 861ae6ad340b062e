/*
 * Runs an on-screen media control bar in a PopupWindow over a playback surface. It wires the
 * buttons and seek bars of a supplied layout to a ControlListener, and keeps their icons in step
 * with static playback state that lives in MainActivity. show() sizes the popup to the full
 * screen, loads the system music volume into the volume bar and, when auto-hide is on, schedules
 * hide() ten seconds later on the main looper. hide() leaves the popup attached but shrinks it to
 * zero size, and skips that once hideSuppressed is set. setupControls must finish before any
 * refresh or set method runs, because those methods use the views it looks up.
 */
package com.prilevia.android.musicplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import app.core.ControlListener;

public class ControlPanel {
    String logTag="ControlPanel";
    //介面物件：
    SurfaceView parentView=null; //上層播放畫面：
    /**
     * Layout that becomes the popup's content and from which every control is looked up.
     */
    View rootView=null;
    Context context=null;
    PopupWindow popup;
    DisplayMetrics displayMetrics;
    /**
     * Captured in setupControls and used by show() to stretch the popup over the whole screen.
     */
    int screenWidth, screenHeight;
    /**
     * Decides two things in show(): whether the ten-second hide timer is posted and whether the
     * album art is hidden.
     */
    boolean autoHideEnabled;
    /**
     * Takes effect only together with appOptions.hideSeekButtons, both in setSeekHidden and again
     * at the end of setupControls.
     */
    boolean seekHidden;
    //控制監聽器：
    ControlListener controller=null;
    //控制條：
    SeekBar playBar=null; //播放進度條
    SeekBar volumeBar=null; //調整音量條
    //控制文字：
    TextView durationView=null;
    TextView playedView=null;
    TextView fileNameView=null;
    //文字區域：
    LinearLayout fileNamePanel=null;
    //控制按鈕：
    ImageButton homeButton=null;
    ImageButton previousButton=null;
    ImageButton nextButton=null;
    ImageButton playButton=null; //播放/暫停
    ImageButton soundButton=null; //靜音開啟/關閉
    ImageButton repeatButton=null; //重覆播放
    ImageButton speedButton=null;   //播放速度
    ImageButton ccButton=null;  //字幕開啟/關閉
    ImageButton forwardButton=null;
    ImageButton backwardButton=null;
    ImageButton albumArtButton=null;    //MP3第一個音軌圖
    //控制顯示狀態：
    boolean visible=false;      /*是否顯示*/
    /**
     * Once true, hide() still marks the panel hidden and notifies the controller, but it no longer
     * repositions or shrinks the popup.
     */
    boolean hideSuppressed=false; //上一首/下一首/Home按下後設為true，hide時不再顯示popup
    //計時器重繪介面（自動隱藏）
    private final Handler hideHandler = new Handler(Looper.getMainLooper());
    /**
     * Public so that other code can cancel or repost it. show() removes any pending copy before it
     * posts a new one.
     */
    public final Runnable autoHideRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i(logTag,"ControlHideRun()");
            hide();
        }
    };

    /**
     * setupControls runs at once, so c, rootView and controller must be non-null here.
     */
    public ControlPanel(SurfaceView parentView, View rootView, Context c, ControlListener controller) {
        this.parentView=parentView;
        this.rootView=rootView;
        this.context=c;
        this.controller=controller;
        setupControls(rootView);
    }

    /**
     * Safe to call again. The popup is created only once, and every listener and view reference is
     * rebound to controlPanel.
     */
    public void setupControls(View controlPanel){
        //取得螢幕解析度(畫面大小)：
        displayMetrics = context.getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        if (popup==null) { //只有第1次指派虛擬視窗(不然，若重覆呼叫時，會張指到新的空白虛擬視窗，全部的介面設定都會不見了)
            // A PopupWindow built from a content view has no size yet. show() gives it the full
            // screen size through update().
            popup = new PopupWindow(controlPanel);
        }

        //允許popup超出螢幕邊界：
        popup.setClippingEnabled(false);

        //抓出各按鈕：
        homeButton=controlPanel.findViewById(R.id.button_home);
        previousButton=controlPanel.findViewById(R.id.button_previous);
        playButton=controlPanel.findViewById(R.id.button_play);
        nextButton=controlPanel.findViewById(R.id.button_next);
        soundButton=controlPanel.findViewById(R.id.button_sound);
        speedButton=controlPanel.findViewById(R.id.button_speed);
        repeatButton=controlPanel.findViewById(R.id.button_repeat);
        ccButton=controlPanel.findViewById(R.id.button_cc);
        forwardButton=controlPanel.findViewById(R.id.button_forward);
        backwardButton=controlPanel.findViewById(R.id.button_backward);
        //albumArtButton是內部自已畫的圖，不需要從圖檔載入：
        albumArtButton=controlPanel.findViewById(R.id.mp3imageButton);
        albumArtButton.setBackgroundColor(Color.TRANSPARENT);

        //初始化按鈕圖
        playButton.setImageResource(R.drawable.btn_pause);
        speedButton.setImageResource(R.drawable.speed_10);

        //首先是播放/暫停鈕：
        playButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Only PLAYING and PAUSE are handled. For any other playState the click does
                // nothing.
                if (MainActivity.playState== MainActivity.PlayState.PLAYING) { //原為播放中，按這鈕要暫停，按鈕圖要改為播放
                    Log.i(logTag,"Pause Clicked");
                    controller.pause();
                    playButton.setImageResource(R.drawable.btn_play);
                }
                else if (MainActivity.playState == MainActivity.PlayState.PAUSE) { //原為已停(暫停)，按這鈕要開始播放(或繼續播放)，所以按鈕圖要改為暫停
                    Log.i(logTag, "Play Clicked");
                    controller.play();
                    playButton.setImageResource(R.drawable.btn_pause);
                }
            }
        });

        //播放速度：
        speedButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Log.i(logTag,"Speed Clicked");
                // changeSpeed must update MainActivity.playbackRate before the switch reads it, or
                // the icon will show the previous rate.
                controller.changeSpeed();
                switch(MainActivity.playbackRate){
                    case RATE_12: speedButton.setImageResource(R.drawable.btn_speed_12); break;
                    case RATE_10: speedButton.setImageResource(R.drawable.btn_speed_10); break;
                    case RATE_08: speedButton.setImageResource(R.drawable.btn_speed_08); break;
                    case RATE_15: speedButton.setImageResource(R.drawable.btn_speed_15); break;
                    case RATE_20: speedButton.setImageResource(R.drawable.btn_speed_20); break;
                    case RATE_05: speedButton.setImageResource(R.drawable.btn_speed_05); break;
                }
            }
        });
        // Redraws the icon for the current rate whenever focus is gained or lost, without changing
        // the rate.
        speedButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                switch(MainActivity.playbackRate){
                    case RATE_12: speedButton.setImageResource(R.drawable.btn_speed_12); break;
                    case RATE_10: speedButton.setImageResource(R.drawable.btn_speed_10); break;
                    case RATE_08: speedButton.setImageResource(R.drawable.btn_speed_08); break;
                    case RATE_15: speedButton.setImageResource(R.drawable.btn_speed_15); break;
                    case RATE_20: speedButton.setImageResource(R.drawable.btn_speed_20); break;
                    case RATE_05: speedButton.setImageResource(R.drawable.btn_speed_05); break;
                }
            }
        });

        //上一首：
        previousButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Log.i(logTag,"Previous Clicked");
                // Set before the controller acts, so a hide() triggered by the track change leaves
                // the popup as it is.
                hideSuppressed=true;
                controller.previous();
            }
        });

        //下一首：
        nextButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Log.i(logTag,"Next Clicked");
                hideSuppressed=true;
                controller.next();
            }
        });

        //靜音開/關：
        soundButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (MainActivity.soundState== MainActivity.OnOffState.OFF){
                    Log.i(logTag,"Sound Clicked");
                    // Restores volume as a percentage using integer division: volume 7 with
                    // maxVolume 15 gives 700/15 = 46. maxVolume must be non-zero.
                    controller.setVolume(MainActivity.volume*100/MainActivity.maxVolume);
                    soundButton.setImageResource(R.drawable.btn_vol);
                }
                else if (MainActivity.soundState == MainActivity.OnOffState.ON){
                    Log.i(logTag,"Mute Clicked");
                    controller.mute();
                    soundButton.setImageResource(R.drawable.btn_vol_off);
                }
            }
        });
        soundButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (MainActivity.soundState== MainActivity.OnOffState.OFF){
                    controller.mute();
                    soundButton.setImageResource(R.drawable.btn_vol_off);
                }
                else if (MainActivity.soundState == MainActivity.OnOffState.ON){
                    controller.setVolume(MainActivity.volume*100/MainActivity.maxVolume);
                    soundButton.setImageResource(R.drawable.btn_vol);
                }
            }
        });

        //播放模式：
        repeatButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Cycles OFF to ONE to DIR to OFF. Any other mode only runs the refresh below.
                if (MainActivity.repeatMode== MainActivity.RepeatMode.OFF) {
                    Log.i(logTag, "Repeat  ONE Clicked");
                    MainActivity.repeatMode = MainActivity.RepeatMode.ONE;
                    repeatButton.setImageResource(R.drawable.btn_repeat_one);
                }
                else if (MainActivity.repeatMode == MainActivity.RepeatMode.ONE){
                    Log.i(logTag, "Repeat DIR Clicked");
                    MainActivity.repeatMode = MainActivity.RepeatMode.DIR;
                    repeatButton.setImageResource(R.drawable.btn_repeat_dir);
                }
                else if (MainActivity.repeatMode == MainActivity.RepeatMode.DIR) {
                    Log.i(logTag, "Repeat OFF Clicked");
                    MainActivity.repeatMode = MainActivity.RepeatMode.OFF;
                    repeatButton.setImageResource(R.drawable.btn_repeat_off);
                }
                refreshRepeatButton(); // next and previous follow the new mode
            }
        });

        //回主功能表(檔案選取功能表)：
        homeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Log.i(logTag,"Home Clicked");
                // Suppresses repositioning on hide, in the same way as previous and next.
                hideSuppressed=true;
                controller.home();
            }
        });

        //快轉(前進)15秒：
        forwardButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Log.i(logTag,"Forward15 Clicked");
                // The listener decides how far to skip.
                controller.forward();
            }
        });

        //倒退15秒(後退)：
        backwardButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Log.i("Control Panel","Backward15 Clicked");
                controller.backward();
            }
        });

        //字幕開關：
        ccButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Log.i(logTag,"CC Clicked");
                controller.toggleSubtitles();
            }
        });

        //總時間/目前播放時間文字：
        durationView=controlPanel.findViewById(R.id.duration); //總時間
        playedView=controlPanel.findViewById(R.id.has_played); //已播時間
        fileNamePanel=controlPanel.findViewById(R.id.filename_panel); //檔名區域
        fileNameView= controlPanel.findViewById(R.id.fielname); //檔名
        // GONE takes the panel out of the layout. setFileName still writes into the hidden view.
        if (!(MainActivity.appOptions.showFileName)) {
            fileNamePanel.setVisibility(android.view.View.GONE);
        }

        //抓出 播放進度和音量控制條：
        playBar=controlPanel.findViewById(R.id.play_bar);
        playBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Calls from setPlayProgress arrive with fromUser false, so only a drag by the
                // user reaches seekTo. That prevents a loop of seeks on every progress update.
                if(fromUser) { //fromUser=true表示是使用者觸控的：
                    // The bar's progress goes through unchanged, in the same unit that
                    // setPlayProgress feeds it.
                    controller.seekTo(progress);
                    // The icon becomes pause after any user seek, whatever state the player was in
                    // before.
                    playButton.setImageResource(R.drawable.btn_pause);
                    playButton.refreshDrawableState();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { //移動開始時

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { //移動停止時

            }
        });

        //音量鈕：
        volumeBar=controlPanel.findViewById(R.id.volume_bar);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) { //fromUser=true表示是使用者觸控的：
                    // Progress uses the 0–100 percentage scale that show() writes through
                    // setVolumeProgress, and any drag also shows the unmuted icon.
                    controller.setVolume(progress);
                    soundButton.setImageResource(R.drawable.btn_vol);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { //移動開始時

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { //移動停止時

            }
        });

    //快轉/倒轉隱藏處理：
        if (MainActivity.appOptions.hideSeekButtons && seekHidden) { //隱藏
            forwardButton.setVisibility(android.view.View.INVISIBLE);
            backwardButton.setVisibility(android.view.View.INVISIBLE);
        }

        // Gives the play button initial focus so key navigation starts there.
        playButton.requestFocus();
        Log.i(logTag,"SetControlPanel( )完成");
    }

    /**
     * hide() runs before the flag is set, so it can still shrink the popup this time. After that
     * the popup is dismissed outright.
     */
    public void dismissPanel(){
        hide();
        hideSuppressed=true;
        if(popup!=null)
            popup.dismiss(); //這時他就會關掉
    }

    //目前是否顯示中：
    public boolean isVisible() {
        return visible;
    }

    //關閉控制面板：
    public void hide() {
        //檢查目前頁是否已顯示中：
        Log.i(logTag,"進入ControlPanel.hide()");
        // Makes repeated calls harmless, including the timer firing after a manual hide.
        if (!visible) {
            return;
        }
        visible = false; ///畫面上看到(顯示)重設為false
        //down位置, 並 hide
        if (!hideSuppressed) { //若非隱藏中（參看重設方式）
            // The popup is reattached at the bottom with zero size and no focus rather than
            // dismissed, so show() can enlarge it again with the same content.
            popup.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
            popup.setFocusable(false);
            popup.update(0, 0, 0, 0);
        }
        // Called whenever the panel goes from visible to hidden, whether or not the popup was
        // shrunk.
        controller.onPanelHidden(); //通知控制器面板已隱藏
    }

    //設定資訊到控制面板：
    public void setFileName(String name) {
        if (fileNameView!=null) {
            fileNameView.setText(name);
        }
    }

    //設定是否顯示後產生自動隱藏的時間(繼而設定是否顯示背景圖)：
    public void setAutoHide(boolean autohide) {
        this.autoHideEnabled = autohide;
    }

    //採用圖片（背景圖）
    public void setAlbumArt(Drawable artImage) { //背景圖
        // Requires setupControls to have run, because albumArtButton is null before that.
        albumArtButton.setImageDrawable(artImage);
    }

    //設定播放鈕（播放/暫停）狀態
    public void refreshPlayButton() {
        if (MainActivity.playState== MainActivity.PlayState.PLAYING)
            playButton.setImageResource(R.drawable.pause);
        else if (MainActivity.playState == MainActivity.PlayState.PAUSE)
            playButton.setImageResource(R.drawable.play);
    }

    //設定重覆鈕（重覆模式）狀態
    public void refreshRepeatButton() {
        // ONE disables previous and next, while OFF and DIR enable them. Any other mode leaves the
        // buttons untouched.
        if (MainActivity.repeatMode== MainActivity.RepeatMode.OFF) {
            repeatButton.setImageResource(R.drawable.btn_repeat_off);
            nextButton.setEnabled(true);
            previousButton.setEnabled(true);
        }
        else if (MainActivity.repeatMode == MainActivity.RepeatMode.ONE) {
            repeatButton.setImageResource(R.drawable.btn_repeat_one);
            nextButton.setEnabled(false);
            previousButton.setEnabled(false);
        }
        else if (MainActivity.repeatMode == MainActivity.RepeatMode.DIR) {
            repeatButton.setImageResource(R.drawable.btn_repeat_dir);
            nextButton.setEnabled(true);
            previousButton.setEnabled(true);
        }
    }

    //設定音量鈕（靜音/非靜音）狀態
    public void refreshVolumeButton() {
        if (MainActivity.soundState== MainActivity.OnOffState.OFF) //靜音狀態
            soundButton.setImageResource(R.drawable.vol_disable);
        else if (MainActivity.soundState == MainActivity.OnOffState.ON ) //非靜音狀態
            soundButton.setImageResource(R.drawable.vol);
    }


    //是否顯示CC鈕：
    public void setCcVisible(boolean ccVisible) {
        // INVISIBLE keeps the button's space so the rest of the bar does not shift.
        int visibility=ccVisible?android.view.View.VISIBLE:android.view.View.INVISIBLE;
        ccButton.setVisibility(visibility);
    }

    //設定是否隱藏快轉/倒退鈕：
    public void setSeekHidden(boolean hide){
        this.seekHidden=hide;
        // Only hides. Passing false records the flag but does not make the buttons visible again
        // here.
        if (MainActivity.appOptions.hideSeekButtons && hide) { //隱藏
            forwardButton.setVisibility(android.view.View.INVISIBLE);
            backwardButton.setVisibility(android.view.View.INVISIBLE);
        }
    }

    //音量顯示進度位置設定：
    public void setVolumeProgress(int progress) {
        // Expects a percentage from 0 to 100, as computed in show().
        volumeBar.setProgress(progress);
    }

    //顯示控制面板：
    public void show() {
        // A second show() while visible returns early and does not restart the auto-hide timer.
        if (visible) {
            return;
        }
        Log.i(logTag,"進入ControlPanel.show()");
        visible = true; ///畫面看到(顯示)
        //顯示PopupWindow；
        //先取值：
        MainActivity.volume = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
        //立即設定到音量條
        setVolumeProgress(MainActivity.volume * 100 / MainActivity.maxVolume);
        //開始popup頁面填入控制面板：
        popup.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
        // Focusable while shown so the controls receive key input. hide() turns this off again.
        popup.setFocusable(true);
        //如果自動隱藏為真，不顯示背景圖：
        if (autoHideEnabled) {
            // With auto-hide on, the album art is GONE. With it off, the art stays visible behind
            // the controls.
            albumArtButton.setVisibility(android.view.View.GONE);
        } else {
            albumArtButton.setVisibility(android.view.View.VISIBLE);
        }
        popup.update(0, 0, screenWidth, screenHeight);

        if (autoHideEnabled) {
            //10秒後呼叫本身的hide函式：
            Log.i(logTag,"啟動計算10秒後自動關閉");
            // Clearing first keeps at most one pending hide, so each show restarts the full ten
            // seconds.
            hideHandler.removeCallbacks(autoHideRunnable);
            hideHandler.postDelayed(autoHideRunnable, 10000);
        }

    }

    @SuppressLint("DefaultLocale")
    public void setTimeProgress(int currentTime,int totalTime){
        String strTime="";
        int hours, minutes, seconds;
        boolean isDurationHour=false;
        TextView txtView;

        //總時間：
        hours=(totalTime/60)/60;
        minutes=(totalTime/60)%60;
        seconds=totalTime%60;
        txtView=this.durationView; //支援電影持續10小時以上
        if (hours!=0) {
            isDurationHour=true;
            strTime=String.format("%01d", hours)+":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
        }
        else
        strTime=String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
        txtView.setText(strTime);

        // The elapsed time uses the hour form whenever the total has hours. For example, 65 of
        // 3725 shows 0:01:05.
        if (currentTime!=totalTime) {
            //目前已播時間：
            hours = (currentTime / 60) / 60;
            minutes = (currentTime / 60) % 60;
            seconds = currentTime % 60;
            txtView = playedView;
            if (isDurationHour) {
                strTime = String.format("%01d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
            }
            else
                strTime=String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
            txtView.setText(strTime);
        }
        else {
            //已播時間與總時間相同：直接顯示總時間
            playedView.setText(isDurationHour
                    ? String.format("%01d", hours)+":"+String.format("%02d", minutes)+":"+String.format("%02d", seconds)
                    : String.format("%02d", minutes)+":"+String.format("%02d", seconds));
        }


    }

    //顯示播放條進度：
    public void setPlayProgress(int secPos) {
        // Programmatic progress arrives with fromUser false, so no seek is triggered.
        playBar.setProgress(secPos);
    }


}
