/*
 * Wraps Google Sign-In and the Play Games achievement and player APIs for one Activity and reports
 * results through GoogleGameHelperListener. Sign-in runs either silently or through
 * startSignInIntent, whose result the activity must pass back into onActivityResult. Both paths
 * end in onConnected, which creates the achievement and players clients and fetches the player id
 * asynchronously, or in onDisconnected, which clears that state. The achievement methods require
 * both a stored Google account (isSignedIn) and a client set by onConnected, and report their
 * outcomes only in task callbacks.
 */
package jp.valdefen.libs.gms;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

import jp.valdefen.appbase.R;
import jp.valdefen.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleGameHelper {

	public static final String TAG = "GoogleSignInHelpler";

	/**
	 * Request code for the Achievements UI.
	 *
	 * This is some unique number. If we pass this integer as request code to the
	 * startActivityForResult( ) method, then we can identify the activity result by the
	 * same request code in the onActivityResult( ) method.
	 */
	public static final int REQUEST_CODE_SHOW_INTENT = 1000;

	/**
	 * Request code for the sign-in.
	 *
	 * As with {@link GoogleGameHelper#REQUEST_CODE_SHOW_INTENT}, This is some unique number.
	 * We pass this id as request code with the GoogleSignInClient#getSignInIntent( ) intent.
	 * Then we can identify the activity result of the sign in with this request code
	 * in the onActivityResult( ) method.
	 */
	public static final int REQUEST_CODE_SIGNIN = 1001;

	/** Activity */
	public Activity mActivity = null;

	/** Google SignIn Client */
	public GoogleSignInClient mGoogleSignInClient = null;

	/** Achievement Client */
	public AchievementsClient mAchievementsClient = null;

	/** Players Client */
	public PlayersClient mPlayersClient = null;

	/** current player id */
	public String mCurrentPlayerId = null;

	/** interface listener */
	public GoogleGameHelperListener mListener = null;

	public GoogleGameHelper(Activity activity, GoogleGameHelperListener listener) {
		mActivity = activity;
		mListener = listener;

		// Only the client is built here; no sign-in happens until signInSilently or
		// startSignInIntent is called.
		mGoogleSignInClient = GoogleSignIn.getClient(
				activity, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build()
		);
	}

	/** execute when onStart in GameActivity*/
	public void onStart() {
	}

	/** bootstrap the sign-in flow
	 */
	public void startSignInIntent() {
		Intent intent = mGoogleSignInClient.getSignInIntent();
		// The outcome reaches the activity's onActivityResult with REQUEST_CODE_SIGNIN, and the
		// activity must forward it to onActivityResult here.
		mActivity.startActivityForResult(intent, REQUEST_CODE_SIGNIN);
	}

	/**
	 * sign in silently.
	 */
	public void signInSilently() {
		Logger.dLog(TAG, "signInSilently()");

		// Passing mActivity scopes the callback to the activity, so the callback is dropped if the
		// activity stops before the task completes.
		mGoogleSignInClient.silentSignIn().addOnCompleteListener( mActivity, new OnCompleteListener<GoogleSignInAccount>() {
			@Override
			public void onComplete(Task<GoogleSignInAccount> task) {
				if( task.isSuccessful() ) {
					Logger.dLog(TAG, "signInSilently(): success");
					// onConnected runs before the listener is told, so the listener can use the
					// achievement methods at once, although the player id may still be null.
					onConnected( task.getResult() );
					if( mListener != null ) mListener.onSignInSucceeded();
				} else {
					// Exceptions that are not ApiException, or that have other status codes, leave
					// this false, so the failure is reported without an error dialog.
					boolean showErrorDialog = false;
					Exception exception = task.getException();

					if( exception instanceof ApiException ) {
						ApiException apiException = (ApiException) exception;

						// 4: SIGN_IN_REQUIRED
						// 8: INTERNAL_ERROR
						if( 4 == apiException.getStatusCode() ||
								8 == apiException.getStatusCode() ) {
							showErrorDialog = true;
						}
					}

					Logger.dLog(TAG, "sgignInSilently(): failure", task.getException() );
					onDisconnected();
					// On a silent failure local state is cleared first, and logError is always
					// true here.
					if( mListener != null ) mListener.onSignInFailed( true, showErrorDialog );
				}
			}
		} );
	}

	/** Sign out for Google Services.*/
	public void signOut() {
		Logger.dLog( TAG, "signOut()" );

		// isSignedIn checks the account stored by GoogleSignIn, not this object's fields, so
		// fields are left as they are when it returns false.
		if( !isSignedIn() ) {
			Logger.wLog( TAG, "signOut() called, but was not signed in!" );
			return;
		}

		mGoogleSignInClient.signOut().addOnCompleteListener( mActivity, new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				boolean successful = task.isSuccessful();
				Logger.dLog( TAG, "signOut(): " + (successful ? "success" : "failed") );

				// Local state is cleared whether sign-out succeeded or not, and the listener gets
				// no callback for sign-out.
				onDisconnected();
			}
		} );
	}

	/**
	 * Achievement を表示
	 */
	public void showAchievementList() {
		// authenticate (サインイン状態) でない場合は表示しない
		if( !isSignedIn() ) {
			Logger.eLog( TAG, "can't show achievement list, please signin first." );
			return;
		}

		// AchievementsClient が未取得の場合
		if( mAchievementsClient == null ) {
			Logger.eLog( TAG, "showAchievementList. mAchievementsClient is null." );
			return;
		}

		// The result is launched with REQUEST_CODE_SHOW_INTENT, which onActivityResult here does
		// not handle.
		mAchievementsClient.getAchievementsIntent().addOnCompleteListener( new OnCompleteListener<Intent>() {
			@Override
			public void onComplete(Task<Intent> task) {
				if( task.isSuccessful() ) {
					mActivity.startActivityForResult( task.getResult(), REQUEST_CODE_SHOW_INTENT );
				} else {
					Exception exception = task.getException();

					// handleException only logs; the user sees nothing when the achievements
					// screen cannot be opened.
					handleException( exception, mActivity.getString( R.string.achievements_exception ) );
				}
			}
		} );
	}

	/**
	 * Achievement をアンロック
	 *
	 * @param achievementId Achievement の ID
	 */
	public void unlockAchievement( final String achievementId ) {
		// authenticate (サインイン状態) でない場合は処理を実行しない
		if( isSignedIn() == false ) {
			Logger.eLog( TAG, "can't unlock, please signin first." );
			return;
		}

		// AchievementsClient が未取得の場合
		if( mAchievementsClient == null ) {
			Logger.eLog( TAG, "unlockAchievement. mAchievementsClient is null." );
			return;
		}

		// Unlock the achievement.
		mAchievementsClient.unlockImmediate( achievementId ).addOnCompleteListener( mActivity, new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				// achievementId is final so this callback can report it; any failed unlock gives
				// isSuccess false.
				if( mListener != null ) mListener.onAchivementUnlocked( achievementId, task.isSuccessful() );
			}
		} );
	}

	/**
	 * 未達成の Achievement をアンロック
	 *
	 * @param achievementIdList Achievement の ID のリスト
	 */
	public void syncUnlockedAchievements( final List<String> achievementIdList ) {
		// authenticate (サインイン状態) でない場合は処理を実行しない
		if( !isSignedIn() ) {
			Logger.eLog( TAG, "can't unlock, please signin first." );
			return;
		}

		// AchievementsClient が未取得の場合
		if( mAchievementsClient == null ) {
			Logger.eLog( TAG, "syncAchievements. mAchievementsClient is null." );
			return;
		}

		// Achievement のロード
		Task<AnnotatedData<AchievementBuffer>> loadTask = mAchievementsClient.load( false );
		// load(false) may answer from cached data instead of forcing a fresh load from the server.
		loadTask.addOnCompleteListener( mActivity, new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
			@Override
			public void onComplete(Task<AnnotatedData<AchievementBuffer>> task) {
				// Achievement のロード完了チェック (処理中断)
				if( !task.isSuccessful() ) {
					// A failed load is reported as false with no JSON, and nothing is unlocked.
					if( mListener != null ) mListener.onUnlcockedAchivementSynced(false, null);
					return;
				}

				// アンロック済みの Achievement を取得
				List<String> clearedIdList = new ArrayList<>();

				AchievementBuffer buffer = task.getResult().get();

				for( Achievement achievement : buffer ) {
					String achievementId = achievement.getAchievementId();
					int state = achievement.getState();

					if( state == Achievement.STATE_UNLOCKED ) {
						clearedIdList.add( achievementId );
					}
				}

				// The buffer must be released after use, so the ids are copied into clearedIdList
				// before that.
				buffer.release();

				// まだアンロックしていない Achievement のみをアンロック
				JSONArray  array         = new JSONArray();
				// For example with input [A, B, C] and A already unlocked, B and C are unlocked
				// and listed; an id that appears twice in the input is unlocked and listed twice.
				for( String achievementId : achievementIdList ) {
					if( !clearedIdList.contains( achievementId ) ) {
						// unlock does not wait for the server, so the JSON lists ids whose unlock
						// was requested, not confirmed.
						mAchievementsClient.unlock( achievementId );
						array.put( achievementId );
					}
				}

				// Json を生成
				JSONObject json = new JSONObject();
				try {
					json.put( "achievementIds", array );
				} catch( JSONException e ) {
					e.printStackTrace();
				}

				// The listener receives, for example, {"achievementIds":["B","C"]}, or an empty
				// array when every id was already unlocked.
				if( mListener != null ) mListener.onUnlcockedAchivementSynced( true, json.toString() );
			}
		} );
	}

	/**
	 * current playerId を返す
	 */
	public String getCurrentPlayerId() {
		if( !isSignedIn() ) {
			Logger.eLog( TAG, "can't get current player id, please signin first." );
			return null;
		}

		// This can still be null just after sign-in, until the player id task in onConnected
		// succeeds, or if that task failed.
		return mCurrentPlayerId;
	}

	/**
	 * Returns whether the user is signed in based on the last signed-in account
	 */
	public boolean isSignedIn() {
		// GoogleSignIn keeps the last account across launches, so this can be true before
		// onConnected has run in this session, which is why callers also check
		// mAchievementsClient.
		return GoogleSignIn.getLastSignedInAccount(mActivity) != null;
	}

	public void onActivityResult( int requestCode, int resultCode, Intent intent ) {
		// Only sign-in results are handled; resultCode is not read, and a cancelled or failed
		// sign-in shows up as the ApiException below.
		if( requestCode == REQUEST_CODE_SIGNIN ) {
			Task<GoogleSignInAccount> signInAccountTask = GoogleSignIn.getSignedInAccountFromIntent(intent);

			try {
				// getResult with ApiException.class throws that exception instead of returning
				// when the sign-in task failed.
				GoogleSignInAccount account = signInAccountTask.getResult( ApiException.class );
				onConnected( account );

				if (mListener != null) mListener.onSignInSucceeded();

			} catch (ApiException apiException) {
				String message = apiException.getMessage();
				if (message == null || message.isEmpty()) {
					// A missing or empty exception message is replaced by the signin_other_error
					// string.
					message = mActivity.getString(R.string.signin_other_error);
				}

				handleException( apiException, message );

				// On this path the listener is called before onDisconnected clears the clients,
				// which is the reverse of the silent sign-in path.
				if (mListener != null) mListener.onSignInFailed( true, false );

				onDisconnected();
			}
		}
	}

	private	void onConnected(GoogleSignInAccount googleSignInAccount) {
		Logger.dLog(TAG, "onConnected(): connected to Google APIs");

		mAchievementsClient = Games.getAchievementsClient(mActivity, googleSignInAccount);

		mPlayersClient = Games.getPlayersClient(mActivity, googleSignInAccount);
		// The id arrives later on the activity's callback; a failed lookup leaves mCurrentPlayerId
		// as it was.
		mPlayersClient.getCurrentPlayerId().addOnCompleteListener(mActivity, new OnCompleteListener<String>() {
			@Override
			public void onComplete(Task<String> task) {
				if (task.isSuccessful()) {
					mCurrentPlayerId = task.getResult();
				}
			}
		});
	}

	private void onDisconnected() {
		Logger.dLog(TAG, "onDisconnected()");

		// With these cleared, the achievement methods stop at their null check and
		// getCurrentPlayerId returns null until the next onConnected.
		mAchievementsClient = null;
		mCurrentPlayerId = null;
	}

	private void handleException(Exception e, String details) {

		int status = 0;

		// The status code is read only for ApiException; for any other exception it stays 0.
		if (e instanceof ApiException) {
			ApiException apiException = (ApiException) e;
			status = apiException.getStatusCode();
		}

		// Only the exception is logged under TAG; details is not part of the log line and no
		// listener is called.
		Logger.eLog(TAG, "handleException: ", e);
	}


}
