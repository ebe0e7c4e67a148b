package org.welvovan.mangawatchman.full;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.welvovan.common.AppUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.android.ImageDownloader;
import org.welvovan.mangawatchman.helpers.LockHelper;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.PageItem;
import org.welvovan.mangawatchman.items.ServiceTask;
import org.welvovan.mangawatchman.parser.ContentBrowser;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.ParserItaScan;
import org.welvovan.mangawatchman.parser.ParserMangaFox;
import org.welvovan.mangawatchman.service.NetworkMonitorService;
import org.welvovan.mangawatchman.sys.BaseNotification;
import org.welvovan.mangawatchman.sys.DownloadNotification;
import org.welvovan.mangawatchman.sys.NotificationHelper;
import org.welvovan.mangawatchman.sys.NotificationUtils;
import org.welvovan.mangawatchman.sys.UriHelper;

public class DownloadService extends IntentService {
	
	private static final String TAG="DownloadService";
	private static volatile boolean BusyWork=false;
	private static volatile boolean StopWork=false;
	
	public static final String DOWNLOAD_PROGRESS="DOWNLOAD_PROGRESS";
	public static final String DOWNLOAD_FINISH="DOWNLOAD_FINISH";
	public static final String KEY_PROGRESS="PROGRESS";
	public static final String KEY_MAX_PROGRESS="MAX";
	
	public static ArrayList<ServiceTask> taskQueue=new ArrayList<ServiceTask>();
	public static ServiceTask CurrentTask;
	
	public static final int 
		 DOWNLOAD_RESULT_CANCEL=R.string.msg_download_cancel
		,DOWNLOAD_RESULT_NOT_CONNECT=R.string.msg_download_not_connect
		,DOWNLOAD_RESULT_NOT_DOWNLOAD=R.string.msg_download_not_download
		,DOWNLOAD_RESULT_NOT_LOAD=R.string.msg_download_not_load
		,DOWNLOAD_RESULT_NOT_WIFI=R.string.msg_download_not_wifi
		,DOWNLOAD_RESULT_NO_SPACE=R.string.msg_download_not_space
		,DOWNLOAD_RESULT_SUCCESS=R.string.msg_download_success
		,DOWNLOAD_RESULT_UNKN=R.string.msg_download_unkn_error;
	
	public static volatile boolean DownloadingPause=false;
	static final Object semaphore = new Object();

	public static final String REPORT_FILE=ApplicationEx.AppDir+"report.html";  
	public final DownloadReportMaker Report=new DownloadReportMaker();
	
	NotificationUtils notifManager;
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		BusyWork=true;
		StopWork=false;
		app=((ApplicationEx)getApplication());
		LockHelper.lockDevice(app);
		
		notifManager=new NotificationUtils(app);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("DownloadService.onDestroy");
		BusyWork=false;
		StopWork=false;
		// a task queued after the worker found the queue empty was not started
		if (sizeTasks() > 0)
			startWork(app, null);
		try {
			removeNotification();
			notifManager.destroy();
			int count = this.Report.count();
			if (count > 0) {
				String text = app.getString(downloadingResult);
				StringBuilder summary = new StringBuilder(text).append('\n');
				int success = this.Report.successCount();
				int errors = this.Report.errorCount();
				int cancels = this.Report.cancelCount();
				if (success > 0) {
					summary.append(getString(R.string.download_log_downloaded))
							.append(' ').append(success).append('\n');
				}
				if (errors > 0) {
					summary.append(getString(R.string.download_log_error))
							.append(' ').append(errors).append('\n');
				}
				if (cancels > 0) {
					summary.append(getString(R.string.download_log_cancel))
							.append(' ').append(cancels).append('\n');
				}
				long size = this.Report.downloadSize();
				long time = this.Report.downloadTimeLength();
				if (size > 0) {
					summary.append(getString(R.string.const_Size))
							.append(": ")
							.append(AppUtils.getSizeString(this.Report
									.downloadSize())).append('\n');
				}
				if (time > 0) {
					summary.append(getString(R.string.const_Time))
							.append(": ")
							.append(
									AppUtils.getTimeLengthToString(
											(int) time,
											true, true));
				}
				NotificationHelper.showDownloadingResults(app, text, summary);
				this.Report.save(app);
			}
		} finally {
			LockHelper.unlockDevice(app);
		}
	}
	
	static ServiceTask topTask(){
		synchronized (semaphore) {
			ServiceTask task;
			if (taskQueue.size() > 0)
				task = taskQueue.get(0);
			else
				task = null;
			return task;
		}
	}
	static ServiceTask popTask(){
		synchronized (semaphore) {
			ServiceTask task;
			if (taskQueue.size() > 0)
				task = taskQueue.remove(0);
			else
				task = null;
			return task;
		}
	}
	static void pushTask(ServiceTask task){
		synchronized (semaphore) {
			taskQueue.add(task);
		}
	}
	static void removeTask(long chapterId){
		synchronized (semaphore) {
			for (ServiceTask task : taskQueue) {
				if (task.chapterId == chapterId) {
					taskQueue.remove(task);
					break;
				}
			}
		}
	}
	static void removeTasks(long mangaId){
		synchronized (semaphore) {
			
			for (int i = taskQueue.size() - 1; i >= 0; i--) {
				ServiceTask task = taskQueue.get(i);
				if (task.mangaId == mangaId && task != CurrentTask) {
					taskQueue.remove(task);
				}
			}
		}
	}
	static void removeAll(){
		synchronized (semaphore) {
			taskQueue.clear();
		}
	}
	public static int sizeTasks(){
		synchronized (semaphore) {
			return taskQueue.size();
		}
	}
	
	
	public DownloadService() {
		super("DownloadService");
	}
	
	
	private ApplicationEx app;
	private long mParserId;
	
	@Override
	protected void onHandleIntent(Intent intent) {
		while (true) {
			ServiceTask task = topTask();
			if (task == null)
				return;
			CurrentTask = task;

			final ChapterItem chapter = app.DBAdapter.getChapterById(task.chapterId);
			if (chapter != null) {
				chapter.setStartDt();

				Long result=downloadProcess(task.parserId, task.mangaId, task.mangaLink, chapter);
				if (result!=null){
					chapter.setEndDt();
					CurrentTask.size = result;
					CurrentTask.startDt = chapter.startDt;
					CurrentTask.endDt = chapter.endDt;
					app.DBAdapter.insertChapterAfterDownload(chapter);
					ApplicationEx.handler.post(new Runnable() {
						public void run() {
							app.globalData.setChapter(chapter,ChapterItem.KEY_SET_DOWNLOAD);
						}
					});
				} else {
					chapter.remove(task.parserId);
				}
			} else {
				downloadingResult = DOWNLOAD_RESULT_UNKN;
			}

			
			popTask();
			this.Report.addResultDownloading(task, downloadingResult);
			announceDownloadFinish(app, task.mangaId, task.chapterId);
			StopWork=false;
		}
	}
	
	
	private int downloadingResult=DOWNLOAD_RESULT_UNKN;
	
	Long downloadProcess(long parserId, long mangaId, String mangaLink, ChapterItem chapter){
		downloadingResult=DOWNLOAD_RESULT_UNKN;
		if (StopWork){//отмена задания
			downloadingResult=DOWNLOAD_RESULT_CANCEL;
			StopWork=false;
			return null;
		}
		
		mParserId=parserId;
		Context context=getApplicationContext();
		ParserClass parser=app.Parsers.getParserByLocalId(mParserId);
		// connection status: 1 - no connection, 3 - Wi-Fi
		int conectStat=AppUtils.getConnectionStatus(context, ApplicationEx.PrefAllowRoamingInternet);
		publishProgress(0, 100);
		if (NetworkMonitorService.PrefAllowAutoPauseDownloading && conectStat==1){
			DownloadingPause=true;
			downloadPauseCheck();
			conectStat=AppUtils.getConnectionStatus(context, ApplicationEx.PrefAllowRoamingInternet);
		}
		
		
		if (conectStat==1){
			downloadingResult=DOWNLOAD_RESULT_NOT_CONNECT;
			Log.d(TAG, "Abort: DOWNLOAD_RESULT_NOT_CONNECT");
			return null;
		}
		if (ApplicationEx.PrefUseWiFiConnectionOnly && conectStat!=3){
			downloadingResult=DOWNLOAD_RESULT_NOT_WIFI;
			Log.d(TAG, "Abort: DOWNLOAD_RESULT_NOT_WIFI");
			return null;
		}
		//Скачаем главу по все ссылкам
		if (!parser.getChapterComplete(chapter, mangaLink)){
			downloadingResult=DOWNLOAD_RESULT_NOT_LOAD;
			Log.d(TAG, "Abort: ERROR Chapter complete proc!");
			return null;
		}
		
		
		if (!chapter.isZip()){
			int progress=0;
			int max=chapter.pages.size()*2;
			publishProgress(progress, max);
			Log.i(TAG, "begin "+chapter.linkDir+"_images: "+chapter.getPages());
			
			//создадим каталог и скачаем все картинки автоматически
			File dir=new File(chapter.storeDir);
			if (!dir.exists())
				dir.mkdirs();
			long result=0;
			long size=0;
			String imgLink,imgLnk,imgFn,fn2,fn3;
			
			try {
				refererLink=GlobalLinksUtils.getEncodeUrl(chapter.linkDir);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.d(TAG, "Encode referer: "+refererLink);
			
			for (PageItem page:chapter.pages){
				downloadPauseCheck();
				if (StopWork){//отмена задания
					downloadingResult=DOWNLOAD_RESULT_CANCEL;
					StopWork=false;
					return null;
				}
				
				imgLink=page.getLink();
				Log.i(TAG, "*BEGIN_LOAD*"+imgLink+"*"+page.LinkPage);
				if (imgLink.length()==0){//нет линка на картинку. Нужно найти его самомим
					imgLink=parser.getChapterPageImage(page.LinkPage);
					if (imgLink==null){
						Log.e(TAG,"Get Image Link FAIL!!!! And try again");
						imgLink=parser.getChapterPageImage(page.LinkPage);
						if (imgLink==null){
							Log.d(TAG, "Abort: Get Image Link FAIL!!!! And try again");
							return null;
						}
					}
					page.setLink(imgLink);
				}
				imgLnk=imgLink;
				
				fn3=page.PageName;
				imgFn=chapter.storeDir+fn3;
				
				size=downloadPageImage(parser, imgLnk, imgFn);
				if (size<=1){
					Log.d(TAG, "[DS] Abort: Bitmap1 size == 0!");
					return null;
				}
				result+=size;
				
				
				if (parser.useTwoHalfePage){
					imgLnk=parser.getPageItemSecondHalf(imgLink);
					fn2=chapter.storeDir+ParserClass.getPageName(imgLnk);
					size=downloadPageImage(parser, imgLnk, fn2);
					if (size<=1){
						Log.d(TAG, "[DS] Abort: Bitmap2 size == 0!");
						return null;
					}
					result+=size;
				}
				progress+=2;
				publishProgress(progress, max);
			}
			downloadingResult=DOWNLOAD_RESULT_SUCCESS;
			
			
			return result;
		} else {//zip of cbr
			Long result=0L;
			File file;
			for (PageItem page:chapter.pages){
				file=new File(chapter.storeDir, page.PageName);
				result+=file.length();
			}
			
			if (result>0)
				downloadingResult=DOWNLOAD_RESULT_SUCCESS;
			return result;
		}
	}
	
	
	void removeNotification(){
		stopForeground(true);
		notifManager.removeNotificationEx(DownloadNotification.ID);
		notifManager.destroy();
	}
	
	void downloadPauseCheck(){
		while (DownloadingPause){
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
		}
	}
	long downloadPageImage(ParserClass parser, String imgLnk, String imgFn){
		long size;
		if (parser instanceof ContentBrowser){
			ContentBrowser br=(ContentBrowser)parser;
			size=br.downloadFile(imgLnk, imgFn);
		} else {
			size=ImageDownloader.downloadAndSaveFile(imgLnk, imgFn, onHeaderSetListener);
			
			if (size<=0){
				Log.i(TAG, "[DS] Can't download file!!! TRY AGAIN!"); 
				size=ImageDownloader.downloadAndSaveFile(imgLnk, imgFn, onHeaderSetListener);
				if (size<=0){
					//Ошибка закачки, проверим, может это все из-за нехватки свободного места 
					if (isNotHasFreeSpace(imgFn)){
						downloadingResult=DOWNLOAD_RESULT_NO_SPACE;
						return size;
					}
					else if (NetworkMonitorService.PrefAllowAutoPauseDownloading){
						DownloadingPause=true;
						downloadPauseCheck();
						size=ImageDownloader.downloadAndSaveFile(imgLnk, imgFn, onHeaderSetListener);
					}
				}
			}
		}
		return size;
	}
	
	//Checks whether less than 1 MB is free on the partition of the given path
	Boolean isNotHasFreeSpace(String path){
		long space=1024L*1024L;
		try {
			final StatFs stat = new StatFs(new File(path).getParent());
			space = (long) stat.getAvailableBlocks()
					* (long) stat.getBlockSize();
		} catch (Exception e) {
		}
		return space<1024L*1024L;
	}
	
	
	// these parsers' image hosts need a browser user agent and the chapter page as referer
	ImageDownloader.OnHttpHeaderSet onHeaderSetListener=new ImageDownloader.OnHttpHeaderSet() {
		public void setHttpProperty(HttpURLConnection httpConnection) {
			if (mParserId==ParserItaScan.ID
					|| mParserId==ParserMangaFox.ID
					|| mParserId==28688L
					){
				httpConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
				httpConnection.setRequestProperty("Referer", refererLink);
				Log.d(TAG, "Use referer: "+refererLink);
			}
		}
	};
	
	String refererLink="";
	
	
	protected void publishProgress(int progress, int maxProgress) {
        
        CurrentTask.progress=progress;
        CurrentTask.maxProgress=maxProgress;
        announceDownloadProgress(getBaseContext(), CurrentTask.chapterId, CurrentTask.progress, CurrentTask.maxProgress);

		
    	BaseNotification notif = notifManager.getNotification(DownloadNotification.ID);
    	final String text="Downloading \""+CurrentTask.chapterTitle+"\"";
		long time = System.currentTimeMillis();

		if (notif == null) {
			notif = new DownloadNotification(app, text);
			notifManager.addNotificationEx(notif);
			startForeground(notif.id, notif.notification);

			lastDownloadNotificationProgress = CurrentTask.progress;
			lastDownloadNotificationUpdate = System.currentTimeMillis();

		} else if (lastDownloadNotificationProgress >= CurrentTask.progress
				|| lastDownloadNotificationUpdate <= time - 2000) {

			((DownloadNotification) notif).text = text;
			((DownloadNotification) notif).update(CurrentTask.progress,
					CurrentTask.maxProgress);
			notifManager.updateNotification(notif.id);

			lastDownloadNotificationProgress = CurrentTask.progress;
			lastDownloadNotificationUpdate = time;

		}
    }
	long lastDownloadNotificationUpdate=0;
	int lastDownloadNotificationProgress=0;
	
	public static void announceDownloadProgress(Context context, long chapterId, int progress, int maxProgress){
		Intent i = new Intent(DOWNLOAD_PROGRESS);
		i.putExtra("id", chapterId);
		i.putExtra(KEY_PROGRESS, progress);
		i.putExtra(KEY_MAX_PROGRESS, maxProgress);
		context.sendBroadcast(i);
	}
	
	public static void announceDownloadFinish(Context context, long mangaId, long chapterId){
		Intent i = new Intent(DOWNLOAD_FINISH);
		i.putExtra("manga_id", mangaId);
		i.putExtra("chapter_id", chapterId);
		context.sendBroadcast(i);
	}
	
	
	static void startWork(Context c, ServiceTask task){
		Intent intent=new Intent(c.getApplicationContext(), DownloadService.class);
		c.startService(intent);
	}
	
	static void stopWork(Context c){
		StopWork=true;
	}
	
	
	public static void startDownloading(Context c, ServiceTask task){
		pushTask(task);
		if (!BusyWork){
			startWork(c, task);
		}
		announceDownloadProgress(c, task.chapterId, 0, 100);
	}
	
	public static void cancelTask(Context c, long mangaId, long chapterId){
		if (BusyWork && CurrentTask!=null && CurrentTask.chapterId==chapterId){
			stopWork(c);
		} else {
			removeTask(chapterId);
			announceDownloadFinish(c, mangaId, chapterId);
		}
	}
	public static void cancelTasks(Context c, long mangaId){
		removeTasks(mangaId);
		if (BusyWork && CurrentTask!=null && CurrentTask.mangaId==mangaId){
			stopWork(c);
		}
		announceDownloadFinish(c, 0, 0);
	}
	public static void cancelAllTask(Context c){
		removeAll();
		stopWork(c);
		
		announceDownloadFinish(c, 0, 0);
	}
	
	public static boolean isChapterDownloading(long chapterId){
		boolean result=false;
		synchronized (semaphore) {
			for (ServiceTask task : taskQueue) {
				if (task.chapterId == chapterId) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	public static void fillTasksList(ArrayList<ServiceTask> list){
		list.clear();
		synchronized (semaphore) {
			for (ServiceTask task : taskQueue) {
				list.add(new ServiceTask(task));
			}
		}
	}
	
	
	public static class DownloadReportMaker{
		
		public static class DownloadTask{
			public final ServiceTask task;
			public int resultDownloading;
			public DownloadTask(ServiceTask task, int resultDownloading) {
				super();
				this.task = task;
				this.resultDownloading = resultDownloading;
			}
		}
		
		private ArrayList<DownloadTask> tasks;
		private long startDownloading=0, lastEndDownloading=0;
		
		public DownloadReportMaker() {
			tasks=new ArrayList<DownloadTask>();
			startDownloading=0;
			lastEndDownloading=0;
			
			startDownloading=System.currentTimeMillis();
		}
		
		public void addResultDownloading(ServiceTask task, int resultDownloading) {
			lastEndDownloading=System.currentTimeMillis();
			tasks.add(new DownloadTask(task, resultDownloading));
		}
		public void clearReport(){
			tasks.clear();
			startDownloading=System.currentTimeMillis();
		}
		
		public int count(){
			return tasks.size();
		}
		
		public int successCount(){
			int result=0;

			for (DownloadTask t:tasks){
				if (t.resultDownloading==DOWNLOAD_RESULT_SUCCESS){
					++result;
				}
			}
			
			return result;
		}
		public int cancelCount(){
			int result=0;

			for (DownloadTask t:tasks){
				if (t.resultDownloading==DOWNLOAD_RESULT_CANCEL){
					++result;
				}
			}
			
			return result;
		}
		public int errorCount(){
			int result=0;

			for (DownloadTask t:tasks){
				if (t.resultDownloading!=DOWNLOAD_RESULT_CANCEL
						&& t.resultDownloading!=DOWNLOAD_RESULT_SUCCESS){
					++result;
				}
			}
			
			return result;
		}
		public long downloadSize(){
			long result=0L;
			for (DownloadTask t:tasks){
				result+=t.task.size;
			}
			return result;
		}
		public long downloadTimeLength(){
			long result=0L;
			if (startDownloading!=0 && lastEndDownloading!=0){
				result=lastEndDownloading-startDownloading;
			}
			return result;
		}
		
		
		private static final String 
			KEY_REPORT_TITLE="{REPORT_TITLE}"
			, KEY_REPORT_SUCCESS_TITLE="{REPORT_SUCCESS}"
			, KEY_REPORT_ERROR_TITLE="{REPORT_ERROR}"
			, KEY_REPORT_CANCEL_TITLE="{REPORT_CANCEL}"
			, KEY_REPORT_SUCCESS_VALUE="{success_downloading}"
			, KEY_REPORT_ERROR_VALUE="{error_downloading}"
			, KEY_REPORT_CANCEL_VALUE="{cancel_downloading}"
			;
		final String HTML_PATTERN
			="<html>" 
					+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />"
					+ "<div align=\"center\"><b><span style=\"font-size: large;\"><span style=\"color: #3d85c6;\">"
					+ KEY_REPORT_TITLE
					+ "</span></span></b></div><br/><br/>" 
					+ "<span style=\"color: #3d85c6;\">" 
						+ KEY_REPORT_SUCCESS_TITLE 
					+ "</span><br/>" 
					+ KEY_REPORT_SUCCESS_VALUE
					+ "<br/><br/>"
					+ "<span style=\"color: #3d85c6;\">" 
						+ KEY_REPORT_ERROR_TITLE 
					+ "</span><br/>" 
					+ KEY_REPORT_ERROR_VALUE
					+ "<br/><br/>"
					+ "<span style=\"color: #3d85c6;\">" 
						+ KEY_REPORT_CANCEL_TITLE 
					+ "</span><br/>" 
					+ KEY_REPORT_CANCEL_VALUE
					+ "<br/>"
			+ "</html>"; 
		
		
		public static final String TAG="DownloadReportMaker";
		
		public void save(Context context){
			
	        StringBuilder taskStr=new StringBuilder();
	        StringBuilder errorStr=new StringBuilder();
	        StringBuilder downloadStr=new StringBuilder();
	        StringBuilder cancelStr=new StringBuilder();
	        
	        for (DownloadTask task:tasks){
	        	taskStr.setLength(0);
	        	
	        	taskStr.append(String.format("\t<a href=\"%s\">%s</a>, <a href=\"%s\">%s</a>\n"
	        			, UriHelper.makeShowMangaUri(task.task.mangaId, task.task.mangaTitle)
	        			, task.task.mangaTitle == null ? null : TextUtils.htmlEncode(task.task.mangaTitle)
	        			, UriHelper.makeReadMangaUri(task.task.mangaId, task.task.chapterId, task.task.chapterTitle)
	        			, task.task.chapterTitle == null ? null : TextUtils.htmlEncode(task.task.chapterTitle)
	        			));
	        	taskStr.append("\t\t"+context.getString(R.string.const_Time))
        			.append(": ")
        			.append(AppUtils.getTimeLengthToString((int)(task.task.endDt-task.task.startDt), true, true))
        			.append('\n')
        			;
	        	
	        	
	        	taskStr.append("\t\t"+context.getString(R.string.const_Size))
        			.append(": ")
        			.append(AppUtils.getSizeString(task.task.size))
        			.append('\n')
        			;
	        	
	        	
        		switch (task.resultDownloading) {
				case DOWNLOAD_RESULT_SUCCESS:
					downloadStr.append(taskStr);
					break;
				case DOWNLOAD_RESULT_CANCEL:
					cancelStr.append(taskStr);
					break;
				default:
					errorStr.append(taskStr).append(' ').append(context.getString(task.resultDownloading));
					break;
				}
	        	
	        }
	        
	        String s_save=HTML_PATTERN
	        		.replace(KEY_REPORT_TITLE, context.getString(R.string.download_log_title))
	        		.replace(KEY_REPORT_SUCCESS_TITLE, context.getString(R.string.download_log_downloaded))
	        		.replace(KEY_REPORT_ERROR_TITLE, context.getString(R.string.download_log_error))
	        		.replace(KEY_REPORT_CANCEL_TITLE, context.getString(R.string.download_log_cancel))
	        		
	        		.replace(KEY_REPORT_SUCCESS_VALUE, downloadStr.toString().replace("\t", "&nbsp; ").replace("\n", "<br/>"))
	        		.replace(KEY_REPORT_ERROR_VALUE, errorStr.toString().replace("\t", "&nbsp; ").replace("\n", "<br/>"))
	        		.replace(KEY_REPORT_CANCEL_VALUE, cancelStr.toString().replace("\t", "&nbsp; ").replace("\n", "<br/>"))
	        		;
			try (FileWriter fw = new FileWriter(REPORT_FILE)) {
		        fw.write(s_save);
		        fw.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
	        
		}
		
	}
	
	
}
