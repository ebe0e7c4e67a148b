/*
 * Lets the user sign in to, or create, a sync account, then runs an account sync and closes with
 * RESULT_OK on success. The sign-in button reads the email and password fields and starts a
 * SignInner task whose mode is the inverse of the sign-up checkbox. SignInner shows a spinner
 * dialog from its constructor and runs the client call and the follow-up sync in the background.
 * Back on the UI thread it either shows the error text as a toast or finishes the activity.
 */
package org.welvovan.mangawatchman.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.common.AppUtils;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.R;

public class AccountActivity extends ActionBarActivity {

	/**
	 * Kept so the inner task can build its dialog and finish the activity.
	 */
	private Activity mActivity;
	private ApplicationEx mApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.account);

		mActivity = this;
		mApp = (ApplicationEx) getApplication();

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		final EditText editLogin = (EditText) findViewById(R.id.account_email);
		final EditText editPass = (EditText) findViewById(R.id.account_pass);
		Button btSignIn = (Button) findViewById(R.id.account_signin);
		final CheckBox cbCreateAccount = (CheckBox) findViewById(R.id.account_is_signup);
		
		btSignIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An unchecked box means sign in and a checked one means sign up; each tap starts
				// a new task with its own dialog.
				new SignInner(!cbCreateAccount.isChecked()).execute(
						AppUtils.getEditText(editLogin),
						AppUtils.getEditText(editPass)
				);
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
				
		}
		return true;
	}
	
	/**
	 * The result string is null on success and an error message otherwise, and onPostExecute
	 * branches on that.
	 */
	class SignInner extends AsyncTaskEx<String, Void, String> {   
		
        ProgressDialog progressDialog;
        final boolean isSignIn;
        
        public SignInner(boolean isSignIn){
        	this.isSignIn = isSignIn;
        	// The dialog is created and shown here, in the click handler on the UI thread, so it
        	// is visible before the background work starts.
        	progressDialog = new ProgressDialog(mActivity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            String title = getString(isSignIn ? R.string.account_process_sign_in : R.string.account_process_sign_up); 
            progressDialog.setMessage(title);
                       
            // Nulling the field on dismiss or cancel lets onPostExecute and onCancelled skip
            // dismissing a dialog that is already gone.
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() { 
				@Override
				public void onDismiss(DialogInterface dialog) {
					progressDialog = null;
				}
			});
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { 
    			@Override
    			public void onCancel(DialogInterface dialog) {
    				progressDialog = null;
    			}
    		});
            
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) { 
        	try {
        		boolean result;
        		if(isSignIn)
        			result = mApp.mw7sync.client.signIn(params[0], params[1]);
        		else
        			result = mApp.mw7sync.client.signUp(params[0], params[1]);
        		
        		// A false return with no exception is reported with a fixed message.
        		if(!result)
        			return "Unknown error!";
        		
        	} catch (Exception e) {
				e.printStackTrace();
				return e.getMessage();
			}
        	// Reached only after a successful sign-in or sign-up: it clears sync state for the
        	// loaded mangas and then runs an account sync before the task reports success.
        	mApp.DBAdapter.clearSync(mApp.globalData.mangas);
        	mApp.mw7sync.doAccountSync();
            return null;
        }
        
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
                        
            if(progressDialog != null)
            	progressDialog.dismiss();
            
            if(result != null){
            	Toast.makeText(mApp, result, Toast.LENGTH_LONG).show();
            }
            else{
            	// Tells the calling screen that the account step succeeded.
            	mActivity.setResult(RESULT_OK);
            	mActivity.finish();
            }
        }
        
        @Override
        protected void onCancelled() {
        	super.onCancelled();
        	
        	if(progressDialog != null)
            	progressDialog.dismiss();        	
        }
	}

}
