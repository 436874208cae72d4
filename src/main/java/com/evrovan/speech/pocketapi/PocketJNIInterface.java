/*
 * Wraps the native "pocket" speech decoder behind static methods that forward arguments to private
 * native methods. Every wrapper catches UnsatisfiedLinkError and logs it, then returns -1 for int
 * results, null for string results, or nothing for void ones, so a missing library or symbol never
 * throws to callers. Native return codes pass through unchanged. The Java side keeps no state
 * besides the log tag, so the order of calls the native decoder needs is not checked here.
 */
package com.evrovan.speech.pocketapi;

import android.text.TextUtils;
import android.util.Log;

import com.evrovan.speech.utils.LogUtil;

import java.io.FileDescriptor;

public class PocketJNIInterface {
	/**
	 * Only setHTKDir logs through this tag with android.util.Log; every other method logs through
	 * LogUtil.
	 */
	private static final String TAG = "PocketInterface";

	static {
		try {
			// A load failure is logged rather than thrown, so the class still initializes and each
			// later native call raises UnsatisfiedLinkError, which the wrappers below catch.
			System.loadLibrary("pocket");
		} catch (UnsatisfiedLinkError ule) {
			LogUtil.logw("load libpockect.so throws UnsatisfiedLinkError:"
					+ ule.getMessage());

		}

	}


	public static int addNameSet(String name, String[] val_set) {
		// -1 comes back without any native call for a null or empty name or a null or empty array,
		// and also on link failure. For example addNameSet("", {"a"}) returns -1 at once.
		int ret = -1;
		if (TextUtils.isEmpty(name)) {
			LogUtil.logw("empty label name in addNameSet in PocketJNIInterface");
		} else if (val_set == null || val_set.length == 0) {
			LogUtil.logw("empty String array in addNameSet in PocketJNIInterface");
		} else {
			try {
				ret = pocketJNISetVar(name, val_set);

			} catch (UnsatisfiedLinkError err) {
				LogUtil.logw("Pocket addNameSet UnsatisfiedLinkError:" + err);
			}
		}
		return ret;

	}

	/**
	 * set data
	 * @param data
	 * @param nLength
	 * @param state
	 * @return
	 */
	public static int setData(short[] data, int nLength, int state) {
		int ret = -1;
		try {
			// The keep-last flag handed to native code is fixed at false here.
			ret = pocketJNISetData(data, nLength, false);
		} catch (UnsatisfiedLinkError err) {
			LogUtil.logw("Failed to pocketJNISetData:" + err.getMessage());
			err.printStackTrace();

		}
		return ret;
	}

	/**
	 * init decoder
	 * 
	 * @param fIn
	 * @param nFileLength
	 * @return -1 on failure
	 */
	public static int initDecoder(FileDescriptor fIn, long nFileLength) {
		int ret = -1;
		try {
			// A native -1 can't be told apart from the -1 that means the native method couldn't be
			// linked.
			ret = pocketJNIDecoderInit(fIn, nFileLength);
		} catch (UnsatisfiedLinkError err) {
			LogUtil.logw("Failed to pocketJNIDecoderInit:" + err.getMessage());
			err.printStackTrace();
		}
		return ret;
	}

	/**
	 * get gramList txt
	 * @param fIn
	 * @param nFileLength
	 * @return
	 */
	public static String getGramTxt(FileDescriptor fIn, long nFileLength) {
		String ret = null;
		try {
			// Null means either a link failure or a null returned by native code.
			ret = pocketJNIGetGramTxt(fIn, nFileLength);
		} catch (UnsatisfiedLinkError err) {
			LogUtil.logw("Failed to pocketJNIGetGramTxt:" + err.getMessage());
			err.printStackTrace();
		}
		return ret;
	}

	public static int startDecode() {
		int ret = -1;
		try {
			ret = pocketJNIStartDecode();
		} catch (UnsatisfiedLinkError err) {
			LogUtil.logw("Failed to pocketJNIStartDecode:" + err.getMessage());
			err.printStackTrace();
		}
		return ret;
	}

	/**
	 * recognize result
	 * @param result
	 * @param bRoleResult
	 * @param bDone
	 * @return
	 */
	public static int getResult(byte[] result, int[] bRoleResult, float[] bDone) {
		int ret = -1;
		try {
			// The caller-owned arrays go to native code as they are; no null or length checks
			// happen on the Java side, so their sizes must suit what the native side reads and
			// writes.
			ret = pocketJNIGetResult(result, bRoleResult, bDone);

		} catch (UnsatisfiedLinkError err) {
			LogUtil.logw("Failed to pocketJNIDecoderDestroy:" + err.getMessage());
			err.printStackTrace();
		}
		return ret;
	}

	public static void destroyDecoder() {
		try {
			// Void wrappers only log a link failure, so callers get no sign that it happened.
			pocketJNIDecoderDestroy();
		} catch (UnsatisfiedLinkError err) {
			LogUtil.logw("Failed to pocketJNIDecoderDestroy:" + err.getMessage());
			err.printStackTrace();
		}
	}

	public static int loadModel(FileDescriptor acmod,
                                long acmod_length, FileDescriptor gram) {
		LogUtil.log("Pocket load model");
		int ret = -1;
		try {
			// The acoustic model descriptor comes with its length, but the grammar descriptor has
			// none.
			ret = pocketJNILoadModel(acmod, acmod_length, gram);
		} catch (UnsatisfiedLinkError err) {
			LogUtil.logw("Failed to pocketJNIDecoderInit:" + err.getMessage());
			err.printStackTrace();
		}
		return ret;

	}

	public static int saveModel(FileDescriptor acmod) {
		LogUtil.log("Pocket save model");
		int ret = -1;
		try {
			// The same -1 serves as link-failure value and possible native error code.
			ret = pocketJNISaveModel(acmod);
		} catch (UnsatisfiedLinkError err) {
			LogUtil.logw("Failed to pocketJNIDecoderInit:" + err.getMessage());
			err.printStackTrace();
		}
		return ret;

	}

	public static void destroyModel() {
		try {
			// A link failure is logged and swallowed like in destroyDecoder.
			pocketJNIDestroyModel();
		} catch (UnsatisfiedLinkError err) {
			LogUtil.logw("UnsatisfiedLinkError thrown in  pocketJNIDestroyModel:"
					+ err.getMessage());
			err.printStackTrace();
		}
	}

	public static void setVadEnabled(boolean enabled) {
		try {
			// This setting and the two below return nothing, so a failed native call is visible
			// only in the log.
			pocketJNISetVadEnabled(enabled);
		} catch (UnsatisfiedLinkError e) {
			LogUtil.logw("Failed to setVadEnabled:" + e.getMessage());
			e.printStackTrace();
		}

	}

	public static void setMaxTimeInMilliSec(int maxtime) {
		try {
			pocketJNISetMaxTimeInMilliSec(maxtime);
		} catch (UnsatisfiedLinkError e) {
			LogUtil.logw("Failed to pocketJNISetMaxTimeInMilliSec:" + e.getMessage());
			e.printStackTrace();
		}
	}

	public static void setVadThreshold(int minvalue, int vadvalue) {
		try {
			// vadvalue reaches the native parameter named maxfactor.
			pocketJNISetVadThreshold(minvalue, vadvalue);
		} catch (UnsatisfiedLinkError e) {
			LogUtil.logw("Failed to pocketJNISetVadThreshold:" + e.getMessage());
			e.printStackTrace();
		}
	}


	public static void setUtterance(String utt) {
		try {
			pocketJNISetUtterance(utt);
		} catch (UnsatisfiedLinkError e) {
			LogUtil.logw("Failed to pocketJNISetUtterance:" + e.getMessage());
			e.printStackTrace();
		}
	}

	public static void setHTKDir(String htkdir) {
		try {
			// The error logged here names a different call than the one made, so search the log
			// for this text when tracing it.
			pocketJNISetHTKDir(htkdir);
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "Failed to pocketSetSavePlp");
			e.printStackTrace();
		}
	}


	/**
	 * native interface
	 */

	// add tagged names to grammar list
	private static native int pocketJNISetVar(String tag, String[] val_set);

	// set audio data
	private static native int pocketJNISetData(short[] data, int nLength,
			boolean bKeepLast);

	// init decoder
	private static native int pocketJNIDecoderInit(FileDescriptor fIn,
                                                   long nFileLength);

	// get grammar list
	private static native String pocketJNIGetGramTxt(FileDescriptor fIn,
                                                     long nFileLength);

	private static native int pocketJNIStartDecode();

	private static native int pocketJNIGetResult(byte[] result,
                                                 int[] bRoleResult, float[] bDone);

	private static native int pocketJNILoadModel(FileDescriptor acmod,
                                                 long acmod_length, FileDescriptor gram);

	private static native int pocketJNISaveModel(FileDescriptor acmod);

	private static native void pocketJNIDestroyModel();

	private static native void pocketJNIDecoderDestroy();

	// set env
	private static native void pocketJNISetVadEnabled(boolean enabled);

	private static native void pocketJNISetAutoStopEnabled(boolean enabled);

	private static native void pocketJNISetMaxTimeInMilliSec(int maxtime);

	private static native void pocketJNISetVadThreshold(int minvalue,
                                                        int maxfactor);

	private static native void pocketJNISetDoClientVadEnabled(boolean enabled);

	private static native void pocketJNISetUtterance(String utt);

	private static native void pocketJNISetHTKDir(String htkdir);

}
