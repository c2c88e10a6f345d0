/*
 * Checks VideoPlayBackUtil's quality table for a 1280×720 clip that has 240P, 720P and 1080P
 * transcoded flags, and checks how getSelectResolutionIndex maps two VideoInfo values onto that
 * table.
 */
package com.zendavel.qsyncpro.mediaplayer.component;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.videoplaybackprocess.VideoInfo;
import com.zendavel.qsyncpro.datastruct.FileItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rule: the players' quality table (the NAS's transcoded copies the video is big enough for, then the original). */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayBackUtilTest {

    @Test
    public void theTableOffersTheCopiesTheVideoIsBigEnoughForThenTheOriginalAndFindsTheQualityInUse() {
        FileItem video = new FileItem();
        video.setName("clip.mp4");
        video.setWidth(1280);
        video.setHeight(720);
        // All three flags are set, yet the expected table leaves out 1080P: a 720-line video
        // yields only the copies up to its own height.
        video.setVideoTranscoded240P("1");
        video.setVideoTranscoded720P("1");
        video.setVideoTranscoded1080P("1");

        String[] qualities = VideoPlayBackUtil.convertToQualityList(
                VideoPlayBackUtil.getVideoResolutionTable(null, null, "1", "/Public/", video, new VideoInfo(0, false)));

        String original = RuntimeEnvironment.getApplication().getString(R.string.str_rule_video_quality_original);
        assertArrayEquals(new String[]{"240P", "720P", original}, qualities);
        // The first VideoInfo maps to index 1, the 720P entry; the second maps to index 2, the
        // original, which is always listed last.
        assertEquals(1, VideoPlayBackUtil.getSelectResolutionIndex(new VideoInfo(4 | 0x1000, true), qualities));
        assertEquals(2, VideoPlayBackUtil.getSelectResolutionIndex(new VideoInfo(2, false), qualities));
    }
}
