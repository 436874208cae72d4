/*
 * Builds and runs one speech session that captures audio, optionally detects a wake word and
 * removes echo, cuts silence, and feeds the result to an online, offline or combined recognition
 * engine, passing results back to a user listener. The constructor reads a Builder, picks an audio
 * source (microphone, external queue or file), wires the recorder to either the echo processor or
 * a plain listener, and creates the VAD task, the wake-up manager and the recognition engine.
 * Audio callbacks arrive on other threads and are posted as messages to mainHandler, whose
 * dispatchMessage routes them through handleReceiveRawData, then to the VAD task or straight to
 * handleVadData, which feeds the recognition engine. Every message is dropped while engineWorking
 * is false, so startListening must run before any audio is handled, and stopListening,
 * cancelListening or destroy end the session.
 */
package com.evrovan.speech.main;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.evrovan.speech.audio.source.AbstractAudioSource;
import com.evrovan.speech.audio.source.external.AudioRecordSource;
import com.evrovan.speech.audio.source.external.FileAudioSource;
import com.evrovan.speech.audio.source.external.QueueAudioSource;
import com.evrovan.speech.aec.listener.AecListener;
import com.evrovan.speech.aec.processor.AecProcessor;
import com.evrovan.speech.audio.listener.AudioRecordListener;
import com.evrovan.speech.audio.recorder.impl.AudioRecorder;
import com.evrovan.speech.device.DeviceInfo;
import com.evrovan.speech.vad.SpeechConfig;
import com.evrovan.speech.vad.VadTask;
import com.evrovan.speech.entity.SpeechError;
import com.evrovan.speech.entity.SpeechSemResult;
import com.evrovan.speech.listener.AsrResultListener;
import com.evrovan.speech.listener.SpeechUserListener;
import com.evrovan.speech.main.engine.OfflineEngine;
import com.evrovan.speech.main.engine.OnlineEngine;
import com.evrovan.speech.main.engine.OnlineOfflineEngine;
import com.evrovan.speech.settings.CustomizeSetting;
import com.evrovan.speech.utils.AudioDumper;
import com.evrovan.speech.utils.LogUtil;
import com.evrovan.speech.utils.SogouSpeechUUID;
import com.evrovan.speech.wakeup.WakeUpManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 语音识别＋语义理解引擎，识别引擎的建立调用流程为：
 * 使用{@link SogouAsrSemEngine.Builder}来build出一个SogouAsrSemEngine
 * 引擎，每新建一个引擎，会生成一个单独的session。这时引擎会被初始化成
 * 等待识别的状态。可以调用{@link #startListening()}来使引擎开始采集
 * 和识别录音。可以调用{@link #stopListening()}来提前结束录音和识别。
 * 通过传入的用户自定义的监听器{@link com.evrovan.speech.listener.SpeechUserListener}
 * 来获得结果和事件回调，用完后，需要显式地调用调用{@link #destroy()}来销毁引擎。
 * <p>
 * 同时提供了停止录音的方法，用于离线语音端点
 */

public class SogouAsrSemEngine implements AsrResultListener {

    /* * app的meta content info */
    String appId, accessKey, packageName;
    final String logTag = SogouAsrSemEngine.class.getSimpleName();
    // 音频采集器
    AudioRecorder audioRecorder;
    // 回音消除处理者
    AecProcessor aecProcessor;
    /**
     * Silence-cutting worker; startListening runs it on its own thread, and destroy stops it and
     * clears the field.
     */
    VadTask vadTask;
    /**
     * Handler that receives raw frames for the VAD task; it is only set through setVadTaskHandler,
     * and while it is null raw frames are logged and dropped when needVad is true.
     */
    Handler vadTaskHandler;
    /* * 识别模块初始化和运行的状态 */
    // 记录是否是由外部传入录音数据
    private boolean externalSource;
    /**
     * Gate for the whole message path: dispatchMessage, feedExAudio and the audio callbacks ignore
     * input while this is false; only startListening sets it true, and cancelListening and destroy
     * set it false.
     */
    private boolean engineWorking; //引擎是否可以使用的标志
    boolean started = false;
    boolean paused = false;
    // asr引擎运作类型,默认统一运作，
    AsrMode asrMode;
    // 主handler，用于主线程的消息传递
    final SogouAsrSemHandler mainHandler = new SogouAsrSemHandler(this);
    // 识别结果的监听器
    SpeechUserListener userListener;

    /* * 录音回调和状态参数 */
    // 用户是否已提前终止录音，用于处理录音终止状态的标志位
    private boolean voiceEnded;
    /**
     * Set once a raw frame is handled after voiceEnded; from then on dispatchMessage discards
     * every later MSG_RECEIVE_RAW_VOICE.
     */
    private boolean rejectVoiceRawData;
    private boolean rejectVoiceSpeexData;
    private boolean initDone = false;

    /* * 传输的重要参数 */
    // 时间拦包大小
    private int sendPacketTimeout;
    // 网络类型（上传参数）
    private String netType;
    // 读取的最长时间（上传参数）
    private int readTimeout;
    // 系统激活时的启动时间（上传参数）
    private String startTime;

    private Context context;
    private int sampleRate;
    int onlineModelMode;
    private boolean saveAudioFile;
    // 是否新建session，默认是新建
    private int clearHistory;
    // 是否需要语义
    private int needSemantics;
    //是否自动停止录音
    private boolean isAutoStop;
    // 自定义的城市
    private String cityName;
    // 启动sdk时的IMEI码（上传参数）
    private String imeiNo;
    //上一条语句的意图
    private String lastIntent;
    // 音频队列的长度
    private int externalBufSize;
    //是否需要唤醒
    private boolean needWakeUp;
    //是否需要回音消除
    private boolean needAec;
    //唤醒引擎的manager
    WakeUpManager wakeUpManager;
    //是哪个麦克风
    private boolean isLeftMic;
    //是否需要VAD录音数据切除静音
    private boolean needVad;
    // 本次session id，每次创建引擎后自增；
    long sessionId;
    List<String> offlineAsrLabels;
    List<String[]> offlineNames;
    //是否需要重建离线模型
    boolean rebuildOfflineModel;
    // 音频源类型
    AudioSourceType audioSourceType;
    /**
     * One of AudioRecordSource, QueueAudioSource or FileAudioSource, chosen from audioSourceType
     * in the constructor.
     */
    AbstractAudioSource audioSource;
    /**
     * Stays null if the wake-up engine fails to initialise, because the constructor returns before
     * createEngine; every use checks for null.
     */
    SpeechEngine speechEngine;
    //本地录音文件路径
    String audioFilePath;
    //麦克风阈值，高于此便是有效数据
    int micThreshold;
    //唤醒的level
    int wakeupLevel;
    //	用于生成id
    static AtomicLong sessionCounter = new AtomicLong();


    /**
     * Copies the Builder settings, then wires the pipeline in a fixed order: session id and dumper
     * first, device info (which sets sampleRate) before the VadTask is created, and app metadata
     * before createEngine because it fills appId and accessKey.
     */
    public SogouAsrSemEngine(Builder builder) {
        // 属性域初始化
        this.userListener = builder.listener;
        this.context = builder.context;
        this.isAutoStop = builder.isAutoStop;
        this.clearHistory = builder.clearHistory;
        this.needSemantics = builder.needSemantics;
        this.needWakeUp = builder.needWakeUp;
        this.needAec = builder.needAec;
        this.cityName = builder.cityName;
        this.lastIntent = builder.lastIntent;
        this.onlineModelMode = builder.onlineModelMode;
        this.isLeftMic = builder.isLeftMic;
        this.externalBufSize = builder.externalBufSize;
        this.saveAudioFile = builder.saveAudioFile;
        this.offlineAsrLabels = builder.offlineAsrLabels;
        this.offlineNames = builder.offlineNames;
        this.rebuildOfflineModel = builder.rebuildOfflineModel;
        this.audioSourceType = builder.audioSourceType;
        this.audioFilePath = builder.audioFilePath;
        this.micThreshold = builder.micThreshold;
        this.wakeupLevel = builder.wakeupLevel;
        this.needVad = builder.needVad;

        // sessionCounter is static, so ids are unique per process: the first engine gets 0, the
        // next 1, and the id keys this session's audio dumps.
        sessionId = sessionCounter.getAndIncrement();

        // A mode outside 1 to 3 leaves sendPacketTimeout at its default of 0.
        setPacketMode(builder.sendPacketMode);

        initAudioDumper(context, this.saveAudioFile, sessionId);
        initDeviceInfo(context);
        // Must run before createEngine, which picks the engine class from asrMode.
        setAsrMode(builder.asrmode);
        engineWorking = false;

        // Location and VAD thresholds are applied through static setters rather than stored on
        // this instance.
        CustomizeSetting.setLatitude(builder.latitude);
        CustomizeSetting.setLongitude(builder.longitude);
        SpeechConfig.setDbPower(builder.dbPower);
        SpeechConfig.setMaxBeginWaitTime(builder.maxBeginWaitTime);
        SpeechConfig.setMaxEndWaitTime(builder.maxEndWaitTime);

        //确定音频来源及其配置
        if (audioSourceType.equals(AudioSourceType.MIC)) {
            // With AEC on, capture is stereo so the processor receives two channels; otherwise
            // mono.
            audioSource = new AudioRecordSource.Builder()
                    .setChannelConfig(needAec ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO)
                    .build();
        } else if (audioSourceType.equals(AudioSourceType.EXTERNAL)) {
            // External audio is written into this queue by feedExAudio and stopRecord;
            // externalBufSize is its capacity.
            audioSource = new QueueAudioSource(externalBufSize);
            externalSource = true;
        } else {
            // The file is read with a fixed 16000 rate and 4096 buffer size regardless of Builder
            // settings.
            audioSource = new FileAudioSource(audioFilePath, 16000, 4096);
        }

        //根据音频源初始化音频采集器并配置输出参数
        audioRecorder = new AudioRecorder(audioSource);
        //根据录音配置初始化AEC线程
        if (needAec) {
            // With AEC, the recorder feeds the processor and the processor's output comes back
            // through aecListener instead of audioListener.
            aecProcessor = new AecProcessor(aecListener, isLeftMic, isAutoStop);
            audioRecorder.setAecProcessor(aecProcessor);
            aecProcessor.setEnabled(true);
            aecProcessor.start();
        } else {
            // audioListener is attached only when AEC is off, so onAudioBegin, onAudioEnd and
            // onAudioError are routed through it only in that case.
            audioRecorder.setAudioListener(audioListener);
        }
        //init vad task
        vadTask = new VadTask(this, sampleRate, externalSource);
        //需要唤醒--创建唤醒引擎并设置
        if (needWakeUp) {
            // Shared instance obtained from the context; its level is set before initKWS.
            wakeUpManager = WakeUpManager.getInstance(context);
            wakeUpManager.setLevel(wakeupLevel); //调整level
            // On failure the error is reported to the user listener and construction stops, so no
            // app metadata is read and no recognition engine is created.
            if (!(wakeUpManager.initKWS())) {
                handleGlobalError(new SpeechError(-121, "WakeUpManager init failed"));
                return;
            }
            // vadTask.init() is called here only on the wake-up path.
            if (vadTask != null)
                vadTask.init();
        }

        // Must come before createEngine so appId, accessKey and packageName are filled; if the
        // metadata cannot be read they stay null.
        loadAppMetaData(context);// 读取用于云识别鉴权的META配置
        //创建asr引擎
        createEngine(context, this, needSemantics, clearHistory, cityName, this, imeiNo, lastIntent,
                onlineModelMode, appId, accessKey, sendPacketTimeout, packageName,
                needWakeUp, rebuildOfflineModel, offlineAsrLabels, offlineNames);
    }

    /**
     * Maps mode 1 to 1500, mode 2 to 300 and mode 3 to 3000 for sendPacketTimeout, which is passed
     * on to the recognition engine; other values keep the current value.
     */
    private void setPacketMode(int sendPacketMode) {
        switch (sendPacketMode) {
            case 1:
                sendPacketTimeout = 1500;
                break;
            case 2:
                sendPacketTimeout = 300;
                break;
            case 3:
                sendPacketTimeout = 3000;
                break;
            default:
                break;
        }
    }

    /**
     * Limits a decibel figure to the range 0 to 100, e.g. 120 becomes 100 and -3 becomes 0.
     */
    private double clamp(double currentDB) {
        double ret = currentDB;
        if (currentDB > 100) ret = 100;
        if (currentDB < 0) ret = 0;
        return ret;
    }

    //计算音量
    public double calculateVolume(short[] rawData) {
        // Null or empty frames report silence, which also avoids dividing by zero below.
        if (rawData == null || rawData.length == 0) return 0;
        // Averages absolute sample values, then converts with 20*log10(avg+1); e.g. an average of
        // 99 gives 20*log10(100) = 40, and an all-zero frame gives 20*log10(1) = 0.
        int sum = 0;
        for (short r : rawData) sum += Math.abs(r); // 取绝对值求和
        sum /= rawData.length;
        double volumedb = 20 * Math.log10((short) sum + 1);
        return clamp(volumedb);
    }

    private void notifyReadyForSpeech() {
        if (userListener != null)
            userListener.onReadyForSpeech();
    }

    private void handleError(int errorCode, String errorMessage) {
        SpeechError speechError = new SpeechError(errorCode, errorMessage);
        handleGlobalError(speechError);
    }

    //处理原始音频，根据状态决定是否转发给引擎和唤醒
    private void handleReceiveRawData(int len, short[] rawdata) {
        // Runs on the main handler's thread via dispatchMessage; len carries the sequence value
        // from the audio callback and a negative value marks the end of audio.
        LogUtil.log(String.format(Locale.getDefault(), "sae handleReceiveRawData, sn:%d, rawdata.length:%d", len, rawdata.length));
        AudioDumper.dumpAudio(sessionId, "", rawdata);
        //注意:拒绝声音业务
        if (voiceEnded) {
            // A frame that arrives after stopRecord is still processed once here, but this flag
            // makes dispatchMessage drop any further raw frames.
            rejectVoiceRawData = true;
        }
        //回调原始数据和音量
        if (userListener != null) {
            // The user sees every raw frame and its volume, even before the wake word is detected.
            userListener.onRawBufferReceived(rawdata);
            userListener.onVolumeChanged(this.calculateVolume(rawdata));
        }
        //需要唤醒时，先交给唤醒引擎
        if (needWakeUp && wakeUpManager != null && !wakeUpManager.isAwake()) { // 还没醒，直接发送给唤醒引擎
            // Until awake, frames go only to the wake-up engine; a frame that does not complete
            // detection, or a detection the user listener rejects, goes no further.
            if (wakeUpManager.startRecognize(len, rawdata)) {
                //是否唤醒
                if (userListener != null && userListener.onWakeUpSuccess(wakeUpManager.getKeyWord())) {
                    // The user listener's onWakeUpSuccess decides whether a detected keyword
                    // counts; only a true return marks the session awake.
                    markAwake();
                    // After waking, the buffered audio from before the wake word replaces the
                    // current frame, so the start of the command is not lost; len is set to 0 so
                    // it is neither treated as an end marker nor negated below.
                    rawdata = wakeUpManager.getPreVoiceData();
                    len = 0;
                    //唤醒后关闭aec回音的录音线程
                    if (needAec && aecProcessor != null) {
                        aecProcessor.setEnabled(false);
                        aecProcessor.stop();
                    }
                } else {
                    // Keyword found but refused by the listener: the frame is dropped and the
                    // manager stays not awake, so the next frame goes back to detection.
                    return; //唤醒没成功什么都不干
                }
            } else {
                return;
            }
        }

        //唤醒处理完毕，让引擎继续处理
        if(needAec && len<0 && mainHandler!=null){ // 如果是回音消除线程发来说结束了，直接停录音
            // With AEC, a negative len is the processor's end signal; it is turned into
            // MSG_ON_AEC_END, which calls stopListening on the main thread.
            mainHandler.obtainMessage(MSG_ON_AEC_END).sendToTarget();//没有aec结束会走onAudioEnd（handleVadData）
        }else if (!needVad) {
            if (mainHandler != null) {
                // Once voiceEnded is set, a positive length is negated so the engine sees this
                // frame as the last one; e.g. len 320 becomes -320, while a len of 0 stays 0.
                Message msg = mainHandler.obtainMessage(MSG_RECEIVE_VAD_PROCESSED_DATA);
                //小于零代表着终止
                if (len > 0 && voiceEnded) {
                    msg.arg1 = -len;
                } else {
                    msg.arg1 = len;
                }
                msg.obj = rawdata;
                msg.sendToTarget();
            }
        } else {
            // The VAD path needs both a handler and a running task; a frame that comes before
            // either is ready is lost.
            if (vadTaskHandler == null || !vadTask.isRunning()) {
                LogUtil.loge("sae  # vadTaskHandler == null || !vadTask.isRunning()");
                return;
            }
            // Message what 0 on the VAD handler carries a frame, with the same end-of-audio
            // negation as the direct path.
            Message vadMsg = vadTaskHandler.obtainMessage(0);
            if (len > 0 && voiceEnded) vadMsg.arg1 = -len;
            else vadMsg.arg1 = len;
            vadMsg.obj = rawdata;
            vadMsg.sendToTarget();
        }
    }

    // 读取AppMetaData
    private void loadAppMetaData(Context context) {
        // Without a context no credentials are read and appId, accessKey and packageName stay
        // null.
        if (context == null) {
            LogUtil.loge("SogouAsrSemEngine # context is null, cannot getApplicationMetaData");
            return;
        }
        try {
            // GET_META_DATA is needed or metaData would not be filled on the returned
            // ApplicationInfo.
            ApplicationInfo appInfo = context.getPackageManager().
                    getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo == null) {
                LogUtil.loge("SogouAsrSemEngine # appInfo is null");
                return;
            }
            Bundle applicationMetaData = appInfo.metaData;
            if (applicationMetaData == null) {
                LogUtil.loge("SogouAsrSemEngine # applicationMetaData is null");
                return;
            }
            // Reads the two credential keys from the manifest meta-data; getString returns null
            // for a missing key.
            appId = applicationMetaData.getString("com.evrovan.speech.appid");
            accessKey = applicationMetaData.getString("com.evrovan.speech.accesskey");
            packageName = context.getPackageName();
            LogUtil.log(String.format("SogouAsrSemEngine # appid=%s, mPackageName:%s", appId, packageName));

        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is only printed; the engine is still created, with null
            // credentials.
            e.printStackTrace();
        }
    }

    /**
     * Creates exactly one engine class from asrMode; since setAsrMode maps every input to one of
     * the three modes, speechEngine is set whenever this runs.
     */
    private void createEngine(Context context,
                              AsrResultListener speechListener,
                              int needSemantics, int clearHistory,
                              String cityName,
                              SogouAsrSemEngine engine,
                              String imeiNo,
                              String strLastIntent,
                              int onlineModelMode,
                              String appid,
                              String accesskey,
                              int packetTimeout,
                              String packageName,
                              boolean needWakeUp,
                              boolean rebuildOfflineModel,
                              List<String> offlineAsrLabels,
                              List<String[]> offlineNames) {
        // The combined engine gets online credentials and the offline vocabulary and rebuild flag.
        if (asrMode == AsrMode.ONLINE_OFFLINE) {
            speechEngine = new OnlineOfflineEngine(context, speechListener, needSemantics, clearHistory, cityName, engine, imeiNo,
                    strLastIntent, onlineModelMode, appid, accesskey, packetTimeout, packageName,
                    needWakeUp, rebuildOfflineModel, offlineAsrLabels, offlineNames);
        } else if (asrMode == AsrMode.ONLINE) {
            // The online engine takes clearHistory before needSemantics, in the opposite order
            // from the combined engine.
            speechEngine = new OnlineEngine(context, clearHistory, needSemantics, cityName, engine, imeiNo,
                    strLastIntent, onlineModelMode, appid, accesskey, packetTimeout, packageName,
                    needWakeUp, speechListener);
        } else if (asrMode == AsrMode.OFFLINE) {
            // The offline engine takes no credentials, city, intent or packet timeout.
            speechEngine = new OfflineEngine(context, engine, rebuildOfflineModel, offlineAsrLabels, offlineNames, speechListener, needSemantics);
        }
    }

    /**
     * Dumping is set up per session id so later dumpAudio and close calls refer to the same
     * session.
     */
    private void initAudioDumper(Context context, boolean saveFlag, long id) {
        AudioDumper.init(context, saveFlag, id);
    }

    /**
     * Logs the error and passes it to the user listener; with no listener it is only logged, and
     * no state is changed either way.
     */
    private void handleGlobalError(SpeechError speechError) {
        LogUtil.loge("SogouAsrSemEngine # handleGlobalError, errorCode:" + speechError.errorCode + ", errMsg:" + speechError.errorMsg);
        if (userListener != null)
            userListener.onError(speechError);
        else LogUtil.loge("SogouAsrSemEngine # handleGlobalError, speechUserListener is null");
    }

    /**
     * Sets the manager's shared awake state, after which handleReceiveRawData stops sending frames
     * to detection.
     */
    private void markAwake() {
        if (wakeUpManager == null) {
            return;
        }
        wakeUpManager.setIsAwake(true);
    }

    /**
     * Maps 1 to ONLINE_OFFLINE, 2 to ONLINE and 100 to OFFLINE; any other value is logged and
     * treated as 1, e.g. 5 gives ONLINE_OFFLINE.
     */
    private void setAsrMode(int mode) {
        LogUtil.log("asrmode:" + mode);
        if (mode != 100 && mode != 1 && mode != 2) {
            LogUtil.loge("illegal asr asrMode, use default online_offline asrMode");
            mode = 1;
        }
        switch (mode) {
            case 1:
                asrMode = AsrMode.ONLINE_OFFLINE;
                break;
            case 2:
                asrMode = AsrMode.ONLINE;
                break;
            case 100:
                asrMode = AsrMode.OFFLINE;
                break;
        }

    }

    //vad处理后的数据
    private void handleVadData(int len, short[] data) {
        // Drops data when the session is not running or the frame is null or empty, so the
        // recognition engine only receives non-empty frames.
        if (!engineWorking || data == null || data.length == 0)
            return;
        // The "_vad" suffix keeps processed audio apart from the raw dump written with an empty
        // suffix.
        AudioDumper.dumpAudio(sessionId, "_vad", data);
        LogUtil.log(String.format("handleReceiveVadData, sn:%d, vaddata.length:%d", len, data != null ? data.length : 0));
        if (speechEngine != null) {
            // A negative len tells the engine this is the final frame.
            speechEngine.feedVadData(len, data);
        }
    }

    /**
     * 读取设备信息
     */
    private void initDeviceInfo(Context context) {
        // With a null context nothing is set here: sampleRate stays 0, which is then passed to
        // VadTask, and imeiNo and startTime stay null.
        if (context != null) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            DeviceInfo deviceInfo = new DeviceInfo(telephonyManager, manager, context);
            String netType = deviceInfo.getNetworkName();
            setNetType(netType);
            setReadTimeout(deviceInfo.getNetworkType(netType));
            // Sample rate is fixed at 16000 rather than read from the device.
            sampleRate = 16000;
            // The device id comes from SogouSpeechUUID using the stored context.
            imeiNo = SogouSpeechUUID.id(this.context);
            startTime = String.valueOf(System.currentTimeMillis());
            LogUtil.log(String.format("startTime:%s, imeiNo:%s, sample rate:%d, readTimeout:%d", startTime, imeiNo, sampleRate, readTimeout));
        }
    }

    /**
     * Runs on the looper thread of mainHandler; each message type maps to one handler method, and
     * codes not in the switch, such as 1 and 2, are ignored.
     */
    private static void dispatchMessage(Message msg, SogouAsrSemEngine engine) {
        //判断引擎是否在运作中
        if (!engine.engineWorking) {
            // Messages that arrive after cancelListening or destroy, or before startListening, are
            // dropped here.
            return;
        }
        //分发信息处理
        switch (msg.what) {
            // arg1 holds the error code and obj the message text.
            case MSG_ERROR:
                engine.handleError(msg.arg1, (String) msg.obj);
                break;
            case MSG_RECEIVE_RAW_VOICE:
                // Raw frames posted before the end of audio but handled after it are discarded
                // here.
                if (engine.rejectVoiceRawData || engine.rejectVoiceSpeexData) {
                    LogUtil.log("SogouAsrSemEngine # receeive msg MSG_RECEIVE_RAW_VOICE, rejectVoiceRawData or rejectVoiceSpeexData is true, return directly!");
                    break;  // 这种情况不发了
                }
                if (msg.obj != null) {
                    engine.handleReceiveRawData(msg.arg1, (short[]) msg.obj);
                }
                break;
            case MSG_RECEIVE_VAD_PROCESSED_DATA:
                engine.handleVadData(msg.arg1, (short[]) msg.obj);
                break;
            // Ends capture and tells the engine to finish, the same as a user calling
            // stopListening.
            case MSG_ON_AEC_END:
                engine.stopListening();
                break;
        }
    }

    /**
     * Stops capture and cancels the engine, then clears engineWorking so that queued messages are
     * dropped.
     */
    public void cancelListening() {
        stopRecord(); // 停止录音
        if ((null != this.speechEngine)) this.speechEngine.cancel();
        // Set last so messages still in the queue are dropped by dispatchMessage.
        engineWorking = false;
    }

    /**
     * Releases everything the session owns; the engine cannot be restarted afterwards because the
     * wake-up manager and VAD task are set to null.
     */
    public void destroy() {
        LogUtil.log("SogouAsrSemEngine # destroy()");
        // Capture stops first so no new frames arrive while the rest is torn down.
        stopRecord(); // 停止录音
        AudioDumper.close(context, sessionId);
        if (wakeUpManager != null) {
            wakeUpManager.releaseKWS();
            wakeUpManager = null;
        }
        // Unlike wakeUpManager and vadTask, speechEngine is destroyed but the field keeps its
        // reference.
        if (this.speechEngine != null) this.speechEngine.destroy();
        if (vadTask != null) {
            vadTask.stop();
            vadTask = null;
        }
        // Messages already queued on mainHandler are dropped once this is false.
        engineWorking = false;
    }

    /**
     * 外部录音源传入
     */
    public void feedExAudio(byte[] audioData) {
        // Input after the end of audio is ignored, as is null or empty input.
        if (audioData == null || audioData.length == 0 || this.isVoiceEnd()) {
            return;
        } else {
            // Two bytes per sample in native byte order; e.g. 640 bytes give 320 shorts, and an
            // odd trailing byte is dropped.
            short[] shortData = new short[audioData.length / 2];
            // The wrap and view share the array, so get copies every sample into shortData.
            ByteBuffer.wrap(audioData).order(ByteOrder.nativeOrder())
                    .asShortBuffer().get(shortData);
            this.feedExAudio(shortData);
        }
    }


    /**
     * Writes only when running and when the source is the external queue; for microphone or file
     * sources the data is dropped.
     */
    public void feedExAudio(short[] shorts) {
        if (engineWorking && shorts != null && shorts.length != 0) {
            if (externalSource) {
                // The instanceof check keeps the cast from failing if externalSource and the
                // source type ever disagree.
                if (audioSource instanceof QueueAudioSource) {
                    QueueAudioSource queueSource = (QueueAudioSource) audioSource;
                    queueSource.write(shorts);
                }
            }
        }
    }

    /**
     * Exposed so other components can post messages that dispatchMessage will route.
     */
    public SogouAsrSemHandler getAsrSemMainHandler() {
        return mainHandler;
    }

    public String getImeiNo() {
        return imeiNo;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public String getStartTime() {
        return startTime;
    }


    /**
     * Returns null until setVadTaskHandler has been called.
     */
    public Handler getVadTaskHandler() {
        return vadTaskHandler;
    }

    //返回是否可以开始使用的标志位
    public boolean isAsrEngineWorking() {
        return engineWorking;
    }

    public boolean isAutoStop() {
        return isAutoStop;
    }

    //引擎端点是否已经收到
    public boolean isVoiceEnd() {
        return voiceEnded;
    }

    // onProcessAsrPartResult回调，进行部分结果的派发
    @Override
    public void onProcessAsrPartResult(SpeechSemResult speechSemResult) {
        // Partial results go straight to the user listener; no state here changes.
        LogUtil.log("onProcessAsrPartResult : " + speechSemResult);
        if (userListener != null) {
            userListener.onPartResult(speechSemResult);
        }
    }

    // onProcessAsrResult回调，进行完整识别结果的派发
    @Override
    public void onProcessAsrResult(SpeechSemResult speechSemResult) {
        LogUtil.log("onProcessAsrResult : " + speechSemResult);
        if (userListener != null) {
            userListener.onResult(speechSemResult);
        }
    }

    // onProcessSemResult回调，空实现
    public void onProcessSemResult(Bundle result) {

    }

    /**
     * Engine errors follow the same path as local errors: logged, then sent to the user listener.
     */
    @Override
    public void onProcessError(SpeechError speechError) {
        handleGlobalError(speechError);
    }

    /**
     * Converts samples to native-order bytes, e.g. 320 shorts give 640 bytes, and writes them in
     * one call; the stream stays open and is owned by the caller.
     */
    public void saveAudioToFile(short[] shortsData, FileOutputStream fileOutputStream) {
        if (shortsData == null || shortsData.length == 0 || fileOutputStream == null) return;
        byte[] data = new byte[shortsData.length * 2];
        ByteBuffer.wrap(data).order(ByteOrder.nativeOrder()).asShortBuffer().put(shortsData);
        try {
            fileOutputStream.write(data);
        } catch (IOException e) {
            // A write failure is only printed and not passed to the caller.
            e.printStackTrace();
        }
    }

    public void setNetType(String netType) {
        this.netType = netType;
    }

    // 根据网络类型设定读取超时
    public void setReadTimeout(int networkType) {
        // Network type 0 gives 8000, types 2 and 3 give 9000, and anything else 10000; the value
        // is exposed through getReadTimeout.
        switch (networkType) {
            case 0:
                readTimeout = 8000;
                break;
            case 2:
            case 3:
                readTimeout = 9000;
                break;
            default:
                readTimeout = 10000;
                break;
        }
    }

    /**
     * Until this is called, raw frames on the VAD path are dropped in handleReceiveRawData.
     */
    public void setVadTaskHandler(Handler vadTaskHandler) {
        this.vadTaskHandler = vadTaskHandler;
    }

    //开始录音，将录音数据转发给语音识别引擎
    public void startListening() {
        // Must be set before the recorder starts, or the first frames would be dropped by
        // onAudioDataReceived and dispatchMessage.
        engineWorking = true;
        //启动AEC线程
        if (aecProcessor != null) {
            // The processor also runs on a new thread here, in addition to its own start call in
            // the constructor.
            new Thread(aecProcessor).start();
        }
        //启动Vad
        if (vadTask != null) {
            // The VAD task is started before the recorder so it can be ready when frames begin to
            // arrive.
            new Thread(vadTask).start();
        }

        //启动语音识别引擎
        if (speechEngine != null) {
            // The recognition engine starts before capture, so it is ready when the first frame
            // arrives.
            speechEngine.start();
        }

        //启动录音
        if (audioRecorder != null) {
            // Capture starts last; from here on, callbacks post frames to mainHandler.
            audioRecorder.start();
        }
    }

    //停止录音，但是让引擎继续识别，识别暂时结束后引擎会结束
    public void stopListening() {
        // Ends capture but lets the engine finish the audio it already has; unlike
        // cancelListening, engineWorking stays true so the final frames still flow.
        LogUtil.log("SogouAsrSemEngine # stopListening");
        // Sets voiceEnded before stopping the recorder, so an onAudioEnd that follows finds it set
        // and does not call stopListening again.
        stopRecord();
        if (speechEngine != null) {
            if (userListener != null)
                userListener.onEndOfSpeech();
            // Nothing below runs when speechEngine is null, so no end marker is sent in that case.
            speechEngine.stop();
            if (aecProcessor != null) {
                // Releasing and clearing the processor also means a second stopListening call
                // skips this block.
                aecProcessor.release();
                aecProcessor = null;
                // The end marker is sent only if recognition is active, meaning no wake-up is
                // needed or the wake word was already accepted.
                if (!needWakeUp || WakeUpManager.getInstance(context).isAwake()) {
                    // A 320-sample frame of zeros with arg1 -1 is posted as processed data, so
                    // handleVadData passes a final frame to the engine.
                    short[] temp = new short[320];
                    Message vadMsg = mainHandler.obtainMessage(MSG_RECEIVE_VAD_PROCESSED_DATA);
                    //小于零代表着终止
                    vadMsg.arg1 = -1;
                    vadMsg.obj = temp;
                    vadMsg.sendToTarget();
                }
            }
            //feed an audio of empty for exAudio
            if (externalSource) {
                // Queues a buffer of zeros sized to the source buffer; it is written only if
                // engineWorking is still true.
                feedExAudio(new short[audioSource.getBufferSize()]);
            }
        }
    }

    /**
     * Marks the end of audio and stops capture; handleReceiveRawData and feedExAudio(byte[]) check
     * voiceEnded from here on.
     */
    public void stopRecord() {
        LogUtil.log("SogouAsrSemEngine # stopRecord");
        // Set first so frames handled after this point are negated into end frames and further raw
        // frames are rejected.
        voiceEnded = true;
        if (audioRecorder != null) {
            audioRecorder.stop();
        }
        // For external audio a zero buffer is written with the flag set to true, so the queue
        // source gets a final write even though no recorder supplies one.
        if (audioSource != null && externalSource) {
            QueueAudioSource queueSource = (QueueAudioSource) audioSource;
            queueSource.write(new short[audioSource.getBufferSize()], true);
        }

    }


    /**
     * Each constant carries the numeric code that setAsrMode maps to it.
     */
    enum AsrMode {
        ONLINE_OFFLINE(1), ONLINE(2), OFFLINE(100);
        int value;

        /**
         * A constant declared without an argument would get the value 1.
         */
        AsrMode() {
            value = 1;
        }

        AsrMode(int i) {
            value = i;
        }
    }

    /**
     * Message codes for mainHandler; arg1 and obj carry the length or error code and the sample
     * data or error text.
     */
    public static final int MSG_READY_FOR_SPEECH = 1;
    public static final int MSG_BEGIN_OF_SPEECH = 2;
    public static final int MSG_ERROR = 3;
    public static final int MSG_RECEIVE_RAW_VOICE = 4;
    /**
     * obj is a short[] and arg1 its length, negative for the last frame.
     */
    public static final int MSG_RECEIVE_VAD_PROCESSED_DATA = 5;
    public static final int MSG_ON_AEC_END = 6;

    //底层录音配置
    private AudioRecordListener audioListener = new AudioRecordListener() {
        // Pause and resume need no handling here.
        @Override
        public void onAudioPause() {
        }

        @Override
        public void onAudioResume() {
        }

        @Override
        public void onAudioBegin() {
            // The recorder's start notice is passed to the user as ready-for-speech.
            notifyReadyForSpeech();
        }

        @Override
        public void onAudioDataReceived(int len, short[] shortData) {
            // Frames are posted rather than processed here so all handling happens on
            // mainHandler's thread; len is placed in both arg1 and arg2.
            if (engineWorking && mainHandler != null) {
                Message msg = mainHandler.obtainMessage(MSG_RECEIVE_RAW_VOICE, len, len, shortData);
                msg.sendToTarget();
            }
        }

        @Override
        public void onAudioEnd() {
            if (userListener != null)
                userListener.onAudioRecordReleased();
            // When capture ends on its own, for example at the end of a file, this closes the
            // session as if the user had called stopListening.
            if (!voiceEnded) {
                stopListening();
            }
        }

        @Override
        public void onAudioError(int errorcode, String errmsg) {
            // Errors go through the message queue, so they are dropped if engineWorking is false
            // when handled.
            if (mainHandler != null) {
                Message msg = mainHandler.obtainMessage(MSG_ERROR, errorcode, errorcode, errmsg);
                msg.sendToTarget();
            }
        }
    };
    //回声线程监听处理
    private AecListener aecListener = new AecListener() {
        // AEC errors are posted with an empty message text.
        @Override
        public void onError(int errorcode) {
            if (mainHandler != null) {
                Message msg = mainHandler.obtainMessage(MSG_ERROR, errorcode, errorcode, "");
                msg.sendToTarget();
            }
        }

        @Override
        public void onVoiceEnded() {
            // The processor's end signal becomes MSG_ON_AEC_END, which calls stopListening.
            if (mainHandler != null) {
                Message msg = mainHandler.obtainMessage(MSG_ON_AEC_END);
                msg.sendToTarget();
            }
        }

        @Override
        public void onAecAudioDataReceived(int len, short[] data) {
            // Processed frames join the same raw path as non-AEC audio; frames after voiceEnded
            // are dropped here rather than marked as final.
            if (engineWorking && !voiceEnded && mainHandler != null) {
                Message msg = mainHandler.obtainMessage(MSG_RECEIVE_RAW_VOICE, len, len, data);
                msg.sendToTarget();
            }
        }
    };


    /**
     * Selects the capture source in the constructor: MIC records from the device, EXTERNAL takes
     * audio from feedExAudio, FILE reads audioFilePath.
     */
    public enum AudioSourceType {
        MIC, EXTERNAL, FILE
    }

    /**
     * Collects settings for one engine; build passes the Builder to the engine constructor, which
     * copies the values, so each build creates a new session.
     */
    public static class Builder {
        private final SpeechUserListener listener; // 回调监听
        private final Context context; // 应用的Context

        /**
         * The listener receives all results, errors and events; the context is used for device
         * info, metadata, dumps and the wake-up manager.
         */
        public Builder(Context context, SpeechUserListener listener) {
            this.listener = listener;
            this.context = context;
        }

        /**
         * Begin and end wait times are passed to SpeechConfig when the engine is built.
         */
        private boolean isAutoStop = true; // 是否自动停止录音，默认是自动
        /**
         * Both wait times are set only through isAutoStop.
         */
        private double maxBeginWaitTime = 5.0; //停顿超时时间
        private double maxEndWaitTime = 1.0; //停止点尾时间

        private int clearHistory = 0; // 是否新建session
        private int needSemantics = 0; // 是否需要语义
        private boolean useExAudio = false; // 使用外部音源
        /**
         * Used only when the source type is EXTERNAL.
         */
        private int externalBufSize = 1024; //外部音源队列缓存大小

        // 城市名称配置，北京为"北京市"
        private String cityName = ""; // 城市
        private double longitude = 116.46;
        private double latitude = 39.92;

        // mode可以选择
        // 1: online&offline auto
        // 2: online
        // 100: offline
        private int asrmode = 2; // 引擎模式

        /**
         * Passed to the recognition engine as the previous intent; empty by default.
         */
        private String lastIntent = "";//上一条语句的意图
        private int httpPacketSize = 1500; //http拦包大小
        private int onlineModelMode = 0; //在线识别模型

        private boolean needWakeUp = false; //是否需要唤醒
        private boolean needAec = false; //是否需要单麦回声消除
        private boolean isLeftMic = false; //是哪个麦克风
        private boolean saveAudioFile = false;
        /**
         * Mapped by setPacketMode: 1 gives 1500, 2 gives 300, 3 gives 3000.
         */
        private int sendPacketMode = 1;  // 发包模式
        private List<String> offlineAsrLabels;
        private List<String[]> offlineNames;
        private boolean rebuildOfflineModel = false;
        /**
         * Passed to SpeechConfig.setDbPower when the engine is built.
         */
        private float dbPower = 55f;
        /**
         * The source type, buffer size and file path are all set together through
         * setAudioSourceType.
         */
        private AudioSourceType audioSourceType = AudioSourceType.MIC; //音频来源
        private String audioFilePath = ""; //音频文件路径
        private int micThreshold = 40; //麦克风阈值
        private int wakeupLevel = 1; //唤醒level
        /**
         * When false, frames go straight to the recognition engine without silence cutting.
         */
        private boolean needVad = true; //是否需要vad

        private Builder setHttpPacketSize(int sizeByte) {
            this.httpPacketSize = sizeByte;
            return this;
        }

        private void checkModeRange(int mode) throws IllegalArgumentException {
            if (mode < 0 || mode > 1)
                throw new IllegalArgumentException("illegal model asrMode:" + mode);
        }

        /**
         * Accepts any int; the engine maps anything but 1, 2 or 100 to 1.
         */
        public Builder asrMode(int asrmode) {
            this.asrmode = asrmode;
            return this;
        }

        /**
         * Construction does all the setup, including any wake-up initialisation; errors are
         * reported to the listener, not thrown.
         */
        public SogouAsrSemEngine build() {
            return new SogouAsrSemEngine(this);
        }

        public Builder city(String cityName) {
            this.cityName = cityName;
            return this;
        }

        public Builder clearHistory(int clearhistory) {
            this.clearHistory = clearhistory;
            return this;
        }

        /**
         * Sets auto stop and both wait times in one call, since the times are only needed with it.
         */
        public Builder isAutoStop(boolean isAutoStop, double beginTimeout, double endTimeout) {
            this.isAutoStop = isAutoStop;
            this.maxBeginWaitTime = beginTimeout;
            this.maxEndWaitTime = endTimeout;
            return this;
        }

        public Builder lastIntent(String lastIntent) {
            this.lastIntent = lastIntent;
            return this;
        }

        public Builder longitudeAndLatitude(double longitude, double latitude) {
            this.longitude = longitude;
            this.latitude = latitude;
            return this;
        }

        /**
         * isLeftMic only matters when needAec is true, as it is passed to AecProcessor.
         */
        public Builder needAEC(boolean needAec, boolean isLeftMic) {
            this.needAec = needAec;
            this.isLeftMic = isLeftMic;
            return this;
        }

        public Builder needSemantics(int needSemantics) {
            this.needSemantics = needSemantics;
            return this;
        }


        /**
         * Turning this off sends raw frames straight to the engine via the main handler.
         */
        public Builder needVad(boolean needVad) {
            this.needVad = needVad;
            return this;
        }


        /**
         * With wake-up on, no audio reaches the engine until the listener accepts a detected
         * keyword.
         */
        public Builder needWakeUp(boolean needWakeUp) {
            this.needWakeUp = needWakeUp;
            return this;
        }

        public Builder rebuildOfflineAsrModel(boolean rebuild) {
            this.rebuildOfflineModel = rebuild;
            return this;
        }

        public Builder saveAudioFile(boolean saveAudioFile) {
            this.saveAudioFile = saveAudioFile;
            return this;
        }

        /**
         * externalBufSize is used only for EXTERNAL and audioFilePath only for FILE.
         */
        public Builder setAudioSourceType(AudioSourceType audioSourceType, int externalBufSize, String audioFilePath) {
            this.audioSourceType = audioSourceType;
            this.externalBufSize = externalBufSize;
            this.audioFilePath = audioFilePath;
            return this;
        }

        /**
         * Passed to SpeechConfig when the engine is built.
         */
        public Builder setDBPower(float dbPower) {
            this.dbPower = dbPower;
            return this;
        }

        public Builder setMicThreshold(int threshold) {
            this.micThreshold = threshold;
            return this;
        }

        /**
         * Offline keyword labels and names, passed to the offline or combined engine.
         */
        public Builder setOfflineWords(List<String> words, List<String[]> names) {
            this.offlineAsrLabels = words;
            this.offlineNames = names;
            return this;
        }

        public Builder setOnlineAsrModel(int modelMode) {
            this.onlineModelMode = modelMode;
            return this;
        }

        /**
         * Values outside 1 to 3 leave the packet timeout at 0.
         */
        public Builder setSendPacketMode(int mode) {
            this.sendPacketMode = mode;
            return this;
        }

        /**
         * Applied to the wake-up manager before initKWS.
         */
        public Builder setWakeUpLevel(int level) {
            this.wakeupLevel = level;
            return this;
        }
    }

    /**
     * 引擎消息处理
     */
    public static class SogouAsrSemHandler extends Handler {
        /**
         * A weak reference, so queued messages do not keep a discarded engine alive.
         */
        WeakReference<SogouAsrSemEngine> mReference;

        /**
         * Uses the no-argument Handler constructor, so it binds to the Looper of the thread that
         * builds the engine, which must have one.
         */
        SogouAsrSemHandler(SogouAsrSemEngine sogouAsrSemEngine) {
            mReference = new WeakReference<>(sogouAsrSemEngine);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the engine has been collected, the message is logged and dropped.
            SogouAsrSemEngine engine = mReference.get();
            if (engine != null)
                SogouAsrSemEngine.dispatchMessage(msg, engine);
            else
                LogUtil.log("SogouAsrSemEngine # localEngineRef == null, cannot handle local msg:" + msg.what);
        }
    }
}
