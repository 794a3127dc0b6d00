package com.zalmeto.bridge.camera;

/**
 * 视频编码与封装的纯工具函数，无内部状态。
 */
public final class MediaSupport {

    private MediaSupport() {}

    /**
     * 根据编码分辨率与帧率动态计算安全码率。
     * <p>
     * 经验曲线：
     * <ul>
     *   <li>480p 及以下：2.5 Mbps</li>
     *   <li>720p：4 Mbps</li>
     *   <li>1080p：8 Mbps</li>
     *   <li>2K：10 Mbps</li>
     *   <li>4K：15 Mbps</li>
     *   <li>超过 4K：20 Mbps</li>
     * </ul>
     * 30fps 时 ×1.0、60fps 时 ×1.9、90fps 时 ×2.8。
     * 上限 25 Mbps。
     */
    public static int calculateSafeBitRate(int width, int height, int frameRate) {
        // The long product avoids int overflow. Tiers compare pixel count, so 1080×1920 and
        // 1920×1080 land in the same tier, and each bound is inclusive.
        long pixels = (long) width * height;
        int baseBitRate;

        if (pixels <= 720 * 480) {
            baseBitRate = 2_500_000;
        } else if (pixels <= 1280 * 720) {
            baseBitRate = 4_000_000;
        } else if (pixels <= 1920 * 1080) {
            baseBitRate = 8_000_000;
        } else if (pixels <= 2560 * 1440) {
            baseBitRate = 10_000_000;
        } else if (pixels <= 3840 * 2160) {
            baseBitRate = 15_000_000;
        } else {
            baseBitRate = 20_000_000;
        }

        // 帧率越高码率越高
        float frameRateFactor = 1.0f;
        // Rates at or below 30 keep factor 1.0, so nothing is reduced below 30 fps. Example: 1080p
        // at 60 fps is 8M × 1.9 = 15.2M; 4K at 60 fps is 28.5M and is capped to 25M.
        if (frameRate > 30) {
            frameRateFactor = 1.0f + ((float) (frameRate - 30) / 30.0f) * 0.9f;
        }

        int bitRate = (int) (baseBitRate * frameRateFactor);

        // 上限 25 Mbps
        return Math.min(bitRate, 25_000_000);
    }

    /**
     * 将 {@link android.media.MediaExtractor#getSampleFlags()} 返回的标志转换为 MediaCodec 能识别的标志。
     * 仅处理：关键帧（bit 0）与部分帧（bit 2，映射到 BUFFER_FLAG_PARTIAL_FRAME）。
     */
    public static int convertExtractorFlagsToCodecFlags(int extractorFlags) {
        // Extractor flags other than these two are dropped.
        int flags = 0;
        if ((extractorFlags & android.media.MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
            flags |= android.media.MediaCodec.BUFFER_FLAG_KEY_FRAME;
        }
        if ((extractorFlags & android.media.MediaExtractor.SAMPLE_FLAG_PARTIAL_FRAME) != 0) {
            flags |= android.media.MediaCodec.BUFFER_FLAG_PARTIAL_FRAME;
        }
        return flags;
    }
}
