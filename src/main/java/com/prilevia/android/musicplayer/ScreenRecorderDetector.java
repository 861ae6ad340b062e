/*
 * Reports which packages of a fixed list of screen recording, remote desktop and meeting apps are
 * installed as user apps, neither system apps nor stopped, and returns their labels. The
 * constructor reads the installed application list once from PackageManager. Later lookups search
 * that snapshot, so only a new instance sees apps installed afterwards. getRunningRecorders walks
 * knownApps, drops entries whose label matches a set flag in filterSettings, and returns the
 * remaining labels or null.
 */
package com.prilevia.android.musicplayer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ScreenRecorderDetector {
    private Context context;
    private MainActivity.BlockedAppFlags filterSettings;

    public ScreenRecorderDetector(Context context, MainActivity.BlockedAppFlags filterSettings) {
        this.context = context;
        this.filterSettings = filterSettings;
        packageManager = context.getPackageManager();

        installedApps = packageManager
                .getInstalledApplications(0);

        // Replaces the list from the query above, this time with meta-data on each entry.
        installedApps =
                packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
    }

    /**
     * Pairs of package name and label: the package name finds the installed app, this label only
     * feeds the filterSettings substring checks, and the label reported comes from PackageManager.
     */
    String[][] knownApps = {
            {"com.apowersoft.screenrecord", "Apowersoft螢幕錄影王"},
            {"videoeditor.videorecorder.screenrecorder", "螢幕錄影大師-XRecorder"},
            {"screenrecorder.recorder.editor", "樂秀錄屏大師-Screen Recorder"},
            {"com.littlea.ezscreencorder", "EZ螢幕錄影"},
            {"com.rsupport.mvagent", "Mobizen Screen Recorder"},
            {"com.tianxingjian.screenshot", "超級錄屏"},
            {"com.kitasoft.screenrec", "螢幕錄製器"},
            {"us.rec.screen", "REC-螢幕錄影"},
            {"com.hecorat.screenrecorder.free", "AZ Screen Recorder"},
            {"com.kimcy929.screenrecorder", "Screen Recorder"},
            {"screenrecorder.videorecorder.rec.video.screen.recorder", "螢幕錄影無水印版"},
            {"com.tuanfadbg.assistivetouchscreenrecorder", "輔助觸控IOS-屏幕錄像機"},
            {"com.apowersoft.apowerrec", "ApowerREC"},
            {"vidma.screenrecorder.videorecorder.videoeditor.lite", "Vidma螢幕錄屏大師"},
            {"com.taotao.caocaorecorder", "手機錄屏"},
            {"com.jy.hwrecorder", "錄屏精靈"},
            {"com.tuanfadbg.controlcenterios", "Control Center IOS 13-Screen Recorder"},
            {"com.screenrecorder.recorder.editor", "免費錄屏神器&視頻編輯器"},
            {"com.goldenprograms.screenrecorder", "Screen Recorder"},
            {"com.recorder.screenrecorder.capture", "多功能錄屏神器"},
            {"com.rsupport.mobizen.lg", "Mobizen Screen Recorder for LG"},
            {"com.changpeng.recordit", "小藍錄屏"},
            {"com.mp4.screenrecorder.editor.sr", "螢幕錄製器和帶視頻編輯器的錄製器"},
            {"com.lma.screenrecorder", "屏幕錄像機"},
            {"screen.recorder.record.screen.video.recorder", "屏幕錄像機"},
            {"com.DUrecorder.screenrecorder.videorecorde", "DU Recorder"},
            {"com.rsupport.mobizen.cn", "Mobizen鏡像"},
            {"com.rec.screen", "Screen Recorder"},
            {"screen.recorder", "Screen Recorder for Game, Video Call, Screenshots"},
            {"com.mobi.screenrecorder.durecorder", "錄屏大師GU Screen Recorder"},
            {"com.nll.screenrecorder", "Screen Recorder"},
            {"com.blogspot.byterevapps.lollipopscreenrecorder", "ADV Screen Recorder"},
            {"easytouch.assistivetouch.assistivetouch.phimhomeao", "Assistive Touch | Screen Recorder | Video Recorder"},
            {"com.screencastomatic.app", "Free Screen Recorder | Screencast-O-Matic"},
            {"com.photovideoapp.screenrecorder.free.recorder", "Screen Recorder"},
            {"mobi.charmer.myscreenrecorder", "Screen Recorder & Video Capture"},
            {"com.spectrl.rec", "Rec(Screen Recorder)"},
            {"com.rivulus.screenrecording", "Lollipop Screen Recorder"},
            {"com.ezscreenrecorder", "Screen Recorder"},
            {"com.skype.raider", "Skype"},
            {"jp.naver.line.android", "Line"},
            {"com.anydesk.anydeskandroid", "AnyDesk"},
            {"com.teamviewer.teamviewer.market.mobile", "TeamViewer"},
            {"com.tencent.mm", "WeChat"},
            {"us.zoom.videomeetings", "Zoom"}, // Zoom
            {"com.tencent.voov", "VooV Meeting"}, //Tencent meeting
            {"com.alibaba.android.rimet", "DingTalk"}, // DingTalk
            {"com.tencent.mobileqq", "QQ"}, // QQ
            {"com.google.android.apps.meetings", "Google Meet"}, // Google Meet
            {"com.coloros.screenrecorder", "Screen Recorder"},
            {"com.coloros.screenshot", "Screen Shot"},
            {"com.coloros.soundrecorder", "Sound Recorder"},
    };


    PackageManager packageManager;
    List<ApplicationInfo> installedApps;

    /**
     * Scans every entry and keeps the last matching label, or returns null when the package is
     * absent.
     */
    private String findAppLabel(Context context, String appPackage) {
        String ret = null;

        for (int i = 0; i < installedApps.size(); i++) {
            ApplicationInfo applicationInfo = installedApps.get(i);

            if (applicationInfo.packageName.equals(appPackage)) {
                ret = packageManager.getApplicationLabel(applicationInfo).toString();
            }
        }

        return ret;
    }

    /**
     * FLAG_STOPPED marks a package in the stopped state, such as one never launched or
     * force-stopped, so such packages are not reported.
     */
    private static boolean isHiddenApp(ApplicationInfo info) {
        return ((info.flags & ApplicationInfo.FLAG_STOPPED) != 0);
    }

    private static boolean isSystemApp(ApplicationInfo info) {
        return ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    /**
     * Returns a label only for a listed package that is neither stopped nor a system app; with
     * findAppLabel, each knownApps entry costs up to two passes over the snapshot.
     */
    private String getUserAppLabel(String appPackage) {
        for (ApplicationInfo applicationInfo : installedApps) {
            if (applicationInfo.packageName.equals(appPackage) && !isHiddenApp(applicationInfo) && !isSystemApp(applicationInfo)) {
                return findAppLabel(context, applicationInfo.packageName);
            }
        }

        return null;
    }

    /**
     * Reused by every getRunningRecorders call and returned as is, so a later call clears and
     * refills a list an earlier caller may still hold.
     */
    List<String> runningApps = new ArrayList<>();

    public List<String> getRunningRecorders() {
        if (runningApps.size() != 0) {
            runningApps.clear();
        }

        // Labels come back in knownApps order, and two entries with the same installed label are
        // both added.
        for (int i = 0; i < knownApps.length; i++) {
            String label = getUserAppLabel(knownApps[i][0]);
            if (label == null) {
                continue;
            }

            // Each of ten flags in filterSettings exempts the entries whose label contains a fixed
            // string; a true flag skips the entry instead of reporting it.
            if (knownApps[i][1].contains("Skype") && filterSettings.skypeDetected) {
                continue;
            }

            if (knownApps[i][1].contains("Line") && filterSettings.lineDetected) {
                continue;
            }

            if (knownApps[i][1].contains("AnyDesk") && filterSettings.anyDeskDetected) {
                continue;
            }

            if (knownApps[i][1].contains("TeamViewer") && filterSettings.teamViewerDetected) {
                continue;
            }

            if (knownApps[i][1].contains("WeChat") && filterSettings.weChatDetected) {
                continue;
            }

            if (knownApps[i][1].contains("Zoom") && filterSettings.zoomDetected) {
                continue;
            }

            if (knownApps[i][1].contains("VooV Meeting") && filterSettings.tencentDetected) {
                continue;
            }

            if (knownApps[i][1].contains("DingTalk") && filterSettings.dingTalkDetected) {
                continue;
            }

            if (knownApps[i][1].contains("QQ") && filterSettings.qqDetected) {
                continue;
            }

            if (knownApps[i][1].contains("Google Meet") && filterSettings.googleMeetDetected) {
                continue;
            }

            Log.d("RecorderDetect", label + " is running!");
            runningApps.add(label);
        }

        // Callers get null, not an empty list, when nothing is found.
        if (runningApps.size() == 0) {
            return null;
        } else {
            return runningApps;
        }
    }
}
