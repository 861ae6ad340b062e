/*
 * Shows a login screen that first asks a key server for a public key and key id, then lets the
 * user sign in with an account and password, with Facebook, or with Google. Each of these sends
 * its credentials to the server through InfoFetcher, along with the key, the device id and model,
 * and the country. On server success the activity finishes with RESULT_OK and the returned URL in
 * the "URL" extra. Cancelling, the back key or a failed key fetch finish with RESULT_CANCELED and
 * an "ERROR" extra. The account and password are kept encrypted, one per line, in a per-user cache
 * file and are reloaded into the fields when the views are built. setupViews is called only from
 * the key fetch's success callback, so every view field stays null until that reply arrives.
 */
package com.prilevia.android.musicplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import app.core.CredentialCipher;
import app.core.LocalizedDialogs;
import app.core.ResultCallback;
import app.core.ServerListener;

public class Login2Activity extends Activity {
	private String logTag = "Login2Activity";
	View layoutView=null;
	EditText accountInput = null;
	EditText passwordInput  = null;
	TextView errorText = null;
	Button okButton  = null;
	Button cancelButton = null;
	/**
	 * Whether the password field shows plain text. The show-password click listener toggles it,
	 * and its focus listener only reads it.
	 */
	boolean passwordVisible = false;
	ImageButton showPasswordButton = null;
	ImageView accountIcon = null;
	ImageView passwordIcon  = null;

	/**
	 * Created in setupViews only when Facebook is enabled; onActivityResult hands Facebook login
	 * results to it.
	 */
	private CallbackManager callbackManager;
    LoginButton facebookLoginButton;
    public List<String> permissions;

    /**
     * Assigned only when Google sign-in is enabled. Each helper that uses it is reached from that
     * branch or from a Google sign-in result.
     */
    GoogleSignInClient googleSignInClient;
    SignInButton googleSignInButton;
    /**
     * Request code for the Google sign-in activity, so onActivityResult can tell its result apart
     * from Facebook's.
     */
    private static final int GOOGLE_SIGN_IN_ACTION = 1;

    /**
     * True after a Google account signs in on this screen. While true, the Google button revokes
     * access instead of starting a new sign-in; the revoke callback sets it back to false.
     */
    boolean googleSignInPending=false;

    Context context;
    /**
     * Bytes of the first ';'-separated field of the key server reply, with newlines removed. It is
     * sent with every login request, together with keyId.
     */
    byte[] publicKey;
    String keyId;
    /**
     * Supplies localized labels and messages by numeric index, plus message and confirm dialogs
     * and the country code.
     */
    LocalizedDialogs strings;
    
    /**
     * Cache file holding the encrypted account and password, named after the current user id, or
     * "nousb" when there is none.
     */
    DocumentFile fileStore;

    @SuppressLint("WrongViewCast")
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "進入onCreate()");
        strings= new LocalizedDialogs(this);
        context=getBaseContext();
        // A window feature must be requested before content is set, and here the content is set
        // later in setupViews.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The background is chosen once, from the orientation at creation time.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			getWindow().getDecorView().setBackground(getResources().getDrawable(
					R.drawable.background, 
					null));
		}else{
			getWindow().getDecorView().setBackground(getResources().getDrawable(
					R.drawable.background2, 
					null));
		}
		    
		// On error the activity ends with ERROR=GET_PUBLIC_KEY, which differs from the EXIT value
		// used by the back key and by cancel.
		InfoFetcher getKeyServer = new InfoFetcher(getString(R.string.v18_getkey_url),context, new ServerListener() {
			
			@Override
			public void onSuccess(String url) {
				// The reply is split on ';'. For example, "AB\nCD;5" gives publicKey as the bytes
				// of "ABCD" and keyId as "5". Any text after a second ';' is ignored.
				String[] keys = url.split(";");
				String hashPublicKey = keys[0].replace("\n", "");
				Log.d(logTag, "公鑰(" + hashPublicKey + ")");
				publicKey=hashPublicKey.getBytes();
				keyId=keys[1];
				
				// With a known user id such as "42", the file becomes "<cacheDir>/42".
				if(MainActivity.userInfo!=null){
					String userId=MainActivity.userInfo.userId;
					if (userId!=null)
					 fileStore = DocumentFile.fromFile(new File((getBaseContext().getCacheDir()).getPath()+"/"+userId));
				}
				// Without user info or a user id, all users share the "nousb" file.
				if(fileStore==null)
					fileStore = DocumentFile.fromFile(new File((getBaseContext().getCacheDir()).getPath()+"/nousb"));
				
				// Views are built only after the key and the file are known, because the login
				// handlers and loadCredentials need both.
				setupViews();
			}
			
			@Override
			public void onError(String error) {
				publicKey=null;
				Context context = getBaseContext();
				Intent serverIntent = new Intent(context, MainActivity.class);
				serverIntent.putExtra("ERROR", "GET_PUBLIC_KEY");
				setResult(RESULT_CANCELED, serverIntent);
				finish();
			}

		});
    }
    
	//裝置按鈕監聽事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key finishes with ERROR=EXIT without calling the superclass. Every key, back
		// included, makes this method return false.
		if(keyCode==KeyEvent.KEYCODE_BACK){
 		  Log.d(logTag ,"監控返回鍵");
		  Intent serverIntent = new Intent(this, MainActivity.class);
		  serverIntent.putExtra("ERROR", "EXIT");
		  setResult(RESULT_CANCELED, serverIntent);
		  finish();
		}else if(keyCode==KeyEvent.KEYCODE_MENU){
		  Log.d(logTag ,"監控菜單鍵");
		}
		return false;
	}

    /**
     * Reads up to two lines, the encrypted account and then the password, and decrypts each with
     * MainActivity's key and IV bytes. It fills the account field, then the password field. It
     * returns true once both are set. Any exception is printed and yields false; if the password
     * step fails, the account field keeps the value already set.
     */
    private boolean loadCredentials(){
        try {
            ContentResolver resolver = getContentResolver();
            InputStream stream = resolver.openInputStream(fileStore.getUri());

            BufferedReader d = new BufferedReader(new InputStreamReader(stream));
            String username = null,password=null;
            int n=0;
            // Each pass reads at most one line, and the loop stops after two passes or when the
            // reader reports nothing ready. A one-line file leaves password null before
            // decryption.
            while (n < 2 && d.ready()) {
                if(n==0) username =d.readLine();
                if(n==1) password =d.readLine();
                n++;
            }
            String plainUserName =CredentialCipher.decrypt(username, MainActivity.keyBytes, MainActivity.ivBytes);
            accountInput.setText(plainUserName);

            String plainPassword =CredentialCipher.decrypt(password, MainActivity.keyBytes, MainActivity.ivBytes);
            passwordInput.setText(plainPassword);
            stream.close();

            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();

        }
        return false;
    }

    /**
     * Encrypts both values with the same key and IV as loadCredentials and writes them as two
     * CRLF-terminated lines. loadCredentials reads that layout back with readLine. It returns
     * false after printing any exception.
     */
    private boolean saveCredentials(String userName,String password){

        try {
            String ciphertextUserName,ciphertextPassword;
            ContentResolver resolver = getContentResolver();
            OutputStream stream =resolver.openOutputStream(fileStore.getUri());
            ciphertextUserName =CredentialCipher.encrypt(userName,MainActivity.keyBytes,MainActivity.ivBytes);
            ciphertextUserName+="\r\n";
            byte[] buffer = ciphertextUserName.getBytes();
            stream.write(buffer,0,buffer.length);
            ciphertextPassword =CredentialCipher.encrypt(password,MainActivity.keyBytes,MainActivity.ivBytes);
            ciphertextPassword+="\r\n";
            buffer = ciphertextPassword.getBytes();
            stream.write(buffer, 0,buffer.length);
            stream.flush();
            stream.close();
            return true;
        } catch (FileNotFoundException e){
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * Inflates the login layout, wires its buttons, sets up Facebook and Google sign-in according
     * to MainActivity.appOptions, and finally loads any saved credentials into the fields.
     */
    private void setupViews() {

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        layoutView = getLayoutInflater().inflate(R.layout.login2, null);
        facebookLoginButton = layoutView.findViewById(R.id.facebook_login_button);
        googleSignInButton = layoutView.findViewById(R.id.google_sign_in_button);
        accountInput = layoutView.findViewById(R.id.account);
        passwordInput = layoutView.findViewById(R.id.oldpassword);
        errorText = layoutView.findViewById(R.id.error);
        okButton = layoutView.findViewById(R.id.buttonOK);
        cancelButton = layoutView.findViewById(R.id.buttonCANCEL);

        // Hints and button captions come from LocalizedDialogs label indexes, not from layout
        // strings.
        accountInput.setHint(strings.getLabel(7));
        passwordInput.setHint(strings.getLabel(2));
        okButton.setText(strings.getLabel(0));
        cancelButton.setText(strings.getLabel(1));

        showPasswordButton = layoutView.findViewById(R.id.showpassword);
        accountIcon = layoutView.findViewById(R.id.accountimageView);
        passwordIcon = layoutView.findViewById(R.id.passwordimageView);
        // Drawables are looked up by name at run time. getIdentifier returns 0 when no drawable
        // has that name.
        int resId=getResources().getIdentifier("visibility_off","drawable", getPackageName());
        showPasswordButton.setImageResource(resId);

        // Re-applies the transformation and icon that match passwordVisible whenever the button
        // gains or loses focus, without toggling the state.
        showPasswordButton.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                int resId;
                if(passwordVisible){
                    passwordInput.setTransformationMethod( HideReturnsTransformationMethod.getInstance() );
                    resId=getResources().getIdentifier("btn_showpassword","drawable", getPackageName());
                }else{
                    passwordInput.setTransformationMethod( PasswordTransformationMethod.getInstance() );
                    resId=getResources().getIdentifier("btn_hidepassword","drawable", getPackageName());
                }
                showPasswordButton.setImageResource(resId);
            }
        });

        resId=getResources().getIdentifier("account","drawable", getPackageName());
        accountIcon.setImageResource(resId);

        resId=getResources().getIdentifier("key","drawable", getPackageName());
        passwordIcon.setImageResource(resId);

        // Toggles first, then applies the new state. From hidden, the first click sets
        // passwordVisible to true, shows the password as plain text and shows btn_showpassword.
        showPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int resId;
                passwordVisible = !passwordVisible;
                if(passwordVisible){
                    passwordInput.setTransformationMethod( HideReturnsTransformationMethod.getInstance() );
                    resId=getResources().getIdentifier("btn_showpassword","drawable", getPackageName());
                }else{
                    passwordInput.setTransformationMethod( PasswordTransformationMethod.getInstance() );
                    resId=getResources().getIdentifier("btn_hidepassword","drawable", getPackageName());
                }
                showPasswordButton.setImageResource(resId);
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view){

	        	errorText.setText("");
	        	// An empty account or password shows message 31 and sends nothing to the server.
	        	if ((accountInput.getText().toString().equals(""))||(passwordInput.getText().toString().equals(""))){
	        		strings.showMessageDialog(31, 31);
	        		return;
				}
        		String url = getString(R.string.v18_url);
        		String country= strings.getCountry();

        		final String account = accountInput.getText().toString();
            	final String password = passwordInput.getText().toString();
                String deviceId=MainActivity.deviceId;
                String deviceModel=MainActivity.deviceModel;
                // A password login uses type "Account" and sends the typed account and password
                // with the fetched key and key id.
                InfoFetcher server = new InfoFetcher(url,country,
                        deviceId,
                        deviceModel,
                        "Account",account,password,publicKey,keyId,getBaseContext(), new ServerListener() {
					
					@Override
					public void onSuccess(final String url) {
						// With rememberAccount on, the typed account is handed to MainActivity
						// through pendingPath before finishing.
						if(MainActivity.settings.rememberAccount) MainActivity.pendingPath=accountInput.getText().toString();
						try {
                            // Credentials are saved after every successful login, whatever
                            // rememberAccount says. A failed save only returns false, and the
                            // login still completes.
                            saveCredentials(account, password);
						} catch (Exception e) {
		                    e.printStackTrace();
		                }
						Intent i = new Intent(getBaseContext(), MainActivity.class);
						i.putExtra("URL",url);
			            setResult(RESULT_OK, i);
			            finish();
					}
					
					@Override
					public void onError(String error) {
						// The server error text is split into lines and its second line is shown.
						// For example, "E12\nWrong password" displays "Wrong password".
						String[] errorData=error.split("\n");
						Log.d(logTag, errorData[1]);
						errorText.setText(errorData[1]);
					}
					
				});
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view){
	    		// Cancel asks for confirmation first. Confirming finishes with ERROR=EXIT;
	    		// declining leaves the screen as it is.
	    		strings.showConfirmDialog(14, 13, new ResultCallback<String>() {
					
					@Override
					public void onConfirm() {
						Intent i = new Intent(getBaseContext(), MainActivity.class);
						i.putExtra("ERROR","EXIT");
			            setResult(RESULT_CANCELED, i);
			            finish();
					}
					
					@Override
					public void onCancel() {
					}
				});
            }
        });
        // The layout becomes the content only after its listeners are wired.
        setContentView(layoutView);


        // Automatic SDK initialization is turned off, and the login button asks for public_profile
        // and email.
        if(MainActivity.appOptions.facebookEnabled){
            try {
                FacebookSdk.setAutoInitEnabled(false);
                AccessToken facebookToken=AccessToken.getCurrentAccessToken();
                boolean isLoggedIn=   ((facebookToken != null) && (!facebookToken.isExpired()));

                callbackManager = CallbackManager.Factory.create();
                permissions = Arrays.asList("public_profile", "email");
                facebookLoginButton.setPermissions(permissions);
                // A successful Facebook login starts an asynchronous Graph "me" request for
                // last_name, first_name and email. Its callback then sends a "Facebook" login with
                // the user id and email.
                LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onCancel() {
                        Log.d(logTag, "Facebook LoginManager:  onCancel()");
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Log.d(logTag, "Facebook LoginManager:  onError():" + error.toString());
                    }

                    @Override
                    public void onSuccess(LoginResult result) {
                        Log.d(logTag, "Facebook LoginManager: onSuccess(" + result + ")");
                        AccessToken token = result.getAccessToken();
                        GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                String facebookUserId = "";
                                String facebookPhotoUrl = "";
                                String facebookName = "";
                                String facebookGender = "";
                                String facebookLastName = "";
                                String facebookFirstName = "";
                                String facebookFoodEmail = "";
                                String email = "";

                                // optString returns an empty string for a missing field, so an
                                // absent email is sent as "".
                                if (response.getError() == null) {
                                    facebookUserId = object.optString("id");
                                    facebookName = object.optString("name");
                                    facebookGender = object.optString("gender");
                                    // "picture" is not among the requested fields, so it may be absent
                                    JSONObject picture = object.optJSONObject("picture");
                                    JSONObject pictureData = picture != null ? picture.optJSONObject("data") : null;
                                    if (pictureData != null) {
                                        facebookPhotoUrl = pictureData.optString("url");
                                    }
                                    facebookLastName = object.optString("last_name");
                                    facebookFirstName = object.optString("first_name");
                                    facebookFoodEmail = response.getJSONObject().optString("email");

                                    email = facebookFoodEmail;
                                    Log.d(logTag, "Facebook登入帳號(" + email + ")");
                                    Log.d(logTag, "Facebook登入id(" + facebookUserId + ")");

                                    String url = getString(R.string.v18_url);
                                    String country= strings.getCountry();
                                    String deviceId=MainActivity.deviceId;
                                    String deviceModel=MainActivity.deviceModel;
                                    InfoFetcher server = new InfoFetcher(url,country,
                                    		deviceId,deviceModel,
                                            "Facebook",facebookUserId,
                                            email,
                                            publicKey,keyId,getBaseContext(), new ServerListener() {
                                        @Override
                                        public void onSuccess(String url) {

                                        }

                                        @Override
                                        public void onError(String error) {

                                        }
                                    });
                                }
                            }
                        });
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "last_name,first_name,email");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }
                });
                // An existing unexpired Facebook token is logged out after the callback is
                // registered, so the button starts from a signed-out state.
                if (isLoggedIn) {
                    LoginManager.getInstance().logOut();
                }
            } catch (Exception e) {
                Log.d(logTag, "Facebook LoginManager:  Exception():" + e);
            }
        }else{
            // INVISIBLE hides the button but keeps its space in the layout.
            facebookLoginButton.setVisibility(View.INVISIBLE);
        }

        if(MainActivity.appOptions.googleEnabled){
            // Google sign-in asks for the account email in addition to the default sign-in data.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();


            // Build a GoogleSignInClient with the options specified by gso.
            googleSignInClient = GoogleSignIn.getClient(this, gso);
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);

            googleSignInButton.setSize(SignInButton.SIZE_WIDE);
            googleSignInButton.setColorScheme(SignInButton.COLOR_DARK);
            // A previously signed-in Google account is revoked when the screen is built, so the
            // user has to pick an account again.
            if(account!=null){
                revokeGoogleAccess();
            }

            googleSignInButton.setOnClickListener(new View.OnClickListener(){
                public void onClick(View view){
                    switch(view.getId()){
                        case R.id.google_sign_in_button:
                            // A second press after a Google sign-in revokes that access and shows
                            // message 76 instead of starting another sign-in.
                            if(googleSignInPending==true) {
                                revokeGoogleAccess();
                                Toast.makeText(context,strings.getMessage(76),Toast.LENGTH_SHORT).show();
                            }else {
                                startGoogleSignIn();
                            }
                            break;
                    }
                }
            });
        }else{
            googleSignInButton.setVisibility(View.INVISIBLE);

        }

        // Saved credentials are loaded only when the cache file exists.
        if(fileStore!=null){
            if (fileStore.exists()) {
                try {
                    boolean isExist= loadCredentials();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shared with showErrorRunnable. It is set in the failure branch of handleGoogleSignInResult
     * and read when the runnable runs.
     */
    String errorMessage;
    /**
     * getResult throws ApiException when sign-in failed. On success the button text changes to
     * message 76, googleSignInPending is set, and a "Google" login is sent with the account id and
     * email. A server error shows the second line of the error text and revokes access, which
     * resets the button. Server success finishes the activity with the URL.
     */
    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);


            // Signed in successfully, show authenticated UI.
            String googleSignInId = account.getId();
            String email = account.getEmail();
            String name = account.getDisplayName();
            setGoogleButtonText(googleSignInButton,strings.getMessage(76));
            googleSignInPending=true;
            Log.d(logTag, "Google登入帳號(" + email + ")");
            Log.d(logTag, "Google登入ID(" + googleSignInId + ")");
            Log.d(logTag, "Google登入Name(" + name + ")");

            final String url = getString(R.string.v18_url);
            final String country = strings.getCountry();
            String deviceId=MainActivity.deviceId;
            String deviceModel=MainActivity.deviceModel;
            InfoFetcher server = new InfoFetcher(url, country,
            		deviceId,deviceModel,
                    "Google",googleSignInId, email,
                    publicKey,keyId,getBaseContext(),new ServerListener() {
                @Override
                public void onSuccess(String url) {
                    // With rememberAccount on, the Google email is stored as pendingPath.
                    if(MainActivity.settings.rememberAccount) MainActivity.pendingPath=email;
                    Intent i = new Intent(getBaseContext(), MainActivity.class);
                    i.putExtra("URL",url);
                    setResult(RESULT_OK, i);
                    finish();
                }

                @Override
                public void onError(String error) {
                    String[] errorData=error.split("\n");
                    errorText.setText(errorData[1]);
                    Log.d(logTag, errorData[1]);
					revokeGoogleAccess();
                }
            });

        } catch (ApiException e) {
            // Four status codes map to localized messages 78 to 81; any other code shows the
            // exception's own message.
            switch (e.getStatusCode()){
                case 12501:
                    errorMessage=strings.getMessage(78);
                    break;
                case 12502:
                    errorMessage=strings.getMessage(79);
                    break;
                case 12500:
                    errorMessage=strings.getMessage(80);
                    break;
                case 10:
                    errorMessage=strings.getMessage(81);
                    break;
                default:
                    errorMessage=e.getMessage();
            }
            Log.d(logTag, "signInResult:failed code=" + e.getStatusCode()+"(" + errorMessage + ")");
            // Show the error text after a short delay
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(showErrorRunnable, 100);
        }
    }
    private final Runnable showErrorRunnable = new Runnable() {
        public void run(){

            errorText.setText(errorMessage);
        }
    };

    /**
     * Only logs when sign-out completes; it is called from revokeGoogleAccess.
     */
    private void signOutGoogle() {
        googleSignInClient.signOut().addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                Log.d(logTag, "signOut() and revokeAccess()");
            }
        });
    }

    /**
     * Clears the previous error. The result comes back to onActivityResult under
     * GOOGLE_SIGN_IN_ACTION.
     */
    private void startGoogleSignIn(){
        errorText.setText("");
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, GOOGLE_SIGN_IN_ACTION);
    }

    /**
     * Sign-out and the reset of the button text and pending flag run in the revoke completion
     * callback whether or not the revoke task succeeded. The listener is tied to this activity.
     */
    private void revokeGoogleAccess() {
        // Google revoke access
        googleSignInClient.revokeAccess().addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                signOutGoogle();
                setGoogleButtonText(googleSignInButton,strings.getMessage(77));
                googleSignInPending=false;
            }
        });

    }

    /**
     * Sets the text of the first TextView child only. If the button has no TextView child, nothing
     * changes.
     */
    protected  void setGoogleButtonText(SignInButton signInButton, String buttonText) {
        // Find the TextView that is inside of the SignInButton and set its text
        for (int i = 0; i < signInButton.getChildCount(); i++) {
            View v = signInButton.getChildAt(i);

            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setText(buttonText);
                return;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Google results go to handleGoogleSignInResult. Facebook login results go to
        // callbackManager, and Facebook share codes are ignored. The superclass is called in every
        // case.
        if (requestCode == GOOGLE_SIGN_IN_ACTION) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInResult(task);
        } else if (FacebookSdk.isFacebookRequestCode(requestCode)) {
            if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            } else if (requestCode == CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode()) {
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
