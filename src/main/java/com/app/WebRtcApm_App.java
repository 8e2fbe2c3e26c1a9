/*
 * Wraps a native audio processing engine so Java code can drive it. The static block loads the
 * native library once per class load. The constructor creates the native instance, and each public
 * method forwards its arguments to a matching private native method. The native state belongs to
 * this object: it is created in the constructor and freed by release, which finalize also calls
 * when the object is collected.
 */
package com.app;

import java.io.UnsupportedEncodingException;

public class WebRtcApm_App {
	/**
	 * Set only after native creation succeeds and cleared before destroying, so a second release,
	 * such as finalize after an explicit release, does nothing.
	 */
	private volatile boolean initialized_ = false;
	private long object_data_;
	
	static {
		// If the library cannot be found, this throws UnsatisfiedLinkError and the class fails to
		// initialise.
		System.loadLibrary("webrtc_apm");
	}
	
	public WebRtcApm_App() throws Exception{
		// On failure the constructor throws before initialized_ is set, so release and finalize
		// never call nativeDestroyApm for that object.
		if (nativeCreateApm() == false)
			throw new Exception("Create APM failed!");
		
		initialized_ = true;
	}
	
	public void SetAdaptiveCtrlEnable(boolean enable) {
		// The native side takes an int flag, so true becomes 1 and false becomes 0.
		if(enable) {
			nativeSetAdaptiveCtrlEnable(1);
		}
		else {
			nativeSetAdaptiveCtrlEnable(0);
		}
	}
	
	public void release() {
		if (initialized_) {
			initialized_ = false;
			nativeDestroyApm();
		}
	}
	
	public void Init(int nSamp, int nChan, int nDep, int tSamp, int tChan, int tDep) {
		nativeInit(nSamp, nChan, nDep, tSamp, tChan, tDep);
	}
	
	public void SetModuleConfig(int Config) {
		nativeSetModuleConfig(Config);
	}
	
	public int GetModuleConfig() {
		return nativeGetModuleConfig();
	}
	
	public int SetNearStream(int nSamp, int nChan, int nDep) {
		return nativeSetNearStream(nSamp, nChan, nDep);
	}
	
	
	public int SetFarStream(int nSamp, int nChan, int nDep) {
		return nativeSetFarStream(nSamp, nChan, nDep);
	}
	
	public int ProcessNearStream(byte[] aframes, int nLen) {
		// The byte array is handed to the native side as is, and the int it returns is passed back
		// unchanged.
		return nativeProcessNearStreamTest(aframes);
	}
	
	public int ProcessFarStream(byte[] aframes, int nLen) {
		return nativeProcessFarStreamTest(aframes);
	}
	
	public void UpdateCapturedTick() {
		nativeUpdateCapturedTick();
	}
	
	public void UpdateRenderedTick() {
		nativeUpdateRenderedTick();
	}
	
	public int SetStreamDelayOffset(int nOffset) {
		return nativeSetStreamDelayOffset(nOffset);
	}
	
	public int GetStreamDelayOffset() {
		return nativeGetStreamDelayOffset();
	}
	
	
	public void SetDataDumpPath(String path) {
		try {
			// The path crosses into native code as UTF-8 bytes. Every Java platform supports
			// UTF-8, so the catch branch is not expected to run.
			nativeSetDataDumpPath(path.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Calls release, which does nothing if the object was already released or creation failed.
		release();
	}
	
	
	/**
	 * Each module constant is a distinct single bit, so several can be ORed into one
	 * SetModuleConfig value; for example, Apm_ModuleEc | Apm_ModuleNs gives 0x1 | 0x8 = 0x9.
	 */
	public static final int Apm_ModuleEc = 0x1;
	public static final int Apm_ModuleEcm = 0x2;
	public static final int Apm_ModuleGc = 0x4;
	public static final int Apm_ModuleNs = 0x8;
	public static final int Apm_ModuleVad = 0x10;
	
	public enum Aec_CancellationLevel {
		  Aec_LowLevel,
		  Aec_MiddleLevel,
		  Aec_HighLevel,
	};
	
	public enum Ns_SuppressionLevel {
		  Ns_LowLevel,
		  Ns_MiddleLevel,
		  Ns_HighLevel,
		  Ns_VeryHighLevel,
	};

	
	private native boolean nativeCreateApm();
	private native void nativeSetAdaptiveCtrlEnable(int enable);
	private native void nativeDestroyApm();
	private native int nativeInit(int nSamp, int nChan, int nDep, int tSamp, int tChan, int tDep);
	private native void nativeSetModuleConfig(int Config);
	private native int nativeGetModuleConfig();
	private native int nativeSetNearStream(int nSamp, int nChan, int nDep);
	private native int nativeSetFarStream(int nSamp, int nChan, int nDep);
	private native void nativeUpdateCapturedTick();
	private native void nativeUpdateRenderedTick();
	private native int nativeProcessNearStreamTest(byte[] transBuffer);
	private native int nativeProcessFarStreamTest(byte[] transBuffer);
	private native int nativeSetStreamDelayOffset(int nOffset);
	private native int nativeGetStreamDelayOffset();
	private native void nativeSetDataDumpPath(byte[] path);
}
