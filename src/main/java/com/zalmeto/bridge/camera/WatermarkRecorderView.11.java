package com.zalmeto.bridge.camera;

import android.content.pm.PackageManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records watermarked video through one MediaMuxer and microphone audio through a separate
 * MediaRecorder into an .m4a file, then merges both into a new MP4.
 */
public class WatermarkRecorderView extends FrameLayout {

    private MediaMuxer mediaMuxer; // Java MediaMuxer
    private int videoTrackIndex = -1;
    private boolean muxerStarted = false;
    private boolean audioRecording = false;
    private MediaRecorder audioRecorder; // Android原生的MediaRecorder，用于录制音频
    private String audioFilePath; // 音频文件路径
    private boolean videoFormatReady = false;
    private String outputPath;

    /**
     * 启动MediaMuxer
     */
    private void startMediaMuxer() {
        // The muxer can start only after the video track is added, and only once. A second start
        // would throw, so repeated calls do nothing.
        if (!videoFormatReady || muxerStarted) {
            return;
        }
        
        try {
            mediaMuxer.start();
            muxerStarted = true;

            Log.d("WatermarkRecorderView", "🎬 MediaMuxer已启动，视频轨道: " + videoTrackIndex);
            
        } catch (Exception e) {
            Log.e("WatermarkRecorderView", "❌ 启动MediaMuxer失败", e);
        }
    }

    /**
     * 使用 Android 原生 MediaRecorder 录制音频
     */
    private void startAudioRecording() {
        if (audioRecording) {
            return;
        }
        // Without the permission no audio file is made, and a later merge either outputs video
        // only or fails and reports the original video.
        if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Log.e("WatermarkRecorderView", "❌ 缺少录音权限");
            return;
        }
        try {
            // 生成音频文件路径
            audioFilePath = generateAudioPath();
            
            // 初始化 MediaRecorder
            audioRecorder = new MediaRecorder();
            // MediaRecorder needs this order of calls: source, format, encoder, parameters, output
            // file, then prepare. Calling them out of order throws IllegalStateException.
            audioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            audioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            audioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            audioRecorder.setAudioSamplingRate(44100);
            audioRecorder.setAudioChannels(1); // 单声道
            // Mono AAC at 128000 bit/s is about 16000 bytes per second, roughly 0.92 MiB per
            // minute.
            audioRecorder.setAudioEncodingBitRate(128000);
            audioRecorder.setOutputFile(audioFilePath);
            
            audioRecorder.prepare();
            audioRecorder.start();
            // Set only after start succeeds. If prepare or start fails, audioRecorder stays
            // non-null, and stopAudioRecording still releases it because it checks the recorder,
            // not this flag.
            audioRecording = true;
            
            Log.d("WatermarkRecorderView", "🎵 MediaRecorder音频录制已启动，输出路径: " + audioFilePath);
        } catch (Exception e) {
            Log.e("WatermarkRecorderView", "❌ 启动MediaRecorder音频录制失败", e);
        }
    }
    
    /**
     * 停止音频录制
     */
    private void stopAudioRecording() {
        if (audioRecorder != null) {
            try {
                audioRecorder.stop();
                Log.d("WatermarkRecorderView", "🎵 MediaRecorder音频录制已停止");
            } catch (RuntimeException e) {
                // 录制时间过短时可能抛出异常（状态错误）
                Log.e("WatermarkRecorderView", "❌ 停止MediaRecorder音频录制失败(可能录制时间过短): " + e.getMessage());
                
                // 录制状态错误时，可以删除无效的音频文件
                if (audioFilePath != null) {
                    try {
                        File audioFile = new File(audioFilePath);
                        // Only an empty file is deleted. A non-empty file left by a failed stop is
                        // kept.
                        if (audioFile.exists() && audioFile.length() == 0) {
                            audioFile.delete();
                            Log.d("WatermarkRecorderView", "🗑️ 已删除空的音频文件");
                        }
                    } catch (Exception ignored) {
                    }
                }
            } finally {
                try {
                    audioRecorder.release();
                } catch (Exception ignored) {
                    Log.w("WatermarkRecorderView", "释放 audioRecorder 异常（忽略）");
                }
                // Cleared in finally so the next recording starts from a fresh recorder whether or
                // not stop succeeded.
                audioRecorder = null;
                audioRecording = false;
            }
        }
    }
    
    /**
     * 生成音频文件路径
     */
    private String generateAudioPath() {
        File audioDir = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC), "AudioRecordings");
        if (!audioDir.exists()) {
            audioDir.mkdirs();
        }
        
        // Names have one-second resolution, so two recordings started within the same second get
        // the same path.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File audioFile = new File(audioDir, "audio_" + timestamp + ".m4a");
        return audioFile.getAbsolutePath();
    }
    
    /**
     * 合并音频文件和视频文件
     * @param sendFinishEvent 是否发送录制完成事件
     */
    private void mergeAudioAndVideo(boolean sendFinishEvent) {
        // When sendFinishEvent is true, the video-only return, the success path and the failure
        // path each send onRecordingFinish.
        MediaExtractor videoExtractor = null;
        MediaExtractor audioExtractor = null;
        MediaMuxer finalMuxer = null;
        boolean finalMuxerStarted = false;
        String finalOutputPath = null;

        try {
            Log.d("WatermarkRecorderView", "🎵 开始合并音频和视频");
            
            String videoPath = outputPath;
            String audioPath = audioFilePath;
            finalOutputPath = generateFinalOutputPath();
            
            Log.d("WatermarkRecorderView", "📁 视频文件: " + videoPath);
            Log.d("WatermarkRecorderView", "🎵 音频文件: " + audioPath);
            Log.d("WatermarkRecorderView", "🎬 最终输出: " + finalOutputPath);
            
            // 检查文件
            File videoFile = new File(videoPath);
            // A null audioFilePath makes File throw NullPointerException, which lands in the
            // failure path and reports the original video.
            File audioFile = new File(audioPath);

            // Integer division truncates: a 100.9 MB file gives 100 and keeps the 1 MB buffer. A
            // 150 MB file gives 150 and gets 2 MB.
            long videoSizeMB = videoFile.length() / 1024 / 1024;

            if (!videoFile.exists() || videoFile.length() == 0) {
                throw new Exception("视频文件不存在或为空: " + videoPath);
            }

            // Returns before any extractor or muxer exists, so finally has nothing to release and
            // outputPath stays the raw video.
            if (!audioFile.exists() || audioFile.length() == 0) {
                Log.w("WatermarkRecorderView", "⚠️ 音频文件不存在或为空，将只输出视频");
                if (sendFinishEvent) {
                    WritableMap event = Arguments.createMap();
                    event.putString("outputPath", outputPath);
                    sendEvent("onRecordingFinish", event);
                }
                return;
            }
            
            // 创建最终的 MediaMuxer
            finalMuxer = new MediaMuxer(finalOutputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            
            // 提取视频
            videoExtractor = new MediaExtractor();
            videoExtractor.setDataSource(videoPath);
            
            int finalVideoTrack = -1;
            int finalAudioTrack = -1;
            
            // 添加视频轨道
            for (int i = 0; i < videoExtractor.getTrackCount(); i++) {
                MediaFormat format = videoExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    // Only the first video track is taken. All tracks must be added before start.
                    finalVideoTrack = finalMuxer.addTrack(format);
                    videoExtractor.selectTrack(i);
                    break;
                }
            }
            
            // 提取音频
            audioExtractor = new MediaExtractor();
            audioExtractor.setDataSource(audioPath);
            
            for (int i = 0; i < audioExtractor.getTrackCount(); i++) {
                MediaFormat format = audioExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    finalAudioTrack = finalMuxer.addTrack(format);
                    audioExtractor.selectTrack(i);
                    break;
                }
            }
            
            // Checked after both addTrack loops. Throwing here leaves the muxer unstarted, so
            // finally releases it without calling stop.
            if (finalVideoTrack == -1) {
                throw new Exception("无法找到视频轨道");
            }
            if (finalAudioTrack == -1) {
                Log.w("WatermarkRecorderView", "⚠️ 无法找到音频轨道，将只输出视频");
            }

            finalMuxer.start();
            finalMuxerStarted = true;

            // 根据视频大小选择缓冲区大小
            int buffer_size;
            if (videoSizeMB > 100) {  // 超过 100MB
                buffer_size = 2 * 1024 * 1024;
            } else {
                buffer_size = 1 * 1024 * 1024;
            }

            // Every single sample must fit in this buffer.
            ByteBuffer buffer = ByteBuffer.allocate(buffer_size);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            // 写入视频轨道
            while (true) {
                int sampleSize = videoExtractor.readSampleData(buffer, 0);
                // A negative size marks the end of the selected track.
                if (sampleSize < 0) break;

                bufferInfo.offset = 0;
                bufferInfo.size = sampleSize;
                bufferInfo.presentationTimeUs = videoExtractor.getSampleTime();
                bufferInfo.flags = MediaSupport.convertExtractorFlagsToCodecFlags(videoExtractor.getSampleFlags());

                // The whole video track is written before any audio, so samples are not
                // interleaved. Each sample keeps its own extractor timestamp.
                finalMuxer.writeSampleData(finalVideoTrack, buffer, bufferInfo);
                videoExtractor.advance();
            }

            // 写入音频轨道
            if (finalAudioTrack != -1) {
                ((Buffer) buffer).clear();
                while (true) {
                    int sampleSize = audioExtractor.readSampleData(buffer, 0);
                    if (sampleSize < 0) break;

                    bufferInfo.offset = 0;
                    bufferInfo.size = sampleSize;
                    bufferInfo.presentationTimeUs = audioExtractor.getSampleTime();
                    bufferInfo.flags = MediaSupport.convertExtractorFlagsToCodecFlags(audioExtractor.getSampleFlags());

                    finalMuxer.writeSampleData(finalAudioTrack, buffer, bufferInfo);

                    audioExtractor.advance();
                }
            }
            
            // Released here and set to null, and the started flag cleared, so finally does not
            // release or stop them a second time.
            videoExtractor.release();
            videoExtractor = null;
            audioExtractor.release();
            audioExtractor = null;
            // stop writes the MP4 trailer. The file is unreadable until it runs, so it must come
            // before release.
            finalMuxer.stop();
            finalMuxer.release();
            finalMuxer = null;
            finalMuxerStarted = false;

            // 删除原始文件
            try {
                // Sources are removed only after the merged file is finalized. On any earlier
                // failure they remain.
                new File(videoPath).delete();
                new File(audioPath).delete();
            } catch (Exception e) {
                Log.w("WatermarkRecorderView", "删除原始文件失败（忽略）");
            }

            // outputPath moves to the merged file only on success. Every other path keeps the raw
            // video path.
            outputPath = finalOutputPath;

            Log.d("WatermarkRecorderView", "✅ 音频和视频合并完成: " + outputPath);
            
            if (sendFinishEvent) {
                WritableMap event = Arguments.createMap();
                event.putString("outputPath", outputPath);
                sendEvent("onRecordingFinish", event);
            }

        } catch (Exception e) {
            Log.e("WatermarkRecorderView", "❌ 合并音频和视频失败", e);

            // 清理最终输出文件
            if (finalOutputPath != null) {
                try {
                    File finalFile = new File(finalOutputPath);
                    if (finalFile.exists()) {
                        finalFile.delete();
                    }
                } catch (Exception ignored) {}
            }

            // 如果合并失败，使用原视频文件
            if (sendFinishEvent) {
                // After a failed merge this reports the unmerged video path.
                WritableMap event = Arguments.createMap();
                event.putString("outputPath", outputPath);
                sendEvent("onRecordingFinish", event);
            }
        } finally {
            // 确保所有资源都被释放
            if (videoExtractor != null) {
                try {
                    videoExtractor.release();
                } catch (Exception ignored) {
                }
            }
            if (audioExtractor != null) {
                try {
                    audioExtractor.release();
                } catch (Exception ignored) {
                }
            }
            if (finalMuxer != null) {
                // stop on a muxer that never started throws, so it runs only when start succeeded.
                if (finalMuxerStarted) {
                    try {
                        finalMuxer.stop();
                    } catch (Exception ignored) {
                    }
                }
                try {
                    finalMuxer.release();
                } catch (Exception ignored) {
                }
            }
        }
    }
    
    /**
     * 生成最终输出路径
     */
    private String generateFinalOutputPath() {
        File outputDir = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES), "WatermarkVideos");
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }
        
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File outputFile = new File(outputDir, "watermark_video_with_audio_" + timestamp + ".mp4");
        return outputFile.getAbsolutePath();
    }
    
    /**
     * 生成合并输出路径
     */
    private String generateMergeOutputPath() {
        File outputDir = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES), "WatermarkVideos");
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }
        
        // 时间戳精确到毫秒
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(new Date());
        // Gives distinct names to merges made within the same second, unlike the second-resolution
        // names above.
        File outputFile = new File(outputDir, "watermark_merged_" + timestamp + ".mp4");
        return outputFile.getAbsolutePath();
    }
}
