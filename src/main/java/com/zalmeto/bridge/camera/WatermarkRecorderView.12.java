package com.zalmeto.bridge.camera;
import android.util.Log;
import android.widget.FrameLayout;

import java.io.File;
import java.util.List;

public class WatermarkRecorderView extends FrameLayout {

    /** 将多段 MP4 逐段两两合并为单个文件，返回输出路径，失败返回 null */
    private String mergeSegmentList(List<String> segments) {
        // This folds left: each step merges the running result with the next segment into a new
        // path from generateMergeOutputPath. Input segment files are never deleted.
        if (segments == null || segments.isEmpty()) return null;
        // The input path itself is returned, not a copy.
        if (segments.size() == 1) return segments.get(0);
        String merged = segments.get(0);
        for (int i = 1; i < segments.size(); i++) {
            String out = mergeTwoMp4Segments(merged, segments.get(i), generateMergeOutputPath());
            if (out == null) {
                Log.e("WatermarkRecorderView", "❌ mergeSegmentList 第 " + (i + 1) + " 段合并失败");
                return null;
            }
            // 删除上一轮合并产生的中间文件（原始第一段不删除）
            if (i > 1) {
                try {
                    new File(merged).delete();
                } catch (Exception ignored) {}
            }
            merged = out;
        }
        return merged;
    }

    /** 多次尝试打开第二段：setDataSource(path) + 轨道数>0，最多尝试 5 次 */
    private android.media.MediaExtractor openSecondSegmentExtractor(String path2, File file2) {
        // This makes up to 5 opens, with 300 ms before each retry, so up to 1.2 s of waiting. An
        // interrupt stops retrying and returns null, which the caller treats as "cannot open".
        for (int attempt = 0; attempt < 5; attempt++) {
            if (attempt > 0) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
                Log.d("WatermarkRecorderView", "mergeTwoMp4Segments: 第二段重试 open attempt=" + (attempt + 1) + ", path=" + path2 + ", len=" + (file2.exists() ? file2.length() : 0));
            }
            android.media.MediaExtractor ex = new android.media.MediaExtractor();
            try {
                ex.setDataSource(path2);
            } catch (Exception e) {
                Log.w("WatermarkRecorderView", "第二段 setDataSource(path) 失败: " + e.getMessage());
                ex.release();
                continue;
            }
            if (ex.getTrackCount() > 0) {
                return ex;
            }
            Log.w("WatermarkRecorderView", "第二段轨道数=0 (attempt=" + (attempt + 1) + "), fileLen=" + (file2.exists() ? file2.length() : 0));
            ex.release();
        }
        return null;
    }

    /** 合并两个 MP4，输出到 outPath。返回输出路径，失败返回 null */
    private String mergeTwoMp4Segments(String path1, String path2, String outPath) {
        android.media.MediaExtractor ex1 = null;
        android.os.ParcelFileDescriptor pfd1 = null;
        android.media.MediaExtractor ex2 = null;
        android.media.MediaMuxer muxer = null;
        boolean muxerStarted = false;
        try {
            // Writing to an input path would truncate it before it is read.
            if (outPath.equals(path1) || outPath.equals(path2)) {
                Log.e("WatermarkRecorderView", "❌ 合并输出路径不能与输入段相同，否则会覆盖未读文件: outPath=" + outPath);
                return null;
            }
            File f1 = new File(path1);
            File f2 = new File(path2);
            long len1 = f1.exists() ? f1.length() : 0;
            long len2 = f2.exists() ? f2.length() : 0;
            Log.d("WatermarkRecorderView", "mergeTwoMp4Segments: path1=" + path1 + " len=" + len1 + ", path2=" + path2 + " len=" + len2 + ", outPath=" + outPath);
            if (!f1.exists() || len1 == 0) {
                Log.w("WatermarkRecorderView", "⚠️ 第一段文件无效");
                return null;
            }
            // A missing or empty second segment still yields a valid output containing the first
            // segment only.
            if (!f2.exists() || len2 == 0) {
                Log.w("WatermarkRecorderView", "⚠️ 第二段文件无效，仅使用第一段");
                copyFile(path1, outPath);
                return outPath;
            }

            ex1 = new android.media.MediaExtractor();
            try {
                // The descriptor is opened for the length measured above. If that fails, opening
                // by path is tried instead.
                pfd1 = android.os.ParcelFileDescriptor.open(f1, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
                ex1.setDataSource(pfd1.getFileDescriptor(), 0, len1);
            } catch (Exception e) {
                Log.w("WatermarkRecorderView", "ParcelFileDescriptor path1 失败，改用 path: " + e.getMessage());
                if (pfd1 != null) { try { pfd1.close(); } catch (Exception ignored) {} pfd1 = null; }
                ex1.setDataSource(path1);
            }
            // Only the first video track and the first audio track are used; any others are
            // ignored.
            int v1 = -1, a1 = -1;
            android.media.MediaFormat fmtV1 = null, fmtA1 = null;
            for (int i = 0; i < ex1.getTrackCount(); i++) {
                android.media.MediaFormat fmt = ex1.getTrackFormat(i);
                String mime = fmt != null ? fmt.getString(android.media.MediaFormat.KEY_MIME) : null;
                if (mime != null && mime.startsWith("video/")) {
                    v1 = i;
                    fmtV1 = fmt;
                    break;
                }
            }
            for (int i = 0; i < ex1.getTrackCount(); i++) {
                android.media.MediaFormat fmt = ex1.getTrackFormat(i);
                String mime = fmt != null ? fmt.getString(android.media.MediaFormat.KEY_MIME) : null;
                if (mime != null && mime.startsWith("audio/")) {
                    a1 = i;
                    fmtA1 = fmt;
                    break;
                }
            }
            if (v1 < 0 || fmtV1 == null) {
                Log.w("WatermarkRecorderView", "⚠️ 第一段无有效视频轨道");
                return null;
            }

            muxer = new android.media.MediaMuxer(outPath, android.media.MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int muxV = muxer.addTrack(fmtV1);
            int muxA = (fmtA1 != null && a1 >= 0) ? muxer.addTrack(fmtA1) : -1;
            muxer.start();
            muxerStarted = true;

            // Each sample is read whole into this 2 MiB buffer, which is reused for both segments.
            java.nio.ByteBuffer buf = java.nio.ByteBuffer.allocate(2 * 1024 * 1024);
            android.media.MediaCodec.BufferInfo info = new android.media.MediaCodec.BufferInfo();
            int[] counts = new int[1];

            // The offset is 0 here, so the return value is the first segment's own largest PTS.
            // This covers audio samples too, not only video.
            long lastVideoPtsUs = writeSegmentInPtsOrder(ex1, v1, a1, muxer, muxV, muxA, 0L, buf, info, counts);
            ex1.release(); ex1 = null;
            if (pfd1 != null) {
                try { pfd1.close(); } catch (Exception ignored) {}
                pfd1 = null;
            }

            // 第二段时间戳接在第一段最大 PTS 之后（约一帧 @30fps）
            long ptsOffset = lastVideoPtsUs + 33333L;

            // Here an interrupt restores the flag but does not abort the merge.
            try {
                Thread.sleep(350);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            ex2 = openSecondSegmentExtractor(path2, f2);
            if (ex2 == null) {
                Log.w("WatermarkRecorderView", "⚠️ 第二段无法打开，仅保留第一段");
                muxer.stop();
                muxerStarted = false;
                muxer.release();
                muxer = null;
                copyFile(path1, outPath);
                return outPath;
            }

            int trackCount2 = ex2.getTrackCount();
            Log.d("WatermarkRecorderView", "mergeTwoMp4Segments: 第二段轨道数=" + trackCount2);
            int v2 = -1, a2 = -1;
            for (int i = 0; i < trackCount2; i++) {
                android.media.MediaFormat fmt2 = ex2.getTrackFormat(i);
                String mime2 = fmt2 != null ? fmt2.getString(android.media.MediaFormat.KEY_MIME) : null;
                if (mime2 != null && mime2.startsWith("video/")) { v2 = i; break; }
            }
            for (int i = 0; i < trackCount2; i++) {
                android.media.MediaFormat fmt2 = ex2.getTrackFormat(i);
                String mime2 = fmt2 != null ? fmt2.getString(android.media.MediaFormat.KEY_MIME) : null;
                if (mime2 != null && mime2.startsWith("audio/")) { a2 = i; break; }
            }

            // The first segment is already written and the muxer is stopped, so outPath holds the
            // first segment alone and no copy is needed.
            if (v2 < 0) {
                Log.w("WatermarkRecorderView", "⚠️ 第二段无视频轨道，仅保留第一段");
                ex2.release(); ex2 = null;
                muxer.stop();
                muxerStarted = false;
                muxer.release();
                muxer = null;
                return outPath;
            }

            writeSegmentInPtsOrder(ex2, v2, a2, muxer, muxV, muxA, ptsOffset, buf, info, counts);
            ex2.release();
            ex2 = null;

            // counts[0] is overwritten by the second writeSegmentInPtsOrder call, so this tests
            // only the second segment's sample count. When it is zero, the muxed output is
            // replaced by a plain copy of the first segment.
            int total = counts[0];
            if (total == 0) {
                Log.w("WatermarkRecorderView", "⚠️ 第二段读出 0 样本，仅保留第一段到输出");
                muxer.stop();
                muxerStarted = false;
                muxer.release();
                muxer = null;
                copyFile(path1, outPath);
                return outPath;
            }
            muxer.stop();
            muxerStarted = false;
            muxer.release();
            muxer = null;

            Log.d("WatermarkRecorderView", "✅ 两段视频已合并: " + outPath + ", 大小: " + new File(outPath).length());
            return outPath;
        } catch (Exception e) {
            Log.e("WatermarkRecorderView", "❌ 合并两段视频失败", e);
            if (muxer != null) {
                try {
                    if (muxerStarted) muxer.stop();
                } catch (Exception ignored) {}
                try { muxer.release(); } catch (Exception ignored) {}
            }
            if (ex1 != null) { try { ex1.release(); } catch (Exception ignored) {} }
            if (ex2 != null) { try { ex2.release(); } catch (Exception ignored) {} }
            if (pfd1 != null) { try { pfd1.close(); } catch (Exception ignored) {} }
            if (outPath != null) {
                try {
                    File out = new File(outPath);
                    if (out.exists()) out.delete();
                } catch (Exception ignored) {}
            }
            return null;
        }
    }

    /**
     * Errors are only logged, and the caller is not told.
     */
    private void copyFile(String src, String dst) {
        try {
            java.nio.file.Files.copy(
                java.nio.file.Paths.get(src),
                java.nio.file.Paths.get(dst),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING
            );
            Log.d("WatermarkRecorderView", "copyFile: 已复制 " + src + " -> " + dst);
        } catch (Exception e) {
            Log.e("WatermarkRecorderView", "copyFile 失败", e);
        }
    }

    /** 按 PTS 顺序写入一段的所有样本，返回最大 PTS（us，不含偏移）。读完后 unselectTrack。count 输出到 counts[0]（若非 null） */
    private long writeSegmentInPtsOrder(android.media.MediaExtractor ex, int vTrack, int aTrack,
                                       android.media.MediaMuxer muxer, int muxV, int muxA,
                                       long ptsOffsetUs, java.nio.ByteBuffer buf,
                                       android.media.MediaCodec.BufferInfo info, int[] counts) {
        ex.selectTrack(vTrack);
        // Second-segment audio is written only if the first segment had audio, because the muxer's
        // tracks use the first segment's formats.
        if (muxA >= 0 && aTrack >= 0) ex.selectTrack(aTrack);
        long maxPts = 0L;
        int count = 0;
        while (true) {
            long pts = ex.getSampleTime();
            // A negative sample time marks the end of the selected tracks.
            if (pts < 0) break;
            int size = ex.readSampleData(buf, 0);
            if (size < 0) break;
            buf.position(0);
            buf.limit(size);
            // Any sample not on vTrack is treated as audio. That holds because the audio track is
            // selected only when muxA >= 0.
            int muxTrack = (ex.getSampleTrackIndex() == vTrack) ? muxV : muxA;
            info.offset = 0;
            info.size = size;
            info.presentationTimeUs = pts + ptsOffsetUs;
            info.flags = com.zalmeto.bridge.camera.MediaSupport.convertExtractorFlagsToCodecFlags(ex.getSampleFlags());
            muxer.writeSampleData(muxTrack, buf, info);
            if (pts > maxPts) maxPts = pts;
            count++;
            ex.advance();
        }
        ex.unselectTrack(vTrack);
        if (muxA >= 0 && aTrack >= 0) {
            ex.unselectTrack(aTrack);
        }
        if (counts != null) {
            counts[0] = count;
        }
        Log.d("WatermarkRecorderView", "writeSegmentInPtsOrder: 写入 " + count + " 个样本, maxPtsUs=" + maxPts + ", ptsOffsetUs=" + ptsOffsetUs);
        return maxPts;
    }

}
