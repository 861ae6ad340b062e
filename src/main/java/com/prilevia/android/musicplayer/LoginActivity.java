/*
 * Shows a login screen that unlocks the app in one of two ways: against an encrypted password
 * stored in a USB document, or against a remote server. It returns RESULT_OK or RESULT_CANCELED to
 * MainActivity. onCreate points at a per-user cache file, builds the views and prefills the fields
 * from that cache. The OK button then branches on MainActivity.settings.usbVersion. Local login
 * encrypts the typed password with MainActivity.keyBytes and ivBytes and compares it byte for byte
 * with MainActivity.passwordDoc, and can optionally rewrite that document. Network login hands the
 * credentials to InfoFetcher and, on success, caches them encrypted, one CRLF-terminated value per
 * line.
 */
package com.prilevia.android.musicplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import app.core.CredentialCipher;
import app.core.LocalizedDialogs;
import app.core.ActionCallback;
import app.core.ResultCallback;
import app.core.ServerListener;
import app.core.FetchCallback;
import androidx.documentfile.provider.DocumentFile;

/**
 * Reads and writes static state on MainActivity (settings, appOptions, userInfo, passwordDoc, key
 * and IV bytes), so MainActivity must have filled these in before this activity is created.
 * onCreate dereferences userInfo and settings directly.
 */
public class LoginActivity extends Activity {
	private String logTag = "LoginActivity";
	/**
	 * Root of the inflated login3 layout. Every widget below is looked up from it, and it becomes
	 * the content view at the end of setupViews.
	 */
	View WV = null;
	TextView sn = null;
	EditText et_account = null;
	EditText et_oldpassword = null;
	EditText et_newpassword = null;
	EditText et_confirmpassword = null;
	CheckBox cb_modify = null;


	Button btn_ok = null;
	Button btn_cancel = null;


	private LocalizedDialogs messageLauncher;

	/**
	 * Cache file in the app cache directory, named after the user id. It holds either one
	 * encrypted line (password only) or two (account, then password), depending on which save
	 * method wrote it last.
	 */
	DocumentFile passwordFile;
	/**
	 * Holds the server's last response from a failed fetch, so the nested tmp-url callbacks can
	 * still show it when they run later.
	 */
	private String sessionToken;

    /**
     * Current state of the show-password toggle; it starts hidden and is flipped on every click of
     * hiddenImage.
     */
    boolean passwordShow = false;
	ImageView hiddenImage = null;

	/**
	 * Whether the new/confirm password fields are shown. The checkbox listener keeps it in step
	 * with cb_modify.
	 */
	boolean changePSWD = false;

	/**
	 * Returns true only when the encrypted form of thePassword equals the contents of
	 * MainActivity.passwordDoc, ignoring the trailing line break. Any failure, including a missing
	 * or empty document, gives false.
	 */
	private boolean checkLocalPassword(String thePassword){

		boolean matchResult = false;
		InputStream is = null;
		int filelength = 0;
		byte[] pwBytes = {};

		try {
			long fileSize = MainActivity.passwordDoc.length();
			// An empty document can never match, so this returns false before allocating a
			// zero-length buffer.
			if (fileSize == 0) return matchResult;
			filelength = (int)fileSize;

			pwBytes = new byte[filelength];

			is = getContentResolver().openInputStream(MainActivity.passwordDoc.getUri());

			// Reads the whole document into pwBytes in a single call; the buffer was sized from
			// the document length above.
			is.read(pwBytes, 0, filelength);

			is.close();

			// The typed password is encrypted rather than the stored one being decrypted, so the
			// comparison is between ciphertext strings.
			String currentPasswordString = CredentialCipher.encrypt(thePassword, MainActivity.keyBytes, MainActivity.ivBytes);

			byte[] currentPassword = currentPasswordString.getBytes();

			int storedLength = filelength;
			// Strips trailing CR and LF bytes. Example: a 5-byte document "ABC\r\n" trims to
			// storedLength 3, so only a 3-byte ciphertext "ABC" can match.
			while (storedLength > 0 && (pwBytes[storedLength - 1] == '\n' || pwBytes[storedLength - 1] == '\r')) {
				storedLength--;
			}

			// A zero length after trimming, or a length mismatch, fails at once without entering
			// the byte loop.
			boolean allMatch = storedLength > 0 && currentPassword.length == storedLength;

			//比對加密後的密碼（不含結尾的換行）
			for (int c = 0; allMatch && c < storedLength; c++) {

				if (currentPassword[c] != pwBytes[c]) {
					allMatch = false;
					break;
				}
			}

			matchResult = allMatch;

		} catch (FileNotFoundException e){
			e.printStackTrace();

		} catch (IOException e){
			e.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		return matchResult;
	}


	/**
	 * Fills the account and old-password fields from the two-line cache format that
	 * saveAccountPassword writes. The first line is the account and the second is the password.
	 * Returns false on any exception.
	 */
	private boolean loadUknowAccountPassword(){
		boolean bResult = true;
		InputStream is;
		String accountString = null;
		String passwordString = null;

		try {
			is = getContentResolver().openInputStream(passwordFile.getUri());

			BufferedReader br = new BufferedReader(new InputStreamReader(is));

			String tempString = null;

			int i = 0;

			while (br.ready()) {

				if (i == 0) tempString = br.readLine();

				if (i == 0) accountString = tempString;

				if (i == 1) tempString = br.readLine();

				if (i == 1) passwordString = tempString;

				i++;
			}

			// Each value is decrypted just before it is shown. If the password line fails to
			// decrypt, the account field stays filled while the method returns false.
			accountString = CredentialCipher.decrypt(accountString, MainActivity.keyBytes, MainActivity.ivBytes);
			et_account.setText(accountString);

			passwordString = CredentialCipher.decrypt(passwordString, MainActivity.keyBytes, MainActivity.ivBytes);
			et_oldpassword.setText(passwordString);

			is.close();

		} catch (FileNotFoundException e){
			e.printStackTrace();
			bResult=false;
		} catch (IOException e){
			e.printStackTrace();
			bResult=false;
		} catch (Exception e){
			e.printStackTrace();
			bResult=false;
		}


		return bResult;
	}

	/**
	 * Fills only the old-password field from the first line of the cache, matching the single-line
	 * format that savePassword writes.
	 */
	private boolean loadKnowAccountPassword(){
		boolean bResult = true;
		InputStream is;
		String passwordString = null;

		try {
			is = getContentResolver().openInputStream(passwordFile.getUri());

			BufferedReader br = new BufferedReader(new InputStreamReader(is));

			String tempString = null;

			if (br.ready()) {
				tempString = br.readLine();
				passwordString = tempString;
			}

			passwordString = CredentialCipher.decrypt(passwordString, MainActivity.keyBytes, MainActivity.ivBytes);
			et_oldpassword.setText(passwordString);

			is.close();

		} catch (FileNotFoundException e){
			e.printStackTrace();
			bResult=false;
		} catch (IOException e){
			e.printStackTrace();
			bResult=false;
		} catch (Exception e){
			e.printStackTrace();
			bResult=false;
		}


		return bResult;
	}

	/**
	 * Overwrites the cache file with one encrypted line holding just the password.
	 * loadKnowAccountPassword reads it back.
	 */
	private boolean savePassword(String newPassword){
		boolean bResult = true;

		try {

			newPassword = CredentialCipher.encrypt(newPassword, MainActivity.keyBytes, MainActivity.ivBytes);

			// CRLF terminator; readLine in the loaders and the trimming in checkLocalPassword both
			// drop it.
			String newPasswordString = newPassword + "\r\n";

			byte[] newPasswordByte = newPasswordString.getBytes();

			long fileLength = newPasswordByte.length;

			OutputStream os = getContentResolver().openOutputStream(passwordFile.getUri());

			os.write(newPasswordByte, 0, (int)fileLength);
			os.flush();
			os.close();

		} catch (FileNotFoundException e){
			e.printStackTrace();
			bResult = false;
		} catch (IOException e){
			e.printStackTrace();
			bResult = false;
		} catch (Exception e) {
			e.printStackTrace();
			bResult = false;
		}

		return bResult;
	}

	/**
	 * Writes the two-line cache format: encrypted account, then encrypted password, each ending in
	 * CRLF. loadUknowAccountPassword reads them back in that order.
	 */
	private boolean saveAccountPassword(String newAccount, String newPassword){
		boolean bResult = true;

		try {

			OutputStream os = getContentResolver().openOutputStream(passwordFile.getUri());

			newAccount = CredentialCipher.encrypt(newAccount, MainActivity.keyBytes, MainActivity.ivBytes);
			String newAccountString = newAccount + "\r\n";
			byte[] newAccountByte = newAccountString.getBytes();
			os.write(newAccountByte, 0, newAccountByte.length);

			newPassword = CredentialCipher.encrypt(newPassword, MainActivity.keyBytes, MainActivity.ivBytes);
			String newPasswordString = newPassword + "\r\n";
			byte[] newPasswordByte = newPasswordString.getBytes();

			os.write(newPasswordByte, 0, newPasswordByte.length);
			os.flush();
			os.close();

		} catch (FileNotFoundException e){
			e.printStackTrace();
			bResult = false;
		} catch (IOException e){
			e.printStackTrace();
			bResult = false;
		} catch (Exception e) {
			e.printStackTrace();
			bResult = false;
		}

		return bResult;
	}

	/**
	 * Same encoding as savePassword but written to MainActivity.passwordDoc. From then on,
	 * checkLocalPassword compares against this new ciphertext.
	 */
	private boolean saveNewPassword(String newPassword){
		boolean bResult = true;

		try {

			newPassword = CredentialCipher.encrypt(newPassword, MainActivity.keyBytes, MainActivity.ivBytes);

			String newPasswordString = newPassword+"\r\n";

			byte[] newPasswordByte = newPasswordString.getBytes();

			long fileLength = newPasswordByte.length;

			OutputStream os = getContentResolver().openOutputStream(MainActivity.passwordDoc.getUri());

			os.write(newPasswordByte, 0, (int)fileLength);
			os.flush();
			os.close();

		} catch (FileNotFoundException e){
			e.printStackTrace();
			bResult = false;
		} catch (IOException e){
			e.printStackTrace();
			bResult = false;
		} catch (Exception e) {
			e.printStackTrace();
			bResult = false;
		}

		return bResult;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(logTag, "進入onCreate()");

		String uid = MainActivity.userInfo.userId;
		// One cache file per user: the cache directory path plus "/" plus the user id.
		File cachedPasswordFile = new File(getBaseContext().getCacheDir().getPath()+ "/" + uid);
		passwordFile = DocumentFile.fromFile(cachedPasswordFile);

		// Must exist before setupViews, which reads every label and hint from it.
		messageLauncher = new LocalizedDialogs(this);

		// requestWindowFeature has to run before setContentView, which happens inside setupViews.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().getDecorView().setBackground(getResources().getDrawable(
				R.color.myBlue, null));

		setupViews();

		// Prefilling happens only when a cache file exists; a first login starts with empty
		// fields.
		if (passwordFile.exists()){
			try {
				// && binds tighter than ||. So the account-plus-password loader runs unless
				// usbVersion is 4 or 5 and authMode is ADVANCED. Example: version 4 with ADVANCED
				// loads the password only, while version 6 with ADVANCED loads both.
				if (MainActivity.settings.usbVersion != 4 && MainActivity.settings.usbVersion != 5 || MainActivity.settings.authMode != MainActivity.AuthMode.ADVANCED)
					loadUknowAccountPassword();
				else
					loadKnowAccountPassword();
			} catch (Exception ex){
				ex.printStackTrace();
			}
		}
	}

	private void setupViews(){
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		WV = getLayoutInflater().inflate(R.layout.login3, null);

		sn = WV.findViewById(R.id.sn_label);
		et_account = WV.findViewById(R.id.account);
		et_oldpassword = WV.findViewById(R.id.oldpassword);
		cb_modify = WV.findViewById(R.id.modifycheckBox);
		et_newpassword = WV.findViewById(R.id.newpassword);
		et_confirmpassword = WV.findViewById(R.id.confirmpassword);

		btn_ok = WV.findViewById(R.id.buttonOK);

		btn_cancel = WV.findViewById(R.id.buttonCANCEL);

		// Texts come from LocalizedDialogs by numeric index rather than from string resources.
		et_account.setHint(messageLauncher.getLabel(7));
		et_oldpassword.setHint(messageLauncher.getLabel(2));
		cb_modify.setText(messageLauncher.getLabel(5));
		btn_ok.setText(messageLauncher.getLabel(0));
		btn_cancel.setText(messageLauncher.getLabel(1));

		// The user-id label is hidden, although its text is still set near the end of this method.
		sn.setVisibility(View.GONE);

		hiddenImage = WV.findViewById(R.id.showpassword);

		// The eye icon is looked up by drawable name at runtime; the click handler swaps between
		// the two names.
		String iconurl = "visibility_off";
		int resID = getResources().getIdentifier(iconurl , "drawable", getPackageName());
		hiddenImage.setImageResource(resID);

		hiddenImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only the old-password field is unmasked; the new and confirm fields keep
				// whatever transformation the layout gives them.
				passwordShow = !passwordShow;

				String iconurl;

				if (passwordShow) {
					et_oldpassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					iconurl = "visibility";
				}
				else {
					et_oldpassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
					iconurl = "visibility_off";
				}

				int resID = getResources().getIdentifier(iconurl , "drawable", getPackageName());
				hiddenImage.setImageResource(resID);
			}
		});

		// On a fresh instance changePSWD is still false here, so the new and confirm fields start
		// hidden.
		if (changePSWD) {
			et_newpassword.setVisibility(View.VISIBLE);
			et_confirmpassword.setVisibility(View.VISIBLE);
		} else {
			et_newpassword.setVisibility(View.GONE);
			et_confirmpassword.setVisibility(View.GONE);
		}

		// The change-password checkbox is offered only for versions 4 and 5 in local mode, with
		// changes allowed and a USB root available. Every other case hides it.
		if ((MainActivity.settings.usbVersion == 4 || MainActivity.settings.usbVersion == 5)) {
			if (!MainActivity.settings.networkMode) {
				if (MainActivity.settings.authMode == MainActivity.AuthMode.ADVANCED) {
					et_account.setVisibility(View.GONE);
					// This writes the shared option, so the change branch of the OK handler is
					// skipped later as well, not just hidden here.
					MainActivity.appOptions.allowPasswordChange = false;
				}
			} else {
				cb_modify.setVisibility(View.GONE);
			}
			if (!MainActivity.appOptions.allowPasswordChange || MainActivity.usbRootUri == null) {
				cb_modify.setVisibility(View.GONE);
			}
		} else {
			cb_modify.setVisibility(View.GONE);
		}

		cb_modify.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				int visibility;
				if (cb_modify.isChecked()){
					visibility = View.VISIBLE;
					changePSWD = true;
				}else{
					visibility = View.GONE;
					changePSWD = false;
				}

				et_newpassword.setVisibility(visibility);
				et_confirmpassword.setVisibility(visibility);
			}
		});

		btn_ok.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {

				// Versions other than 4, 5, 6, 7, 8 and 12 match no case, so OK does nothing for
				// them.
				switch (MainActivity.settings.usbVersion) {
					case 4:
					case 5:
						// Local check happens only when local login is allowed and network mode is
						// off. Otherwise versions 4 and 5 continue into the network code below.
						if (MainActivity.settings.allowLocal && !MainActivity.settings.networkMode) {

							// With no password document there is nothing to check against, so the
							// activity cancels and passes message 41 in the ERROR extra.
							if(MainActivity.passwordDoc == null){
								Log.i(logTag, messageLauncher.getMessage(41));

								Intent intent = new Intent(getBaseContext(), MainActivity.class);
								intent.putExtra("ERROR", messageLauncher.getMessage(41));
								setResult(RESULT_CANCELED, intent);
								finish();
							}
							else {
								String usbPW = et_oldpassword.getText().toString();

								if (checkLocalPassword(et_oldpassword.getText().toString())) {

									Log.i(logTag, "密碼檢查 OK");

									try {
										// Caches the verified password in single-line form, the
										// form loadKnowAccountPassword reads on the next start.
										savePassword(usbPW);
									} catch (Exception e) {
										e.printStackTrace();
									}


									// Both the shared option and the checkbox must allow a change;
									// otherwise a correct password simply returns RESULT_OK.
									if (MainActivity.appOptions.allowPasswordChange && cb_modify.isChecked()) {
										Log.i(logTag,"進入修改密碼....");

										if (et_newpassword.getText().toString().equals("")) {

											Log.i(logTag, messageLauncher.getMessage(15));
											messageLauncher.showMessageDialog(2, 15);

										} else if (et_newpassword.getText().toString().equals(et_confirmpassword.getText().toString())) {

											try {

												// The cache is updated only after the USB document
												// was written successfully, keeping both on the new
												// password.
												if (saveNewPassword(et_confirmpassword.getText().toString())) {
													savePassword(et_confirmpassword.getText().toString());
													Log.i(logTag, messageLauncher.getMessage(11));
													// Finishing waits for the user to dismiss the
													// success dialog.
													messageLauncher.showMessageDialogWithCallback(9, 11, new ActionCallback<String>() {
														@Override
														public void onAction() {
															Intent intent = new Intent(getBaseContext(), MainActivity.class);
															setResult(RESULT_OK, intent);
															finish();
														}
													});
												} else {
													Log.i(logTag, messageLauncher.getMessage(10));
													messageLauncher.showMessageDialog(2, 10);
												}
											} catch (Exception e){

												et_oldpassword.setText("");
												et_newpassword.setText("");
												et_confirmpassword.setText("");

												messageLauncher.showTextDialog(2, e.toString());
											}

										} else {
											// A mismatch between new and confirm clears all three
											// fields before showing message 8.
											et_oldpassword.setText("");
											et_newpassword.setText("");
											et_confirmpassword.setText("");

											Log.i(logTag, messageLauncher.getMessage(8));
											messageLauncher.showMessageDialog(2, 8);
										}


									} else {
										Log.i(logTag, "回傳成功給MainActivity");
										Intent intent = new Intent(getBaseContext(), MainActivity.class);
										setResult(RESULT_OK, intent);
										finish();
									}
								} else {
									messageLauncher.showMessageDialog(2, 1);
								}

								// Runs after every local outcome, even after finish(), because
								// finish does not end this method.
								et_oldpassword.setText("");
							}

							break;
						}
						//非本機模式時改用網路登入
					case 6:
					case 7:
					case 8:
					case 12:
						// Both account and password must be non-empty; otherwise message 31 is
						// shown and nothing is sent.
						if (!et_account.getText().toString().equals("") && !et_oldpassword.getText().toString().equals("")) {
							//網路模式
							String account = et_account.getText().toString();
							String password = et_oldpassword.getText().toString();

							// account and password are captured by the anonymous callbacks below.
							// This inner switch picks the server URL resource per version:
							// default_url for 4 and 5, v6_url for 6 and 7, v8_url for 8 and 12.
							switch (MainActivity.settings.usbVersion) {
								case 4:
								case 5:
									new InfoFetcher(getString(R.string.default_url), account, password, getBaseContext(), true, new FetchCallback(){
										@Override
										public void onFailure() {

											// Saved into the field because the tmp-url listener
											// reports it only later, after its own request fails.
											sessionToken = InfoFetcher.getLastResponse();

											// For 4 and 5, any failure tries the tmp url when
											// useTmpUrl is set. A success there grants the "all"
											// prefix and logs in without caching credentials.
											if (MainActivity.appOptions.useTmpUrl) {
												String tmpUrl = getString(R.string.tmp_url);
												new InfoFetcher(tmpUrl, getBaseContext(), new ServerListener(){
													@Override
													public void onError(String s) {
														messageLauncher.showTextDialog(32, sessionToken);
													}

													@Override
													public void onSuccess(String s) {
														if (MainActivity.settings.rememberAccount)
															MainActivity.pendingPath = et_account.getText().toString();
														MainActivity.allowedPrefixes.add("all");
														Context context = getBaseContext();
														Intent intent = new Intent(context, MainActivity.class);
														setResult(RESULT_OK, intent);
														finish();
													}
												});
											} else {
												messageLauncher.showTextDialog(32, sessionToken);
											}
											et_oldpassword.setText("");

										}

										@Override
										public void onSuccess() {
											// A success callback is still rejected unless
											// InfoFetcher reports a connection; in that case the
											// last response is shown instead.
											if (InfoFetcher.isConnected()) {

												try {
													// Caches credentials in the two-line format, so the
													// next start prefills both fields through
													// loadUknowAccountPassword.
													saveAccountPassword(account, password);
												} catch (Exception ex) {
													ex.printStackTrace();
												}

												Toast.makeText(getBaseContext(), messageLauncher.getMessage(33), Toast.LENGTH_LONG).show();

												if (MainActivity.settings.rememberAccount)
													MainActivity.pendingPath = et_account.getText().toString();
												Context context = getBaseContext();
												Intent intent = new Intent(context, MainActivity.class);

												setResult(RESULT_OK, intent);
												finish();
											} else {
												messageLauncher.showTextDialog(32, InfoFetcher.getLastResponse());
											}
											et_oldpassword.setText("");

										}
									});
									break;


								case 6:
								case 7:
									new InfoFetcher(getString(R.string.v6_url), account, password, getBaseContext(), false, new FetchCallback() {
										@Override
										public void onFailure() {

											sessionToken = InfoFetcher.getLastResponse();
											// Unlike versions 4 and 5, the tmp url is tried only
											// when the server gave no response at all. A non-null
											// response is shown directly.
											if (MainActivity.appOptions.useTmpUrl && sessionToken == null) {
												String tmpUrl = getString(R.string.tmp_url);
												new InfoFetcher(tmpUrl, getBaseContext(), new ServerListener(){
													@Override
													public void onError(String s) {
														messageLauncher.showTextDialog(32, sessionToken);
													}
													@Override
													public void onSuccess(String s) {

														MainActivity.allowedNames.add("all");
														Context context = getBaseContext();

														Intent intent = new Intent(context, MainActivity.class);

														setResult(RESULT_OK, intent);
														finish();
													}
												});

											} else
												messageLauncher.showTextDialog(32, sessionToken);
											et_oldpassword.setText("");
										}

										@Override
										public void onSuccess() {
											if (InfoFetcher.isConnected()) {
												if (MainActivity.settings.rememberAccount)
													MainActivity.pendingPath = et_account.getText().toString();
												try {
													saveAccountPassword(account, password);
												} catch (Exception ex) {
													ex.printStackTrace();
												}

												Toast.makeText(getBaseContext(), messageLauncher.getMessage(33), Toast.LENGTH_LONG).show();

												Context context = getBaseContext();

												Intent intent = new Intent(context, MainActivity.class);

												setResult(RESULT_OK, intent);
												finish();
											} else
												messageLauncher.showTextDialog(32, InfoFetcher.getLastResponse());
											et_oldpassword.setText("");
										}
									});
									break;
								case 8:
								case 12:
									// Versions 8 and 12 have no tmp-url fallback and do not check
									// isConnected on success.
									new InfoFetcher(getString(R.string.v8_url), account, password, getBaseContext(), false, new FetchCallback() {
										@Override
										public void onFailure() {

											sessionToken = InfoFetcher.getLastResponse();
											messageLauncher.showTextDialog(32, sessionToken);
											et_oldpassword.setText("");

										}

										@Override
										public void onSuccess() {

											if (MainActivity.settings.rememberAccount)
												MainActivity.pendingPath = et_account.getText().toString();
											try {
												saveAccountPassword(account, password);
											} catch (Exception ex) {
												ex.printStackTrace();
											}

											Context context = getBaseContext();

											Intent intent = new Intent(context, MainActivity.class);

											setResult(RESULT_OK, intent);
											finish();

											// Clears the field even though finish() has already
											// been requested.
											et_oldpassword.setText("");

										}
									});

									break;
							}

						} else {
							messageLauncher.showMessageDialog(31, 31);
						}
						break;

				}
			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				// Cancel asks for confirmation first. onCancel is empty, so declining leaves the
				// login screen as it was.
				messageLauncher.showConfirmDialog(14, 13, new ResultCallback<String>() {
					@Override
					public void onCancel() {
					}

					@Override
					public void onConfirm() {
						Context context = getBaseContext();
						Intent intent = new Intent(context,MainActivity.class);
						// "EXIT" in the ERROR extra distinguishes a user exit from the error
						// message sent when the password document is missing.
						intent.putExtra("ERROR", "EXIT");
						setResult(RESULT_CANCELED, intent);

						finish();
					}
				});


			}
		});

		// Sets the hidden label to the user id.
		sn.setText(MainActivity.userInfo.userId);

		// Shown only after every view is configured and every listener attached.
		setContentView(WV);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back gives the same result as a confirmed cancel, but without asking.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			//按下返回鍵時

			Log.d(logTag, "监控返回键");

			Context context = this;
			Intent intent = new Intent(context,MainActivity.class);
			intent.putExtra("ERROR", "EXIT");
			setResult(RESULT_CANCELED, intent);
			finish();

		} else if (keyCode == KeyEvent.KEYCODE_MENU){
			//按下選單鍵時
			Log.d(logTag, "监控菜单键");
		}

		// Returns false for every key, including Back after finish() and Menu, which is only
		// logged.
		return false;
	}

}
