/*
 * Runs a background refresh of every manga loaded for updating and records the outcome.
 * onPreExecute either marks this run as aborted when another run holds the static isBusy flag, or
 * clears the shared task list, shows a progress notification and takes the flag. doInBackground
 * queues one UpdateTaskItem per manga in the static UpdateTasks list, which stays in the same
 * order as the loop. For each manga it fetches the full manga through its parser, stores it,
 * counts new chapters, and moves the head task into the report. onPostExecute or onCancelled
 * writes the HTML report, closes the notification, broadcasts the change and releases isBusy, but
 * only for a run that was not aborted.
 */
package org.welvovan.mangawatchman.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.welvovan.common.DebugUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.DownloadService;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.MangaItems;
import org.welvovan.mangawatchman.items.UpdateTaskItem;
import org.welvovan.mangawatchman.items.helper.MangaItemHelper;
import org.welvovan.mangawatchman.items.helper.MangaItemsHelper;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.sys.NotificationHelper;

public class UpdaterAsyncTask extends AsyncTask<Void, String, Integer> {
	public static final String TAG="UpdaterMangaAsyncTask";
	/**
	 * Shared across threads: entry 0 is the manga currently being processed, because tasks are
	 * added in loop order and removed from the front after each manga.
	 */
	public static ArrayList<UpdateTaskItem> UpdateTasks=new ArrayList<UpdateTaskItem>();
	/**
	 * Set in onPreExecute by the run that starts work; a second instance started while it is set
	 * only sets isAbortUpdate and does nothing.
	 */
	public static boolean isBusy=false;
	public static final String REPORT_FILE=ApplicationEx.AppDir+"update_report.html";
	/**
	 * When set, doInBackground returns null and neither end callback touches the notification,
	 * report or isBusy.
	 */
	public boolean isAbortUpdate=false;
	/**
	 * Must be assigned before execute; doInBackground returns null if it is still null.
	 */
	public ApplicationEx mApp=null;
	private NotificationHelper mNotificator=null;
	private UpdateReportMaker reportMaker=new UpdateReportMaker();
	
	/**
	 * Collects finished tasks with their result codes and renders them into REPORT_FILE. It is an
	 * inner class because Save reads mApp.
	 */
	public class UpdateReportMaker{
		public static final String TAG="UpdateReportMaker";
		private static final String KEY_REPORT_TITLE = "{REPORT_TITLE}";
		private static final String KEY_REPORT_SUCCESS_TITLE = "{REPORT_SUCCESS}";
		private static final String KEY_REPORT_HAVE_NEW_VALUE = "{have_new}";
		private static final String KEY_REPORT_ERROR_TITLE = "{REPORT_ERROR}";
		private static final String KEY_REPORT_ERROR_VALUE = "{error}";
		private static final String KEY_REPORT_CANCEL_TITLE = "{REPORT_CANCEL}";
		private static final String KEY_REPORT_NOT_NEW_VALUE = "{not_new}";
		final String HTML_PATTERN="<html>" +
				"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />" +
				"<div align=\"center\"><b>" +
				"<span style=\"font-size: large;\">" +
				"<span style=\"color: #3d85c6;\">"+KEY_REPORT_TITLE+"</span>" +
				"</span></b>" +
				"</div><br/><br/>" +
				"<span style=\"color: #3d85c6;\">"+KEY_REPORT_SUCCESS_TITLE+"</span><br/>" +
				KEY_REPORT_HAVE_NEW_VALUE+"<br/><br/>" +
				"<span style=\"color: #3d85c6;\">"+KEY_REPORT_ERROR_TITLE+"</span><br/>" +
				KEY_REPORT_ERROR_VALUE+"<br/><br/>" +
				"<span style=\"color: #3d85c6;\">"+KEY_REPORT_CANCEL_TITLE+"</span><br/>" +
				KEY_REPORT_NOT_NEW_VALUE+"<br/>" +
				"</html>";
		/**
		 * Unit labels for the elapsed time, reloaded from string resources on each Save.
		 */
		private String timeConst="";
		private String hourConst="";
		private String minConst="";
		private String secConst="";
		
		public ArrayList<UpdateTaskItem> Tasks=new ArrayList<UpdateTaskItem>();
		/**
		 * Result convention: negative means failure, zero means nothing new, positive is the
		 * number of new chapters.
		 */
		public void AddResultUpdating( UpdateTaskItem task, int resultUpdating ){
			task.resultId=resultUpdating;
			Tasks.add(task);
		}
		
		public void ClearReport(){
			this.Tasks.clear();
		}
		
		public int Count(){
			return this.Tasks.size();
		}
		
		/**
		 * Section titles come from the given context, while unit labels come from mApp.
		 */
		public void Save( Context context ){
			timeConst=mApp.getString(R.string.const_Time);
			hourConst=mApp.getString(R.string.const_hour);
			minConst=mApp.getString(R.string.const_min);
			secConst=mApp.getString(R.string.const_sec);

				String sMsg="", sError="", sNotNew="", sDownload="";
			// Each task becomes "\tTitle\t\tTime: length\n" and is filed by the sign of ResultId.
			// Tabs become "&nbsp; " and newlines "<br/>" below.
			for (UpdateTaskItem task : this.Tasks) {
				sMsg="\t"+task.title;
				sMsg+=String.format("\t\t%s: %s\n",
						timeConst,
						GlobalStringUtils.getTimeLength(task.startDt, task.endDt, hourConst, minConst, secConst ));
				
				// Example: resultId 2 turns the trailing "\n" into " 2 new chapters\n", so the
				// line ends "Time: X 2 new chapters". Errors get an extra space after the newline.
				if( task.resultId<0 )
					sError+= sMsg+" ";
				else if( task.resultId==0 )
					sNotNew+=sMsg;
				else
					sDownload+=sMsg.replace("\n", " "+task.resultId+ " new chapters\n");
			}
			
			String sPage = HTML_PATTERN.replace( KEY_REPORT_TITLE,
					context.getString(R.string.download_log_title));
			
			sPage= sPage.replace( KEY_REPORT_SUCCESS_TITLE, context.getString(R.string.update_log_have_new));
			sPage= sPage.replace( KEY_REPORT_ERROR_TITLE, context.getString(R.string.update_log_error));
			sPage= sPage.replace( KEY_REPORT_CANCEL_TITLE, context.getString(R.string.update_log_not_new));
			
			// The conversion runs on each whole section, so every task line becomes one HTML line.
			sPage= sPage.replace( KEY_REPORT_HAVE_NEW_VALUE, sDownload.replace("\t", "&nbsp; ").replace( "\n", "<br/>"));
			sPage= sPage.replace( KEY_REPORT_ERROR_VALUE, sError.replace("\t", "&nbsp; ").replace( "\n", "<br/>"));
			sPage= sPage.replace( KEY_REPORT_NOT_NEW_VALUE, sNotNew.replace("\t", "&nbsp; ").replace( "\n", "<br/>"));
			
			// Try-with-resources closes the writer; an IOException is only printed, so the caller
			// never learns the report was not written.
			try (FileWriter fw=new FileWriter(REPORT_FILE)) {
				fw.write(sPage);
				fw.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		if( isBusy ){
			isAbortUpdate=true;
		}else{
			UpdaterAsyncTask.UpdateTasks.clear();
			mNotificator=new NotificationHelper(mApp);
	        mNotificator.addRefreshNotification("Updating manga list");
	        isBusy=true;
		}
	}
	
	@Override
	protected void onProgressUpdate(String... progress) {
		// A two-element progress is (title, status); any other length only triggers the broadcast.
		if( progress.length==2 ){
			synchronized( UpdaterAsyncTask.UpdateTasks){
				if( UpdaterAsyncTask.UpdateTasks.size()>0){
					// Writes to the head task, which matches the manga being processed in
					// doInBackground.
					UpdaterAsyncTask.UpdateTasks.get(0).title=progress[0];
					UpdaterAsyncTask.UpdateTasks.get(0).text=progress[1];
				}
			}
			mNotificator.updateRefreshNotification(progress[0], progress[1]);
		}
		// Sent on every progress call, so listeners refresh while the run is still going.
		mApp.sendBroadcast( new Intent( "MANGA_DATA_CHANGE" ));
	}
	
	@Override
	protected Integer doInBackground( Void... params ) {
        DebugUtils.Logging(2, TAG, "doInBackground");
        // A null result makes onPostExecute skip all of its work.
        if( mApp== null || isAbortUpdate)
        	return null;
        
        int result=0;
        int resultManga;
        
		MangaItems mItems=new MangaItems();
		MangaItemsHelper.LoadItemsDB( mItems, mApp.DBAdapter, true/*updating*/ );
		synchronized(mItems){
			// Rebuilt here in the same order as the loop below, so removing index 0 after each
			// manga keeps the head aligned with the current manga.
			UpdaterAsyncTask.UpdateTasks.clear();
			for (MangaItem mItem: mItems) {
				UpdaterAsyncTask.UpdateTasks.add(new UpdateTaskItem( mItem.Title, "waiting...", mItem.id));
			}
		}
			
		ParserClass parser;
		
		for (MangaItem mItem: mItems) {
			
			this.publishProgress( mItem.Title, "Updating 0%");
			parser=mApp.Parsers.getParserByLocalId(mItem.parserId);
			
			// Marks which manga is being updated. onPostExecute (or onCancelled) sets it to
			// Long.MAX_VALUE when the run ends.
			UpdateService.updatingMangaId=mItem.id;
			// Stored chapters are loaded first, so countBefore is the database count. Example: 40
			// stored and 43 after parsing gives resultManga 3.
			MangaItemHelper.loadChaptersDB( mItem, mApp.DBAdapter, false);
			this.publishProgress( mItem.Title, "Updating 30%");
			final int countBefore=mItem.Chapters.size();
			// a manga whose parser is not registered is counted as failed, like a failed fetch
			if( parser!= null && parser.getMangaComplete(mItem, null)){
				this.publishProgress( mItem.Title, "Updating 60%");
				mApp.DBAdapter.insertManga(mItem);
				UpdateService.updatingMangaId=mItem.id;
				
				// An equal or smaller count after parsing is reported as 0 new chapters.
				if( countBefore<mItem.Chapters.size() ){
					resultManga= mItem.Chapters.size()-countBefore;
					result+=resultManga; 
					
					this.publishProgress( mItem.Title, "Updating 100% New Chapters!");
				}else{
					this.publishProgress( mItem.Title, "Updating 100%");
					resultManga=0;
				}
			}else{
				this.publishProgress( mItem.Title, "Error! Can't connect to remote server!");
				resultManga=-1;
			}
			
			// Drops the loaded chapter list, so only one manga's chapters are held at a time.
			mItem.Chapters.clear();
			synchronized( UpdaterAsyncTask.UpdateTasks){
				// The head task is finished with endUpdate before the report reads its start and
				// end times.
				UpdateTaskItem task=UpdaterAsyncTask.UpdateTasks.get(0);
				task.endUpdate(); 
				reportMaker.AddResultUpdating( task, resultManga);
				UpdaterAsyncTask.UpdateTasks.remove(0);
			}
		}
		
		System.gc();
		// Sum of new chapters over all manga; failures (-1) are not subtracted because only the
		// positive branch adds.
		return result;
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		
		// An aborted instance never created mNotificator and does not own isBusy, so it must skip
		// this block.
		if( !isAbortUpdate){
	        UpdateService.updatingMangaId=Long.MAX_VALUE;
	        reportMaker.Save(mApp);
	        mNotificator.removeRefreshNotification( R.string.msg_refresh_some_problem, "", true);
			mApp.sendBroadcast( new Intent( "MANGA_DATA_CHANGE" ));
			isBusy=false;
		}
	}
	
	@Override
	protected void onPostExecute( Integer result ) {
		super.onPostExecute( result );
		
		// result is null when doInBackground bailed out early.
		if( result!= null && !isAbortUpdate){
	        DebugUtils.Logging(2, TAG, "onPostExecute");
	        //Clear updating Manga!
	        UpdateService.updatingMangaId=Long.MAX_VALUE;
	        reportMaker.Save(mApp);
	        // Only a positive total gets a message with the chapter count.
	        if( result> 0 ){
		        mNotificator.removeRefreshNotification( 
		        		R.string.msg_refresh_not_some_new_chapter, 
		        		result+" new chapters!", true);
	        }else {
		        mNotificator.removeRefreshNotification( 0, "", true);
	        }

			mApp.sendBroadcast( new Intent( "MANGA_DATA_CHANGE" ));
			mApp.sendBroadcast( new Intent( "MANGA_REFRESH" ));
			
			//inform about updating stat
			mApp.sendBroadcast(new Intent("_tab_ind_")
        		.putExtra("tab_ind_name", "tab_upd")
        		.putExtra("tab_ind_value", result)
        	);
			
			isBusy=false;
		}
	}
}
