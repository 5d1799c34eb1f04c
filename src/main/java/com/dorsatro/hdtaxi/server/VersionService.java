/*
 * Downloads an update package from the URL in the start intent, shows its progress in an ongoing
 * notification, and opens the package installer once the file is complete. onStart creates a
 * DownloadUtil AsyncTask, which writes into app-private storage and resumes from the existing file
 * length with an HTTP Range request. A watcher thread publishes progress once a second and drops a
 * stalled connection so the retry loop reconnects. Progress and pause/stop requests pass between
 * the service, the handler and the task through VersionUpdateUtil.loading_process,
 * VersionUpdateUtil.opCode and the local opCode copy.
 */
package com.dorsatro.hdtaxi.server;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsatro.hdtaxi.R;
import com.dorsatro.hdtaxi.util.VersionUpdateUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * APP更新服务
 */
@SuppressLint("HandlerLeak")
public class VersionService extends Service{
	
	/**
	 * Current download task; each start intent that carries a URL replaces it.
	 */
	private DownloadUtil downLoadUtil;
	private NotificationManager notificationMrg ;//消息通知管理器
	/**
	 * Last loading_process value drawn, so the handler redraws only when progress has increased.
	 */
	private int old_process = 0;//上一次的进度
	/**
	 * Set in onCreate and cleared by the handler's first worker thread; while true, the
	 * notification adds sound and vibration.
	 */
	private boolean isFirstStart = false;//是否第一次启动服务
	/**
	 * Copied from VersionUpdateUtil.opCode in onProgressUpdate and read by the download loops
	 * between steps.
	 */
	private int opCode = 0;//0：开始下载  1：暂停下载 2：停止下载
	
	@Override
	public void onCreate() {
		super.onCreate();
		isFirstStart = true;
		//初始化系统级消息通知管理器
		notificationMrg = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Calls handleMessage directly to start the progress loop: each pass starts a thread that
		// posts another message, so the handler keeps running until loading_process passes 99.
		mHandler.handleMessage(new Message());
	}

	@Override
	public void onStart(Intent intent, int startId) {
		try {
			// An intent without a downloadUrl extra starts no download.
			String url = intent.getStringExtra("downloadUrl");
			if(url!=null){
				downLoadUtil = new DownloadUtil(VersionService.this, url);
				downLoadUtil.execute();
			}
		} catch (Exception e) {
			Log.e("VersionService==>", e.getMessage());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public VersionService getUpdateService(){
		return this;
	}

	/******************************************业务方法区域*****************************************************/
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Above 99 means 100%, so the notification with id 0 is removed and the service stops
			// itself.
			if(VersionUpdateUtil.loading_process>99){
				notificationMrg.cancel(0);//取消消息通知
				stopSelf();//停止服务
			}else{
				if(VersionUpdateUtil.loading_process>old_process){//当更新进度增加才更新图形界面，否则不更新
					displayNotificationMessage(VersionUpdateUtil.loading_process);
				}
				// Posting a fresh message from a new thread schedules the next pass on the
				// handler's looper.
				new Thread(){
					@Override
					public void run() {
						isFirstStart = false;
						Message msg = mHandler.obtainMessage();
						mHandler.sendMessage(msg);
					}
				}.start();
				// Recorded after the comparison above, so the next pass redraws only if progress
				// has moved further.
				old_process = VersionUpdateUtil.loading_process;//更新当前进度位置
			}
		}
	};

	/**
	 * 处理显示更新图形界面
	 * @param i 当前进度百分比
	 */
	private void displayNotificationMessage(int i){
		Intent intent = new Intent(VersionService.this,this.getClass());
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(VersionService.this, 0, intent, 0);
		
		Notification notification = new Notification(R.drawable.ic_launcher,"更新提示",System.currentTimeMillis());
		// The notification alerts on the first display, and again once progress passes 97%.
		if(isFirstStart){
			notification.defaults|=Notification.DEFAULT_SOUND;//默认声音
			notification.defaults|=Notification.DEFAULT_VIBRATE;//默认振动
		}else{
			if(VersionUpdateUtil.loading_process>97){
				notification.defaults|=Notification.DEFAULT_SOUND;//默认声音
				notification.defaults|=Notification.DEFAULT_VIBRATE;//默认震动
			}
		}
		// Ongoing, so the user cannot swipe the notification away while the download runs.
		notification.flags|=Notification.FLAG_ONGOING_EVENT;
		
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_version);
		contentView.setTextViewText(R.id.n_title, "升级提示");
		contentView.setTextViewText(R.id.n_text, "当前进度："+i+"% ");
		// Determinate bar: maximum 100, current value i.
		contentView.setProgressBar(R.id.n_progress, 100, i, false);
		
		notification.contentView = contentView;
		notification.contentIntent = contentIntent;
	
		// Id 0 replaces the previous progress notification; the same id is cancelled on finish,
		// error or stop.
		notificationMrg.notify(0, notification);
	}
	
	/******************************************下载区域*****************************************************/
	class DownloadUtil extends AsyncTask<String, Integer, Integer>{
		/**
		 * Result codes returned by downloadExecute and download, stored in responseCode and
		 * switched on in onPostExecute; codes 203 to 207 also serve as values of running.
		 */
		public static final int DOWN_SUCCEED = 200;//下载成功
		public static final int DOWN_ERROR = 201;//下载错误
		public static final int DOWN_PAUSE = 202;//下载暂停
		public static final int DOWN_STOP = 203;//下载停止
		public static final int DOWN_WAIT = 204;//下载等待
		public static final int DOWNLOADED = 205;//下载完成
		public static final int DOWNING = 206;//下载中
		public static final int NODOWNING = 207;//下载未开始
		
		private ProgressBar progressBar;//进度条
		private TextView tv;
		private Context context;

		/**
		 * Read buffer size in bytes.
		 */
		private int downloadBlock = 1024;//下载分块大小
		private String downloadUrl;//下载地址
		private String downloadPath;//下载路径
		private String fileName;//下载文件名
		/**
		 * Taken from Content-Length on the first request.
		 */
		private int fileSize = 0;//文件大小
		/**
		 * Starts at the existing file length, so an interrupted download resumes.
		 */
		private int downloadSize = 0;//已下载大小
		/**
		 * downloadSize at the previous speed sample.
		 */
		private int preLength = 0;//前一次下载长度
		private int progress = 0;//下载进度百分比
		private float speed = 0;//下载速度
		private int responseCode = 0;//请求状态

		private File saveFile = null;
		/**
		 * Time the last chunk arrived; 0 means no data yet in this attempt, so the watcher does
		 * not time it out.
		 */
		private long timecode = 0;
		private int timeout = 5000;	//超时时间为5秒
		/**
		 * Starts the retry loop in doInBackground; the watcher sets it again when data stalls.
		 */
		private boolean reset = true; //是否重置下载
		/**
		 * Shared with the watcher thread so it can disconnect a stalled transfer.
		 */
		HttpURLConnection http = null;
		public int running = -1;//状态
		private long currTime = 0;
		
		public DownloadUtil(Context context, String downloadUrl){
			Log.i("downloadUrl", downloadUrl+"-----------------------------------------------------------------");
			this.context = context;
			this.downloadUrl = downloadUrl;
			
			Log.i("versionService", downloadUrl);
			
			// 下载到应用私有目录，其他应用无法替换安装包；目录需可进入，安装程序才能读取
			downloadPath = context.getFilesDir().getAbsolutePath()+"/hdtaxi_download";
			try {
				File dir = new File(downloadPath);
				if(!dir.isDirectory()) dir.mkdirs();
				dir.setExecutable(true, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// Keeps the leading slash, e.g. ".../app.apk" gives "/app.apk", which
			// File(downloadPath, fileName) still joins into one path.
			fileName = downloadUrl.substring(downloadUrl.lastIndexOf("/"), downloadUrl.length());
			
			saveFile = new File(downloadPath , fileName);
			if(!saveFile.exists()) {
				try {
					saveFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Resume offset: an existing partial file gives its length, a newly created one gives
			// 0.
			downloadSize = (int) saveFile.length();
			running = DownloadUtil.DOWN_WAIT;
		}

		@Override
		public void onPostExecute(Integer result) {
			super.onPostExecute(result);
			//成功，失败，停止/暂停需要另外处理
			switch (responseCode) {
			case DOWN_SUCCEED:
				notificationMrg.cancel(0);
				//安装（安装程序以其他用户身份读取安装包）
				new File(downloadPath,fileName).setReadable(true, false);
				Intent intent = new Intent();  
			    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        intent.setAction(Intent.ACTION_VIEW);  
		        intent.setDataAndType(Uri.fromFile(new File(downloadPath,fileName)),  
		                        "application/vnd.android.package-archive");  
		        context.startActivity(intent);
		        stopSelf();//停止服务
				break;
			case DOWN_ERROR:
				notificationMrg.cancel(0);//取消消息通知
				Toast.makeText(VersionService.this, "更新程序下载出错", Toast.LENGTH_SHORT).show();
				stopSelf();//停止服务
				break;
			case DOWN_PAUSE:
				Toast.makeText(VersionService.this, "更新程序下载暂停", Toast.LENGTH_SHORT).show();
				break;
			case DOWN_STOP:
				Toast.makeText(VersionService.this, "更新程序下载停止", Toast.LENGTH_SHORT).show();
				notificationMrg.cancel(0);//取消消息通知
				stopSelf();//停止服务
				break;
			default:
				break;
			}
			running = DOWNLOADED;
		}

		@Override
		public void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Pause and stop requests reach the download loops only through this copy, made on
			// each progress publish.
			VersionService.this.opCode = VersionUpdateUtil.opCode;
			displayNotificationMessage(values[0]);
			
		}

		@Override
		public Integer doInBackground(String... params) {
			// opCode is checked once here; a pause or stop request already pending skips the
			// download entirely.
			if(opCode==0){
				running = DOWNING;
				publishProgress(0);
				//监控线程：超时断开连接以便重新下载，并每秒刷新进度
				new Thread(){
					public void run() {
						// 计时开始
						currTime = System.currentTimeMillis();
						while (opCode==0 && DOWNING == running) {
							if (System.currentTimeMillis() - currTime >= 1000) {
								// 超过指定时间未收到数据，则断开连接并标记重新下载
								if (timecode>0&&(System.currentTimeMillis()-timecode > timeout)) {
									try {
										if(http!=null) http.disconnect();	//关闭旧的连接
									} catch (Exception e) {
										e.printStackTrace();
									}
									reset = true;
								} 
								initSpeed();
								if (progress > -1&&!Thread.currentThread().isInterrupted()&&opCode==0) {
									publishProgress(progress);
								}
								currTime = System.currentTimeMillis();
							} 
						}
					};
				}.start();
				// Each attempt clears reset and timecode; only the watcher can set reset again,
				// and the next attempt resumes from the current file length.
				while (reset) {
					reset = false;
					timecode = 0;
					responseCode = downloadExecute(downloadUrl);
				}
			}else if(1==opCode){
				responseCode = DOWN_PAUSE;
			}else if(2==opCode){
				responseCode = DOWN_STOP;
			}
			running = DOWNLOADED;
			return responseCode;
		}

		// 计算下载速率（KB/s）
		private void initSpeed() {
			// Bytes gained since the last sample: 20480 to 71680 gives 51200 / 1024 = 50.0,
			// rounded to one decimal place.
			speed = (downloadSize - preLength) / 1024.0F;
			preLength = downloadSize;
			speed = Math.round(speed * 10) / 10.0F;// 截位
		}
		
		/**
		 * 获取文件大小并执行下载
		 *
		 */
		public int downloadExecute(String path) {
			if(path==null||"".equals(path)) {//下载地址为空
				return DOWN_ERROR;
			}else{
				OutputStream outStream = null;
				HttpURLConnection conn = null;
				String pause = "pause";
				String stop = "stop";
				try {
					if(saveFile==null) {
						return DOWN_ERROR;
					}
					
					URL url = new URL(path);
					
					// Pause and stop are checked between steps and raised as RuntimeExceptions
					// carrying a marker message, which the catch maps to DOWN_PAUSE or DOWN_STOP.
					if(1==opCode) throw new RuntimeException(pause);
					if(2==opCode) throw new RuntimeException(stop);
					
					conn = (HttpURLConnection) url.openConnection();					
					conn.setConnectTimeout(5000);
					conn.setRequestProperty("Accept", "*/*");
					conn.setRequestProperty("Accept-Language", "zh-CN");
					conn.setRequestProperty("Referer", path);
					conn.setRequestProperty("Charset", "UTF-8");
					conn.setRequestProperty("Connection", "Keep-Alive");
					conn.setRequestMethod("GET");
					
					if(1==opCode) throw new RuntimeException(pause);
					if(2==opCode) throw new RuntimeException(stop);
					conn.connect();
					if(1==opCode) throw new RuntimeException(pause);
					if(2==opCode) throw new RuntimeException(stop);
					
					// This request only reads the size and is then closed; download opens a second
					// connection for the data. A non-200 response falls through to DOWN_ERROR.
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						// 文件大小
						fileSize = conn.getContentLength();
						if (fileSize <= 0) throw new RuntimeException("Unkown file size ");

						// 关闭连接
						if (conn != null) {
							conn.disconnect();
							conn = null;
						}
						
						if(1==opCode) throw new RuntimeException(pause);
						if(2==opCode) throw new RuntimeException(stop);
						return download(path, pause, stop);
					}else{
						// 关闭连接
						if (conn != null) {
							conn.disconnect();
							conn = null;
						}
					}
				}catch(RuntimeException e){
					e.printStackTrace();
					if(stop.equals(e.getMessage())) {//如果是停止了，就以停止状态来退出
						return DOWN_STOP;
					}else if(pause.equals(e.getMessage())) {//如果是暂停任务
						return DOWN_PAUSE;
					}else{
						return DOWN_ERROR;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return DOWN_ERROR;
				} finally {
					if (outStream != null) {
						try {
							outStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (conn != null) 	conn.disconnect();
				}
			}
			return DOWN_ERROR;
		}

		private int download(String path, String pause, String stop) {
			// A file already at full size needs no request and reports DOWN_SUCCEED.
			if (fileSize > downloadSize) {
				if(saveFile==null) {
					return DOWN_ERROR;
				}
				
				InputStream inStream = null;
				RandomAccessFile rfile = null;
				int start = 0;
				URL url;
				try {
					// 文件不存在则创建
					if (!saveFile.exists()) saveFile.createNewFile();
	
					url = new URL(path);
					http = (HttpURLConnection) url.openConnection();
					http.setConnectTimeout(5000);
					http.setRequestProperty("Accept", "*/*");
					http.setRequestProperty("Accept-Language", "zh-CN");
					http.setRequestProperty("Referer", url.toString());
					http.setRequestProperty("Charset", "UTF-8");
					if (downloadSize > 0) {
						// Resumes one byte back and rewrites it, e.g. 4096 bytes on disk and
						// fileSize 10000 give Range bytes=4095-9999 and seek(4095).
						start = downloadSize - 1;
						int end = fileSize - 1;
						http.setRequestProperty("Range", "bytes=" + start + "-" + end);// 设置获取实体数据的范围
					}
					http.setRequestProperty("Connection", "Keep-Alive");
	
					http.setRequestMethod("GET");
					
					if(1==opCode) throw new RuntimeException(pause);
					if(2==opCode) throw new RuntimeException(stop);
					inStream = http.getInputStream();
					
					if(1==opCode) throw new RuntimeException(pause);
					if(2==opCode) throw new RuntimeException(stop);
					byte[] buffer = new byte[downloadBlock];
					
					//访问该文件的模式，“r”为只读，“rw”为读写，“rws”为实时读写，表示对文件的内容或元数据的每个更新都同步写入到底层设备。
					//“rwd”，表示对文件内容的更新同步写入到底层设备
					rfile = new RandomAccessFile(saveFile, "rwd");

					// 参数start是文件开始下载的位置
					rfile.seek(start);
					// 下载...
					while ((start = inStream.read(buffer, 0, downloadBlock)) != -1) {
						rfile.write(buffer, 0, start);
						// 每次接收到包数据更新时间戳
						timecode = System.currentTimeMillis();
						
						// Size comes from the file length, which stays right after the overlapping
						// first byte is rewritten.
						downloadSize = (int) rfile.length();
						// Long arithmetic keeps downloadSize * 100 within range for files over
						// about 21 MB; e.g. 5000 of 10000 bytes gives 50.
						progress = (int) ((long) downloadSize * 100 / fileSize);
						// The handler reads this static value to redraw and to stop the service at
						// 100.
						VersionUpdateUtil.loading_process = progress;
						
						if(1==opCode) throw new RuntimeException(pause);
						if(2==opCode) throw new RuntimeException(stop);
					}
					//下载完成，返回成功状态
					return DOWN_SUCCEED;
				}catch(RuntimeException e){
					e.printStackTrace();
					if(stop.equals(e.getMessage())) {//如果是停止了，就以停止状态来退出
						return DOWN_STOP;
					}else if(pause.equals(e.getMessage())) {//如果是暂停任务
						return DOWN_PAUSE;
					}else {
						return DOWN_ERROR;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return DOWN_ERROR;
				} finally {
					if (inStream != null) {
						try {
							inStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (rfile != null) {
						try {
							rfile.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// Cleared so the watcher does not disconnect a finished connection.
					if (http != null) {
						http.disconnect();
						http = null;
					}
				}
			}
			return DOWN_SUCCEED;
		}

	}
}
