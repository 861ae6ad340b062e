/*
 * Shows a remote PDF after reading a trailer block from the end of the file, checking it against
 * the app's settings, and downloading the file in blocks into a cache file. onCreate takes the URL
 * and size of the current media entry from MainActivity and runs infoFetcher on a joined worker
 * thread to parse the trailer. It then copies vendor, md5 and uuid into fields that isPlayable
 * checks. When allowed, a FileSaver thread fetches 256 KiB ranges through fetchBytes and
 * downloadRange, XORs each byte with a key built from the vendor's first byte, writes tmp.pdf and
 * updates progress. progressUpdater polls progress on the main looper every 100 ms and either
 * opens the file at 100 or shows a dialog and leaves at -1; fileExisted survives recreation so a
 * finished cache file is reused.
 */
package com.prilevia.android.musicplayer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.core.ActionCallback;
import app.core.LocalizedDialogs;
import app.core.ResultCallback;
import androidx.documentfile.provider.DocumentFile;

public class PdfActivity2 extends Activity {
	/**
	 * URL of the current media entry, set in onCreate and read by infoFetcher through the field
	 * rather than a parameter.
	 */
	String url;
    private ImageView watermarkIcon;
    PDFView pdfView;
    public String uuid;
    public String md5;
    public String vendor;
    public CptkInfo cptkInfo;
    /**
     * Written by FileSaver's thread and read by progressUpdater on the main thread: 0 to 99 while
     * downloading, 100 when the file is complete, -1 on failure.
     */
    public int progress=0;
    /**
     * Size from the media entry; used to locate the trailer, to bound the block loop and to
     * compute the percentage.
     */
    private long fileSize;
    /**
     * "Yes" only after tmp.pdf has been written completely; "No" on a fresh start.
     */
    public String fileExisted;
    public Thread downloadThread;
    private LocalizedDialogs stringHelper;
    public Uri localUri;
    public TextView loadingText;
    public ProgressBar progressBar;
    /**
     * Each run reschedules itself 100 ms later until progress reaches 100 or -1, so one posting
     * starts one polling chain.
     */
    private final Runnable progressUpdater = new Runnable(){
		@Override
		public void run() {
			if (progress == -1) { // the download failed: said, then left
				stringHelper.showMessageDialogWithCallback(56, 51, () -> returnToMain());
			} else if (progress!=100) {
				loadingText.setText(progress+"%");
				(new Handler(Looper.getMainLooper())).postDelayed(progressUpdater, 100);	
			}
			else {
				// Download finished: the loading indicators go and the cached file's Uri is handed
				// to the PDF view chain.
				loadingText.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				pdfView.B(localUri).f(0).h(10).g();
			}
		}
    };
    
    /**
     * Decodes the image behind the document's Uri and scales it to the screen: in landscape it is
     * stretched to full width and height, otherwise it takes the screen width and keeps its
     * aspect. Example: a 1080x2340 screen and a 400x200 image give scale 0.5 and 1080x540. Returns
     * null when the Uri cannot be opened.
     */
    private Drawable loadWatermark(DocumentFile doc) {
    	BitmapDrawable bd;
		Bitmap bitmapOrg,scaledbitmap=null;
		int w, h,newW,newH;
		float scale;
		InputStream in;

    	DisplayMetrics metrics = getResources().getDisplayMetrics();
		newW=metrics.widthPixels;
		newH=metrics.heightPixels;
		Uri uri=doc.getUri();
		try
		{
			in = getContentResolver().openInputStream(uri);
			bitmapOrg = BitmapFactory.decodeStream(in);
			if (newW > newH) 
				scaledbitmap=Bitmap.createScaledBitmap(bitmapOrg, newW,newH, false);
			else {
				w = bitmapOrg.getWidth();
				h = bitmapOrg.getHeight();
				scale = ((float) h/w);
				newH = (int) (newW * scale);
				scaledbitmap=Bitmap.createScaledBitmap(bitmapOrg, newW,newH, false);
			}
			bd=new BitmapDrawable(getResources(),scaledbitmap);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return null;
		}
		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bd;
	}
    /**
     * Runs downloadRange on a new thread and blocks until it ends, returning the inclusive range
     * start..end as a full array, or null if the read came up short or the wait was interrupted.
     */
    private byte[] fetchBytes(final String url,final long start,final long end) {
		Thread loadThread;
    	
    	class RangeFetcher implements Runnable {
    		volatile private byte[] data; // Store the result
            volatile private long start,end;
            volatile private String url;
            
            public byte[] getData() {
            	return data;
            }
            public void setRange(long start,long end) {
            	this.start=start;
            	this.end=end;
            }
            public void setUrl(String url) {
            	this.url=url;
            }
    		@Override
			public void run() {
				try {
					// Both ends are inclusive, so 0..262143 needs 262144 bytes.
					this.data =new byte[(int)(this.end-this.start+1)];
					// a failed or short read is no block
					if (downloadRange(this.url,this.start,this.end,this.data) != this.data.length) this.data = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
    	RangeFetcher rf=new RangeFetcher();
        loadThread=new Thread(rf);
    	rf.setUrl(url);
    	rf.setRange(start,end);
    	loadThread.start();
        byte[] results;
		try {
			loadThread.join();  // Wait for the thread to complete
			results= rf.getData();
		} catch (Exception e) {
			results=null;
			Log.d("HttpPdfActivity", "GetFileData error:" + e.getMessage());
		}
        return results;
	}
	/**
	 * Runs infoFetcher on its own thread and waits, so cptkInfo is set, or left null, by the time
	 * this returns.
	 */
	private void fetchFileInfo(String url) {
        Thread loadThread=new Thread(this.infoFetcher);
    	loadThread.start();
       	try {
			loadThread.join();  // Wait for the thread to complete
		} catch (Exception e) {
			Log.d("HttpDataSource", "GetFileInfo error:" + e.getMessage());
		}
	}
    /**
     * Downloads fileSize bytes block by block into path and reports through progress; it reads
     * vendor, so loadCachedInfo must have filled it first.
     */
    class FileSaver implements Runnable {
        private String path,url; 
        public void setPaths(String url,String path) {
        	this.url=url;
        	this.path=path;
        }
		@Override
		public void run() {
			File file = new File(path);
			OutputStream output;
			final long blockSize=256*1024;
			byte[] buffer=null;
			long start,end;
			long curr;

			Log.d("HttpDataSource", "Save as:"+path);
	        // The earlier cache file is removed so writing starts from an empty file.
	        if(file.exists())  //文件存在  
	            file.delete();
			try {
				output = (OutputStream) new FileOutputStream(file);
				curr=fileSize;  //File size
				start=0;
				// The first block ends at the file's last byte when the file is smaller than a
				// block, e.g. 100000 bytes gives end 99999.
				end=(fileSize < blockSize) ? (fileSize - 1):(blockSize-1);
		    	// Only the low eight bits of key matter in the byte XOR below; an empty vendor
		    	// throws here, which the catch turns into progress -1.
		    	int key=(int) (vendor.getBytes()[0] ^ (byte) 0xe1);
				// curr counts remaining bytes down by whole blocks. For 600000 bytes the blocks
				// are 0-262143, 262144-524287 and 524288-599999 (clamped), and curr goes 600000,
				// 337856, 75712, then below zero.
				while (curr>0) {
					buffer = fetchBytes(url,start,end);
					if (buffer == null) throw new IOException("bytes " + start + "-" + end + " not read");
					for (int i = 0; i < buffer.length; i++) 
						buffer[i] = (byte) (buffer[i] ^ key);
					output.write(buffer, 0, (int) (end - start + 1));
			        // The last block gives 599999*100/600000 = 99, so 100 is reached only after
			        // the loop, once every block is written.
			        progress = (int) (end * 100 / fileSize);
			        start = start + blockSize;
			        end = end + blockSize;
			        if (end >= (fileSize - 1)) end = fileSize - 1;
			        curr=curr-blockSize;
				}
				progress=100;
		        output.flush();  
		        output.close();  
				// Marks the cache as complete so a recreated activity opens it instead of
				// downloading again.
				fileExisted="Yes";
		    } catch (Exception e) {
		        // Handle exceptions
		        Log.d("HttpPdfActivity", "download error", e);
		        // progressUpdater sees -1 and shows the failure dialog.
		        progress = -1;
		    }
		}
    }
	/**
	 * Parses the trailer into the activity's cptkInfo field; run on a joined thread by
	 * fetchFileInfo.
	 */
	private final Runnable infoFetcher = new Runnable() {
		// Use bitwise shifting to convert big-endian bytes to long
		private long bytesToLong(byte[] bytes) {
			// Four bytes give a 32-bit value; any other length is read as eight bytes. Example:
			// {0,0,1,0} gives 256.
			if (bytes.length == 4)
				return (((long) bytes[0] & 0xff) << 24) | (((long) bytes[1] & 0xff) << 16) |
						(((long) bytes[2] & 0xff) << 8) | ((long) bytes[3] & 0xff);
			else
				return (((long) bytes[0] & 0xff) << 56) | (((long) bytes[1] & 0xff) << 48) |
						(((long) bytes[2] & 0xff) << 40) | (((long) bytes[3] & 0xff) << 32) |
						(((long) bytes[4] & 0xff) << 24) | (((long) bytes[5] & 0xff) << 16) |
						(((long) bytes[6] & 0xff) << 8) | ((long) bytes[7] & 0xff);
		}

		// The block ends at the file's end: "CPTK", 16 vendor bytes and 3 agent bytes (both XORed
		// with 0xe1), then a 32-byte md5 or a 13-byte uuid at offset 23, followed by the 4-byte
		// length. Returns null on a short read, a bad length or a wrong tag.
		private CptkInfo readCptkInfo(String url, long fileSize) {
			long offset, c;
			int i, n, blocksize;
			byte[] cptkLen = new byte[4];
			byte tag[];
			String s;

			// The last 4 bytes of the file give the length of the CPTK block in front of them
			offset = fileSize - 4;
			c = fileSize - 1;
			n = downloadRange(url,offset, c, cptkLen);
			if (n == 4)
				c = bytesToLong(cptkLen);
			else
				c = 0;
			// Rejects lengths that would start the block before the file or overflow the array
			// size. Example: fileSize 1000 and c 100 give offset 896 and blocksize 104, read as
			// bytes 896..999.
			if (c < 0 || c > offset || c > Integer.MAX_VALUE - 4)
				return null;
			offset = offset - c;
			blocksize = (int) c + 4;
			byte[] cptk = new byte[blocksize];
			n = downloadRange(url,offset, (fileSize - 1), cptk);
			if (n == blocksize) {
				CptkInfo cptkInfo = new CptkInfo();
				tag = new byte[4];
				System.arraycopy(cptk, 0, tag, 0, 4);
				s = new String(tag);
				if (s.equals("CPTK")) {
					tag = new byte[16];
					System.arraycopy(cptk, 4, tag, 0, 16);
					for (i = 0; i < 16; i++)
						tag[i] = (byte) (tag[i] ^ 0xe1);
					cptkInfo.vendor = new String(tag);
					tag = new byte[3];
					System.arraycopy(cptk, 20, tag, 0, 3);
					for (i = 0; i < 3; i++)
						tag[i] = (byte) (tag[i] ^ 0xe1);
					cptkInfo.agent = new String(tag);
					// Only one of md5 and uuid is filled; the other stays null, which isPlayable
					// uses to choose its check.
					if (MainActivity.settings.deviceIdType == MainActivity.DeviceIdType.MD5) {
						tag = new byte[32];
						System.arraycopy(cptk, 23, tag, 0, 32);
						cptkInfo.md5 = new String(tag);
					} else {
						tag = new byte[13];
						System.arraycopy(cptk, 23, tag, 0, 13);
						cptkInfo.uuid = new String(tag);
					}
					Log.d("HttpPDF", "TAG:[CPTK]) vendor(" + cptkInfo.vendor + ") angent(" + cptkInfo.agent + ") md5(" + cptkInfo.md5 + ") uuid(" + cptkInfo.uuid + ")"); 
					return cptkInfo;
				} else {
					return null;
				}
			} else
				return null;
		}
		@Override
		public void run() {
			try {
				cptkInfo = readCptkInfo(url,fileSize);
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
	};
	
	// 從URL讀取0~N範圍的位元組
	private int downloadRange(String url,long start,long end,byte[] ba) 
	{
	    // Requests the inclusive range with an HTTP Range header and an empty Accept-Encoding so
	    // the body arrives uncompressed, then reads until ba holds end-start+1 bytes or the stream
	    // ends. Returns the count read, or 0 for another status or an IOException.
	    try {
	    	URL u=new URL(url);
		    HttpURLConnection con = (HttpURLConnection) u.openConnection();
		    con.setRequestProperty("Accept-Encoding", "");
	        con.setRequestProperty("Range", "bytes=" + start + "-" + end);
	        con.connect();			// 执行Http请求操作
	        long actualSize=0;
	        long bytesToRead;
		    int code = con.getResponseCode();
		    // a whole-file answer (200) holds the range only when the range starts the file
		    if ((code == HttpURLConnection.HTTP_OK && start == 0) || code == HttpURLConnection.HTTP_PARTIAL)	// 正确回送状态了
		    {
				// 执行read()函数，读取socket连接回送的数据，转入内存缓冲区数组，进行交互处理
	            InputStream is = con.getInputStream();
	            // ba must hold at least this many bytes.
	            bytesToRead = end-start+1;
	            actualSize = 0;
	            while (actualSize < bytesToRead) {
	                // A single read may return fewer bytes than asked, hence the loop.
	                long bytesRead = is.read(ba,(int)actualSize,(int)(bytesToRead-actualSize));
	                if (bytesRead <= -1) {
	                	// Either way the loop stops and the partial count is returned; callers
	                	// compare it with the length they asked for.
	                	if (start+actualSize==this.fileSize) 
		                    Log.d("HttpDataSource", "GetURLdata("+start+"~"+end+") error: end of file!");
	                	else
		                    Log.d("HttpDataSource", "GetURLdata("+start+"~"+end+") error: "+bytesToRead+"/"+actualSize);
	                	break;
	                }
	                actualSize += bytesRead;
	            }
	            con.disconnect();	// 关闭URL连接
	        }
	        return (int)actualSize;
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
		return 0;
	}	
    /**
     * Finishes with RESULT_CANCELED and extras that send MainActivity back home.
     */
    private void returnToMain()
    {
        Intent returnIntent = new Intent(this,MainActivity.class);
        returnIntent.putExtra("EXIT","YES");
        returnIntent.putExtra("PLAYSTATE", "HOME");
    	setResult(RESULT_CANCELED, returnIntent);
    	finish();    	
    }
	/**
	 * noHeader skips every check. With an md5, usbVersion 5, 8 or 12 compares it to md5Key, 4
	 * compares it to optionIniKey, and any other version refuses. A uuid alone passes, and neither
	 * refuses.
	 */
	private boolean isPlayable() {
		if (MainActivity.appOptions.noHeader) return true;
		if (md5 != null) {
			switch (MainActivity.settings.usbVersion) {
			case 5, 8, 12:
				if (md5.equals(MainActivity.md5Key)) return true;
				break;
			case 4:
				if (md5.equals(MainActivity.optionIniKey)) return true;
				break;
			}
		} else if (uuid != null)
			return true;
		return false;
	}

	/**
	 * With no known size nothing is fetched and false is returned. Otherwise it blocks on the
	 * trailer read and copies its fields, returning false when no trailer was found.
	 */
	private boolean loadCachedInfo(String url) {
		if (this.fileSize>0) {
			this.fetchFileInfo(url);
			if (this.cptkInfo!=null) {
				this.vendor = this.cptkInfo.vendor;
				String agent = this.cptkInfo.agent;
				this.md5 = this.cptkInfo.md5;
				this.uuid = this.cptkInfo.uuid;
				return true;
			}
		}
		return false;
	}
    @Override
	 protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE);// 防止截屏，錄影
        // A saved "Yes" from an earlier instance skips the download.
        if (savedInstanceState != null) {
            fileExisted=savedInstanceState.getString("FileExisted");
        }
        else
        	fileExisted="No";
        getBaseContext();
        setContentView(R.layout.pdf);
        getLayoutInflater().inflate(R.layout.pdf,null); 
        pdfView=findViewById(R.id.pdfView);
        stringHelper=new LocalizedDialogs(this);
        // The current entry is the one playOrder lists at currentIndex.
        url=MainActivity.mediaFiles.get(MainActivity.playOrder.get(MainActivity.currentIndex)).filePath;
        fileSize=MainActivity.mediaFiles.get(MainActivity.playOrder.get(MainActivity.currentIndex)).fileSize;
        loadingText=findViewById(R.id.loading);
        loadingText.setText(stringHelper.getMessage(55));
        progressBar=findViewById(R.id.progressBar2);  
        // The watermark image is shown only when both remote use and watermarks are enabled.
        if (MainActivity.settings.allowRemote&&(MainActivity.settings.watermarkEnabled)) {
	        watermarkIcon=findViewById(R.id.watermarkicon);
	        if (MainActivity.watermarkDoc!=null) watermarkIcon.setImageDrawable(loadWatermark(MainActivity.watermarkDoc));
        }
 		try {
 			if (loadCachedInfo(url)) {
 		        if (isPlayable()) {
 		 			if (url!=null) {
 			 			// The path is fixed, so each document overwrites the previous cache file.
 			 			String path=getBaseContext().getCacheDir().getPath()+"/tmp.pdf";
 		     			localUri=Uri.fromFile(new File(path));
 						TextView watermark=findViewById(R.id.watermark);
 		         		if (MainActivity.settings.allowRemote)
 		     				watermark.setText(MainActivity.settings.customWatermark?MainActivity.pendingPath:MainActivity.userInfo.userId);
 		        		else watermark.setVisibility(View.INVISIBLE);
 		        		// progressUpdater is posted before the thread starts; its first check runs
 		        		// 100 ms later.
 		        		if (fileExisted.equals("No")) {
 							FileSaver fs=new FileSaver();
 							fs.setPaths(url,path);
 							this.downloadThread=new Thread(fs);
 					       	(new Handler(Looper.getMainLooper())).postDelayed(progressUpdater, 100);		
 					    	downloadThread.start();		
 					    	Toast.makeText(getBaseContext(),stringHelper.getMessage(55),Toast.LENGTH_LONG).show();
 		        		}
 		        		else {
 							// The cached file is complete, so it opens at once.
 							progress=100;
 		    				loadingText.setVisibility(View.INVISIBLE);
 		    				progressBar.setVisibility(View.INVISIBLE);
 		       				pdfView.B(localUri).f(0).h(10).g();
 		        		}
 		 			}
 		        }
 		        else {
 				   	 // Trailer found but isPlayable refused.
 				   	 stringHelper.showMessageDialogWithCallback(56, 54, new ActionCallback<String>() {
 				        @Override
 				        public void onAction() {
 				            returnToMain();
 				        }
 				    });
 		        }
 			}
 			else {
 			   	 // No size or no valid trailer.
 			   	 stringHelper.showMessageDialogWithCallback(56, 56, new ActionCallback<String>() {
			        @Override
			        public void onAction() {
			            returnToMain();
			        }
			    });
 			}
 		}
		catch(Exception e)
		{
		   	 // Any exception from the steps above shows its message and then leaves.
		   	 stringHelper.showTextDialogWithCallback(56, e.getMessage(), new ActionCallback<String>() {
		        @Override
		        public void onAction() {
		            returnToMain();
		        }
		    });
		}
    }
    
    @Override
	protected void onPause() 
    {
    	super.onPause();
    }
    
    @Override
    protected void onResume() 
    {
        super.onResume();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving fileExisted lets a recreated activity reuse a finished download.
        outState.putString("FileExisted",fileExisted);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back only opens a confirmation; returnToMain runs on confirm, and false is returned for
        // every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d("HttpPdfActivity","监控返回键");
            stringHelper.showConfirmDialog(14, 83, new ResultCallback<String>() {
                @Override
                public void onCancel() {
                    return;
                }
 
                @Override
                public void onConfirm() {
                    returnToMain();  // 确认
                }
            });
 
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            Log.d("HttpPdfActivity","监控菜单键");
        }
        return false;
 
    }

    /**
     * Filled by readCptkInfo, with md5 or uuid left null depending on the device id type.
     */
    class CptkInfo {
        String vendor;
        String agent;
        String uuid;
        String md5;
    }
}
