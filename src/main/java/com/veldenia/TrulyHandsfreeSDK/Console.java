/*
 * Loads the TrulyHandsfreeJNI native library and runs its sample jobs, chosen by number in
 * runSample, feeding them audio buffers taken from a Record. init must run first: it sets
 * basePath, extracts the model files, and starts the recorder and job 6 on pool threads. While
 * recognizing is on, job 6 appends each chunk to audioBuffer, and after a detection it also
 * replays recent chunks. Other threads drain that buffer with consumeRecording and reset it with
 * clearBuffer, and both share the instance lock with the append. check feeds caller-supplied
 * chunks to a separate recognizer handle that it creates lazily.
 */
package com.veldenia.TrulyHandsfreeSDK;

import android.content.Context;
import android.support.annotation.NonNull;

import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.speechutils.utils.VolumeWaveUtil;
import com.zentalia.lpvr.avslib.utility.StorageUtils;
import com.zentalia.lpvr.avslib.utility.ThreadPoolUtil;
import com.zentalia.lpvr.lpvrlistener.TrulyHandsfreeLintener;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

public class Console {

    static {
        // Runs once, when the class is initialized, so the library is loaded before any native
        // method below can be called.
        System.loadLibrary("TrulyHandsfreeJNI");
    }

    public native void buildList(String appDir);

    public native void buildIncremental(String appDir);

    public native void buildGrammar(String appDir);

    public native void recogList(String appDir);

    public native void recogGrammar(String appDir);

    /**
     * Callers treat an init result of 0 as failure and skip their job. runSample passes each
     * nonzero handle to the matching close when its loop ends.
     */
    public native long phrasespotInit(String appDir);

    public native String phrasespotPipe(long l, ByteBuffer b, long pos);

    public native void phrasespotClose(long l);

    public native long recogPipeInit(String appDir);

    public native long recogPipePipe(long l, ByteBuffer b, long pos, String APP_DIR);

    public native void recogPipeClose(long l);

    public native long recogSeqInit(String APP_DIR);

    public native long recogSeqPhrasespotPipe(long l, ByteBuffer b, long pos, String APP_DIR);

    public native long recogSeqGrammarPipe(long l, ByteBuffer b, long pos, String APP_DIR);

    public native void recogSeqClose(long l);

    public native void recogEnroll(String APP_DIR, Record pcmData);

    public native void udtsid(String APP_DIR, Record pcmData);

    public native void SpeakerVerification(String APP_DIR, Record pcmData);

    public native long speakerIdentificationInit(short modelNum1, short modelNum2, String APP_DIR);

    public native short speakerIdentificationPipe(long l, ByteBuffer b, long pos);

    public native short speakerIdentificationResult(long l, short num,short i, short j, short t);

    public native void speakerIdentificationClose(long l);

    /**
     * Fixed capacity of 480,000 bytes. An append that does not fit is dropped whole, so once the
     * buffer is nearly full nothing more is stored until clearBuffer resets it.
     */
    byte[] audioBuffer = new byte[80000*6];
    /**
     * FIFO of the chunks job 6 took most recently. It is replayed into audioBuffer on a detection,
     * so audio from just before the detection is kept.
     */
    private Queue<byte[]> recentChunks = new LinkedList<>();

    private Record recorder;
    private String basePath;
    private LPAVSManager avsManager;

    /**
     * Holds the recognizer handle used by check. 0 means it has not been created yet.
     */
    private long checkPipeHandle;

    /**
     * Jobs 0 to 4 make one native call with basePath. Jobs 8, 10 and 11 hand the recorder itself
     * to native code. Jobs 5, 6, 7 and 9 loop over recorder buffers. Any other number does nothing
     * beyond the final recorder stop.
     */
    public void runSample(int sample) {
        if (sample == 0) {
            buildList(basePath);
        } else if (sample == 1) {
            buildGrammar(basePath);
        } else if (sample == 2) {
            buildIncremental(basePath);
        } else if (sample == 3) {
            recogList(basePath);
        } else if (sample == 4) {
            recogGrammar(basePath);
        } else if (sample == 5) {
            // Job 5 feeds buffers until the native call returns a non-null string, then stops the
            // recorder.
            long phraseSpotterHandle = phrasespotInit(basePath);
            if (phraseSpotterHandle != 0) {
                ByteBuffer audioPipe = null;
                recorder.start();
                boolean firstBuffer = true;
                while (recorder.isRecording()) {
                    try {
                        audioPipe = recorder.takeBuffer();
                        if (firstBuffer) {
                            firstBuffer = false;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        audioPipe = null;
                    }
                    String trigger = phrasespotPipe(phraseSpotterHandle, audioPipe, recorder.sampleRate);
                    if (trigger != null) {
                        recorder.stop();
                        break;
                    }
                }
                phrasespotClose(phraseSpotterHandle);
            }
        } else if (sample == 6) {
            long recogHandle = recogPipeInit(basePath);
            if (recogHandle != 0) {
                ByteBuffer audioPipe = null;
                recorder.start();
                while (recorder.isRecording()) {
                    try {
                        audioPipe = recorder.takeBuffer();
                        // A null buffer skips the copy and queueing but still reaches
                        // recogPipePipe below.
                        if(audioPipe != null){
                            // the chunk's bytes from its position to its limit, direct or not
                            final byte[] audioArray = new byte[audioPipe.remaining()];
                            audioPipe.duplicate().get(audioArray);
                            int length = audioArray.length;
                            // A chunk is copied only while recognizing and only if all of it fits.
                            // For example, a 320-byte chunk needs 320 free bytes. The lock keeps
                            // consumeRecording and clearBuffer from seeing half an append.
                            synchronized (Console.this) {
                                if(recognizing && audioBuffer.length - writePos >= length) {
                                    System.arraycopy(audioArray, 0, audioBuffer, writePos, length);
                                    writePos += length;
                                }
                            }
                            // keep only the five most recent chunks
                            recentChunks.add(audioArray);
                            if(recentChunks.size() > 5){
                                recentChunks.poll();
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        audioPipe = null;
                    }
                    // Runs after every take. Results other than 2 just let the loop take the next
                    // buffer.
                    long pipeResult = recogPipePipe(recogHandle, audioPipe, recorder.sampleRate, basePath);
                    // On the first detection recognizing was still false, so the current chunk was
                    // not appended above. It enters audioBuffer once through the replay below,
                    // along with up to four earlier chunks. Five 320-byte chunks, for example, add
                    // 1,600 bytes if they fit.
                    if (pipeResult == 2) {
                        if(listener != null){
                            listener.onRecognize();
                            recognizing = true;
                        }
                        StorageUtils.openFile("xxxxxxxxxxxxx.raw");

                        for (byte[] next : recentChunks) {
                            StorageUtils.writeData(next);
                            synchronized (Console.this) {
                                // Unlike the per-chunk append, this one does not depend on
                                // recognizing. It only requires that the whole chunk fits.
                                if(audioBuffer.length - writePos >= next.length) {
                                    System.arraycopy(next, 0, audioBuffer, writePos, next.length);
                                    writePos += next.length;
                                }
                            }
                        }
                        StorageUtils.closeFile();

                    }
                }
                recogPipeClose(recogHandle);
            }
        } else if (sample == 7) { /* recogSeq */
            // Job 7 runs in two phases on one recorder stream. The first loop feeds the phrase
            // spotter until it returns anything but 1 and leaves the recorder running. The second
            // feeds the grammar pass from the next buffer on, and stops the recorder when that
            // pass returns anything but 1.
            long recogSeqHandle = recogSeqInit(basePath);
            if (recogSeqHandle != 0) {
                ByteBuffer audioPipe = null;
                recorder.start();
                long pipeResult = 0;
                boolean firstBuffer = true;
                while (recorder.isRecording()) {
                    try {
                        audioPipe = recorder.takeBuffer();
                        if (firstBuffer) {
                            firstBuffer = false;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        audioPipe = null;
                    }
                    pipeResult = recogSeqPhrasespotPipe(recogSeqHandle, audioPipe, recorder.sampleRate, basePath);
                    if (pipeResult != 1) {
                        break;
                    }
                }
                while (recorder.isRecording()) {
                    try {
                        audioPipe = recorder.takeBuffer();
                        if (firstBuffer) {
                            firstBuffer = false;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        audioPipe = null;
                    }
                    pipeResult = recogSeqGrammarPipe(recogSeqHandle, audioPipe, recorder.sampleRate, basePath);
                    if (pipeResult != 1) {
                        recorder.stop();
                        break;
                    }
                }
                recogSeqClose(recogSeqHandle);
            }
        } else if (sample == 8) { /* speaker verification */
            SpeakerVerification(basePath, recorder);
        } else if (sample == 9) { /* speaker id */
            // These two values size the handle: 2 speaker models with 3 sentences each. They match
            // the 2 and 3 later passed to speakerIdentificationResult.
            short speakerModelNumMax = 2;
            short maxSentencesInVoiceprint = 3;

            long speakerIdentificationHandle = speakerIdentificationInit(speakerModelNumMax, maxSentencesInVoiceprint , basePath);
            if (speakerIdentificationHandle != 0) {
                boolean error = false;
                // There are 11 passes, and an interrupted take sets error and ends them early.
                // Each pass restarts the recorder and reads until the native pipe returns 2
                // (sample done) or 0 (failure).
                for (int i = 0; !error && i < 11; i++) {
                    final int loop = i;
                    int userId = (loop / 3) + 1; // Model numbers start at 1, not 0
                    int recordId = (loop % 3) + 1;

                    // Passes 1, 2, 4 and 5 (loop < 6 and loop % 3 != 0) turn recognizing on and
                    // notify the listener, when one is set.
                    if (loop < 6) { // first 2 users
                        if (loop % 3 == 0) { // record step
                            System.out.println("0000000000000000000000");
                        } else { // enroll step
                            if(listener != null) {
                                recognizing = true;
                                listener.onRecognize();
                            }
                            System.out.println("1111111111111111");
                        }
                    } else { // second 2 users
                        System.out.println("2222222222222222222222222");
                    }

                    ByteBuffer audioPipe = null;
                    recorder.start();
                    short retval = 0;
                    boolean firstBuffer = true;
                    while (recorder.isRecording()) {
                        try {
                            audioPipe = recorder.takeBuffer();
                            if (firstBuffer) {
                                System.out.println("3333333333333333333333333");
                                firstBuffer = false;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            error = true;
                            break;
                        }
                        if(recognizing){

                        }
                        retval = speakerIdentificationPipe(speakerIdentificationHandle, audioPipe, recorder.sampleRate);
                        if (retval == 2) { // done with sample
                            // Besides emptying audioBuffer, this turns recognizing off, so the
                            // next enroll pass must turn it on again.
                            clearBuffer();
                            recorder.stop();
                            // Passes the pass index, followed by the same model count, sentence
                            // count and pass count used above.
                            speakerIdentificationResult(speakerIdentificationHandle, (short) loop, (short) 2, (short) 3, (short) 11);
                            break; // from recording, onto the next one
                        } else if (retval == 0) {
                            // The handle is closed and the recorder stopped before this exception
                            // leaves runSample.
                            speakerIdentificationClose(speakerIdentificationHandle);
                            recorder.stop();
                            throw new IllegalStateException("WorkerThread: speakerIdentificationPipe failed");
                        }
                    }
                }
                speakerIdentificationClose(speakerIdentificationHandle);
            }
        } else if (sample == 10) {
            udtsid(basePath, recorder);
        } else if (sample == 11) {
            recogEnroll(basePath, recorder);
        }
        // Stops a recorder left running by any job, for example when a native call in jobs 0 to 4,
        // 8, 10 or 11 returns.
        if (recorder.isRecording()) {
            recorder.stop();
        }
    }

    /**
     * Set by job 6 on detection, by job 9's enroll passes and by setRecognize. Only clearBuffer
     * clears it.
     */
    private boolean recognizing;
    /**
     * Rule kept by the locked methods: 0 <= readPos <= writePos <= audioBuffer.length. Both start
     * at 0 and return to 0 together in clearBuffer.
     */
    private int readPos;
    private int writePos;

    /**
     * Returns the bytes written since the last call, or an empty array if there are none, and
     * marks them as read. Job 6 appends under the same lock, so writePos holds still meanwhile.
     * The volume feed gets every byte up to writePos, not just the new ones.
     */
    public synchronized byte[] consumeRecording(){
        // For example, with writePos 1600 and readPos 640 this returns 960 bytes and moves readPos
        // to 1600. An immediate second call then returns an empty array.
        byte[] chunk = copyFromOffset(readPos);
        readPos += chunk.length;
        VolumeWaveUtil.feedAudio(writePos, audioBuffer, avsManager.getAVSListeners());
        return chunk;
    }

    private byte[] copyFromOffset(int offset) {
        // An offset equal to writePos gives a zero-length copy rather than an error.
        int audioBufferLength = writePos - offset;
        byte[] audio = new byte[audioBufferLength];
        System.arraycopy(audioBuffer, offset, audio, 0, audioBufferLength);
        return audio;
    }

    /**
     * Turning recognizing off stops job 6 from buffering until its next detection. Both positions
     * go back to 0, so data not yet consumed is lost. Synchronized with consumeRecording, which
     * would otherwise see writePos reset before readPos.
     */
    public synchronized void clearBuffer(){
        this.recognizing = false;
        if(audioBuffer != null) {
            // Zeroes all 480,000 bytes on every call, under the lock, before the positions reset.
            for(int i = 0; i < audioBuffer.length; i++){
                audioBuffer[i] = 0x00;
            }
        }
        writePos = 0;
        readPos = 0;
        VolumeWaveUtil.reset();
    }

    public void setRecognize(boolean recognizing){
        this.recognizing = recognizing;
    }

    /**
     * A null or empty chunk returns false. While no handle exists, a call only tries to create one
     * and returns false without examining its chunk. If creation yields 0, the next call tries
     * again. Later calls return true only when the native pipe returns 2, and they always pass
     * 16000 where job 6 passes recorder.sampleRate.
     */
    public boolean check(byte[] chunk){
        if(chunk == null || chunk.length == 0){
            return false;
        }
        if(checkPipeHandle != 0) {
            ByteBuffer audioPipe = ByteBuffer.allocateDirect(chunk.length);
            audioPipe.put(chunk);
            long pipeResult = recogPipePipe(checkPipeHandle, audioPipe, 16000, basePath);
            if (pipeResult == 2) {
                System.out.println("识别成功");
                return true;
            }
        } else {
            checkPipeHandle = recogPipeInit(basePath);
        }
        return false;
    }

    private TrulyHandsfreeLintener listener;
    public void init(@NonNull Context context, @NonNull LPAVSManager avsManager, @NonNull TrulyHandsfreeLintener listener) {

        this.avsManager = avsManager;
        this.listener = listener;
        // This is the same files directory that AssetExtractor writes to. With the empty prefix
        // used here, every extracted model sits directly under basePath.
        basePath = context.getFilesDir().toString() + "/";

        AssetExtractor assetExtractor = new AssetExtractor(context, "");

        // Each call copies only when the stored file is stale. The first IOException skips the
        // remaining files, but init still starts the recorder and job 6.
        try {
            assetExtractor.extractAsset("amazon_alexa_1062_en_US_sfs14_delivery01_am.raw");
            assetExtractor.extractAsset("amazon_alexa_1062_en_US_sfs14_delivery01_search_1.raw");
            assetExtractor.extractAsset("amazon_alexa_1062_en_US_sfs14_delivery01_search_2.raw");
            assetExtractor.extractAsset("amazon_alexa_1062_en_US_sfs14_delivery01_search_3.raw");
            assetExtractor.extractAsset("amazon_alexa_1062_en_US_sfs14_delivery01_search_4.raw");
            assetExtractor.extractAsset("amazon_alexa_1062_en_US_sfs14_delivery01_search_5.raw");
            assetExtractor.extractAsset("amazon_alexa_1062_en_US_sfs14_delivery01_search_6.raw");
            assetExtractor.extractAsset("amazon_alexa_1062_en_US_sfs14_delivery01_search_7.raw");
            assetExtractor.extractAsset("amazon_alexa_1062_en_US_sfs14_delivery01_search_8.raw");
            assetExtractor.extractAsset("amazon_alexa_1062_en_US_sfs14_delivery01_search_9.raw");
            assetExtractor.extractAsset("amazon_alexa_1062_en_US_sfs14_delivery01_search_10.raw");
            assetExtractor.extractAsset("amazon_alexa_1062_en_US_sfs14_delivery01_search_11.raw");
            assetExtractor.extractAsset("amazon_alexa_1062_en_US_sfs14_delivery01_search_12.raw");
            assetExtractor.extractAsset("amazon_alexa_1062_en_US_sfs14_delivery01_search_13.raw");
            assetExtractor.extractAsset("amazon_alexa_1062_en_US_sfs14_delivery01_search_14.raw");
            assetExtractor.extractAsset("amazon_alexa_1062_en_US_sfs14_delivery01_search_15.raw");
            assetExtractor.extractAsset("amazon_alexa_1062_en_US_sfs14_delivery01_search_16.raw");
            assetExtractor.extractAsset("amazon_alexa_1062_en_US_sfs14_delivery01_search_17.raw");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // recorder is assigned before both tasks are submitted, so job 6 sees it on its pool
        // thread. init returns at once while job 6 loops for as long as the recorder is recording.
        recorder = new Record();
        ThreadPoolUtil.getInstance().getCachedPool().execute(recorder);
        ThreadPoolUtil.getInstance().getCachedPool().execute(new Runnable() {
            @Override
            public void run() {
                runSample(6);
            }
        });

    }
    public void asyncPrint(String str) {
    }
}
