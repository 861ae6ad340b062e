/*
 * Supplies dialog text in English, Traditional Chinese or Simplified Chinese, and shows Android
 * alert dialogs built from that text. The constructor reads the device locale's country into
 * languageIndex. Every later lookup uses languageIndex as the column of the labels and messages
 * tables, where each row holds one string in three languages. The show methods take row numbers,
 * or raw text for the message. All except showMessageDialog reuse one shared AlertDialog.Builder,
 * so each must reset every button it does not want. Callbacks passed in are stored in fields and
 * read only when a button is pressed.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.Locale;

public class LocalizedDialogs {
    /**
     * Column used in both tables: 0 is English, 1 is Traditional Chinese and 2 is Simplified
     * Chinese. The field is public, so any value written from outside must stay within 0 to 2, or
     * every lookup throws ArrayIndexOutOfBoundsException.
     */
    public int languageIndex;
    /**
     * Context given to every builder this object creates, held for the object's whole lifetime.
     */
    Context context;
    /**
     * Reads the default locale's country code each time it is called, independent of
     * languageIndex; for a Taiwan locale it returns "TW".
     */
    public String getCountry(){
        Locale locale = Locale.getDefault( );
        return locale.getCountry();
    }
    /**
     * Maps the default locale's country to a column, stores it in languageIndex and also returns
     * it. Only US, TW and CN are matched, and the match is case-sensitive. Any other country, such
     * as "JP" or "HK", falls back to 0, English. A change of device locale has no effect on an
     * existing object until this runs again.
     */
    public int detectLanguage(){
        Locale locale  = Locale.getDefault( );
        String country = locale.getCountry();

        // 0 = English, 1 = Traditional Chinese, 2 = Simplified Chinese
        if(country.equals("US")){
            languageIndex = 0;
        }else if(country.equals("TW")){
            languageIndex = 1;
        }else if(country.equals("CN")){
            languageIndex = 2;
        }else{
            // The English fallback keeps languageIndex within 0 to 2 for every locale, so table
            // lookups never fail on the column.
            languageIndex = 0;
        }
        return languageIndex;
    }
    /**
     * The labels and messages tables are filled by their initialisers before this body runs.
     * detectLanguage runs before any dialog can be shown, so languageIndex is set before the first
     * lookup.
     */
    public LocalizedDialogs(Context context){
        this.context = context;
        detectLanguage();
        // One builder is kept and reused by every show method except showMessageDialog. Title,
        // message, buttons and cancelable flag left by one call carry into the next unless
        // overwritten.
        dialogBuilder = new AlertDialog.Builder(context);
    }
    private AlertDialog.Builder dialogBuilder;

    //GLOBAL CALLBACK
    private ActionCallback<String> okCallback;

    /**
     * Holds the callback of the most recent confirm dialog. Calling either confirm method again
     * before the user answers replaces it, and both button listeners read this field only at click
     * time.
     */
    private ResultCallback<String> confirmCallback;
    //CALLBACK ZONE END

    public String getMessage(int index){
        // Looks up the given row in the column for the detected language; for example,
        // getMessage(12) with languageIndex 1 gives 取消. A row outside the messages table throws
        // ArrayIndexOutOfBoundsException.
        return messages[index][languageIndex];
    }
    /**
     * Shows a titled message with a single OK button, with both texts taken from messages by row.
     * It creates a fresh builder instead of the shared one, so a Cancel button or callback left by
     * an earlier confirm dialog cannot appear here.
     */
    public void showMessageDialog(int title, int message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(messages[title][languageIndex]);
        builder.setMessage(messages[message][languageIndex]);
        // Row 0 is the OK label; the empty listener means pressing it only dismisses the dialog.
        builder.setPositiveButton(messages[0][languageIndex], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        // Cancelable, so the back key or a tap outside also dismisses the dialog without calling
        // any button listener.
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same layout as showMessageDialog, but built on the shared builder, with okCallback run when
     * OK is pressed.
     */
    public void showMessageDialogWithCallback(int title, int message, ActionCallback<String> okCallback) {
        // Only one OK callback is kept. If this is called again before the first dialog's OK is
        // pressed, the field is replaced, and that earlier dialog's OK then runs the newer
        // callback, because the listener reads the field at click time.
        this.okCallback = okCallback;

        dialogBuilder.setTitle(messages[title][languageIndex]);
        dialogBuilder.setMessage(messages[message][languageIndex]);
        dialogBuilder.setNegativeButton(null, null); // no Cancel left from a confirm dialog
        dialogBuilder.setPositiveButton(messages[0][languageIndex], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LocalizedDialogs.this.okCallback.onAction();
            }
        });
        // Dismissing by the back key or an outside tap skips onAction, so the callback runs only
        // when OK itself is pressed.
        dialogBuilder.setCancelable(true);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Like showMessageDialog, but the message is the given text shown as-is rather than a table
     * row; only the title and the OK label are localised. It uses the shared builder, hence the
     * negative-button reset.
     */
    public void showTextDialog(int title, String message){
        dialogBuilder.setTitle(messages[title][languageIndex]);
        dialogBuilder.setMessage(message);
        dialogBuilder.setNegativeButton(null, null); // no Cancel left from a confirm dialog
        dialogBuilder.setPositiveButton(messages[0][languageIndex], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialogBuilder.setCancelable(true);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Raw-text counterpart of showMessageDialogWithCallback: the title is localised, the caller's
     * text is shown unchanged, and okCallback runs on OK.
     */
    public void showTextDialogWithCallback(int title, String message, ActionCallback<String> okCallback) {
        // Stored in the same field that showMessageDialogWithCallback uses, so the last call to
        // either method decides what OK runs.
        this.okCallback = okCallback;

        dialogBuilder.setTitle(messages[title][languageIndex]);
        dialogBuilder.setMessage(message);
        dialogBuilder.setNegativeButton(null, null); // no Cancel left from a confirm dialog
        dialogBuilder.setPositiveButton(messages[0][languageIndex], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LocalizedDialogs.this.okCallback.onAction();
            }
        });
        dialogBuilder.setCancelable(true);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }


    /**
     * Shows a two-button dialog: row 0, OK, calls confirmCallback.onConfirm, and row 12, Cancel,
     * calls onCancel. The Cancel button stays on the shared builder afterwards, which is why the
     * single-button methods clear it.
     */
    public void showConfirmDialog(int title, int message, ResultCallback<String> callback){
        this.confirmCallback = callback;
        dialogBuilder.setTitle(messages[title][languageIndex]);
        dialogBuilder.setMessage(messages[message][languageIndex]);
        // Positive and negative buttons are set in one chained call on the shared builder,
        // replacing any buttons from an earlier dialog.
        dialogBuilder.setPositiveButton(messages[0][languageIndex], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LocalizedDialogs.this.confirmCallback.onConfirm();
            }
        })
        .setNegativeButton(messages[12][languageIndex], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LocalizedDialogs.this.confirmCallback.onCancel();
            }
        });
        // Dismissing by the back key or an outside tap calls neither onConfirm nor onCancel.
        dialogBuilder.setCancelable(true);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }
    /**
     * Same as showConfirmDialog, except the message is the caller's text, shown untranslated. It
     * shares confirmCallback with that method, so a pending callback from either one is replaced.
     */
    public void showConfirmTextDialog(int title, String message, ResultCallback<String> callback){
        this.confirmCallback = callback;
        dialogBuilder.setTitle(messages[title][languageIndex]);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(messages[0][languageIndex], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LocalizedDialogs.this.confirmCallback.onConfirm();
            }
        })
        .setNegativeButton(messages[12][languageIndex], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LocalizedDialogs.this.confirmCallback.onCancel();
            }
        });
        dialogBuilder.setCancelable(true);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Reads labels the way getMessage reads messages. Valid rows are 0 to 7 and the column is
     * languageIndex; for example, getLabel(7) in a CN locale gives 帐号.
     */
    public String getLabel(int index) {
        return labels[index][languageIndex];
    }
    /**
     * Short UI labels, one row per label, with columns in languageIndex order: English,
     * Traditional, Simplified. final fixes only the array reference; its cells can still be
     * reassigned.
     */
    public final String labels[][] = new String[][]{
            //0
            {"LOGIN"    ,"登入"  ,"登录"},
            //1
            {"CANCEL"   ,"退出"  ,"退出"},
            //2
            {"Password" ,"密碼","密码"},
            //3
            {"New Password" ,"新密碼","新密码"},
            //4
            {"Confirm Password" ,"確認新密碼","确认新密码"},
            //5
            {"Change Password" ,"更換密碼","更换密码"},
            //6
            {"ID code" ,"認證碼","认证码"},
            //7
            {"Account" ,"帳號","帐号"},
    };

    /**
     * Dialog strings indexed by row. Callers pass row numbers directly, so inserting or reordering
     * rows shifts every later index, and each row must keep exactly three entries. Rows 28, 64 and
     * 68 span several lines but count as one row each. The numbered comments stop at the group
     * marked 69 to 72. The row after that group is 73, "Data reading error: ", and counting
     * continues from there, so Logout is row 76.
     */
    public final String messages[][] = new String[][]{
            //0
                {"OK"                                     ,"確認"     ,"确认"},
            //1
                {"Password input error!"                  ,"密碼輸入錯誤!" ,"密码输入错误!"},
            //2
                {"Password error"                         ,"密碼錯誤"  ,"密码错误"},
            //3
                {"USB disk error"                         ,"USB隨身碟錯誤","U盘错误"},
            //4
                {"USB is not authenticated!"              ,"非認證的USB隨身碟!"    ,"非认证的U盘!"},
            //5
                {"MP3 file error!"                        ,"MP3檔案錯誤!"          ,"MP3文件错误!"},
            //6
                {"MP4 file error!"                        ,"MP4檔案錯誤!"          ,"MP4文件错误!"},
            //7
                {"Searching USB..."                       ,"搜尋USB隨身碟..."      ,"搜寻U盘..." },
            //8
                {"New and confirm password not matched!"  ,"新密碼與確認密碼不相符!"  ,"新密码与确认密码不相符!"},
            //9
                {"New password change success!"           ,"新密碼更換成功!"       ,"新密码更换成功!"},
           //10
                {"The setting of password invalid!"       ,"密碼設定錯誤!"        ,"密码设定错误!"},
            //11
                {"Please input new password next login!"  ,"下次登入時請用新密碼!"  ,"下次登录时请用新密码!"},
            //12
                {"Cancel"                                 ,"取消"                      ,"取消" },
            //13
                {"Are you sure to quit?"                  ,"確定要退出嗎?"             ,"确定要退出吗?"},
            //14
                {"Prompt"                                 ,"提示"                      ,"提示"},
            //15
                {"Passwod empty!"                         ,"密碼輸入空值!"             ,"密码输入空值!"},
            //16
                {"Folder Error"                           ,"目錄錯誤"                  ,"目录错误"},
            //17
                {"Folder is not found, Select file from file explorer!"  ,"找不到目錄, 從檔案挑選器選檔!","找不到目录, 从档案挑选器选档!"},
            //18
                {"Can not get USB infomation!"            ,"無法取得USB訊息!"          ,"无法取得USB讯息!"},
            //19
                {"Can not get USB key!"                   ,"無法取得USB的key!"           ,"无法取得USB的key!"},
            //20
                {"SD card error"                          ,"SD卡錯誤"         ,"SD卡错误"},
            //21
                {"Can not get SD infomation!"             ,"無法取得SD訊息!"           ,"无法取得SD讯息!"},
            //22
                {"Can not get SD key!"                    ,"無法取得SD的key!"           ,"无法取得SD的key!"},
            //23
                {"SD is not authenticated!"               ,"非認證的SD卡!"             ,"非认证的SD卡!"},
            //24
                {"MP3 is not authenticated!"              ,"非認證的MP3!"          ,"非认证的MP3!"},
            //25
                {"MP4 is not authenticated!"              ,"非認證的MP4!"          ,"非认证的MP4!"},
            //26
                {" Continue to wait USB ready?"           ," 繼續等待USB準備好?"          ," 继续等待USB准备好?"},
            //27
                {"File format error!"                     ,"檔案格式錯誤!"            ,"档案格式错误!"},
            //28
                {"Notice: check [show SD/USB] in file selector."
                                                         ,"注意: 打開檔案選擇器中的 [顯示SD/USB]"
                                                         ,"注意: 打开文件选择器中的 [显示SD/USB]"
                                                                              },
            //29
                {"File selector"                          ,"檔案選擇器"  , "文件选择器"} ,
            //30
                {"Can not find file(s) for play!"         ,"找不到可播放的檔案!"                 ,"找不到可播放的文件!"},

            //31
                {"Account or password input error!"       ,"帳號或密碼輸入錯誤!", "帐号或密码输入错误!"},
            //32
                {"Server connect error!"                  ,"主機連線錯誤!" , "主机连线错误!"  } ,
            //33
                {"Server connect OK!"                     ,"主機連線成功!", "主机连线成功!" } ,
            //34
{"USB path error, please set it again!" , "USB隨身碟路徑錯誤, 請重新設定!"          ,"U盘路径错误, 请重新设置!"   } ,
            //35
                {"USB is found!"                          , "找到USB隨身碟!"          ,"找到U盘!"   } ,
            //36
                {"Can't find password setting!"           , "找不到密碼設定!"          ,"找不到密码设定!"   } ,
            //37
                {"Permission denied for device"           , "USB隨身碟未設定存取權限!"            ,"U盘未设定存取权限!"   } ,
            //38
                {"Can't find authentication USB setting!" , "找不到授權的USB隨身碟設定!"            ,"找不到授权的U盘设定!"   } ,
            //39
                {"USB Reading ..."                        , "讀取USB隨身碟中..."          ,"读取U盘中..."   } ,
            //40
                {"Can't find config file!"                , "無法讀取config設定檔!"          ,"无法读取config设定文件!"   } ,
            //41
                {"Can't find  password setting!"          , "無法讀取密碼設定檔!","无法读取密码设定文件!"     } ,
            //42
                {"No allowed play list!"                  , "無授權的播放清單!"             ,"无授权的播放清单!"} ,
            //43
                {"The contents of USB is old version!"    , "USB的內容是舊版的!"       ,"USB的内容是旧版的!"} ,
                //44
                {"Not allowed MP3 file!"               ,"無授權的MP3!"               ,"无授权的MP3!"} ,
            //45
                {"No tallowed MP4 file!"                  ,"無授權的MP4!"            ,"无授权的MP4!"} ,
            //46
{"USB path error, please set it again! Click 'No' to exit!" , "USB隨身碟路徑錯誤, 請重新設定! 按 '取消' 結束!"   ,"U盘路径错误, 请重新设置! 按 '取消' 结束!"} ,
            //47
                {"Video jumping..." , "影片跳轉中..."   ,"视频跳转中..."} ,
            //48
                {"Music jumping..." , "音樂跳轉中..."   ,"音频跳转中..."} ,
            //49
                {"Memory play"                ,  "記憶點播放"           ,"记忆点播放"} ,
            //50
{"Play from the last memory point?", "是否從上一次的記憶點播放?","是否从上一次的记忆点播放?"} ,
            //51
                {"File error!"                ,  "檔案錯誤!"           ,"文件错误!"} ,
            //52
                {"File format doesn't support"            , "檔案格式不支援!","文件格式不支援!"} ,
            //53

                {"PDF is not authenticated!"              ,"非認證的PDF!"          ,"非认证的PDF!"} ,
            //54
                {"Not allowed PDF file!"               ,"無授權的PDF!"               ,"无授权的PDF!"} ,
            //55
                {"Loading PDF file..."                        , "載入PDF檔案..."          ,"载入PDF文件..."   } ,
            //56
                {"PDF file error!"                ,  "PDF檔案錯誤!"           ,"PDF文件错误!"} ,
            //57
                {"Select file to play or read!"                ,  "選擇要播放的檔案!"           ,"选择要播放的文件!"} ,

            //58
                {"Loading file..."                ,  "載入檔案..."           ,"载入文件..."} ,

            //59
                {"Recorder Detected, Please 'close' and \nenter the application settings 'force stop' it!"
                                                         ,"偵測到側錄軟體, 請'關閉'並\n進入應用程式設定中'強制停止'它!"
                                                         ,"侦测到侧录软体, 请'关闭'并\n进入应用程式设定中'强制停止'它!"}


            ,
            //60
                {"Please contact customer service!",                "請聯絡客服或管理人員!"          ,"请联络客服或管理人员!"}  ,
             //61
                {"config file error","config設定檔錯誤"          ,"config设定错误"}  ,
            //62
                {"Please select USB path!"                 , "請選擇USB隨身碟路徑!"          ,"请选择U盘路径!"   } ,

            //63
            {"Back to up directory" , "回上層目錄", "回上层目录"},

            //64
            {"Please check USB is plugged in?\n" +
                    "Please check OTG is turned on?\n" +
                    "Please allow access to the USB flash drive!"
                    ,"請檢查USB是否插上?\n" +
                    "請檢查OTG是否有打開?\n"+
                    "請允許存取USB隨身碟!"
                    ,"请检查USB是否插上?\n" +
                    "请检查OTG是否有打开?\n"+
                    "请允许存取USB随身碟!"
            },
            //65
            {"Download only support Windows and MAC!"  ,"下載功能只支援 Windows 與 MAC!","下载功能只支援 Windows 与 MAC!"},
            //66
            {"Can not work during buffering..." ,"緩衝中無法使用...","缓冲中无法使用..."  },
            //67,68
            {"Playback restriction", "播放限制", "播放限制"},
            {"This account has been logged on another device, \ndo you want to change to this device?!",
                    "這個帳號同時在另一個地方登入，\n請問您是否要將它強制退出，換成這台？",
                    "这个帐号同时在另一个地方登入，\n请问您是否要将它强制退出，换成这台？"},
            //69,70,71,72
            {"Please play again later!",
                    "請稍後再播放!",
                    "请稍后再播放!"},
            {"Can't force the other party to quit, \nplease play again later!",
                    "無法將對方強制退出，\n請稍後再播放!",
                    "无法将对方强制退出，\n请稍后再播放!"},
            {"Sorry! You can only view one PDF file at a time.",
                    "對不起！您一次只能瀏覽一個PDF文件",
                    "对不起！您一次只能浏览一个PDF文件"},
            {"You cannot select both video and PDF files.",
                    "影音檔和PDF不能同時選",
                    "影音文件和PDF不能同时选"},
            {"Data reading error: ",
                    "資料讀取錯誤: ",
                    "资料读取错误: "},
            {"The data is buffering now, back to the system home page or recently apps, playback will stop!",
                    "資料正在緩衝中, 回系統主頁或最近程式列表, 播放會停止!",
                    "资料正在缓冲中, 回系统主页或最近程式列表, 播放会停止!"},
            {"Selected file is not encrypted!",
                    "選擇的檔案非加密的檔案!",
                    "选择的文件非加密的档案!"},
            {"Logout",
                    "登出",
                    "注销"},
            {"Sign in with Google",
                    "使用Google帳戶登入",
                    "使用Google帐户登入"},
            {"Sign in cancelled!",
                    "登入取消!",
                    "登入取消!"},
            {"Sign in currently in progress...",
                    "登入正在進行中...",
                    "登入正在进行中..."},
            {"Sign in failed!",
                    "登入失敗!",
                    "登入失败!"},
            {"OAuth2.0 authentication failed!",
                    "OAuth2.0認證失敗!",
                    "OAuth2.0认证失败!"},
            {"Privacy Policy",
                    "穩私權政策",
                    "稳私权政策"},
            {"Playback stop?",
                    "播放停止?",
                    "播放停止?"},
    };
}
